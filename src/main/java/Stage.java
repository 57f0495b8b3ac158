/*
 * Runs the story-mode level map: it loads level records and saved progress, keeps per-level
 * unlock, clear and moon-step flags, moves the map cursor, and draws the map, the level panel, the
 * film, versus and flash-transition screens. loadLevels fills levelData and the screen positions
 * from the metadata, then resetProgress and loadProgress set the flags. Each frame, update
 * branches on the active MenuScreen page and writes MenuScreen.targets so the panels slide in or
 * out. completeCurrentStep records a win and saves it. Every field is static and shared.
 * loadLevels must run before anything that indexes levelData, and the loadStage parts must load
 * images before the render methods that use them, until release drops them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage {
    /**
     * Side of the square map area in pixels. The static block sets it to min(320, 240) = 240, so
     * level coordinates from 0 to 255 are scaled into 0 to 239.
     */
    private static final int mapScale;
    /**
     * Left margin that centres the square map on the 320-wide screen: (320 - 240) / 2 = 40. The
     * matching top margin in offsetY works out to 0.
     */
    private static final int offsetX;
    private static final int offsetY;
    private static int levelCount;
    /**
     * One 9-byte row per level. Byte 0 is the planet id and byte 1 the flags (bit 0 unlocked, bit
     * 1 cleared). Byte 2 is the level unlocked on clear. Bytes 3 to 5 are the moons (low nibble
     * palette, high nibble opponent rank), and bytes 6 to 8 are the moon-done flags in bit 0.
     */
    private static byte[][] levelData;
    /**
     * Screen x of each level's centre, already offset and scaled by loadLevels.
     */
    private static int[] levelX;
    private static int[] levelY;
    private static int currentLevel;
    /**
     * Step within the level. Steps 0 to 2 are the planet fight, and step 3 + 2n and its successor
     * are moon pair n. So steps 3 and 4 are moon 0, 5 and 6 moon 1, and 7 and 8 moon 2.
     */
    private static int currentStep;
    /**
     * Fights left in the current group after the current step. It is 0 on the last step of a
     * group, which is what completeCurrentStep waits for.
     */
    private static int stepRemaining;
    /**
     * Set by setCleared and setStepDone when they turn a flag on that was off, and read and reset
     * by resetLevelState.
     */
    private static boolean newlyDone;
    /**
     * Frames until an optional celebration sound. update decrements it every frame and only acts
     * when it passes through 0.
     */
    private static int countdown;
    public static boolean active;
    private static Animation selectorSprite;
    private static int frameCounter;
    private static Image[] planetImages;
    private static int cursorX;
    private static int cursorY;
    private static int leftHeld;
    private static int rightHeld;
    private static int upHeld;
    private static int downHeld;
    /**
     * Cursor mode: 0 means free movement, 1 means gliding onto the chosen level, and 2 means
     * arrived and waiting to open the level screen.
     */
    private static int cursorState;
    private static Animation planetSprite;
    /**
     * Planet sequence index: 0 not cleared, 1 cleared, 2 the clear animation that update switches
     * to 1 once it has run.
     */
    private static int planetAnim;
    private static Animation moonSprite;
    private static Animation markerSprite;
    private static Animation flagSprite;
    private static int animTick;
    private static Image boxImage;
    private static Image opponentsImage;
    private static int opponentWidth;
    private static GameState infoLabel;
    private static GameState[] opponentLabels;
    private static Image filmBackground;
    private static Animation filmSprite;
    private static int filmTimer;
    private static boolean completed;
    private static boolean endingPending;
    private static Image completeBackground;
    private static Image versusImage;
    /**
     * Frames left in the current phase of the completion flash. update post-decrements it and
     * moves to the next phase once it passes 0.
     */
    private static int flashTimer;
    /**
     * Phase of the completion sequence started by startIntro. Phases 1 and 2 flash white in
     * renderTransition, phase 3 and later show the complete background, and the phase after 4 ends
     * it.
     */
    private static int phase;
    private static boolean started;
    private static GameState percentLabel;
    /**
     * Set whenever a clear or step flag is written, so getProgressLabel rebuilds its text only
     * after progress changes.
     */
    private static boolean progressDirty;

    static {
        final int mapSize = MathUtil.min(320, 240);
        mapScale = mapSize;
        offsetX = (320 - mapSize) / 2;
        offsetY = (240 - mapSize) / 2;
        // colour tables that are never read
        final int[] baseColors = {15814761, 7459633, 1492717, 16423952, 13429065, 15225073};
        final int[] lightColors = {16291511, 11789693, 4975606, 16632715, 15461781, 15050488};
    }

    /**
     * The metadata file holds byte 0 as the count, then 7 bytes per level: x, y, planet id, linked
     * level and three moon bytes. Byte 1 and bytes 6 to 8 of each row are flags and are set by
     * resetProgress and loadProgress instead. started becomes true only if a saved record was
     * read.
     */
    public static void loadLevels(final GameScreen gameScreen) {
        final byte[] data = ResourceReader.readBytes("/levelmetadata.bin");
        // byte 0 holds the level count, the level records follow
        int pos = 1;
        Stage.levelData = new byte[Stage.levelCount = data[0]][9];
        Stage.levelX = new int[Stage.levelCount];
        Stage.levelY = new int[Stage.levelCount];
        int level = 0;
        while (level < Stage.levelCount) {
            // Scales a 0..255 map coordinate into pixels. For example, byte 128 gives 40 + (128 *
            // 240 >> 8) = 40 + 120 = 160, the screen centre.
            Stage.levelX[level] = Stage.offsetX + ((data[pos++] & 0xFF) * Stage.mapScale >> 8);
            Stage.levelY[level] = Stage.offsetY + ((data[pos++] & 0xFF) * Stage.mapScale >> 8);
            Stage.levelData[level][0] = data[pos++];
            Stage.levelData[level][2] = data[pos++];
            int j = 0;
            while (j < 3) {
                Stage.levelData[level][j + 3] = data[pos++];
                ++j;
            }
            ++level;
        }
        resetProgress();
        Stage.started = loadProgress();
    }

    /**
     * Per-frame logic. The page checks choose which animation advances. The countdown sound and
     * the panel slide targets are then handled on every call, whatever the page.
     */
    public static void update() {
        if (MenuScreen.isStoryThirdPage()) {
            ++Stage.frameCounter;
            // Distance from the cursor to the selected level, taken before this frame's move.
            // States 1 and 2 use it to decide whether the glide has finished.
            final int deltaX = Stage.cursorX - Stage.levelX[Stage.currentLevel];
            final int deltaY = Stage.cursorY - Stage.levelY[Stage.currentLevel];
            switch (Stage.cursorState) {
                case 0: {
                    if ((Options.keys & 0x1) != 0x0) {
                        // Holding a direction speeds the cursor up by one pixel per frame, to at
                        // most 5. The moves go 1, 2, 3, 4, 5, 5 and so on, and the counter resets
                        // once the key is released.
                        Stage.cursorX -= MathUtil.min(++Stage.leftHeld, 5);
                    } else {
                        Stage.leftHeld = 0;
                    }
                    if ((Options.keys & 0x2) != 0x0) {
                        Stage.cursorX += MathUtil.min(++Stage.rightHeld, 5);
                    } else {
                        Stage.rightHeld = 0;
                    }
                    Stage.cursorX = MathUtil.min(MathUtil.max(Stage.cursorX, 0), 320);
                    if ((Options.keys & 0x4) != 0x0) {
                        Stage.cursorY -= MathUtil.min(++Stage.upHeld, 5);
                    } else {
                        Stage.upHeld = 0;
                    }
                    if ((Options.keys & 0x8) != 0x0) {
                        Stage.cursorY += MathUtil.min(++Stage.downHeld, 5);
                    } else {
                        Stage.downHeld = 0;
                    }
                    Stage.cursorY = MathUtil.min(MathUtil.max(Stage.cursorY, 0), 240);
                    final int cursorX = Stage.cursorX;
                    final int cursorY = Stage.cursorY;
                    int bestDistance = Integer.MAX_VALUE;
                    int k = 0;
                    // select the unlocked level nearest to the cursor
                    while (k < Stage.levelCount) {
                        if (isUnlocked(k)) {
                            final int dx = cursorX - Stage.levelX[k];
                            final int dy = cursorY - Stage.levelY[k];
                            final int distance;
                            if ((distance = dx * dx + dy * dy) < bestDistance) {
                                // Passes step 0, so moving the cursor over the map always resets
                                // the chosen level to its planet fight.
                                selectLevel(k, 0);
                                bestDistance = distance;
                            }
                        }
                        ++k;
                    }
                    // Either confirm key bit starts the glide onto the level selected just above.
                    if ((Options.keys & 0x10) != 0x0 || (Options.keys & 0x40) != 0x0) {
                        Stage.cursorState = 1;
                        break;
                    }
                    break;
                }
                case 1: {
                    // Moves half the remaining distance, rounded up and capped at 20 pixels. From
                    // 30 pixels away the steps are 15, 8, 4, 2, 1, reaching 0 after five frames.
                    // State 2 is entered on the next frame, once both deltas are zero.
                    final int stepX = MathUtil.min(MathUtil.abs(deltaX) + 1 >> 1, 20);
                    if (deltaX < 0) {
                        Stage.cursorX += stepX;
                    } else if (deltaX > 0) {
                        Stage.cursorX -= stepX;
                    }
                    final int stepY = MathUtil.min(MathUtil.abs(deltaY) + 1 >> 1, 20);
                    if (deltaY < 0) {
                        Stage.cursorY += stepY;
                    } else if (deltaY > 0) {
                        Stage.cursorY -= stepY;
                    }
                    if (deltaX != 0 || deltaY != 0) {
                        break;
                    }
                    Stage.cursorState = 2;
                    break;
                }
                case 2: {
                    // If the cursor has drifted off the level, it goes back to gliding.
                    if (deltaX != 0 || deltaY != 0) {
                        Stage.cursorState = 1;
                        break;
                    }
                    // Waits until MenuScreen.positions[2] has reached at least 320 before opening
                    // screen 6 with one of three sounds chosen through Options.oneIn.
                    if (MenuScreen.positions[2] < 320) {
                        break;
                    }
                    if (Options.oneIn(3)) {
                        GameScreen.requestSound(3, 1, 0);
                    } else if (Options.oneIn(2)) {
                        GameScreen.requestSound(2, 1, 0);
                    } else {
                        GameScreen.requestSound(4, 1, 0);
                    }
                    MenuScreen.showScreen(6);
                    break;
                }
            }
        }
        else if (MenuScreen.isStoryLastPage()) {
            ++Stage.frameCounter;
            ++Stage.animTick;
            // After the clear animation has played for as many ticks as its sequence has frames,
            // the planet settles on the cleared sequence.
            if (Stage.planetAnim == 2 && Stage.animTick >= Stage.planetSprite.getSequenceSize(Stage.planetAnim)) {
                Stage.planetAnim = 1;
            }
            int step = 0;
            // Menu cursor 0 picks the planet fight (step 0). Otherwise it picks the first step of
            // moon pair vars[0]: 3, 5 or 7.
            if (MenuScreen.getCursor() != 0) {
                step = 3 + (MenuScreen.vars[0] << 1);
            }
            selectLevel(Stage.currentLevel, step);
        }
        else if (MenuScreen.isStoryFourthOrFifthPage() && MenuScreen.screen == 4) {
            // Post-decrement, so a phase lasts its timer value plus one frame. The durations are
            // 16, 4, 32 and 32 for phases 1 to 4.
            if (Stage.flashTimer-- <= 0) {
                switch (++Stage.phase) {
                    case 1: {
                        Stage.flashTimer = 16;
                        break;
                    }
                    case 2: {
                        Stage.flashTimer = 4;
                        break;
                    }
                    case 3: {
                        Stage.flashTimer = 32;
                        break;
                    }
                    case 4: {
                        GameScreen.requestSound(10, 1, 99);
                        Stage.flashTimer = 32;
                        // Targets 3 and 4 are set to the same value here, which sets off their
                        // slide.
                        MenuScreen.targets[3] = 40960;
                        MenuScreen.targets[4] = 40960;
                        break;
                    }
                    default: {
                        // This ends the sequence that clearAllLevels starts: completed is set here
                        // and the pending ending is dropped.
                        Stage.completed = true;
                        Stage.endingPending = false;
                        MenuScreen.showScreen(5);
                        break;
                    }
                }
            }
        }
        else if (MenuScreen.isStoryIntro()) {
            ++Stage.filmTimer;
        }
        // Only exact zero triggers the sound. When resetLevelState sets the countdown to -1 it
        // moves further below zero, so no sound plays. When it sets 16, the check fires on the
        // 17th update.
        if (Stage.countdown-- == 0) {
            if (Options.oneIn(5)) {
                GameScreen.requestSound(8, 1, 0);
            } else if (Options.oneIn(7)) {
                GameScreen.requestSound(7, 1, 0);
            }
        }
        // Every panel target is first set to its hidden position, and the page checks below then
        // bring in only the panel for the current page.
        MenuScreen.targets[2] = MenuScreen.getOffscreenPosition();
        MenuScreen.targets[1] = -15360;
        MenuScreen.targets[0] = -15360;
        if (MenuScreen.isStoryThirdPage()) {
            MenuScreen.targets[0] = 0;
        } else if (MenuScreen.isStoryLastPage()) {
            // Targets use 8 fractional bits, so shifting by 7 halves the free width. A box 200
            // pixels wide gives (320 - 200) << 7 = 15360, which is x = 60 and centres the box.
            MenuScreen.targets[2] = 320 - Stage.boxImage.getWidth() << 7;
            MenuScreen.targets[1] = 0;
        }
    }

    /**
     * Loads or resets one asset group per part number. An exception from any loader is not
     * rethrown; it sets GameScreen.loadError to 1, and fields assigned before the failure keep
     * their new values.
     */
    public static void loadStage(final int part) {
        try {
            switch (part) {
                case 7: {
                    loadPlanetSprites();
                    break;
                }
                case 6: {
                    // Seven labels, one per opponent rank that getStepRank can return for
                    // renderPanel to index.
                    final int count = 7;
                    final Image image = ResourceReader.loadImage("/pi_opponents.png");
                    Stage.opponentsImage = image;
                    Stage.opponentWidth = image.getWidth();
                    Stage.opponentLabels = new GameState[count];
                    int i = 0;
                    while (i < count) {
                        Stage.opponentLabels[i] = MenuScreen.build(Stage.opponentLabels[i], 62, i);
                        ++i;
                    }
                    break;
                }
                case 8: {
                    Stage.planetImages = new Image[7];
                    // Planet ids 0 to 5 each have an image. Slot 6 holds the image for a locked
                    // level that render shows next to an unlocked one.
                    for (int j = 0; j < 6; ++j) {
                        Stage.planetImages[j] = Sprite.loadImage("/ps_planet", j);
                    }
                    Stage.planetImages[6] = ResourceReader.loadImage("/ps_planet.png");
                    Stage.selectorSprite = Animation.load("ps_selector");
                    break;
                }
                case 5: {
                    Stage.markerSprite = Animation.load("pi_selectors");
                    Stage.moonSprite = Animation.loadFrames("pi_moons", 6);
                    Stage.flagSprite = Animation.load("pi_flags");
                    break;
                }
                case 4: {
                    Stage.completeBackground = ResourceReader.loadImage("/completebg.png");
                    Stage.versusImage = Sprite.loadImage("/versus", 5);
                    Stage.filmBackground = ResourceReader.loadImage("/filmbg.png");
                    Stage.filmSprite = Animation.load("filmchars");
                    Stage.filmTimer = 0;
                    break;
                }
                case 9: {
                    // Puts every sliding panel at its hidden position and matches the target to
                    // the position, so nothing animates when the screen opens.
                    for (int k = 0; k < 5; ++k) {
                        MenuScreen.velocities[k] = 0;
                    }
                    final int offscreen = MenuScreen.getOffscreenPosition();
                    MenuScreen.positions[2] = offscreen;
                    MenuScreen.targets[2] = offscreen;
                    MenuScreen.positions[0] = -15360;
                    MenuScreen.targets[0] = -15360;
                    MenuScreen.positions[1] = -15360;
                    MenuScreen.targets[1] = -15360;
                    MenuScreen.targets[3] = 122880;
                    MenuScreen.positions[3] = 122880;
                    MenuScreen.positions[4] = -122880;
                    MenuScreen.targets[4] = -122880;
                    break;
                }
            }
        }
        catch (Exception ex2) {
            GameScreen.loadError = 1;
        }
    }

    /**
     * Drops the images, sprites, labels and MenuScreen's slide arrays. loadStage must run again
     * before any render or update method that uses them.
     */
    public static void release() {
        MenuScreen.positions = null;
        MenuScreen.targets = null;
        MenuScreen.velocities = null;
        Stage.selectorSprite = null;
        Stage.markerSprite = null;
        Stage.moonSprite = null;
        Stage.planetSprite = null;
        Stage.flagSprite = null;
        Stage.filmSprite = null;
        Stage.completeBackground = null;
        Stage.versusImage = null;
        Stage.opponentsImage = null;
        Stage.planetImages = null;
        Stage.boxImage = null;
        Stage.filmBackground = null;
        Stage.opponentLabels = null;
        Stage.infoLabel = null;
    }

    /**
     * Snaps the cursor onto the current level in free mode, and clears held keys so a press that
     * opened the map does not move the cursor at once.
     */
    public static void enterLevel() {
        Stage.cursorState = 0;
        Stage.cursorX = Stage.levelX[Stage.currentLevel];
        Stage.cursorY = Stage.levelY[Stage.currentLevel];
        GameScreen.clearKeys();
    }

    public static int getCurrentPalette() {
        if (Level.arcadeMode) {
            // In arcade mode the value is a random planet id from 0 to 5.
            return MathUtil.randomBelow(6);
        }
        // For steps 0 to 2 the planet's palette is used. For later steps the palette is the low
        // nibble of the moon for the current pair.
        if (Stage.currentStep < 3) {
            return getPlanetId(Stage.currentLevel);
        }
        return getMoonPalette(Stage.currentLevel, stepPairIndex(Stage.currentStep));
    }

    public static int getParShots() {
        // The par shot count depends on the level's place in its group of five. The first of each group,
        // the level resetProgress unlocks, gets the most shots.
        switch (Stage.currentLevel % 5) {
            case 1: {
                return 8;
            }
            case 2: {
                return 6;
            }
            case 3: {
                return 4;
            }
            case 4: {
                return 3;
            }
            default: {
                return 10;
            }
        }
    }

    private static int getPlanetId(final int level) {
        return Stage.levelData[level][0] & 0xFF;
    }

    private static int getMoonPalette(final int level, final int slot) {
        return Stage.levelData[level][slot + 3] & 0xF;
    }

    public static int getPlanet(final int level) {
        return getPlanetId(level);
    }

    /**
     * Maps a moon step to its moon slot: 3 and 4 give 0, 5 and 6 give 1, 7 and 8 give 2. Planet
     * steps give -1, so callers handle step < 3 before using it.
     */
    private static int stepPairIndex(final int step) {
        if (step < 3) {
            return -1;
        }
        return (step - 3) / 2;
    }

    public static int getStepRank(final int level, final int step) {
        if (step < 3) {
            return 0;
        }
        // Masking with 0xFF before the shift keeps the sign out. A byte of 0xA3 gives rank 10,
        // where a plain shift would give -6. The rank indexes opponentLabels, so the data must
        // keep it below 7.
        return (Stage.levelData[level][stepPairIndex(step) + 3] & 0xFF) >> 4;
    }

    private static boolean isUnlocked(final int level) {
        return (Stage.levelData[level][1] & 0x1) != 0x0;
    }

    /**
     * Levels at or beyond levelCount are ignored. This lets resetProgress unlock every fifth level
     * up to 25 and setCleared follow a link without checking the range first.
     */
    private static void setUnlocked(final int level, final boolean unlocked) {
        if (level < Stage.levelCount) {
            if (unlocked) {
                Stage.levelData[level][1] |= 0x1;
            } else {
                // The compound assignment narrows back to byte, so this clears only bit 0.
                Stage.levelData[level][1] &= 0xFFFFFFFE;
            }
        }
    }

    private static boolean isCleared(final int level) {
        return (Stage.levelData[level][1] & 0x2) != 0x0;
    }

    private static void setCleared(final int level, final boolean cleared) {
        if (cleared) {
            // newlyDone is true only when this call newly sets the bit, and every call overwrites
            // it. resetLevelState uses it to play the clear animation once.
            Stage.newlyDone = (Stage.levelData[level][1] & 0x2) == 0x0;
            Stage.levelData[level][1] |= 0x2;
            // clearing a level unlocks the level it links to
            setUnlocked(Stage.levelData[level][2], true);
        } else {
            Stage.levelData[level][1] &= 0xFFFFFFFD;
        }
        Stage.progressDirty = true;
    }

    private static boolean isStepDone(final int level, final int slot) {
        return (Stage.levelData[level][slot + 6] & 0x1) != 0x0;
    }

    private static void setStepDone(final int level, final int slot, final boolean done) {
        if (done) {
            Stage.newlyDone = (Stage.levelData[level][slot + 6] & 0x1) == 0x0;
            Stage.levelData[level][slot + 6] |= 0x1;
        } else {
            Stage.levelData[level][slot + 6] &= 0xFFFFFFFE;
        }
        Stage.progressDirty = true;
    }

    /**
     * True only when the planet and all three moons are done. render and renderPanel use it to
     * pick the finished artwork.
     */
    private static boolean isFullyCleared(final int level) {
        return isCleared(level) && isStepDone(level, 0) && isStepDone(level, 1) && isStepDone(level, 2);
    }

    public static int getCurrentLevel() {
        return Stage.currentLevel;
    }

    public static int getCurrentStep() {
        return Stage.currentStep;
    }

    public static boolean isStepFinished() {
        return Stage.stepRemaining == 0;
    }

    /**
     * Index within the current group: 0 to 2 for the planet steps, 0 or 1 within a moon pair.
     */
    public static int getCurrentSlot() {
        if (Stage.currentStep < 3) {
            return Stage.currentStep;
        }
        return (Stage.currentStep - 3) % 2;
    }

    public static void selectLevel(final int currentLevel, final int currentStep) {
        Stage.currentLevel = currentLevel;
        Stage.currentStep = currentStep;
        if (currentStep < 3) {
            // Steps 0, 1 and 2 leave 2, 1 and 0 fights, so only step 2 finishes the planet. Moon
            // steps 3, 5 and 7 leave 1, and steps 4, 6 and 8 leave 0.
            Stage.stepRemaining = 3 - Stage.currentStep - 1;
        } else {
            Stage.stepRemaining = (Stage.currentStep - 3 + 1) % 2;
        }
    }

    /**
     * Does nothing until the last step of a group is won. Because step 3 never finishes, the `<=
     * 3` branch clears the planet only from step 2, and steps 4, 6 and 8 mark moons 0, 1 and 2
     * done.
     */
    public static void completeCurrentStep() {
        if (!isStepFinished()) {
            return;
        }
        if (Stage.currentStep <= 3) {
            setCleared(Stage.currentLevel, true);
        } else {
            setStepDone(Stage.currentLevel, stepPairIndex(Stage.currentStep), true);
        }
        // completed and endingPending are raised only the first time everything is cleared.
        // saveProgress writes nothing before start().
        if (!Stage.completed && allLevelsCleared()) {
            Stage.endingPending = true;
            Stage.completed = true;
        }
        saveProgress();
    }

    /**
     * Uses the same checks as isFullyCleared, over every level. It is true for zero levels.
     */
    private static boolean allLevelsCleared() {
        for (int i = 0; i < Stage.levelCount; ++i) {
            if (!isCleared(i)) {
                return false;
            }
            for (int j = 0; j < 3; ++j) {
                if (!isStepDone(i, j)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The planet sheet has two square frames stacked vertically. The lower frame, at srcY = width,
     * is drawn once the level is fully cleared, and the image is centred on the level point.
     */
    public static void render(final Graphics graphics) {
        MenuScreen.paintStoryBackground(graphics);
        if (Stage.completed) {
            renderCompleteBackground(graphics);
        }
        for (int i = 0; i < Stage.levelCount; ++i) {
            if (isUnlocked(i)) {
                final Image image = Stage.planetImages[getPlanetId(i)];
                final int width = image.getWidth();
                drawClipped(graphics, image, 0, isFullyCleared(i) ? width : 0, width, width, Stage.levelX[i] - (width >> 1), Stage.levelY[i] - (width >> 1), 20);
                if (i == Stage.currentLevel) {
                    Stage.selectorSprite.paint(graphics, Stage.levelX[i], Stage.levelY[i], 2, Stage.frameCounter);
                }
            }
            else if (isUnlocked(i - 1)) {
                final Image image = Stage.planetImages[6];
                final int width = image.getWidth();
                drawClipped(graphics, image, 0, isFullyCleared(i) ? width : 0, width, width, Stage.levelX[i] - (width >> 1), Stage.levelY[i] - (width >> 1), 20);
            }
        }
        // The cursor's frame is 0 while it moves freely and 1 while it glides or waits.
        Stage.selectorSprite.paint(graphics, Stage.cursorX, Stage.cursorY, (Stage.cursorState == 0) ? 0 : 1, Stage.frameCounter);
        MenuScreen.drawSoftkeys(graphics);
    }

    /**
     * Loads the animated planet, panel box and info label for the current level's planet id.
     * resetLevelState and loadStage part 7 call it after the level changes.
     */
    private static void loadPlanetSprites() {
        final int planetId = getPlanetId(Stage.currentLevel);
        Stage.planetSprite = Animation.loadFrame("pi_planet", getPlanetId(Stage.currentLevel), 6);
        Stage.boxImage = Sprite.loadImage("/pi_box", planetId);
        Stage.infoLabel = MenuScreen.build(Stage.infoLabel, 169, planetId);
    }

    /**
     * Called when a level's panel opens. It chooses the planet sequence and whether the
     * celebration countdown runs, and uses up newlyDone so the clear animation plays once.
     */
    public static void resetLevelState() {
        Stage.animTick = 0;
        Stage.countdown = -1;
        if (Stage.newlyDone) {
            if (isFullyCleared(Stage.currentLevel)) {
                Stage.countdown = 16;
            }
            if (Stage.currentStep <= 3) {
                Stage.planetAnim = 2;
            }
            // Clearing newlyDone here means the clear animation plays only on the first visit
            // after the clear.
            Stage.newlyDone = false;
        }
        else if (isCleared(Stage.currentLevel)) {
            Stage.planetAnim = 1;
        }
        else {
            Stage.planetAnim = 0;
        }
        loadPlanetSprites();
    }

    public static void renderPanel(final Graphics graphics) {
        MenuScreen.drawLabel(graphics, MenuScreen.positions[1] >> 8, 0, 60, 0);
        final int x = MenuScreen.positions[2] >> 8;
        // Operator precedence makes this (240 - height) / 2, which centres the box vertically.
        final int top = 240 - Stage.boxImage.getHeight() >> 1;
        // The box is drawn only once its slide position is on screen, from positions[2] in 8-bit
        // fixed point.
        if (x < 320) {
            graphics.drawImage(Stage.boxImage, x, top, 20);
            MenuScreen.selectFont(0);
            FontRenderer.drawText(Stage.infoLabel, x + 10, top + 2, 20);
            final int planetId = getPlanetId(Stage.currentLevel);
            // Opponent portraits are square tiles stacked vertically, and the planet id selects
            // the row.
            drawClipped(graphics, Stage.opponentsImage, 0, planetId * Stage.opponentWidth, Stage.opponentWidth, Stage.opponentWidth, x + 22, top + 61, 20);
            Stage.planetSprite.paintWith(graphics, x + 144, top + 58, Stage.planetAnim, Stage.animTick, 6, getPlanetId(Stage.currentLevel));
            // The marker sits on the planet only at step 0, and on a moon icon only at that moon's
            // first step (3, 5 or 7).
            if (Stage.currentStep == 0) {
                Stage.markerSprite.paintWith(graphics, x + 144, top + 58, 0, Stage.animTick, 6, 0);
            }
            if (isCleared(Stage.currentLevel)) {
                Stage.flagSprite.paint(graphics, x + 144, top + 58, 0, Stage.animTick);
            }
            renderStepIcon(graphics, x + 108, top + 91, 0, isStepDone(Stage.currentLevel, 0), Stage.currentStep == 3);
            renderStepIcon(graphics, x + 125, top + 136, 1, isStepDone(Stage.currentLevel, 1), Stage.currentStep == 5);
            renderStepIcon(graphics, x + 162, top + 114, 2, isStepDone(Stage.currentLevel, 2), Stage.currentStep == 7);
            MenuScreen.selectFont(MenuScreen.fontSmall);
            // The label for step rank 0 is used for planet steps. For moon steps the rank comes
            // from the high nibble of the moon byte.
            FontRenderer.drawText(Stage.opponentLabels[getStepRank(Stage.currentLevel, Stage.currentStep)], x + 3, top + 150, 20);
        }
    }

    private static void renderStepIcon(final Graphics graphics, final int x, final int y, final int slot, final boolean done, final boolean selected) {
        int frame;
        if (done) {
            frame = 1;
        }
        else {
            frame = 0;
        }
        Stage.moonSprite.paintWith(graphics, x, y, frame, Stage.animTick, 6, getMoonPalette(Stage.currentLevel, slot));
        if (selected) {
            Stage.markerSprite.paintWith(graphics, x, y, 1, Stage.animTick, 6, 0);
        }
        if (done) {
            // Adding slot + 1 to the tick offsets each moon's flag animation, so the three flags
            // are out of step with each other.
            Stage.flagSprite.paint(graphics, x, y, 1, Stage.animTick + slot + 1);
        }
    }

    public static void renderFilmScreen(final Graphics graphics, final int x, final int y) {
        MenuScreen.resetClip(graphics);
        // Anchor 3 centres the image on (x, y).
        graphics.drawImage(Stage.filmBackground, x, y, 3);
        Stage.filmSprite.paint(graphics, x, y, 0, Stage.filmTimer);
        final int centerY = y + Stage.filmBackground.getHeight() / 2;
        final int margin;
        // The characters sit a quarter of the space left beside the background's height from each
        // edge. A 160-pixel-high background gives (320 - 160) / 4 = 40, so they are placed at x =
        // 40 and x = 280.
        MenuScreen.drawLeftCharacter(margin = (320 - Stage.filmBackground.getHeight()) / 4, centerY);
        MenuScreen.drawRightCharacter(320 - margin, centerY);
    }

    public static boolean isEndingPending() {
        return Stage.endingPending;
    }

    /**
     * Sets up the completion flash that update advances through MenuScreen screen 4. It starts
     * with 32 frames in phase 0 before the first flicker.
     */
    public static void startIntro() {
        Stage.phase = 0;
        Stage.flashTimer = 32;
        MenuScreen.setLeftAnim(2);
        MenuScreen.setRightAnim(2);
    }

    public static void renderTransition(final Graphics graphics) {
        // Phase 2 is solid white. In phase 1 the screen is white on frames where flashTimer % 4 is
        // 0 or 1, which gives a flicker. Every other frame draws the map with every planet
        // uncleared, whatever its flags, and adds the complete background from phase 3 on.
        if (Stage.phase != 2 && (Stage.phase != 1 || Stage.flashTimer % 4 >= 2)) {
            MenuScreen.paintStoryBackground(graphics);
            if (Stage.phase >= 3) {
                renderCompleteBackground(graphics);
            }
            for (int i = 0; i < Stage.levelCount; ++i) {
                final Image image = Stage.planetImages[getPlanetId(i)];
                final int width = image.getWidth();
                drawClipped(graphics, image, 0, 0, width, width, Stage.levelX[i] - (width >> 1), Stage.levelY[i] - (width >> 1), 20);
            }
            MenuScreen.paint(graphics);
            return;
        }
        // flash frame: plain white screen
        MenuScreen.resetClip(graphics);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 320, 240);
    }

    private static void renderCompleteBackground(final Graphics graphics) {
        graphics.drawImage(Stage.completeBackground, 160, 120, 3);
    }

    public static void renderVersus(final Graphics graphics, final int x, final int y) {
        graphics.setClip(0, 0, 320, 240);
        // Anchor 17 is horizontal centre and top. The characters stand 60 pixels (240 >> 2) either
        // side, 18 pixels below the image's vertical centre.
        graphics.drawImage(Stage.versusImage, x, y, 17);
        final int size = MathUtil.min(320, 240);
        final int offset = (Stage.versusImage.getHeight() >> 1) + 18;
        MenuScreen.drawLeftCharacter(x - (size >> 2), y + offset);
        MenuScreen.drawRightCharacter(x + (size >> 2), y + offset);
    }

    public static boolean isStarted() {
        return Stage.started;
    }

    /**
     * Marks the story as begun and writes the current progress at once. Before this, saveProgress
     * does not write.
     */
    public static void start() {
        Stage.started = true;
        saveProgress();
    }

    /**
     * The planet clear is worth 3 points and each moon 2, so a level is worth 9. For example, with
     * 2 levels and a score of 5, scaled = 128000 / 18 = 7111, which gives 27 and (199 * 10) >> 8 =
     * 7, shown as "27.7". The decimal is truncated, not rounded.
     */
    public static GameState getProgressLabel() {
        if (Stage.progressDirty) {
            final int total = Stage.levelCount * 9;
            int i = 0;
            int score = 0;
            while (i < Stage.levelCount) {
                if (isCleared(i)) {
                    score += 3;
                }
                for (int k = 0; k < 3; ++k) {
                    if (isStepDone(i, k)) {
                        score += 2;
                    }
                }
                ++i;
            }
            // percentage in 24.8 fixed point, shown with one decimal
            final int scaled = (score * 100 << 8) / total;
            final String text = new StringBuffer().append(scaled >> 8).append(".").append((scaled & 0xFF) * 10 >> 8).toString();
            Stage.percentLabel = new GameState(text);
            Stage.progressDirty = false;
        }
        return Stage.percentLabel;
    }

    public static int getStepGroup() {
        if (Stage.currentStep < 3) {
            return 0;
        }
        return 1;
    }

    /**
     * Locks and uncleans every level, then unlocks every fifth level (0, 5, ... 25) that exists.
     * Because started is cleared here, the reset is not saved until start runs. The setCleared
     * calls also mark the progress text as stale.
     */
    public static void resetProgress() {
        for (int i = 0; i < Stage.levelCount; ++i) {
            setUnlocked(i, false);
            setCleared(i, false);
            for (int j = 0; j < 3; ++j) {
                setStepDone(i, j, false);
            }
        }
        for (int k = 0; k < 6; ++k) {
            setUnlocked(k * 5, true);
        }
        selectLevel(0, 0);
        Stage.endingPending = (Stage.completed = (Stage.started = false));
        Stage.active = true;
        Stage.newlyDone = false;
    }

    public static boolean saveProgress() {
        if (Stage.started) {
            // Byte 0 is left as 0 and byte 1 holds the active flag. After that there is one byte
            // per level: bits 0 to 2 are moons done, bit 3 unlocked and bit 4 cleared. An
            // unlocked, cleared level with moons 0 and 2 done gives 8 | 16 | 1 | 4 = 29.
            final byte[] record = new byte[2 + 1 * Stage.levelCount];
            int activeFlag;
            if (Stage.active) {
                activeFlag = 1;
            }
            else {
                activeFlag = 0;
            }
            record[1] = (byte)activeFlag;
            for (int i = 0; i < Stage.levelCount; ++i) {
                int steps = 0;
                for (int j = 0; j < 3; ++j) {
                    steps |= (isStepDone(i, j) ? (1 << j) : 0);
                }
                int unlockedBit;
                if (isUnlocked(i)) {
                    unlockedBit = 8;
                }
                else {
                    unlockedBit = 0;
                }
                int clearedBit;
                if (isCleared(i)) {
                    clearedBit = 16;
                }
                else {
                    clearedBit = 0;
                }
                record[i + 2] = (byte)(unlockedBit | clearedBit | steps);
            }
            // Returns the result of ResourceReader.saveRecord. The method returns false without
            // writing when the story has not been started.
            return ResourceReader.saveRecord("rmsGame", record, record.length);
        }
        return false;
    }

    /**
     * Reads the layout saveProgress writes. A missing record or any exception returns false, and
     * the flags of levels already read before an exception keep their loaded values.
     */
    private static boolean loadProgress() {
        boolean loaded = true;
        try {
            final byte[] record;
            if ((record = ResourceReader.loadRecord("rmsGame")) != null) {
                Stage.active = (record[1] != 0);
                for (int i = 0; i < Stage.levelCount; ++i) {
                    final byte flags = record[i + 2];
                    setUnlocked(i, (flags & 0x8) != 0x0);
                    // setCleared also unlocks the cleared level's linked level. A later record for
                    // that level overwrites the unlock, but a link to an earlier level keeps it.
                    setCleared(i, (flags & 0x10) != 0x0);
                    for (int j = 0; j < 3; ++j) {
                        setStepDone(i, j, (flags & 1 << j) != 0x0);
                    }
                    // setCleared and setStepDone raise newlyDone, so it is cleared here to stop a
                    // loaded clear from playing the clear animation.
                    Stage.newlyDone = false;
                }
                // completed is recomputed from the loaded flags. No ending is left pending, so a
                // finished game does not start the ending again.
                Stage.completed = allLevelsCleared();
                Stage.endingPending = false;
            }
            else {
                loaded = false;
            }
        }
        catch (Exception ex) {
            loaded = false;
        }
        return loaded;
    }

    public static void unlockAll() {
        // Like clearAllLevels and finishLevels, this acts only in scene 12 and otherwise does
        // nothing.
        if (GameScreen.getScene() == 12) {
            for (int i = 0; i < Stage.levelCount; ++i) {
                setUnlocked(i, true);
            }
        }
    }

    public static void finishLevels() {
        if (GameScreen.getScene() == 12) {
            clearAllLevels();
            // This leaves the second-to-last level uncleared, so one more win finishes everything.
            // It runs after clearAllLevels, so it overrides the endingPending, completed and state 4
            // set there and shows the map instead.
            setCleared(Stage.levelCount - 2, false);
            Stage.endingPending = (Stage.completed = false);
            MenuScreen.showScreen(3);
        }
    }

    /**
     * Marks every planet and moon done and opens screen 4. This also triggers the flash sequence,
     * which update ends by setting completed. saveProgress is not called here.
     */
    public static void clearAllLevels() {
        if (GameScreen.getScene() == 12) {
            for (int i = 0; i < Stage.levelCount; ++i) {
                setCleared(i, true);
                for (int j = 0; j < 3; ++j) {
                    setStepDone(i, j, true);
                }
            }
            Stage.completed = false;
            Stage.endingPending = true;
            MenuScreen.showScreen(4);
        }
    }

    /**
     * Sets the clip to the destination rectangle and draws the whole image shifted up by srcY, so
     * only that frame of a vertical strip shows. The earlier clip is restored afterwards. Callers
     * pass srcX 0 and anchor 20 (top-left), which matches the fixed anchor used inside.
     */
    private static void drawClipped(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int x, final int y, final int anchor) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // The clip is replaced here, not intersected with the caller's clip.
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x, y - srcY, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
