/**
 * Runs one board of a bubble-shooting round as a frame-driven phase machine. update runs once per
 * frame: it advances cell animations, turns the aim from held keys, then acts on phase. setPhase
 * runs each phase's entry work, which update relies on: phase 7 loads the next piece, 8 launches
 * it, 9 starts the pop wave and 10 marks falling cells. The usual order is 0, 1, 2, then 7, 8, 9
 * and 10 once per shot, ending in 3 (cleared), or in 5 and then 4 or 6 (lost). All methods share
 * the static cells grid, where scrollCount % 14 is the top live row and visibleRows its depth, and
 * they pass information between steps through bit flags kept in cell[5].
 */
public final class Level
{

	/**
	 * Counts update calls; its parity picks between shooter and opponent idle animations, and
	 * every 16th tick vibrates during the last-shot warning.
	 */
	private static int tickCount;

	/**
	 * Frames until phase 7 plays another random shooter or opponent animation; reloaded from
	 * randomRange(8, 80).
	 */
	static int spawnCountdown;

	/**
	 * Changed through setPhase in the code shown, which also zeroes phaseFrames and runs the entry
	 * actions.
	 */
	static int phase;
	/**
	 * Selects rule variants: 2 sweeps tilt by itself, 3 shortens the fire delay and scrolls every
	 * 4 pieces, 4 clears flag 256 on cells the placed piece touches, 5 recolours the board after
	 * each shot, 6 grows cells and shoots only type 9, and 1 moves to phase 5 after the first
	 * settled shot that doesn't end the round another way.
	 */
	static int levelMode;
	/**
	 * Frames since the last setPhase; phases use it for 8-frame entry delays and 64-frame
	 * timeouts.
	 */
	private static int phaseFrames;
	private static int softkeyLeft;
	private static int softkeyRight;

	/**
	 * Shots left before the next scroll. Entering phase 8 takes one off, scrollRows reloads it,
	 * and getScrollWarning reports the values 2 and 1.
	 */
	static int piecesToScroll;
	/**
	 * scrollCount % 14 is the top live row used by every scan. scrollY is the ceiling y that
	 * moveCell bounces pieces off; each scroll adds one row height (4434).
	 */
	static int scrollCount;
	static int scrollY;
	/**
	 * Holds the piece in flight during phase 8. It is set to null when the piece sticks to the
	 * grid, leaves past the bottom, or its pop animation ends.
	 */
	public static int[] flyingPiece;

	/**
	 * Angle carried from one flight step to the next; moveCell returns it updated after any wall
	 * or ceiling reflection.
	 */
	private static int flightAngle;

	/**
	 * Positions of the simulated aim path as x,y pairs, with pathIndex as the count written; 100
	 * points use 200 entries.
	 */
	public static int[] pathBuffer;
	public static int pathIndex;

	/**
	 * Scratch piece for the aim simulation, so that moveCell with live false never moves
	 * currentPiece.
	 */
	static int[] pathPiece;

	// Each cell: [0] x, [1] y, [2] type (-1 when empty), [3] animation, [4] animation frame, [5] flags
	public static int[][][] cells;
	/**
	 * availableTypes[t] says whether colour type t (0..6) is still on a visible cell without flags
	 * 2090; typeCount is how many are true. Both are set by countAvailableTypes and read by
	 * pickType.
	 */
	static boolean[] availableTypes;
	static int typeCount;

	/**
	 * Rows from the top live row down to the lowest live cell without flags 2090; 0 means the
	 * board has been cleared.
	 */
	private static int visibleRows;

	private static int idleAnimationTimer;
	/**
	 * Frames each direction key has been held. In the auto-sweep modes rightHold instead holds the
	 * sweep direction.
	 */
	private static int leftHold;
	private static int rightHold;

	/**
	 * Cells marked with flag 16 that still wait to pop in phase 9; a placed piece starts a group
	 * count here.
	 */
	private static int pendingPops;
	/**
	 * Cells flagged 32 that are still falling in phase 10; that phase holds until the count
	 * reaches 0.
	 */
	private static int fallingCount;

	/**
	 * Fall step per frame; phase 10 adds 256 each frame, so falling cells speed up.
	 */
	private static int fallSpeed;
	/**
	 * Points earned by the current shot. Phase 10 adds them to score, and a zero value switches
	 * the reaction animations to the missed-shot set.
	 */
	private static int shotScore;
	public static boolean arcadeMode;
	/**
	 * Raises getMultiplier, lowers piecesPerScroll, and below 4 makes fillRow place type 8 where
	 * it would place type 12.
	 */
	static int levelIndex;
	static int piecesToLevelUp;

	/**
	 * Set when a type 7 cell pops; phase 10 then draws a reward and clears it.
	 */
	static boolean rewardPending;

	static int rewardTimer;

	/**
	 * Drawn from 0..4. Kind 0 doubles points, 1 and 2 change piecesToScroll at once, 3 recolours
	 * the board each shot and 4 sweeps tilt by itself; getRewardKind reports it only while
	 * rewardTimer is above 0.
	 */
	static int rewardKind;

	/**
	 * Colour types already drawn by drawUnusedType; fillRow picks its colours from this set.
	 */
	static boolean[] usedTypes;
	static int usedTypeCount;

	/**
	 * Ring of 32 reusable piece arrays. queueIndex wraps at 32, and once queueRemaining is
	 * negative nextPiece draws fresh colours instead of keeping the stored ones.
	 */
	static int[][] pieceQueue;
	static int queueIndex;
	static int queueRemaining;

	public static int[] currentPiece;
	public static int[] nextPiece;
	/**
	 * Aim offset clamped to -106..106. Where it is used as an angle it is masked with 0x1FF, so -1
	 * becomes 511.
	 */
	static int tilt;

	/**
	 * Frames left before phase 7 fires by itself; reloaded from getFireDelay.
	 */
	static int dropTimer;

	/**
	 * Eight slots of [row, slot, radius]; radius -1 marks a free slot and bombCount counts the
	 * busy ones.
	 */
	public static int[][] bombs;
	public static int bombCount;

	/**
	 * Eight slots of [row, slot, counter]; counter -1 marks a free slot, and the counter drives
	 * the pull speed in advanceEnemies.
	 */
	public static int[][] enemies;
	public static int enemyCount;

	static int score;

	static byte[] levelData;
	static int levelDataOffset;

	static byte[][] cheatCodes;

	static int[] cheatProgress;

