import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BubbleGame
{
    private static final int smallFont = MenuScreen.fontSmall;
    private static int frameCounter;
    public static Animation bubbleSprites;
    public static Animation specialBubbleSprites;
    private static int bubbleSize;
    private static Animation arrowSprite;
    private static Image launcherImage;
    private static int wobbleAngle;
    private static int wobble;
    private static int[] springPos;
    private static int[] springTarget;
    private static int[] springVelocity;
    public static Animation shooterSprites;
    private static int shooterOffset;
    private static int shooterAnimTick;
    private static int shooterPalette;
    private static int shooterAnim;
    private static Animation opponentSprites;
    private static int opponentAnim;
    private static int opponentAnimTick;
    private static int opponentPalette;
    private static GameState hudLabelA;
    private static GameState hudLabelB;
    private static GameState hudLabelC;
    private static boolean hasSecondLabel;
    private static GameState scoreText;
    private static int rewardIconX;
    private static int state;
    private static int countdown;
    private static int stateTimer;
    private static int paletteIndex;
    private static Image levelBackground;
    private static Image viceImage;
    private static Image gameOverLine;
    private static Animation galaxyBackground;
    private static int[][] stars;
    private static int starAreaX;
    private static int starAreaY;
    private static int starAreaW;
    private static int starAreaH;
    private static int starPalette;
    private static Animation starSprites;
    private static int starTimer;
    private static int[][] backgroundStars;
    private static Animation constellationSprites;
    private static int scrollPhase;
    private static int galaxyOffset;
    private static boolean scrollRight;
    private static Image versusImage;
    private static GameState introText;

    public static void loadAssets()
    {
        BubbleGame.bubbleSprites = Animation.loadFrames("bubbles", 8);
        BubbleGame.specialBubbleSprites = Animation.load("specialbubbles");
        BubbleGame.bubbleSize = BubbleGame.bubbleSprites.getFrameWidth(2);
        BubbleGame.shooterSprites = Animation.loadFrames("bub_bob", 2);
    }

    public static void loadStep(final int step)
    {
        try {
            switch(step)
            {
                case 5:
                    BubbleGame.paletteIndex = Stage.getCurrentPalette();
                    BubbleGame.levelBackground = Sprite.loadImage("/levelbg", BubbleGame.paletteIndex);
                    break;

                case 6:
                    BubbleGame.galaxyBackground = Animation.loadFrame("galaxybg", BubbleGame.paletteIndex, 6);
                    BubbleGame.constellationSprites = Animation.loadFrame("constellations", BubbleGame.paletteIndex, 6);
                    BubbleGame.scrollRight = (MathUtil.randomBelow(5) == 0);
                    BubbleGame.galaxyOffset = MathUtil.max(240, 320) + 35 - 5;
                    BubbleGame.backgroundStars = new int[16][3];
                    for(int i = 0; i < 16; i++)
                    {
                        int[] star;
                        (star = BubbleGame.backgroundStars[i])[2] = ((i == 0) ? (4 + Stage.getPlanet(Stage.getCurrentLevel())) : (0 + MathUtil.randomBelow(4)));
                        star[0] = (i << 9) / 16;
                        star[1] = MathUtil.max(240, 320) + MathUtil.randomBelow(30);
                    }

                    BubbleGame.scrollPhase = MathUtil.randomBelow(32768);
                    BubbleGame.initStars(BubbleGame.paletteIndex);
                    setStarArea(43, 32, 234, 118);
                    break;

                case 7:
                    if (Level.arcadeMode)
                    {
                        shooterPalette = 0;
                        opponentPalette = 1;
                        BubbleGame.opponentSprites = BubbleGame.shooterSprites;
                        BubbleGame.introText = MenuScreen.build(null, 34, 0);
                    } else
                    {
                        shooterPalette = Stage.getStepGroup();
                        opponentPalette = 0;
                        if (Level.levelMode == 0)
                        {
                            opponentSprites = Animation.load("opp" + Stage.getPlanet(Stage.getCurrentLevel()));
                        }
                    }

                    BubbleGame.shooterOffset = BubbleGame.shooterSprites.getFrameHeight(0, 0);
                    break;

                case 8:
                    BubbleGame.rewardIconX = 277 - (BubbleGame.specialBubbleSprites.getFrameWidth(5) + 1) / 2;
                    if (Level.arcadeMode)
                    {
                        BubbleGame.scoreText = new GameState(9);
                        for(int i = 0; i < 9; i++)
                        {
                            BubbleGame.scoreText.append("0");
                        }
                    }
                    break;

                case 9:
                    BubbleGame.launcherImage = ResourceReader.loadImage("/launcherbase.png");
                    BubbleGame.arrowSprite = Animation.load("arrow");
                    if (!Level.arcadeMode)
                    {
                        if (Level.levelMode == 0)
                        {
                            BubbleGame.versusImage = Sprite.loadImage("/versus", BubbleGame.paletteIndex);
                        } else
                        {
                            BubbleGame.introText = MenuScreen.build(null, 62, Level.levelMode);
                        }
                    }
                    BubbleGame.viceImage = ResourceReader.loadImage("/vice.png");
                    BubbleGame.gameOverLine = ResourceReader.loadImage("/gameoverline.png");
                    break;

                case 11:
                    BubbleGame.springPos = new int[2];
                    BubbleGame.springTarget = new int[2];
                    BubbleGame.springVelocity = new int[2];
                    BubbleGame.hudLabelA = new GameState();
                    BubbleGame.hudLabelB = new GameState();
                    BubbleGame.hudLabelC = new GameState();
                    break;

                case 12:
                    setState(-1);
                    break;
            }
        } catch(Exception ex) { GameScreen.loadError = 1; }
    }

    public static void releaseAssets()
    {
        BubbleGame.opponentSprites = null;
        BubbleGame.arrowSprite = null;
        BubbleGame.galaxyBackground = null;
        BubbleGame.levelBackground = null;
        BubbleGame.viceImage = null;
        BubbleGame.gameOverLine = null;
        BubbleGame.versusImage = null;
        BubbleGame.launcherImage = null;
        BubbleGame.hudLabelA = null;
        BubbleGame.hudLabelB = null;
        BubbleGame.scoreText = null;
        BubbleGame.introText = null;
        BubbleGame.springPos = (BubbleGame.springTarget = (BubbleGame.springVelocity = null));
        BubbleGame.backgroundStars = null;
        BubbleGame.constellationSprites = null;
        BubbleGame.starSprites = null;
        BubbleGame.stars = null;
    }

    public static void tick(final boolean backgroundOnly)
    {
        BubbleGame.frameCounter++;
        updateStars();
        BubbleGame.scrollPhase += (BubbleGame.scrollRight) ? 1 : -1;
        if (!backgroundOnly)
        {
            BubbleGame.shooterAnimTick++;
            BubbleGame.opponentAnimTick++;
            if (BubbleGame.shooterAnim != 0 && BubbleGame.shooterAnim != 8 && BubbleGame.shooterAnim != 7 && BubbleGame.shooterAnimTick >= BubbleGame.shooterSprites.getSequenceSize(BubbleGame.shooterAnim))
            {
                setShooterAnim(0);
            }
            if (BubbleGame.opponentSprites != null && BubbleGame.opponentAnim != 0 && BubbleGame.opponentAnim != 7 && BubbleGame.opponentAnimTick >= BubbleGame.opponentSprites.getSequenceSize(BubbleGame.opponentAnim))
            {
                setOpponentAnim(0);
            }

            if (hasState())
            {
                if (BubbleGame.stateTimer != -1)
                {
                    BubbleGame.stateTimer--;
                }
                int textId = -1;
                int textArg = 0;
                switch(BubbleGame.state)
                {
                    case 0:
                        if (BubbleGame.stateTimer == 0)
                        {
                            setState(1);
                        }
                        break;

                    case 1:
                        if (BubbleGame.stateTimer == 0 && --BubbleGame.countdown >= 0)
                        {
                            textId = 133;
                            textArg = BubbleGame.countdown;
                            BubbleGame.stateTimer = 16;
                            GameScreen.requestSound(12, 1, 0);
                            Options.vibrate(150);
                        }
                        break;

                    case '\u0006':
                    case '\u0007':
                    case '\b':
                        if (BubbleGame.stateTimer == 0 && BubbleGame.springTarget[1] > 0)
                        {
                            BubbleGame.stateTimer = 40;
                            BubbleGame.springTarget[1] = offscreenX(true);
                            BubbleGame.springVelocity[1] = 0;
                        }
                        break;
                }
                if (textId != -1)
                {
                    BubbleGame.hudLabelA = MenuScreen.build(BubbleGame.hudLabelA, textId, textArg);
                }
                if (BubbleGame.stateTimer == 0)
                {
                      setState(-1);
                }
            }

            if (Level.arcadeMode)
            {
                int score = Level.score;
                for(int i = 0; i < 9; i++)
                {
                    char digit = (char)(48 + score % 10);
                    BubbleGame.scoreText.setCharAt(BubbleGame.scoreText.length() - i - 1, digit);
                    score /= 10;
                }
                if (Level.phase == 4)
                {
                    springTarget[0] = toWorldY(120 - MenuScreen.getFontLineHeight(0));
                } else
                {
                    springTarget[0] = toWorldY(-1);
                }
            }
            BubbleGame.wobbleAngle -= MathUtil.interpolate(Level.dropTimer, Level.getFireDelay() >> 1, 0, 21, 256);
            BubbleGame.wobble = MathUtil.interpolate(Level.dropTimer, Level.getFireDelay() >> 1, 0, 6, 1);
            MathUtil.springStep(BubbleGame.springPos, BubbleGame.springTarget, BubbleGame.springVelocity, 20);
        }
    }

    public static void render(final Graphics g, final boolean backgroundOnly)
    {
        FontRenderer.setGraphics(g);
        setFullClip(g);
        g.drawImage(BubbleGame.levelBackground, 0, 0, 20);
        setPlayClip(g);
        for(int i = 0; i < 16; i++)
        {
            int[] star = backgroundStars[i];
            int angle = scrollPhase / 64 + star[0] & 511;
            int sx = star[1] * MathUtil.sin(angle) >> 16;
            int sy = star[1] * MathUtil.cos(angle) >> 16;
            int ex = star[1] * MathUtil.sin(angle + 1) >> 16;
            int ey = star[1] * MathUtil.cos(angle + 1) >> 16;
            int phase = scrollPhase % 64;
            int px = sx + 160 + (ex - sx) * phase / 64;
            int py = 5 + BubbleGame.galaxyOffset - sy - (ey - sy) * phase / 64;
            int width = constellationSprites.getFrameWidth(star[2]);
            if (px > 43 - width && px < width + 277)
            {
                constellationSprites.paintWith(g, px, py, star[2], 0, 6, paletteIndex);
            }
        }
        renderStars(g);
        galaxyBackground.paintWith(g, 160, 143, 0, BubbleGame.frameCounter, 6, BubbleGame.paletteIndex);
        if (!backgroundOnly)
        {
            int viceY;
            if ((viceY = toScreenY(Level.scrollY)) > 0 && BubbleGame.viceImage != null)
            {
                g.drawImage(BubbleGame.viceImage, 43, viceY, 36);
            }
            g.drawImage(BubbleGame.gameOverLine, 43, 212, 20);
        }

        if (!backgroundOnly)
        {
            if (Level.phase == 7 && Level.showsAimGuide())
            {
                for(int i = 0; i < Level.pathIndex; i++)
                {
                    g.setColor(0);
                    g.fillRect(toScreenX(Level.pathBuffer[i << 1]) - 2, toScreenY(Level.pathBuffer[(i << 1) + 1]) - 2, 4, 4);
                    int color = 16777215;
                    if (Level.currentPiece != null)
                    {
                        switch(Level.currentPiece[2])
                        {
                            case 0:
                                color = 255;
                                break;

                            case 1:
                                color = 5263440;
                                break;

                            case 2:
                                color = 65280;
                                break;

                            case 3:
                                color = 16744464;
                                break;

                            case 4:
                                color = 13652223;
                                break;

                            case 5:
                                color = 16711680;
                                break;

                            case 6:
                                color = 16776960;
                        }
                    }
                    g.setColor(color);
                    g.fillRect(toScreenX(Level.pathBuffer[i << 1]) - 1, toScreenY(Level.pathBuffer[(i << 1) + 1]) - 1, 2, 2);
                }
            }
            setPlayClip(g);
            g.drawImage(BubbleGame.launcherImage, 160, 216, 17);
            if (Level.nextPiece != null)
            {
                drawBubble(g, 129, 231, Level.nextPiece);
            }

            if (Level.currentPiece != null)
            {
                drawBubble(g, 160 + (BubbleGame.wobble * MathUtil.sin(BubbleGame.wobbleAngle) >> 16), 239 + (BubbleGame.wobble * MathUtil.cos(BubbleGame.wobbleAngle) >> 16), Level.currentPiece);
            }
            int aimAngle;
            int flip = ((aimAngle = Level.tilt) < 0) ? 1 : 0;
            int arrowFrame = MathUtil.abs(aimAngle) * (BubbleGame.arrowSprite.getSequenceSize(flip) - 1) / 106;
            BubbleGame.arrowSprite.paintWith(g, 160, 239, flip, arrowFrame, 6, 0);
            if (Level.phase == 0)
            {
                setFullClip(g);
                if (BubbleGame.versusImage != null)
                {
                    g.drawImage(BubbleGame.versusImage, 160, 120, 3);
                    int spread = MathUtil.min(320, 240) / 4;
                    int leftX = 160 - spread;
                    int rightX = spread + 160;
                    BubbleGame.shooterSprites.paintWith(g, leftX, 138, BubbleGame.shooterAnim, BubbleGame.shooterAnimTick, 0, Stage.getStepGroup());
                    BubbleGame.opponentSprites.paintWith(g, rightX, 138, BubbleGame.opponentAnim, BubbleGame.opponentAnimTick, 4, 0);
                } else
                {
                    MenuScreen.selectFont(0);
                    if (FontRenderer.getWidth(BubbleGame.introText) > 320)
                    {
                        MenuScreen.selectFont(MenuScreen.fontTitle);
                    }
                    FontRenderer.drawText(BubbleGame.introText, 160, 120, 3);
                }
            } else
            {
                setPlayClip(g);
                BubbleGame.shooterSprites.paintWith(g, 82, 241, BubbleGame.shooterAnim, BubbleGame.shooterAnimTick, 0, BubbleGame.shooterPalette);
                if (BubbleGame.opponentSprites != null)
                {
                    BubbleGame.opponentSprites.paintWith(g, 238, 241, BubbleGame.opponentAnim, BubbleGame.opponentAnimTick, 4, BubbleGame.opponentPalette);
                }
                int shakeMode;
                int shakeOffset = 0;
                if ((shakeMode = Level.getScrollWarning()) != 0 && (shakeMode == 2 || (BubbleGame.frameCounter & 1) == 0))
                {
                    shakeOffset = MathUtil.randomBelow(2);
                }
                for(int row = 0; row < 14; row++)
                {
                    for(int col = 0; col < Level.cells[row].length; col++)
                    {
                        int[] bubble;
                        if (!Level.hasFlag(bubble = Level.cells[row][col], 18472))
                        {
                            drawBubble(g, toScreenX(bubble[0]) + shakeOffset, toScreenY(bubble[1]), bubble);
                        }
                    }
                }

                for(int row = 0; row < 14; row++)
                {
                    for(int col = 0; col < Level.cells[row].length; col++)
                    {
                        int[] bubble = Level.cells[row][col];
                        if (Level.hasFlag(Level.cells[row][col], 40) && !Level.hasFlag(bubble, 18432))
                        {
                            drawBubble(g, toScreenX(bubble[0]) + shakeOffset, toScreenY(bubble[1]), bubble);
                        }
                    }
                }

                if (Level.enemyCount != 0)
                {
                    for(int i = 0; i < 8; i++)
                    {
                        if (Level.enemies[i][2] != -1)
                        {
                            int cellRow = Level.enemies[i][0];
                            int cellCol = Level.enemies[i][1];
                            int[] cell = Level.cells[cellRow][cellCol];
                            BubbleGame.specialBubbleSprites.paint(g, toScreenX(cell[0]), toScreenY(cell[1]), 0, cell[4]);
                        }
                    }
                }
                if (Level.bombCount != 0)
                {
                    for(int i = 0; i < 8; i++)
                    {
                        if (Level.bombs[i][2] != -1)
                        {
                            int[] bomb = Level.bombs[i];
                            int[] cell = Level.cells[bomb[0]][bomb[1]];
                            if (bomb[2] < 5120)
                            {
                                BubbleGame.specialBubbleSprites.paintWith(g, toScreenX(cell[0]), toScreenY(cell[1]), 7, cell[4], 6, 0);
                            } else
                            {
                                int y = toScreenY(cell[1]);
                                int leftX = toScreenX(cell[0] - bomb[2]);
                                int rightX = toScreenX(cell[0] + bomb[2]);
                                BubbleGame.specialBubbleSprites.paintWith(g, leftX, y, 8, cell[4], 4, 0);
                                BubbleGame.specialBubbleSprites.paintWith(g, rightX, y, 8, cell[4], 0, 0);
                            }
                        }
                    }
                }
                if (Level.flyingPiece != null)
                {
                    drawBubble(g, toScreenX(Level.flyingPiece[0]), toScreenY(Level.flyingPiece[1]), Level.flyingPiece);
                }
                setFullClip(g);

                int dropCountdown;
                if ((dropCountdown = Level.dropTimer < 80 && Level.dropTimer > 0 ? Level.dropTimer / 16 : -1) != -1)
                {
                    MenuScreen.build(BubbleGame.hudLabelC, 133, dropCountdown);
                    MenuScreen.selectFont(0);
                    FontRenderer.drawText(BubbleGame.hudLabelC, 82, 241 - BubbleGame.shooterOffset - MenuScreen.getFontLineHeight(0), 3);
                }

                if (hasState())
                {
                    int labelX = toScreenX(BubbleGame.springPos[1]);
                    int rightLabelX = 320 - labelX;
                    int fontA = 0;
                    int fontB = 0;
                    switch(BubbleGame.state)
                    {
                        case 1:
                            fontA = MenuScreen.fontMedium;
                            break;

                        case 5:
                            fontB = smallFont;
                            break;

                        case 6:
                            fontB = (fontA = smallFont);
                    }
                    MenuScreen.selectFont(fontA);
                    if (FontRenderer.getWidth(BubbleGame.hudLabelA) > 320)
                    {
                        if (fontA == 0)
                        {
                            fontA = MenuScreen.fontTitle;
                        } else
                        {
                            fontA = MenuScreen.fontSmall;
                        }
                        MenuScreen.selectFont(fontA);
                    }
                    FontRenderer.drawText(BubbleGame.hudLabelA, labelX, 120, 3);
                    if (BubbleGame.hasSecondLabel)
                    {
                        MenuScreen.selectFont(fontB);
                        if (FontRenderer.getWidth(BubbleGame.hudLabelB) > 320)
                        {
                            if (fontB == 0)
                            {
                                fontB = MenuScreen.fontTitle;
                            } else
                            {
                                fontB = MenuScreen.fontSmall;
                            }
                            MenuScreen.selectFont(fontB);
                        }
                        FontRenderer.drawText(BubbleGame.hudLabelB, rightLabelX, 120 + MenuScreen.getFontLineHeight(fontA), 3);
                    }
                }
                if (Level.arcadeMode)
                {
                    setPlayClip(g);
                    MenuScreen.selectFont(0);
                    FontRenderer.drawText(BubbleGame.scoreText, 160, 0 + toScreenY(springPos[0]), 17);
                    if (Level.phase != 4 && Level.getRewardKind() != -1)
                    {
                        BubbleGame.specialBubbleSprites.paint(g, BubbleGame.rewardIconX, 0 + (MenuScreen.getFontLineHeight(0) >> 1), 5, BubbleGame.frameCounter);
                    }
                }
            }
            MenuScreen.drawSoftkeys(g);
        }
    }

    public static int getBubbleSize()
    {
        return BubbleGame.bubbleSize;
    }

    private static void drawBubble(final Graphics g, final int x, final int y, final int[] cell)
    {
        if (cell[2] != -1)
        {
            if (cell[2] < 7 || Level.hasFlag(cell, 256) || (Level.hasFlag(cell, 8) && cell[2] != 8 && cell[2] != 9))
            {
                int sequence;
                int palette = sequence = cell[3];
                if (Level.hasFlag(cell, 256))
                {
                    palette = 7;
                    sequence = (Level.hasFlag(cell, 2056) ? 4 : 2);
                } else if (cell[2] < 7)
                {
                    palette = cell[2];
                } else
                {
                    switch(cell[2])
                    {
                        case 10:
                        case 12:
                            palette = 7;
                            break;

                        default:
                            palette = 1;
                    }
                }
                BubbleGame.bubbleSprites.paintWith(g, x, y, sequence, cell[4], 6, palette);
            } else
            {
                BubbleGame.specialBubbleSprites.paint(g, x, y, cell[3], cell[4]);
            }
        }
    }

    public static int getShooterAnim()
    {
        return BubbleGame.shooterAnim;
    }

    public static void setShooterAnim(final int type)
    {
        if (type != BubbleGame.shooterAnim)
        {
            shooterAnimTick = 0;
            BubbleGame.shooterAnim = type;
        }
    }

    public static int getOpponentAnim()
    {
        return BubbleGame.opponentAnim;
    }

    public static void setOpponentAnim(final int type)
    {
        if (type != BubbleGame.opponentAnim)
        {
            int anim = type;
            if (Level.arcadeMode)
            {
                switch(anim)
                {
                    case 2:
                        anim = 7;
                        break;

                    case 3:
                    case 4:
                        anim = 6;
                        break;

                    case 5:
                        anim = 1;
                        break;

                    case 6:
                        anim = MathUtil.randomBelow(5) == 0 ? 4 : 3;
                        break;

                    case 7:
                        anim = 2;
                        break;
                }
            }
            BubbleGame.opponentAnim = anim;
            BubbleGame.opponentAnimTick = 0;
        }
    }

    private static void setFullClip(final Graphics g)
    {
        g.setClip(0, 0, 320, 240);
    }

    private static void setPlayClip(final Graphics g)
    {
        g.setClip(43, 2, 234, 239);
    }

    public static boolean hasState()
    {
        if (BubbleGame.state != -1)
        {
            return true;
        }
        return false;
    }

    public static void setState(final int state)
    {
        if (!(state == 6 && (BubbleGame.state == 7 || BubbleGame.state == 8)))
        {
            BubbleGame.state = state;
            BubbleGame.stateTimer = 0;
            if (hasState())
            {
                int textId = -1;
                int textId2 = -1;
                int arg = 0;
                springPos[1] = (BubbleGame.springTarget[1] = toWorldX(160));
                BubbleGame.springVelocity[1] = 0;
                switch(BubbleGame.state)
                {
                    case 0:
                        textId = 128;
                        arg = Stage.getCurrentSlot();
                        BubbleGame.stateTimer = 40;
                        break;

                    case 1:
                        GameScreen.requestSound(12, 1, 0);
                        Options.vibrate(150);
                        textId = 133;
                        BubbleGame.countdown = 2;
                        arg = 2;
                        BubbleGame.stateTimer = 16;
                        break;

                    case 2:
                        textId = 138;
                        BubbleGame.stateTimer = 16;
                        break;

                    case 3:
                        textId = 139;
                        BubbleGame.stateTimer = -1;
                        springPos[1] = offscreenX(true);
                        break;

                    case 4:
                        textId = 140;
                        BubbleGame.stateTimer = -1;
                        springPos[1] = offscreenX(true);
                        break;

                    case 5:
                        textId = (Stage.getCurrentSlot() == 2) ? 145 : 146;
                        textId2 = 147;
                        BubbleGame.stateTimer = -1;
                        springPos[1] = offscreenX(true);
                        break;

                    case 6:
                        textId = 148;
                        arg = (Level.arcadeMode) ? Level.rewardKind : -1;
                        textId2 = 153;
                        springPos[1] = offscreenX(false);
                        BubbleGame.stateTimer = 40;
                        if (arg < 0)
                        {
                              setState(-1);
                        }
                        break;

                    case 7:
                        textId = 154;
                        textId2 = 155;
                        springPos[1] = offscreenX(false);
                        BubbleGame.stateTimer = 40;
                        break;

                    case 8:
                        textId = 158;
                        textId2 = 159;
                        springPos[1] = offscreenX(false);
                        BubbleGame.stateTimer = 40;
                }
                if (textId != -1)
                {
                    BubbleGame.hudLabelA = MenuScreen.build(BubbleGame.hudLabelA, textId, arg);
                }
                if ((BubbleGame.hasSecondLabel = (textId2 != -1)))
                {
                    BubbleGame.hudLabelB = MenuScreen.build(BubbleGame.hudLabelB, textId2, 0);
                }
            }
        }
    }

    private static int offscreenX(final boolean fromLeft)
    {
        return toWorldX(fromLeft ? -160 : 480);
    }

    public static void initStars(final int palette)
    {
        BubbleGame.starPalette = palette;
        BubbleGame.starSprites = Animation.loadFrame("stars", palette, 8);
        BubbleGame.stars = new int[28][4];
    }

    public static void setStarArea(final int areaX, final int areaY, final int areaW, final int areaH)
    {
        BubbleGame.starAreaX = areaX;
        BubbleGame.starAreaY = areaY;
        BubbleGame.starAreaW = areaW;
        BubbleGame.starAreaH = areaH;
        for(int i = 0; i < 28; i++)
        {
            int[] star;
            (star = BubbleGame.stars[i])[0] = MathUtil.randomRange(BubbleGame.starAreaX, (BubbleGame.starAreaX + BubbleGame.starAreaW) - 16);
            star[1] = MathUtil.randomRange(BubbleGame.starAreaY, (BubbleGame.starAreaY + BubbleGame.starAreaH) - 16);
            BubbleGame.stars[i][2] = (MathUtil.randomBelow(5) == 0 ? -1 : 1);
        }
        BubbleGame.starTimer = MathUtil.randomRange(8, 32);
    }

    public static void updateStars()
    {
        if (BubbleGame.stars != null)
        {
            if (BubbleGame.starTimer-- <= 0)
            {
                BubbleGame.starTimer = MathUtil.randomRange(8, 32);
                int count = MathUtil.randomBelow(3);
                for(int i = 0; i < count; i++)
                {
                    int slot = MathUtil.randomBelow(28);
                    int[] star;
                    if ((star = BubbleGame.stars[slot])[2] == 1)
                    {
                        if (MathUtil.randomBelow(5) == 0)
                        {
                            setStarState(star, 3);
                        } else
                        {
                            setStarState(star, 2);
                        }
                    } else if (star[2] == -1)
                    {
                        setStarState(star, 0);
                    }
                }
            }
            for(int i = 0; i < 28; i++)
            {
                if (BubbleGame.stars[i][2] != -1 && BubbleGame.stars[i][2] != 1)
                {
                    int sequence = getStarSequence(i, BubbleGame.stars[i][2]);
                    if (++BubbleGame.stars[i][3] >= BubbleGame.starSprites.getSequenceSize(sequence))
                    {
                        int[] star;
                        int nextState;
                        switch(BubbleGame.stars[i][2])
                        {
                            case 0:
                                star = BubbleGame.stars[i];
                                nextState = 1;
                                break;

                            case 2:
                                star = BubbleGame.stars[i];
                                nextState = MathUtil.randomBelow(2) == 0 ? 1 : 2;
                                break;

                            case 3:
                                star = BubbleGame.stars[i];
                                nextState = -1;
                                break;

                            default:
                                continue;
                        }
                        setStarState(star, nextState);
                    }
                }
            }
        }
    }

    private static void setStarState(final int[] star, final int starState)
    {
        star[2] = starState;
        star[3] = 0;
    }

    public static void renderStars(final Graphics g)
    {
        if (BubbleGame.stars != null)
        {
            for(int i = 0; i < 28; i++)
            {
                if (BubbleGame.stars[i][2] != -1)
                {
                    int sequence = getStarSequence(i, BubbleGame.stars[i][2]);
                    BubbleGame.starSprites.paintWith(g, BubbleGame.stars[i][0], BubbleGame.stars[i][1], sequence, BubbleGame.stars[i][3], 6, BubbleGame.starPalette);
                }
            }
        }
    }

    // Each group of stars uses its own block of four sequences.
    private static int getStarSequence(final int starIndex, final int baseState)
    {
        int group;
        if (starIndex < 4)
        {
            group = 0;
        } else if (starIndex < 14)
        {
            group = 1;
        } else if (starIndex < 18)
        {
            group = 2;
        } else
        {
            group = 3;
        }
        return baseState + (group << 2);
    }

    // Conversions between screen pixels and fixed-point playfield coordinates.
    private static int toScreenX(final int worldX)
    {
        return 43 + worldX * 234 / 66560;
    }

    public static int toScreenY(final int worldY)
    {
        return 2 + worldY * 210 / 58072;
    }

    private static int toWorldX(final int screenX)
    {
        return 142 + (screenX - 43) * 66560 / 234;
    }

    private static int toWorldY(final int screenY)
    {
        return 138 + (screenY - 2) * 58072 / 210;
    }
}