	public static void update()
	{
		// Key bits 32 or 128 leave the board for scene 9 before any other work this frame.
		if ((Options.keys & 32) != 0 || (Options.keys & 128) != 0)
		{
			GameScreen.setScene(9);
			return;
		}
		tickCount++;
		phaseFrames++;
		if (getScrollWarning() == 2)
		{
			if (tickCount % 16 == 0)
			{
				Options.vibrate(150);
			}
		}
		// The pieces outside the grid are animated here as well. A flying piece whose pop
		// animation ends is reset to type -1 by updateCell and dropped.
		for (int i = 0; i < 14; ++i)
		{
			for (int j = 0; j < cells[i].length; ++j)
			{
				updateCell(cells[i][j]);
			}
		}
		if (currentPiece != null)
		{
			updateCell(currentPiece);
		}
		if (nextPiece != null)
		{
			updateCell(nextPiece);
		}
		if (flyingPiece != null)
		{
			updateCell(flyingPiece);
			if (flyingPiece[2] == -1)
			{
				flyingPiece = null;
			}
		}
		// Auto sweep: tilt moves 9 per frame and reverses at each end. From 0 it reaches 106 after
		// 12 steps, because the 108 is clamped to 106.
		if (levelMode == 2 || getRewardKind() == 4)
		{
			if (rightHold != 0)
			{
				shiftTilt(1, 9);
				if (tilt == 106)
				{
					rightHold = 0;
				}
			}
			else
			{
				shiftTilt(-1, 9);
				if (tilt == -106)
				{
					rightHold = 1;
				}
			}
		}
		else if ((Options.keys & 0x4) != 0)
		{
			// Key bit 4 recentres the aim and restarts both hold counters.
			tilt = 0;
			leftHold = (rightHold = 0);
		}
		else
		{
			// When both directions are held, left wins, because holdFrames and direction are
			// overwritten.
			int holdFrames = 0;
			int direction = 1;
			if ((Options.keys & 0x2) != 0)
			{
				holdFrames = ++rightHold;
			}
			else
			{
				rightHold = 0;
			}
			if ((Options.keys & 0x1) != 0)
			{
				holdFrames = ++leftHold;
				direction = -1;
			}
			else
			{
				leftHold = 0;
			}
			if (holdFrames != 0)
			{
				int turnSpeed = 0;
				if (holdFrames == 1)
				{
					turnSpeed = 1;
				}
				else if (holdFrames >= 2)
				{
					// Turn speed ramps with hold time: 1 on the first frame, 0 on the second, then
					// (holdFrames - 2) * 2 capped at 15. Frame 5 gives 6, and frame 10 and later
					// give 15.
					turnSpeed = MathUtil.min(holdFrames - 2 << 1, 15);
				}
				shiftTilt(direction, turnSpeed);
			}
		}
		// Every few frames up to three random cells in the visible band that hold a colour, aren't
		// popped and are idle replay state 2. cellAt returns null for empty picks and for rows
		// past 13, and those are skipped.
		if (idleAnimationTimer-- <= 0)
		{
			idleAnimationTimer = MathUtil.randomRange(4, 16);
			for (int attempt = 0; attempt < 3; ++attempt)
			{
				final int topRow = scrollCount % 14;
				final int[] cell = cellAt(MathUtil.randomRange(topRow, topRow + visibleRows), MathUtil.randomBelow(13));
				if (cell != null && cell[2] < 7 && !hasFlag(cell, 2056) && cell[3] == 0)
				{
					setCellState(cell, 2);
				}
			}
		}
		switch (phase)
		{
			case 8:
				{
					advanceEnemies();
					advanceBombs();
					// The piece takes two steps per frame. The second needs its own check because
					// the first may place the piece and clear flyingPiece.
					if (flyingPiece != null)
					{
						flightAngle = moveCell(flyingPiece, flightAngle, true);
					}
					if (flyingPiece != null)
					{
						flightAngle = moveCell(flyingPiece, flightAngle, true);
					}
					if (flyingPiece == null)
					{
						setPhase(9);
						return;
					}
					break;
				}
			case 4:
				{
					// Result screen: after 8 frames the softkeys appear and fire moves on to scene
					// 4.
					if (phaseFrames >= 8)
					{
						if (phaseFrames == 8)
						{
							showSoftkeys(61);
						}
						if (isFireHeld())
						{
							GameScreen.setScene(4);
						}
						break;
					}
					break;
				}
			case 1:
				{
					// Waits until fire is pressed or BubbleGame no longer reports a state.
					if (!isFireHeld() && BubbleGame.hasState())
					{
						break;
					}
					setPhase(2);
					break;
				}
			case 2:
				{
					if (!BubbleGame.hasState())
					{
						setPhase(7);
						break;
					}
					break;
				}
			case 7:
				{
					// Traces the shot without touching the board. pathPiece steps with live false,
					// and each position is stored until moveCell returns -1 or 100 points are
					// written.
					if (showsAimGuide())
					{
						System.arraycopy(currentPiece, 0, pathPiece, 0, 6);
						int angle = tilt & 0x1FF;
						pathLoop:
						for (pathIndex = 0; pathIndex < 100; ++pathIndex)
						{
							pathBuffer[pathIndex << 1] = pathPiece[0];
							pathBuffer[(pathIndex << 1) + 1] = pathPiece[1];
							for (int step = 0; step < 1; ++step)
							{
								if ((angle = moveCell(pathPiece, angle, false)) == -1)
								{
									break pathLoop;
								}
							}
						}
					}
					// The test matches a single frame, when the timer reaches 80, which is 80
					// frames after loading with the 160-frame delay. With the 81-frame delay of
					// levelMode 3 it matches on the first frame, and the shooter animation is
					// skipped in that mode.
					if (--dropTimer <= 80 && dropTimer == 80)
					{
						setCellState(currentPiece, 1);
						if (levelMode != 3)
						{
							BubbleGame.setShooterAnim(8);
						}
					}
					if (phaseFrames == 8)
					{
						setCellState(currentPiece, 1);
					}
					if (spawnCountdown-- <= 0)
					{
						spawnCountdown = MathUtil.randomRange(8, 80);
						if (((tickCount & 0x1) == 0x0) && BubbleGame.getShooterAnim() == 0)
						{
							BubbleGame.setShooterAnim((visibleRows >= 11) ? 5 : 1);
						}
						else if (BubbleGame.getOpponentAnim() == 0)
						{
							BubbleGame.setOpponentAnim((visibleRows <= 2) ? 5 : 1);
						}
					}
					// The shot leaves when fire is held or when dropTimer has counted down to 0.
					if (!isFireHeld() && dropTimer != 0)
					{
						break;
					}
					setPhase(8);
					break;
				}
			case 9:
				{
					advanceEnemies();
					advanceBombs();
					// Pops spread one ring every second frame. First every cell flagged 16 pops.
					// Flag 1 is then cleared so that it can mark cells added during this pass, and
					// only cells without it spread to grouped (flag 2) neighbours that aren't
					// popped yet.
					if (pendingPops > 0 && phaseFrames % 2 == 0)
					{
						final int topRow = scrollCount % 14;
						final int bottomRow = topRow + visibleRows - 1;
						clearCellFlags(1);
						for (int j = topRow; j <= bottomRow; ++j)
						{
							for (int slot = 0; slot < cells[j].length; ++slot)
							{
								final int[] cell = cells[j][slot];
								if (hasFlag(cell, 16))
								{
									popCell(cell, false);
									--pendingPops;
								}
							}
						}
						for (int k = topRow; k <= bottomRow; ++k)
						{
							for (int l = 0; l < cells[k].length; ++l)
							{
								final int[] cell = cells[k][l];
								if (hasFlag(cell, 16) && !hasFlag(cell, 1))
								{
									clearFlag(cell, 16);
									final int[][] neighbors = neighborCells(k, l);
									for (int side = 0; side < 6; ++side)
									{
										if (neighbors[side] != null && hasFlag(neighbors[side], 2))
										{
											if (!hasFlag(neighbors[side], 8))
											{
												// 0x11 is flags 16 and 1. Flag 16 makes the
												// neighbour pop on the next pass, and flag 1 stops
												// the forward scan from spreading from it again
												// during this pass.
												neighbors[side][5] |= 0x11;
											}
										}
									}
								}
							}
						}
					}
					// The shot settles only after the pops, enemy pulls and bomb blasts have all
					// finished.
					if (pendingPops <= 0)
					{
						if (enemyCount <= 0)
						{
							if (bombCount <= 0)
							{
								setPhase(10);
								return;
							}
						}
					}
					break;
				}
			case 10:
				{
					// Falling cells move down by the growing fallSpeed and are emptied in place
					// once their screen y reaches 240. The phase returns every frame until
					// fallingCount is 0.
					fallSpeed += 256;
					if (fallingCount > 0)
					{
						for (int row = 0; row < 14; ++row)
						{
							for (int slot = 0; slot < cells[row].length; ++slot)
							{
								final int[] cell = cells[row][slot];
								if (hasFlag(cell, 32))
								{
									cell[1] += fallSpeed;
									if (BubbleGame.toScreenY(cell[1]) >= 240)
									{
										resetCellAt(row, slot);
										--fallingCount;
									}
								}
							}
						}
						return;
					}
					score += shotScore;
					if (arcadeMode)
					{
						--rewardTimer;
						if (rewardPending)
						{
							// Kinds 1 and 2 change piecesToScroll at once and end immediately; the
							// others last 5.
							rewardKind = MathUtil.randomBelow(5);
							rewardTimer = 5;
							switch (rewardKind)
							{
								case 1:
									{
										piecesToScroll = MathUtil.max(piecesToScroll, piecesPerScroll() << 1);
										rewardTimer = 0;
										break;
									}
								case 2:
									{
										piecesToScroll = MathUtil.min(piecesToScroll, piecesPerScroll() / 2);
										rewardTimer = 0;
										break;
									}
							}
							BubbleGame.setState(6);
							rewardPending = false;
						}
					}
					// A live cell in row 13 that isn't popped or an enemy loses the round, both
					// here and again after a scroll.
					for (int i = 0; i < cells[13].length; ++i)
					{
						if (cells[13][i][2] != -1 && !hasFlag(cells[13][i], 2056))
						{
							setPhase(5);
							return;
						}
					}
					computeVisibleRows();
					countAvailableTypes();
					// Cleared board: outside arcade mode the round is won. Arcade mode adds 50000
					// to both counters, refills rows 2 to 4, and makes sure at least one full
					// scroll period remains.
					if (visibleRows == 0)
					{
						if (!arcadeMode)
						{
							setPhase(3);
							return;
						}
						shotScore += 50000;
						score += 50000;
						BubbleGame.setState(7);
						fillStartRows();
						piecesToScroll = MathUtil.max(piecesToScroll, piecesPerScroll());
					}
					// When piecesToScroll reaches 0 the board scrolls one row. The row-13 check
					// repeats because the scroll moves cells down.
					if (piecesToScroll == 0)
					{
						// In arcade mode the board scrolls down, scrollCount is set back to 2 and
						// scrollY to 8868 (two row heights), and a new row is filled at row 2, the
						// new top.
						if (arcadeMode)
						{
							scrollRows();
							scrollCount = 2;
							scrollY = 8868;
							final int type = drawUnusedType();
							fillRow(scrollCount % 14, type);
						}
						else
						{
							scrollRows();
						}
						for (int j = 0; j < cells[13].length; ++j)
						{
							if (cells[13][j][2] != -1 && !hasFlag(cells[13][j], 2056))
							{
								setPhase(5);
								return;
							}
						}
						computeVisibleRows();
						countAvailableTypes();
					}
					if (levelMode == 5 || getRewardKind() == 3)
					{
						final int topRow = scrollCount % 14;
						final int bottomRow = topRow + visibleRows - 1;
						for (int row = topRow; row <= bottomRow; ++row)
						{
							for (int slot = 0; slot < cells[row].length; ++slot)
							{
								// 2090 is flags 2048, 32, 8 and 2, so enemies, fallers, popped
								// cells and grouped cells keep their type.
								if (cells[row][slot][2] != -1 && cells[row][slot][2] < 7 && !hasFlag(cells[row][slot], 2090))
								{
									cells[row][slot][2] = pickType(true, availableTypes, typeCount);
									setCellState(cells[row][slot], 1);
								}
							}
						}
					}
					// Writes every visible cell's lattice position again, starting at cellX(row,
					// 0) and cellY(topRow) and stepping 5120 per slot and 4434 per row, the same
					// values cellX and cellY give.
					final int topRow = scrollCount % 14;
					final int bottomRow = topRow + visibleRows - 1;
					int y = cellY(topRow);
					for (int row = topRow; row <= bottomRow; ++row)
					{
						int x = cellX(row, 0);
						for (int l = 0; l < cells[row].length; ++l)
						{
							cells[row][l][0] = x;
							cells[row][l][1] = y;
							x += 5120;
						}
						y += 4434;
					}
					// One roll in five triggers each reaction. A shot that scored plays
					// celebrations, while a shot that scored nothing plays animations that depend
					// on how deep the board reaches.
					final int roll = MathUtil.randomBelow(5);
					if (shotScore == 0)
					{
						if (roll == 0 && BubbleGame.getShooterAnim() == 0 && scrollCount + visibleRows >= 3)
						{
							BubbleGame.setShooterAnim(6);
						}
						if (roll == 1 && BubbleGame.getOpponentAnim() == 0)
						{
							BubbleGame.setOpponentAnim((scrollCount + visibleRows >= 10) ? 4 : 3);
						}
					}
					else
					{
						if (roll == 0 && BubbleGame.getShooterAnim() == 0)
						{
							BubbleGame.setShooterAnim(3);
						}
						if (roll == 1)
						{
							if (BubbleGame.getOpponentAnim() == 0)
							{
								BubbleGame.setOpponentAnim(6);
							}
						}
					}
					switch (levelMode)
					{
						case 6:
							{
								// Growth mode: empty or excluded cells that touch a live, included
								// cell get flag 512 as candidates, with rows limited to 12. At
								// most 4 of them then receive a random colour from the whole
								// range.
								int candidates = 0;
								int growLimit = 0;
								clearCellFlags(512);
								if (levelMode == 6)
								{
									growLimit = 4;
									final int growTop = scrollCount % 14;
									final int growBottom = MathUtil.min(growTop + visibleRows, 12);
									for (int row = growTop; row <= growBottom; ++row)
									{
										for (int slot = 0; slot < cells[row].length; ++slot)
										{
											if (cells[row][slot][2] == -1 || hasFlag(cells[row][slot], 2090))
											{
												final int[][] neighbors = neighborCells(row, slot);
												for (int side = 0; side < 6; ++side)
												{
													if (neighbors[side] != null && neighbors[side][2] != -1 && !hasFlag(neighbors[side], 2090))
													{
														cells[row][slot][5] |= 0x200;
														++candidates;
														break;
													}
												}
											}
										}
									}
								}
								int remaining = MathUtil.min(growLimit, candidates);
								final int pickTop = scrollCount % 14;
								final int pickBottom = pickTop + visibleRows;
								int row;
								while (remaining > 0)
								{
									// randomBelow(candidates) picks the n-th 512-flagged cell in
									// scan order. resetCellAt clears that cell's flags, so
									// candidates drops by one to match.
									int index = MathUtil.randomBelow(candidates);
									rowLoop:
									for (row = pickTop; row <= pickBottom; ++row)
									{
										for (int slot = 0; slot < cells[row].length; ++slot)
										{
											if (hasFlag(cells[row][slot], 512))
											{
												if (index-- == 0)
												{
													resetCellAt(row, slot);
													cells[row][slot][2] = pickType(false, availableTypes, typeCount);
													setCellState(cells[row][slot], 1);
													break rowLoop;
												}
											}
										}
									}
									--remaining;
									--candidates;
								}
								computeVisibleRows();
								break;
							}
						case 1:
							{
								setPhase(5);
								return;
							}
					}
					setPhase(7);
					return;
				}
			case 6:
				{
					if (isFireHeld())
					{
						GameScreen.setScene(9);
						MenuScreen.showScreen(5);
					}
					if (phaseFrames % 64 == 0)
					{
						BubbleGame.setOpponentAnim(2);
					}
					break;
				}
			// Losing sweep: flag 128 spreads outward ring by ring from the cell seeded in
			// setPhase(5). Each flagged cell is given 320, which is flags 256 and 64, so it is
			// marked as swept.
			case 5:
				{
					for (int i = 0; i < 14; ++i)
					{
						for (int j = 0; j < cells[i].length; ++j)
						{
							final int[] cell = cells[i][j];
							if (hasFlag(cell, 128))
							{
								cell[5] |= 320;
							}
						}
					}
					// Flag 1 marks cells reached during this pass, so a neighbour flagged ahead of
					// the scan doesn't spread again in the same frame.
					clearCellFlags(1);
					int flagged = 0;
					int k;
					int l;
					for (k = 0; k < 14; ++k)
					{
						for (l = 0; l < cells[k].length; ++l)
						{
							if (hasFlag(cells[k][l], 128))
							{
								if (!hasFlag(cells[k][l], 1))
								{
									clearFlag(cells[k][l], 128);
									final int[][] neighbors = neighborCells(k, l);
									for (int side = 0; side < 6; ++side)
									{
										if (neighbors[side] != null && !hasFlag(neighbors[side], 64))
										{
											flagged = 1;
											neighbors[side][5] |= 0x81;
										}
									}
								}
							}
						}
					}
					// When the ring stops flagged, every remaining live cell lacking 64 is
					// flagged at once. When none are left, the round moves to phase 4 in arcade
					// mode, or 6 otherwise.
					if (flagged == 0)
					{
						flagged = 0;
						final int topRow = scrollCount % 14;
						for (l = 0; l < cells[topRow].length; ++l)
						{
							if (cells[topRow][l][2] != -1 && !hasFlag(cells[topRow][l], 64))
							{
								flagged = 1;
								cells[topRow][l][5] |= 0x80;
							}
						}
						for (k = 0; k < 14; ++k)
						{
							for (l = 0; l < cells[k].length; ++l)
							{
								if (cells[k][l][2] != -1 && !hasFlag(cells[k][l], 64))
								{
									flagged = 1;
									cells[k][l][5] |= 0x80;
								}
							}
						}
						if (flagged == 0)
						{
							setPhase(arcadeMode ? 4 : 6);
						}
						return;
					}
					break;
				}
			case 0:
				{
					// Intro: after 8 frames the softkeys appear; fire, or 64 frames in all, moves
					// on to phase 1.
					if (phaseFrames >= 8)
					{
						if (phaseFrames == 8)
						{
							showSoftkeys(61);
						}
						if (!isFireHeld() && phaseFrames < 64)
						{
							break;
						}
						setPhase(1);
						break;
					}
					break;
				}
			case 3:
				{
					if (phaseFrames >= 8)
					{
						if (phaseFrames == 8)
						{
							showSoftkeys(61);
						}
						// After fire or 64 frames the board closes. When the stage step is
						// finished the game goes to scene 13; otherwise it selects the next step
						// of the same level and goes to scene 7.
						if (isFireHeld() || phaseFrames >= 64)
						{
							Stage.active = false;
							if (Stage.isStepFinished())
							{
								GameScreen.setScene(13);
							}
							else
							{
								Stage.selectLevel(Stage.getCurrentLevel(), Stage.getCurrentStep() + 1);
								GameScreen.setScene(7);
							}
						}
					}
					if (phaseFrames % 64 == 0)
					{
						BubbleGame.setShooterAnim(2);
						break;
					}
					break;
				}
		}
	}

	/**
	 * Stores the phase, restarts phaseFrames, and runs the one-time entry work that the matching
	 * case in update expects to have happened.
	 */
	static void setPhase(final int phase)
	{
		Level.phase = phase;
		phaseFrames = 0;
		switch (Level.phase)
		{
			case 1:
				{
					BubbleGame.setState(arcadeMode ? 1 : 0);
					showSoftkeys(61);
					GameScreen.clearKeys();
					break;
				}
			case 2:
				{
					BubbleGame.setState(2);
					showSoftkeys(30);
					GameScreen.requestSound(13, 1, 1);
					Options.vibrate(300);
					GameScreen.clearKeys();
					break;
				}
			case 4:
				{
					BubbleGame.setState(-1);
					showSoftkeys(61);
					break;
				}
			case 6:
				{
					BubbleGame.setState(4);
					showSoftkeys(61);
					break;
				}
			case 3:
				{
					// Win entry: records the step as complete, and BubbleGame shows state 5 when
					// the step is finished or 3 when it is not.
					GameScreen.requestSound(10, 1, 99);
					Stage.completeCurrentStep();
					BubbleGame.setState(Stage.isStepFinished() ? 5 : 3);
					BubbleGame.setShooterAnim(2);
					BubbleGame.setOpponentAnim(7);
					break;
				}
			case 5:
				{
					GameScreen.requestSound(11, 1, 99);
					Options.vibrate(1000);
					boolean found = false;
					int row;
					int i;
					// Seeds the losing sweep from the lowest row that holds a cell. found stops the
					// outer loop after that row.
					for (row = 13; !found && row >= 0; --row)
					{
						for (i = 0; i < cells[row].length; ++i)
						{
							if (cells[row][i][2] != -1)
							{
								found = true;
								cells[row][i][5] |= 0x80;
							}
						}
					}
					BubbleGame.setShooterAnim(7);
					BubbleGame.setOpponentAnim(2);
					break;
				}
			case 7:
				{
					// In arcade mode levelIndex rises every 10 pieces.
					if (arcadeMode && --piecesToLevelUp <= 0)
					{
						++levelIndex;
						piecesToLevelUp = 10;
						BubbleGame.setState(8);
					}
					// The preloaded next piece becomes current at (33280, 65676). 33280 is half
					// the 66560 right wall used by moveCell, so the piece starts centred between
					// the walls.
					currentPiece = nextPiece;
					currentPiece[0] = 33280;
					currentPiece[1] = 65676;
					setCellState(nextPiece = nextPiece(), 1);
					dropTimer = getFireDelay();
					break;
				}
			case 8:
				{
					GameScreen.requestSound(2, 1, 3);
					// The flight starts from the raw tilt; moveCell masks the angle it returns
					// into 0..511.
					flightAngle = tilt;
					flyingPiece = currentPiece;
					currentPiece = null;
					// The per-shot counters start at zero for each launch, so phases 9 and 10
					// count only this shot.
					pendingPops = (shotScore = (enemyCount = (bombCount = 0)));
					if (BubbleGame.getShooterAnim() == 8)
					{
						BubbleGame.setShooterAnim(0);
					}
					// Counted at launch, so the scroll check in phase 10 sees the shot that just
					// landed.
					--piecesToScroll;
					break;
				}
			case 10:
				{
					// Marks the cells held up from the top row. The top row, and everything
					// floodHeldUp reaches from it, gets flags 4 and 1. 1029 is flags 1024, 4
					// and 1.
					clearCellFlags(1029);
					final int topRow = scrollCount % 14;
					for (int i = 0; i < cells[topRow].length; ++i)
					{
						if (cells[topRow][i][2] != -1 && !hasFlag(cells[topRow][i], 2090))
						{
							cells[topRow][i][5] |= 5;
							floodHeldUp(topRow, i);
						}
					}
					// Live type 12 cells that aren't popped or enemies hold up their other live
					// neighbours: each gets flags 1024 and 1, and the flood continues from it. The
					// next loop turns flag 1024 into the held-up flags 4 and 1.
					for (int row = topRow; row < topRow + visibleRows; ++row)
					{
						for (int k = 0; k < cells[row].length; ++k)
						{
							if (cells[row][k][2] == 12)
							{
								if (!hasFlag(cells[row][k], 2056))
								{
									final int[][] neighbors = neighborCells(row, k);
									for (int l = 0; l < 6; ++l)
									{
										if (neighbors[l] != null && neighbors[l][2] != -1)
										{
											if (neighbors[l][2] != 12)
											{
												if (!hasFlag(neighbors[l], 2091))
												{
													neighbors[l][5] |= 0x401;
													final int neighborRow = rowAtY(neighbors[l][1]);
													floodHeldUp(neighborRow, slotAtX(neighbors[l][0], neighborRow));
												}
											}
										}
									}
								}
							}
						}
					}
					for (int row = topRow + 1; row < topRow + visibleRows; ++row)
					{
						for (int slot = 0; slot < cells[row].length; ++slot)
						{
							if (hasFlag(cells[row][slot], 1024))
							{
								cells[row][slot][5] |= 5;
								floodHeldUp(row, slot);
							}
						}
					}
					// Every visible live cell that lacks both 4 (held up) and 8 (popped), mask 12,
					// becomes a faller with flag 32.
					fallingCount = (fallSpeed = 0);
					for (int row = topRow; row < topRow + visibleRows; ++row)
					{
						for (int slot = 0; slot < cells[row].length; ++slot)
						{
							if (cells[row][slot][2] != -1 && !hasFlag(cells[row][slot], 12))
							{
								clearFlag(cells[row][slot], 256);
								cells[row][slot][5] |= 32;
								++fallingCount;
							}
						}
					}
					if (fallingCount != 0)
					{
						// Bonus is the multiplier shifted by min(fallingCount / 2, 3). With
						// multiplier 1 and 5 fallers the shift is 2, so the bonus is 4 and the
						// shot earns 500 * 4 = 2000. Under reward 0 the bonus doubles to 8 and the
						// rate is 1000, giving 8000.
						int bonus = getMultiplier() << MathUtil.min(fallingCount / 2, 3);
						if (getRewardKind() == 0)
						{
							bonus <<= 1;
						}
						shotScore += ((getRewardKind() == 0) ? 1000 : 500) * bonus;
						if (fallingCount >= 6)
						{
							BubbleGame.setShooterAnim(2);
							BubbleGame.setOpponentAnim(6);
						}
						else if (MathUtil.randomBelow(2) == 0 && BubbleGame.getShooterAnim() == 0)
						{
							BubbleGame.setShooterAnim(3);
						}
						else if (BubbleGame.getOpponentAnim() == 0)
						{
							BubbleGame.setOpponentAnim(6);
						}
					}
					break;
				}
			case 9:
				{
					final int topRow = scrollCount % 14;
					final int bottomRow = topRow + visibleRows - 1;
					// Cells of the matched group (flag 2) lose flag 4096 and replay state 1.
					for (int row = topRow; row <= bottomRow; ++row)
					{
						for (int slot = 0; slot < cells[row].length; ++slot)
						{
							final int[] cell = cells[row][slot];
							if (cell[2] != -1 && hasFlag(cell, 2))
							{
								clearFlag(cell, 4096);
								setCellState(cell, 1);
							}
						}
					}
					break;
				}
		}
	}

	/**
	 * The labels are stored so restoreSoftkeys can set them again.
	 */
	private static void showSoftkeys(final int softkeyLeft)
	{
		Level.softkeyLeft = softkeyLeft;
		softkeyRight = 122;
		restoreSoftkeys();
	}

	public static void restoreSoftkeys()
	{
		// Sends the stored labels again, so a caller can restore them after another screen has
		// changed them.
		MenuScreen.setSoftkeys(softkeyLeft, softkeyRight);
	}

	private static boolean isFireHeld()
	{
		// 80 is key bits 16 and 64; either counts as fire.
		if ((Options.keys & 80) != 0)
		{
			return true;
		}
		return false;
	}

	static void resetCell(final int[] cell)
	{
		// Empties the cell and moves it to the origin. Grid cells use resetCellAt instead, which
		// keeps their lattice position.
		cell[1] = (cell[0] = 0);
		cell[2] = -1;
		cell[5] = 0;
		setCellState(cell, 0);
	}

	static void resetCellAt(final int row, final int slot)
	{
		// Leaves the empty cell at its lattice point, so later placement, neighbour search and
		// slotAtX see the right coordinates.
		final int[] cell = cells[row][slot];
		cell[2] = -1;
		cell[1] = cellY(row);
		cell[0] = cellX(row, slot);
		cell[5] = 0;
		setCellState(cell, 0);
	}

	/**
	 * Colour types 0..6 take the requested state. Special types 7..12 use a fixed animation
	 * instead, except that popped cells (flag 8) of types other than 8 and 9 keep the requested
	 * state. Types 8 and 9 choose between two states by flags 2056; for example a popped type 9
	 * gets 3.
	 */
	public static void setCellState(final int[] cell, int state)
	{
		if (cell[2] >= 7)
		{
			if (hasFlag(cell, 8))
			{
				if (cell[2] != 8)
				{
					if (cell[2] != 9)
					{
						cell[3] = state;
						cell[4] = 0;
						return;
					}
				}
			}
			switch (cell[2])
			{
				case 12:
					{
						state = 4;
						break;
					}
				case 7:
					{
						state = 5;
						break;
					}
				case 10:
					{
						state = 7;
						break;
					}
				case 11:
					{
						state = 6;
						break;
					}
				case 8:
					{
						state = (hasFlag(cell, 2056) ? 1 : 0);
						break;
					}
				case 9:
					{
						state = (hasFlag(cell, 2056) ? 3 : 2);
						break;
					}
			}
		}
		cell[3] = state;
		cell[4] = 0;
	}

	private static void updateCell(final int[] cell)
	{
		// Empty cells are skipped, so resetting a cell also stops its animation.
		if (cell[2] == -1)
		{
			return;
		}
		++cell[4];
		// This is where popped cells disappear: once the pop sequence has played, the cell is
		// emptied. Flag 16384 exempts bomb cells, which advanceBombs empties when the blast ends.
		if (hasFlag(cell, 8) && !hasFlag(cell, 16384))
		{
			if (cell[4] >= BubbleGame.bubbleSprites.getSequenceSize(cell[3]))
			{
				resetCell(cell);
			}
		}
		else if (cell[2] < 7 && cell[3] != 0)
		{
			// Colour cells in states 1 and 2 play once and then return to idle state 0.
			if (cell[3] == 1 || cell[3] == 2)
			{
				if (cell[4] >= BubbleGame.bubbleSprites.getSequenceSize(cell[3]))
				{
					setCellState(cell, 0);
				}
			}
		}
	}

	private static void popCell(final int[] cell, final boolean unused)
	{
		if (cell[2] == -1)
		{
			return;
		}
		// 2056 is flags 2048 and 8, so enemies and cells that already popped aren't popped twice
		// or scored again.
		if (hasFlag(cell, 2056))
		{
			return;
		}
		clearFlag(cell, 256);
		// Every popped cell is worth 100 times the multiplier, doubled while reward kind 0 is
		// active. For example, levelIndex 2 in arcade mode gives 300, or 600 when doubled.
		int multiplier = getMultiplier();
		if (getRewardKind() == 0)
		{
			multiplier <<= 1;
		}
		shotScore += 100 * multiplier;
		int vibrateMs = -1;
		switch (cell[2])
		{
			case 7:
				{
					rewardPending = true;
					cell[5] |= 8;
					setCellState(cell, 4);
					if (Options.oneIn(1))
					{
						GameScreen.requestSound(1, 1, 10);
						break;
					}
					GameScreen.requestSound(4, 1, 10);
					break;
				}
			case 11:
				{
					if (Options.oneIn(7))
					{
						GameScreen.requestSound(7, 1, 7);
					}
					else
					{
						GameScreen.requestSound(4, 1, 4);
					}
					cell[5] |= 8;
					setCellState(cell, 4);
					break;
				}
			// A bomb takes the first free slot of eight; with all slots busy it still pops, but
			// without a blast.
			case 10:
				{
					int i = 0;
					while (i < 8)
					{
						if (bombs[i][2] == -1)
						{
							// rowAtY is handed the y coordinate and returns a row. slotAtX
							// takes x and that row and returns the slot in it. Bomb and enemy
							// slots store these two values.
							final int row = rowAtY(cell[1]);
							final int slot = slotAtX(cell[0], row);
							bombs[i][0] = row;
							bombs[i][1] = slot;
							bombs[i][2] = 0;
							cell[5] |= 16384;
							++bombCount;
							break;
						}
						++i;
					}
					if (Options.oneIn(5))
					{
						GameScreen.requestSound(6, 1, 8);
					}
					else if (Options.oneIn(9))
					{
						GameScreen.requestSound(9, 1, 8);
					}
					else
					{
						GameScreen.requestSound(4, 1, 8);
					}
					vibrateMs = 500;
					cell[5] |= 8;
					setCellState(cell, 4);
					break;
				}
			// An enemy cell takes a free enemy slot and marks its live neighbours with flag 4096
			// so advanceEnemies pulls them in. It gets flag 2048 rather than 8, so it stays until
			// the pull ends; with all slots busy it is left unchanged.
			case 8:
				{
					for (int j = 0; j < 8; ++j)
					{
						if (enemies[j][2] == -1)
						{
							final int row = rowAtY(cell[1]);
							final int slot = slotAtX(cell[0], row);
							enemies[j][0] = row;
							enemies[j][1] = slot;
							enemies[j][2] = 0;
							final int[][] neighbors = neighborCells(row, slot);
							for (int side = 0; side < 6; ++side)
							{
								final int[] neighbor = neighbors[side];
								if (neighbor != null && neighbor[2] != -1)
								{
									if (!hasFlag(neighbor, 2056))
									{
										neighbor[5] |= 0x1000;
									}
								}
							}
							cell[5] |= 2048;
							++enemyCount;
							break;
						}
					}
					if (Options.oneIn(5))
					{
						GameScreen.requestSound(5, 1, 6);
					}
					else
					{
						GameScreen.requestSound(4, 1, 6);
					}
					break;
				}
			case 9:
				{
					if (Options.oneIn(9))
					{
						GameScreen.requestSound(9, 1, 8);
					}
					else if (Options.oneIn(5))
					{
						GameScreen.requestSound(6, 1, 8);
					}
					else
					{
						GameScreen.requestSound(4, 1, 8);
					}
					vibrateMs = 500;
					cell[5] |= 8;
					setCellState(cell, 4);
					break;
				}
			default:
				{
					cell[5] |= 8;
					setCellState(cell, 4);
					GameScreen.requestSound(4, 1, 4);
					break;
				}
		}
		if (vibrateMs != -1)
		{
			Options.vibrate(vibrateMs);
		}
	}

	public static boolean hasFlag(final int[] cell, final int mask)
	{
		if ((cell[5] & mask) != 0x0)
		{
			return true;
		}
		return false;
	}

	private static void clearFlag(final int[] cell, final int mask)
	{
		cell[5] &= ~mask;
	}

	/**
	 * Moves a piece one step along the given angle and handles walls, the ceiling, the bottom edge
	 * and contact. With live false it only simulates: it returns -1 where the real flight would
	 * stop or stick, and it never changes the board. With live true it may pop cells, place the
	 * piece into the grid and clear flyingPiece. The returned angle is masked into 0..511.
	 */
	private static int moveCell(final int[] piece, int angle, final boolean live)
	{
		// A type 9 piece that has popped moves at a tenth of the normal step (384 against 3840)
		// and skips every collision test.
		if (piece[2] == 9 && hasFlag(piece, 2056))
		{
			piece[0] += 384 * MathUtil.sin(angle) >> 16;
			piece[1] -= 384 * MathUtil.cos(angle) >> 16;
			return angle & 0x1FF;
		}
		final int prevX = piece[0];
		final int prevY = piece[1];
		piece[0] += 3840 * MathUtil.sin(angle) >> 16;
		piece[1] -= 3840 * MathUtil.cos(angle) >> 16;
		// bounce off the side walls
		if (piece[0] - 2304 <= 0)
		{
			if (piece[2] == 9)
			{
				if (live)
				{
					popCell(piece, false);
					return angle & 0x1FF;
				}
				return -1;
			}
			// Mirrors the overshoot back inside the wall. With x = 1000 the piece moves to 2304 -
			// (1000 - 2304) = 3608.
			piece[0] = 2304 - (piece[0] - 2304);
			angle = MathUtil.reflectAngle(angle, 128);
		}
		else if (piece[0] + 2304 >= 66560)
		{
			if (piece[2] == 9)
			{
				if (live)
				{
					popCell(piece, false);
					return angle & 0x1FF;
				}
				return -1;
			}
			// 64256 is 66560 - 2304, the right limit for the piece's centre.
			piece[0] = 64256 - (piece[0] + 2304 - 66560);
			angle = MathUtil.reflectAngle(angle, 384);
		}
		if (piece[1] - 2304 <= scrollY)
		{
			if (piece[2] == 9)
			{
				if (live)
				{
					popCell(piece, false);
					return angle & 0x1FF;
				}
				return -1;
			}
			piece[1] = scrollY + 2304 + (scrollY - (piece[1] - 2304));
			angle = MathUtil.reflectAngle(angle, 256);
		}
		else if (!hasFlag(piece, 8) && piece[1] + 2304 >= 58072 && angle >= 128 && angle <= 384)
		{
			if (live)
			{
				if (BubbleGame.toScreenY(piece[1] - 2304) >= 239)
				{
					flyingPiece = null;
				}
				return angle & 0x1FF;
			}
			return -1;
		}
		// A live type 9 piece breaks through: every live cell that isn't popped within 4608 units
		// (21233664 is 4608 squared, twice the 2304 radius) in the nearby rows and slots pops, and
		// the piece flies on.
		if (piece[2] == 9 && live)
		{
			final int row = rowAtY(piece[1]);
			final int firstRow = MathUtil.max(MathUtil.max(row - 1, 0), scrollCount % 14);
			final int lastRow = MathUtil.min(row + 1, 13);
			for (int i = firstRow; i <= lastRow; ++i)
			{
				final int slot = slotAtX(piece[0], i);
				// The last slot is 12 in 13-slot rows and 11 in the other rows.
				for (int j = MathUtil.max(slot - 1, 0), lastSlot = MathUtil.min(slot + 1, 13 - (isNarrowRow(i) ? 1 : 2)); j <= lastSlot; ++j)
				{
					if (cells[i][j][2] != -1)
					{
						if (!hasFlag(cells[i][j], 8))
						{
							final int dx = piece[0] - cells[i][j][0];
							final int dy = piece[1] - cells[i][j][1];
							if (dx * dx + dy * dy < 21233664)
							{
								popCell(cells[i][j], false);
							}
						}
					}
				}
			}
		}
		else
		{
			boolean touching = false;
			final int pieceRow = rowAtY(piece[1]);
			if (findNearestSlot(piece, pieceRow) != -1)
			{
				touching = true;
			}
			else if (findNearestSlot(piece, pieceRow - 1) != -1)
			{
				touching = true;
			}
			else if (findNearestSlot(piece, pieceRow + 1) != -1)
			{
				touching = true;
			}
			if (touching)
			{
				if (!live)
				{
					return -1;
				}
				int row = rowAtY(piece[1]);
				int slot = slotAtX(piece[0], row);
				// if the target slot is taken, try halfway back, then the previous position
				if (cells[row][slot][2] != -1)
				{
					piece[0] = (piece[0] + prevX) / 2;
					piece[1] = (piece[1] + prevY) / 2;
					row = rowAtY(piece[1]);
					slot = slotAtX(piece[0], row);
					if (cells[row][slot][2] != -1)
					{
						piece[0] = prevX;
						piece[1] = prevY;
						row = rowAtY(piece[1]);
						slot = slotAtX(piece[0], row);
					}
				}
				// Snaps the piece to the centre of its slot before copying it, so grid cells
				// always sit on lattice points.
				piece[1] = cellY(row);
				piece[0] = cellX(row, slot);
				final int[] cell = cells[row][slot];
				// The piece values are copied into the grid cell, so the queue array flyingPiece
				// points to stays free for nextPiece to reuse.
				System.arraycopy(flyingPiece, 0, cell, 0, 6);
				flyingPiece = null;
				computeVisibleRows();
				setCellState(cell, 1);
				final int[][] neighbors = neighborCells(row, slot);
				boolean recoloured = false;
				for (int k = 0; k < 6; ++k)
				{
					// Each live neighbour reacts to the placed piece. A colour piece repaints type
					// 11 neighbours to its own colour. Specials other than 9 stop there, while
					// other pieces pop adjacent type 10, 8 and 7 cells.
					if (neighbors[k] != null && neighbors[k][2] != -1)
					{
						if (levelMode == 4 && hasFlag(neighbors[k], 256))
						{
							clearFlag(neighbors[k], 256);
							setCellState(neighbors[k], 1);
						}
						if (cell[2] < 7 && neighbors[k][2] == 11)
						{
							neighbors[k][2] = cell[2];
							recoloured = true;
						}
						else if (cell[2] >= 7 && cell[2] != 9)
						{
							continue;
						}
						if (neighbors[k][2] == 10)
						{
							popCell(neighbors[k], false);
						}
						else if (neighbors[k][2] == 8)
						{
							popCell(neighbors[k], false);
						}
						else if (neighbors[k][2] == 7)
						{
							popCell(neighbors[k], false);
						}
					}
				}
				// 19 is flags 16, 2 and 1; the marks left by earlier group searches are cleared
				// before a new group is marked.
				clearCellFlags(19);
				// After a repaint, every visible cell of the piece's colour is queued with flags
				// 16 and 2, whether or not it touches the piece.
				if (recoloured)
				{
					final int topRow = scrollCount % 14;
					final int bottomRow = topRow + visibleRows - 1;
					for (int l = topRow; l <= bottomRow; ++l)
					{
						for (int j = 0; j < cells[l].length; ++j)
						{
							if (cells[l][j] != null)
							{
								if (cells[l][j][2] == cell[2])
								{
									cells[l][j][5] |= 18;
									++pendingPops;
								}
							}
						}
					}
				}
				else if (piece[2] < 7)
				{
					// The placed cell and every same-coloured cell floodSameColour reaches get
					// flags 16, 2 and 1. A group of fewer than 3 is cancelled, so a pair gives
					// pendingPops 2 and nothing pops.
					cells[row][slot][5] |= 19;
					pendingPops = 1;
					floodSameColour(cell[2], row, slot);
					if (pendingPops < 3)
					{
						pendingPops = 0;
						clearCellFlags(2);
					}
				}
				return angle & 0x1FF;
			}
		}
		return angle & 0x1FF;
	}

	/**
	 * Returns the slot of the closest touching cell in the given row, or -1. Rows outside 0..13
	 * give -1.
	 */
	private static int findNearestSlot(final int[] piece, final int row)
	{
		int x = piece[0];
		int y = piece[1];
		int nearest = -1;
		int nearestDist = Integer.MAX_VALUE;
		if (row >= 0 && row < 14)
		{
			final int slot = slotAtX(piece[0], row);
			for (int i = MathUtil.max(slot - 1, 0), lastSlot = MathUtil.min(slot + 1, 13 - (isNarrowRow(row) ? 1 : 2)); i <= lastSlot; ++i)
			{
				if (cells[row][i][2] != -1)
				{
					// Popped cells and enemies aren't solid, so pieces pass through them.
					if (!hasFlag(cells[row][i], 2056))
					{
						final int dx = x - cells[row][i][0];
						final int dy = y - cells[row][i][1];
						final int dist;
						if ((dist = dx * dx + dy * dy) < nearestDist)
						{
							if (dist < 21233664)
							{
								nearest = i;
								nearestDist = dist;
							}
						}
					}
				}
			}
		}
		return nearest;
	}

	public static boolean showsAimGuide()
	{
		// The guide shows when the menu option is on, and also outside arcade mode while
		// Stage.active is set.
		if (!MenuScreen.isAimGuideOn() && (Level.arcadeMode || !Stage.active))
		{
			return false;
		}
		return true;
	}

	public static boolean isNarrowRow(final int row)
	{
		// Rows hold 13 or 12 slots. The 13-slot rows start half a step further left in cellX, and
		// neighborCells uses this to choose its diagonals.
		if (cells[row].length == 13)
		{
			return true;
		}
		return false;
	}

	static void scrollRows()
	{
		// Row arrays rotate down by one and the old row 13 array becomes row 0 above the board.
		// Slot counts move with their arrays, so isNarrowRow follows each row, and only the y
		// coordinates need resetting.
		++scrollCount;
		scrollY += 4434;
		piecesToScroll = piecesPerScroll();
		final int[][] recycledRow = cells[13];
		for (int i = 12; i >= 0; --i)
		{
			cells[i + 1] = cells[i];
			int y = cellY(i + 1);
			for (int j = 0; j < cells[i].length; ++j)
			{
				cells[i][j][1] = y;
			}
		}
		cells[0] = recycledRow;
		final int topY = cellY(0);
		for (int k = 0; k < recycledRow.length; ++k)
		{
			recycledRow[k][1] = topY;
		}
		if (BubbleGame.getShooterAnim() == 0)
		{
			BubbleGame.setShooterAnim(6);
		}
		if (BubbleGame.getOpponentAnim() == 0)
		{
			BubbleGame.setOpponentAnim(3);
		}
		Options.vibrate(300);
	}

	/**
	 * Returns the number of pieces before the next scroll. In arcade mode this is max(3, 7 -
	 * levelIndex / 2): level 0 gives 7, level 6 gives 4, and level 8 and above give 3.
	 */
	static int piecesPerScroll()
	{
		if (arcadeMode)
		{
			return MathUtil.max(3, 7 - levelIndex / 2);
		}
		if (levelMode == 0)
		{
			return Stage.getParShots();
		}
		if (levelMode == 3)
		{
			return 4;
		}
		return 7;
	}

	public static int getScrollWarning()
	{
		// Reports 1 with two shots left and 2 with one shot left; update vibrates during warning
		// 2.
		if (piecesToScroll == 2)
		{
			return 1;
		}
		if (piecesToScroll == 1)
		{
			return 2;
		}
		return 0;
	}

	/**
	 * With restrict set, picks uniformly among the allowed types in 0..6. For allowed {1, 4} with
	 * count 2, index 1 skips 1 and returns 4. A count of 0 falls back to any of the 7 types, and 5
	 * is returned if the count is larger than the number of set entries.
	 */
	private static int pickType(boolean restrict, final boolean[] allowed, final int allowedCount)
	{
		if (allowedCount == 0)
		{
			restrict = false;
		}
		if (restrict)
		{
			int index = MathUtil.randomBelow(allowedCount);
			for (int i = 0; i < 7; ++i)
			{
				if (allowed[i] && index-- == 0)
				{
					return i;
				}
			}
			return 5;
		}
		return MathUtil.randomBelow(7);
	}

	static void countAvailableTypes()
	{
		typeCount = 0;
		for (int i = 0; i < 7; ++i)
		{
			boolean found = false;
			// The break only leaves the slot loop; the remaining rows are still scanned, which
			// doesn't change the result.
			for (int row = scrollCount % 14, bottomRow = row + visibleRows - 1; row <= bottomRow; ++row)
			{
				for (int j = 0; j < cells[row].length; ++j)
				{
					if (cells[row][j][2] == i)
					{
						if (!hasFlag(cells[row][j], 2090))
						{
							found = true;
							break;
						}
					}
				}
			}
			availableTypes[i] = found;
			if (found)
			{
				++typeCount;
			}
		}
	}

	static void computeVisibleRows()
	{
		visibleRows = 0;
		// Scans upward from row 13 and stops at the first live included cell. With the lowest at
		// row 6 and top row 2 the result is 5; no such cell leaves 0.
		for (int i = 13; i >= 0; --i)
		{
			for (int j = 0; j < cells[i].length; ++j)
			{
				if (cells[i][j][2] != -1 && !hasFlag(cells[i][j], 2090))
				{
					visibleRows = i - scrollCount % 14 + 1;
					return;
				}
			}
		}
	}

	private static int cellX(final int row, final int slot)
	{
		// 13-slot rows start at 2560 and the others at 5120, so slot 3 is at 17920 or 20480.
		return slot * 5120 + (isNarrowRow(row) ? 2560 : 5120);
	}

	private static int cellY(int row)
	{
		// Row 2 gives 8868 + 2560 = 11428.
		return (row *= 4434) + 2304 + 256;
	}

	private static int rowAtY(final int y)
	{
		// Clamped to topRow..13, so a y above the top row maps to the top row; 11428 / 4434 gives
		// row 2.
		return MathUtil.min(MathUtil.max(y / 4434, scrollCount % 14), 13);
	}

	/**
	 * The inverse of cellX: in a 12-slot row 20480 - 2560 = 17920, and 17920 / 5120 gives slot 3.
	 * The result is clamped to that row's slot range.
	 */
	private static int slotAtX(int x, final int row)
	{
		int lastSlot = 12;
		if (!isNarrowRow(row))
		{
			x -= 2560;
			--lastSlot;
		}
		return MathUtil.min(MathUtil.max(x / 5120, 0), lastSlot);
	}

	private static void clearCellFlags(final int mask)
	{
		for (int i = 0; i < 14; ++i)
		{
			for (int j = 0; j < cells[i].length; ++j)
			{
				cells[i][j][5] &= ~mask;
			}
		}
	}

	/**
	 * Depth-first flood that gives flags 4 and 1 to connected live cells. Flag 1 is part of mask
	 * 2091, so each cell is entered at most once, and fallers, popped cells and enemies stop the
	 * spread.
	 */
	private static void floodHeldUp(final int row, final int slot)
	{
		final int[][] neighbors = neighborCells(row, slot);
		for (int i = 0; i < 6; ++i)
		{
			if (neighbors[i] != null && neighbors[i][2] != -1)
			{
				if (!hasFlag(neighbors[i], 2091))
				{
					neighbors[i][5] |= 5;
					final int neighborRow = rowAtY(neighbors[i][1]);
					floodHeldUp(neighborRow, slotAtX(neighbors[i][0], neighborRow));
				}
			}
		}
	}

	private static int[][] neighborCells(final int row, final int slot)
	{
		final int[][] neighbors = new int[6][];
		// In order: up, up-diagonal, left, right, down, down-diagonal. A 13-slot row's diagonal
		// neighbours lie one slot left in the adjacent rows, and a 12-slot row's lie one slot
		// right, because of the half-step offset. Missing or empty neighbours are null.
		final int diagonal = isNarrowRow(row) ? -1 : 1;
		neighbors[0] = cellAt(row - 1, slot);
		neighbors[1] = cellAt(row - 1, slot + diagonal);
		neighbors[2] = cellAt(row, slot - 1);
		neighbors[3] = cellAt(row, slot + 1);
		neighbors[4] = cellAt(row + 1, slot);
		neighbors[5] = cellAt(row + 1, slot + diagonal);
		return neighbors;
	}

	private static int[] cellAt(final int row, final int slot)
	{
		if (row < 0 || row >= 14)
		{
			return null;
		}
		if (slot < 0 || slot >= cells[row].length)
		{
			return null;
		}
		final int[] cell = cells[row][slot];
		if (cell[2] == -1)
		{
			return null;
		}
		return cell;
	}

	public static int getMultiplier()
	{
		int multiplier = 1;
		if (arcadeMode)
		{
			// In arcade mode levelIndex 0 gives 1 and levelIndex 4 gives 5.
			multiplier = Level.levelIndex + 1;
		}
		return multiplier;
	}

	/**
	 * A reward is active only in arcade mode while rewardTimer is above 0. The timer counts down
	 * once per settled shot.
	 */
	public static int getRewardKind()
	{
		if (arcadeMode && rewardTimer > 0)
		{
			return rewardKind;
		}
		return -1;
	}

	public static int getFireDelay()
	{
		int frames = 160;
		if (levelMode == 3)
		{
			frames = 81;
		}
		return frames;
	}

	static int[] nextPiece()
	{
		// Reuses a queue array. Before the stored piece runs out it keeps its prearranged type;
		// after that, or when the slot is empty, a colour still on the board is drawn. levelMode 6
		// always yields type 9.
		final int[] piece = pieceQueue[queueIndex];
		final int remaining = Level.queueRemaining - 1;
		Level.queueRemaining = remaining;
		if (levelMode == 6)
		{
			resetCell(piece);
			piece[2] = 9;
		}
		else if (remaining < 0 || piece[2] == -1)
		{
			resetCell(piece);
			piece[2] = pickType(true, availableTypes, typeCount);
		}
		if (++queueIndex >= 32)
		{
			queueIndex = 0;
		}
		setCellState(piece, 0);
		return piece;
	}

	static int drawUnusedType()
	{
		// At most six types are handed out; after six, -1 means no extra type. The draw is uniform
		// among the 7 - usedTypeCount types not yet used.
		if (usedTypeCount >= 6)
		{
			return -1;
		}
		int index = MathUtil.randomBelow(7 - usedTypeCount);
		for (int i = 0; i < 7; i++)
		{
			if (!usedTypes[i] && index-- == 0)
			{
				usedTypes[i] = true;
				usedTypeCount++;
				return i;
			}
		}
		return -1;
	}

	static void fillStartRows()
	{
		final int type = drawUnusedType();
		// Rows 2 to 4 share the same newly drawn extra type, so it appears at most once per row.
		for (int i = 2; i < 5; ++i)
		{
			fillRow(i, type);
		}
	}

	private static void fillRow(final int row, final int extraType)
	{
		for (int i = 0; i < cells[row].length; ++i)
		{
			final int[] cell = cells[row][i];
			resetCellAt(row, i);
			int type;
			// Roll 0..6 (7 in 100) gives type 7, and 7..11 give a special from randomRange(8, 12)
			// with 9 changed to 12. The rest give a colour from usedTypes.
			final int roll = type = MathUtil.randomBelow(100);
			if (roll < 7)
			{
				type = 7;
			}
			else if (type < 12)
			{
				int special;
				if ((special = MathUtil.randomRange(8, 12)) == 9)
				{
					special = 12;
				}
				if (special == 12 && levelIndex < 4)
				{
					special = 8;
				}
				type = special;
			}
			else
			{
				type = pickType(true, usedTypes, usedTypeCount);
			}
			cell[2] = type;
			setCellState(cell, 1);
		}
		// One random slot is then overwritten with the extra type, so each filled row holds that
		// colour at least once.
		if (extraType != -1)
		{
			final int[] cell = cells[row][MathUtil.randomRange(0, cells[row].length)];
			cell[2] = extraType;
			setCellState(cell, 1);
		}
	}

	private static void shiftTilt(final int direction, final int amount)
	{
		if (direction == 1)
		{
			tilt = MathUtil.min(tilt + amount, 106);
			return;
		}
		tilt = MathUtil.max(tilt - amount, -106);
	}

	/**
	 * Depth-first flood over same-type neighbours: each reached cell gets flags 2 and 1 and adds
	 * one to pendingPops. Flag 1 stops revisits, so the count equals the group size.
	 */
	private static void floodSameColour(final int type, final int row, final int slot)
	{
		final int[][] neighbors = neighborCells(row, slot);
		for (int i = 0; i < 6; ++i)
		{
			if (neighbors[i] != null && neighbors[i][2] == type)
			{
				if (!hasFlag(neighbors[i], 2091))
				{
					neighbors[i][5] |= 3;
					++pendingPops;
					final int neighborRow = rowAtY(neighbors[i][1]);
					floodSameColour(type, neighborRow, slotAtX(neighbors[i][0], neighborRow));
				}
			}
		}
	}

	private static void advanceBombs()
	{
		if (bombCount <= 0)
		{
			return;
		}
		for (int i = 0; i < 8; ++i)
		{
			final int[] bomb = bombs[i];
			if (bomb[2] != -1)
			{
				// The radius grows 3840 per frame and reach rounds it to slots: the first frame
				// gives (3840 + 2560) / 5120 = 1 and the second gives 10240 / 5120 = 2. Each frame
				// pops one cell on each side in the bomb's row, and cells popped before are
				// ignored by popCell.
				bomb[2] += 3840;
				final int row = bomb[0];
				final int slot = bomb[1];
				final int radius = bomb[2];
				final int rounded = radius + 2560;
				final int reach = rounded / 5120;
				final int leftSlot = slot - reach;
				final int rightSlot = slot + reach;
				if (leftSlot >= 0 && !hasFlag(cells[row][leftSlot], 2))
				{
					popCell(cells[row][leftSlot], false);
				}
				if (rightSlot < cells[row].length && !hasFlag(cells[row][rightSlot], 2))
				{
					popCell(cells[row][rightSlot], false);
				}
				// The blast ends once its radius passes both board edges. The bomb cell, kept
				// alive by flag 16384, is then emptied and its slot freed.
				if (cells[row][slot][0] - radius < 0 && cells[row][slot][0] + radius > 66560)
				{
					resetCell(cells[row][bombs[i][1]]);
					bomb[2] = -1;
					--bombCount;
				}
			}
		}
	}

	private static void advanceEnemies()
	{
		if (enemyCount <= 0)
		{
			return;
		}
		// Flag 8192 marks neighbours moved during this frame. Clearing it first and testing it in
		// mask 10248 lets only the first enemy move a shared neighbour each frame.
		clearCellFlags(8192);
		for (int i = 0; i < 8; ++i)
		{
			if (enemies[i][2] != -1)
			{
				++enemies[i][2];
				boolean finished = true;
				final int row = enemies[i][0];
				final int slot = enemies[i][1];
				// Pull speed grows by 256 per frame, starting from -1024. Counter 1 gives -1024,
				// so neighbours first drift outward; counter 5 gives 0; counter 10 gives 1280
				// toward the enemy cell. Dividing by the Manhattan distance spreads that speed
				// over both axes.
				final int pull = (enemies[i][2] << 8) - 1280;
				final int[] enemyCell = cells[row][slot];
				final int[][] neighbors = neighborCells(row, slot);
				for (int j = 0; j < 6; ++j)
				{
					if (neighbors[j] != null && neighbors[j][2] != -1)
					{
						final int[] neighbor = neighbors[j];
						boolean moving = false;
						if (hasFlag(neighbor, 4096))
						{
							if (!hasFlag(neighbor, 10248))
							{
								final int startX = neighbors[j][0];
								final int startY = neighbors[j][1];
								final int dx = enemyCell[0] - startX;
								final int dy = enemyCell[1] - startY;
								int distance;
								if ((distance = MathUtil.abs(dx) + MathUtil.abs(dy)) != 0)
								{
									neighbors[j][0] += dx * pull / distance;
									neighbors[j][1] += dy * pull / distance;
									// Overshooting the enemy's coordinate on either axis is
									// clamped to it, and a neighbour that arrives on both axes is
									// emptied.
									if ((startX < enemyCell[0] && neighbors[j][0] > enemyCell[0]) || (startX > enemyCell[0] && neighbors[j][0] < enemyCell[0]))
									{
										neighbors[j][0] = enemyCell[0];
									}
									if ((startY < enemyCell[1] && neighbors[j][1] > enemyCell[1]) || (startY > enemyCell[1] && neighbors[j][1] < enemyCell[1]))
									{
										neighbors[j][1] = enemyCell[1];
									}
								}
								if (neighbors[j][0] == enemyCell[0] && neighbors[j][1] == enemyCell[1])
								{
									resetCell(neighbors[j]);
								}
								else
								{
									moving = true;
									neighbors[j][5] |= 8192;
								}
							}
						}
						finished = (finished && !moving);
					}
				}
				// The enemy finishes once no neighbour moved this frame. It then gets flag 8, so
				// updateCell empties it when its animation ends, and loses 2048 and 16384 (mask
				// 18432).
				if (finished)
				{
					enemies[i][2] = -1;
					--enemyCount;
					enemyCell[5] |= 8;
					clearFlag(enemyCell, 18432);
					setCellState(enemyCell, 1);
				}
			}
		}
	}
}
