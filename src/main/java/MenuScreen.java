/*
 * Runs the data-driven menus. A binary /menuNN.bin file describes the screens, a tree of layout
 * nodes, patchable drawable elements, per-screen variables and small key scripts. init must run
 * first, then loadStage stages 0 to 3 in order, before update and paint are used. showScreen
 * rebuilds the per-screen state from a screen record. paint walks the node tree, marks the
 * highlighted item and stores its script position in selectedScript, and the next update runs that
 * script against the key bits. Language, music, vibration, aim guide and five high scores share
 * the settings array and are saved as one record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class MenuScreen {
    /**
     * Animation tick passed to the bubble sprites in drawElement, advanced once per update.
     */
    private static int frameCounter;
    /**
     * Number of frames paint still draws; paint decrements it, update sets it to at least 1, and
     * menu 4 draws whatever its value.
     */
    public static int repaintCount;
    /**
     * Selects the menu file, its text bank and every per-menu switch below; the switches handle
     * ids 1 to 4.
     */
    private static int menuId;
    private static StringBuffer nameBuffer;
    private static StringBuffer paletteBuffer;
    /**
     * Whole menu file. The header holds little-endian 16-bit offsets at bytes 2 (screen table), 4
     * (layout table), 6 (element area), 8 (font table) and 12 (resource list), and the default
     * screen at byte 16.
     */
    private static byte[] menuData;
    /**
     * Read cursor for readByte, used while loading resources and while paint walks the node tree.
     */
    private static int readPos;
    /**
     * Separate read cursor for readScriptByte and readScriptInt, so scripts and screen records can
     * be read without disturbing readPos.
     */
    private static int scriptPos;
    private static int layoutTableOffset;
    private static int elementsOffset;
    private static int fontTableOffset;
    private static int screenOffset;
    /**
     * Working copy of the element area. Item patches change it while one item is drawn, and
     * resetElements copies the original bytes back.
     */
    private static byte[] elements;
    /**
     * Low 8 bits of the left and right softkey label ids, mapped to softkey frames by
     * softkeyFrame.
     */
    private static byte[] softkeyLabels = new byte[2];
    private static int softkeyHeight;
    private static int softkeyWidth;
    /**
     * Reused label buffer, rebuilt by build each time a text element or label is drawn.
     */
    private static GameState text;
    private static char[] digitChars;
    private static Graphics gfx;
    private static Sprite[] sprites;
    /**
     * Line-break table filled by wrapLines; element 0 holds the line count, so lines start at
     * index 1.
     */
    private static short[] lineBreaks;
    private static int scrollLine;
    private static int lineCount;
    private static int visibleLines;
    /**
     * Cache key of the last wrapped text element; showScreen sets it to -1 so the first text
     * element on a screen is wrapped again.
     */
    private static int wrapKey;
    /**
     * Slots 0 to 3 hold language, music, vibration and aim guide, and slots 10 to 14 hold the five
     * high scores in descending order. Scripts can also write any slot through modifiers 7 to 9
     * and syncVars.
     */
    private static int[] settings;
    /**
     * Per-screen variables that showScreen clears and reloads. Script modifiers 4 and 5 step them,
     * conditional entries test them, and patches can copy them into element bytes.
     */
    public static int[] vars;
    /**
     * Per-variable flags from the screen record. The low 6 bits give the value count for stepping,
     * bit 128 makes a step wrap instead of clamp, and bit 64 binds the variable to a settings
     * slot.
     */
    private static byte[] varFlags;
    /**
     * Index of the selected item among the selectable items, in the order drawNode meets them.
     */
    private static int cursor;
    /**
     * Byte 8 of the screen record. With 0 every selectable item counts as highlighted and keys 4
     * and 8 drive scroller block 1; with 1 the arrows follow the wrapped-text page.
     */
    private static int navMode;
    /**
     * True only while drawNode draws the subtree of the highlighted item, which lets highlight
     * elements, patches and selector stages react.
     */
    private static boolean highlighted;
    /**
     * Script position of the highlighted item found by the last paint, or -1 after showScreen, so
     * a new screen runs no script until it has been painted once.
     */
    private static int selectedScript;
    /**
     * Screen recorded by script modifiers 0 and 1 and returned to by modifiers 2 and 3.
     */
    private static int returnScreen;
    public static int screen;
    /**
     * Two blocks of five ints: index 0 and 5 hold the position, 1 and 6 the offset looked up for
     * that position, 2 and 7 the highest position or -1 when absent, 3 and 8 a 16-bit value from
     * the record, and 4 and 9 the start of a 16-bit offset table. Block 0 scrolls sideways and
     * block 1 is the row window.
     */
    private static int[] scrollers = new int[10];
    private static boolean canScrollBack;
    private static boolean canScrollForward;
    private static int arrowWidth;
    private static int arrowGap;
    /**
     * Shift added to every element drawn after it is set by stages 20, 41 or 13 to 15; stage 5
     * resets both shifts and stage 29 resets offsetY.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * Bounds buffer shared by every drawNode call. Entries 0 to 3 hold the current node's x, y,
     * width and height, and 4 to 7 a copy of the last container's bounds, which stage 41 reads.
     */
    private static int[] rect = new int[8];
    private static Image headerImage;
    private static Graphics headerGraphics;
    /**
     * Zero means the header image has not been rendered for the current language; renderHeader
     * sets it and a language change clears it.
     */
    private static int headerHeight;
    /**
     * Lets the back key on story screen 3 return to screen 2. Entering screen 2 sets it, and
     * prepareMenu clears it when menu 4 loads.
     */
    private static boolean storyBackAllowed;
    private static int selectorTick;
    private static Sprite[] fonts;
    private static int fontCount;
    private static int currentFont;
    private static int currentPalette;
    /**
     * Font indices are rows of the font table in menuData, not indexes into fonts or sprites.
     */
    public static int fontTitle = 1;
    public static int fontSmall = 2;
    public static int fontMedium = 3;
    private static int maxFonts = 4;
    private static boolean languagePending;
    /**
     * Vibration and aim guide flags as they were at the last screen entry or save; any difference
     * from settings makes showScreen save.
     */
    private static boolean savedVibration;
    private static boolean savedAimGuide;
    /**
     * Three-letter names kept parallel to the scores in settings[10] to settings[14].
     */
    private static GameState[] highScoreNames;
    private static Animation softkeys;
    /**
     * Row of a newly entered high score, or -1 when there is none.
     */
    public static int highScoreRank;
    private static int loadingBubbleColor;
    private static int loadingTip;
    private static Animation selector;
    private static Image storyBackground;
    private static Image menuBackground;
    private static Animation characters;
    private static int rightAnim;
    private static int leftAnim;
    private static int rightTick;
    private static int leftTick;
    private static int idleTimer;
    private static int characterHalfWidth;
    /**
     * Spring-driven values in fixed point with 8 fraction bits, so position >> 8 gives pixels;
     * 102400 >> 8 is 400, past the right edge of the 320-pixel screen.
     */
    public static int[] positions;
    public static int[] targets;
    public static int[] velocities;

    public static int getCursor() {
        return cursor;
    }

    /**
     * Keeps settings[1] and Options in step; the value reaches storage only at the next
     * saveSettings.
     */
    private static void setMusicOn(boolean on) {
        settings[1] = on ? 1 : 0;
        Options.setMusic(on);
    }

    private static void setVibrationOn(boolean on) {
        settings[2] = on ? 1 : 0;
        Options.setVibration(on);
        // A 200 ms pulse confirms that vibration has just been switched on.
        if (on) Options.vibrate(200);
    }

    public static boolean isAimGuideOn() {
        return settings[3] != 0;
    }

    /**
     * Sets up buffers, default settings and high scores, then overwrites them with the saved
     * record when one exists, picks the language and loads the softkey and selector animations. It
     * must run before loadStage, which reuses nameBuffer and settings.
     */
    public static void init(GameScreen gs) {
        nameBuffer = new StringBuffer(32);
        paletteBuffer = new StringBuffer(32);
        headerImage = Image.createImage(320, 25);
        headerGraphics = headerImage.getGraphics();
        settings = new int[256];
        for (int i = 0; i < 256; i++) settings[i] = 0;
        // The aim guide defaults to on; the other flags stay 0 until loadSettings fills them.
        settings[3] = 1;
        highScoreNames = new GameState[]{new GameState(3), new GameState(3), new GameState(3), new GameState(3), new GameState(3)};
        highScoreNames[0].append("ACE");
        highScoreNames[1].append("PRO");
        highScoreNames[2].append("TOP");
        highScoreNames[3].append("HOT");
        highScoreNames[4].append("WIN");
        // Default scores are in descending order, which insertHighScore relies on when it finds
        // the first slot below a new score.
        settings[10] = 700000;
        settings[11] = 600000;
        settings[12] = 500000;
        settings[13] = 250000;
        settings[14] = 100000;
        // loadSettings runs first so the saved language id in settings[0] is passed on; without a
        // record -1 is passed. A pending result later makes menu 2 start on screen 0.
        languagePending = initLanguage(loadSettings() ? settings[0] : -1);
        softkeys = Animation.load("softkeys");
        // Takes the largest frame size among softkey frames 0 to 10, then adds a 2-pixel margin,
        // so drawSoftkeys can centre every label in the same cell.
        for (int i = 0; i < 11; i++) {
            softkeyHeight = MathUtil.max(softkeyHeight, softkeys.getFrameHeight(i, 6));
            softkeyWidth = MathUtil.max(softkeyWidth, softkeys.getFrameWidth(i));
        }
        softkeyHeight += 2;
        softkeyWidth += 2;
        arrowWidth = softkeys.getFrameWidth(7);
        arrowGap = softkeys.getFrameWidth(9);
        selector = Animation.load("selector");
        new GameState();
    }

    /**
     * Loads the text bank for the current menu; menu 2 keeps the bank already loaded, and ids
     * outside 1 to 4 load nothing.
     */
    private static void loadMenuTexts() {
        switch (menuId) {
            case 1: {
                FontRenderer.loadTextBank(3);
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                FontRenderer.loadTextBank(4);
                return;
            }
            case 4: {
                FontRenderer.loadTextBank(5);
            }
        }
    }

    /**
     * Loads a menu over four calls with stage 0 to 3, so the caller can spread the work and draw
     * progress between them. Any exception in a stage sets GameScreen.loadError to 1 instead of
     * propagating.
     */
    public static void loadStage(int loadMenuId, int stage, int startScreen) {
        try {
            switch (stage) {
                case 0: {
                    menuId = loadMenuId;
                    digitChars = new char[128];
                    vars = new int[256];
                    varFlags = new byte[256];
                    lineBreaks = new short[128];
                    text = new GameState();
                    // Resetting currentFont and currentPalette to -1 makes the first useFont call
                    // on this menu build its font.
                    fonts = new Sprite[maxFonts];
                    fontCount = 0;
                    currentFont = -1;
                    currentPalette = -1;
                    nameBuffer.setLength(0);
                    nameBuffer.insert(0, "/menu00.bin");
                    // Positions 5 and 6 are the two zeros of "/menu00.bin"; menuId 4 gives
                    // "/menu04.bin".
                    nameBuffer.setCharAt(5, (char) ('0' + menuId / 10));
                    nameBuffer.setCharAt(6, (char) ('0' + menuId % 10));
                    menuData = ResourceReader.readBytes(nameBuffer.toString());
                    loadMenuTexts();
                    // Bytes 12 and 13 point at the resource list that stage 1 reads with readByte.
                    readPos = (menuData[12] & 0xff) | ((menuData[13] & 0xff) << 8);
                    break;
                }
                case 1: {
                    // A count byte is followed by entries of three zero-terminated strings: image
                    // name, palette name, and a third string that is read and not used.
                    int count = readByte();
                    sprites = new Sprite[count];
                    for (int cnt = 0; cnt < count; cnt++) {
                        readString(nameBuffer);
                        readString(paletteBuffer);
                        if (nameBuffer.length() > 0) {
                            // the medium font is shared with the first loaded font
                            boolean shared = false;
                            if (nameBuffer.toString().endsWith("mediumfont.png") && fonts[0] != null) {
                                sprites[cnt] = fonts[0];
                                shared = true;
                            }
                            if (!shared) {
                                if (paletteBuffer.length() > 0) {
                                    byte[] paletteFile = ResourceReader.readBytes(paletteBuffer.toString());
                                    // The palette file stores its per-palette byte size in bytes 4
                                    // and 5, and palettes start at byte 8. A size of 48 in a
                                    // 104-byte file passes 16 colours per palette and 2 palettes.
                                    int paletteSize = ((paletteFile[4] & 0xff) | ((paletteFile[5] & 0xff) << 8));
                                    sprites[cnt] = Sprite.loadAllRows(nameBuffer.toString(), paletteFile, 8, paletteSize / 3, (paletteFile.length - 8) / paletteSize, true);
                                }
                                else sprites[cnt] = Sprite.load(nameBuffer.toString());
                            }
                            // Every image whose name ends in font.png, shared ones included, takes
                            // the next slot in fonts in file order, so fonts[0] is the first font
                            // listed.
                            if (nameBuffer.toString().endsWith("font.png")) fonts[fontCount++] = sprites[cnt];
                        }
                        readString(nameBuffer);
                    }
                    break;
                }
                case 2: {
                    // Writes the settings at once, so a fresh install leaves a record after its
                    // first menu load.
                    saveSettings();
                    switch (menuId) {
                        case 1: {
                            menuBackground = ResourceReader.loadImage("/menubg.png");
                            GameScreen.loadMoreGames();
                            initCharacters();
                            // Menu 1 needs one spring for the high score panel; menu 4 needs five,
                            // of which stages 13 to 15 read slots 3 and 4.
                            positions = new int[1];
                            targets = new int[1];
                            velocities = new int[1];
                            break;
                        }
                        case 2: {
                            break;
                        }
                        case 3: {
                            break;
                        }
                        case 4: {
                            storyBackground = ResourceReader.loadImage("/storybg.png");
                            BubbleGame.initStars(6);
                            BubbleGame.setStarArea(0, 0, 320, 240);
                            initCharacters();
                            positions = new int[5];
                            targets = new int[5];
                            velocities = new int[5];
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    // Sized from the header as fontTableOffset minus elementsOffset, the same span
                    // resetElements copies.
                    elements = new byte[((menuData[8] & 0xff) | ((menuData[9] & 0xff) << 8)) - ((menuData[6] & 0xff) | ((menuData[7] & 0xff) << 8))];
                    int first = prepareMenu(menuId, startScreen);
                    // A non-positive screen from prepareMenu falls back to the default screen
                    // in header byte 16.
                    if (first <= 0) first = (menuData[16] & 0xff);
                    showScreen(first);
                    // Ten guaranteed repaints let the first screen draw fully after loading.
                    repaintCount = 10;
                    break;
                }
            }
        } catch (Exception ex) {
            GameScreen.loadError = 1;
        }
    }

    /**
     * Renders the loading header while menuData and fonts are still loaded, then releases the
     * menu's images, sprites and buffers. renderHeader draws nothing when headerHeight is already
     * set, so the header is built only once per language.
     */
    public static void unload() {
        if (menuData != null) {
            switch (menuId) {
                case 1: {
                    menuBackground = null;
                    renderHeader();
                    characters = null;
                    break;
                }
                case 2: {
                    renderHeader();
                    break;
                }
                case 3: {
                    renderHeader();
                    break;
                }
                case 4: {
                    storyBackground = null;
                    renderHeader();
                    characters = null;
                    break;
                }
            }
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].dispose();
                    sprites[i] = null;
                }
            }
        }
        sprites = null;
        menuData = null;
        text = null;
        elements = null;
        digitChars = null;
        lineBreaks = null;
        vars = null;
        varFlags = null;
        velocities = null;
        targets = null;
        positions = null;
    }

    /**
     * Advances animations, turns keys into script effects, screen changes and scene changes, and
     * updates scrolling. keyState is a bit mask: bits 1, 2, 4 and 8 move the cursor, 64 confirms,
     * and 128 is back.
     */
    public static void update(int keyState, boolean force) {
        frameCounter++;
        selectorTick++;
        repaintCount = 1;
        BubbleGame.updateStars();
        switch (menuId) {
            case 1:
            case 4: {
                if (characters != null) {
                    leftTick++;
                    rightTick++;
                    // The idle animation depends on the story page: 9 on the first page, 3 on
                    // pages four and five, 0 elsewhere.
                    int idleAnim = isStoryFirstPage() ? 9 : isStoryFourthOrFifthPage() ? 3 : 0;
                    // A finished animation other than 0 returns to idle, so animation 0 is never
                    // forced back here.
                    if (leftAnim != 0 && leftTick >= characters.getSequenceSize(leftAnim)) setLeftAnim(idleAnim);
                    if (rightAnim != 0 && rightTick >= characters.getSequenceSize(rightAnim)) setRightAnim(idleAnim);
                    // A random animation starts every 32 to 96 updates, chosen by a coin flip for
                    // one side and only when that side is idle.
                    if (idleTimer-- <= 0) {
                        int randomAnim;
                        if (isStoryFourthOrFifthPage()) randomAnim = 2;
                        else switch (MathUtil.randomBelow(4)) {
                            case 1: randomAnim = 3; break;
                            case 2: randomAnim = isStoryFirstPage() ? 3 : 8; break;
                            case 3: randomAnim = 9; break;
                            default: randomAnim = 1; break;
                        }
                        if ((MathUtil.randomBelow(2) & 1) == 0 && leftAnim == idleAnim) {
                            setLeftAnim(randomAnim);
                        } else if (rightAnim == idleAnim) {
                            setRightAnim(randomAnim);
                        }
                        idleTimer = MathUtil.randomRange(32, 96);
                    }
                    repaintCount = MathUtil.max(repaintCount, 1);
                }
                break;
            }
        }
        if (force) repaintCount = 4;
        // Bit 16 is folded into bit 64 so both fire script entries and actions that test the
        // confirm bit.
        if ((keyState & 16) != 0) keyState |= 64;
        // The back bit is handled per menu and screen; cases not handled here become bit 32, which
        // scripts can bind like any other key.
        if ((keyState & 128) != 0) {
            switch (menuId) {
                case 1: {
                    switch (screen) {
                        default: {
                            keyState |= 32;
                            break;
                        }
                        case 5: {
                            // On high score screen 5 with a new entry, back first brings the
                            // slid-away panel back by setting its target to 0; otherwise it moves
                            // the name cursor one letter left and stops at 0.
                            if (targets[0] != 0 && highScoreRank != -1) {
                                targets[0] = 0;
                                break;
                            }
                            if (vars[0] > 0) vars[0]--;
                            break;
                        }
                    }
                    break;
                }
                case 4: {
                    switch (screen) {
                        default: {
                            keyState |= 32;
                            break;
                        }
                        case 1: {
                            showScreen(0);
                            break;
                        }
                        case 2: {
                            showScreen(1);
                            break;
                        }
                        case 3: {
                            // Screen 3 returns to screen 2 only after screen 2 has been visited
                            // since menu 4 loaded; otherwise back falls through to bit 32.
                            if (storyBackAllowed) showScreen(2);
                            else keyState |= 32;
                            break;
                        }
                    }
                    break;
                }
                default: {
                    keyState |= 32;
                    break;
                }
            }
        }
        // Keys are recorded before handled bits are cleared, so any press still forces a repaint
        // at the end.
        int pressedKeyState = keyState;
        updateArrows();
        navigation: {
            // A positive selectedScript means the last paint found a highlighted selectable item;
            // its script is run against this update's keys.
            if (selectedScript > 0) {
                scriptPos = selectedScript;
                boolean leaveMenu = false;
                int sceneChoice = 0;
                int nextScreen = -1;
                int clearMask = 0;
                // The top byte of the command picks a menu action (255 for none), and the lower 24
                // bits hold four signed 6-bit cursor steps.
                int command = readScriptInt();
                int action = command >>> 24;
                // len counts the entry bytes still to read; a plain entry uses 2, a conditional
                // entry 2 more, and modifiers 7 to 9 one more.
                for (int len = readScriptByte(); len > 0; len -= 2) {
                    int mods = readScriptByte();
                    int arg = readScriptByte();
                    int extraArg = 0;
                    // A conditional entry names a variable and an alternative argument, which
                    // replaces arg when that variable is zero.
                    if ((mods & 128) != 0) {
                        int condVar = readScriptByte();
                        extraArg = readScriptByte();
                        len -= 2;
                        if (vars[condVar] == 0) arg = extraArg;
                    }
                    int modifier = mods & 15;
                    // key is a bit index into keyState, so mods 0x61 means key bit 64 with
                    // modifier 1, which goes to screen arg on confirm.
                    int key = (mods >> 4) & 7;
                    if (modifier == 7 || modifier == 9 || modifier == 8) {
                        extraArg = readScriptByte();
                        len--;
                    }
                    if ((keyState & (1 << key)) != 0) {
                        switch (modifier) {
                            // Case 0 stores bound variables into settings, then falls into case 1
                            // to remember the current screen and go to screen arg.
                            case 0: {
                                syncVars(true);
                            }
                            case 1: {
                                returnScreen = screen;
                                nextScreen = arg;
                                break;
                            }
                            // Case 2 stores bound variables, then falls into case 3 to go back to
                            // returnScreen.
                            case 2: {
                                syncVars(true);
                            }
                            case 3: {
                                nextScreen = returnScreen;
                                break;
                            }
                            // Steps up within the count in the low 6 bits. With flags 0x83 and
                            // value 2 it wraps to 0; with flags 0x03 it stays at 2.
                            case 4: {
                                vars[arg]++;
                                if (vars[arg] >= (varFlags[arg] & 63)) {
                                    if ((varFlags[arg] & 128) == 0) {
                                        vars[arg] = (varFlags[arg] & 63) - 1;
                                        break;
                                    }
                                    vars[arg] -= varFlags[arg] & 63;
                                }
                                break;
                            }
                            // Steps down; below 0 it wraps to count minus 1 when bit 128 is set,
                            // otherwise it stays at 0.
                            case 5: {
                                vars[arg]--;
                                if (vars[arg] < 0) {
                                    if ((varFlags[arg] & 128) == 0) {
                                        vars[arg] = 0;
                                        break;
                                    }
                                    vars[arg] = (varFlags[arg] & 63) - 1;
                                }
                                break;
                            }
                            // Leaving the menu also stores bound variables, so choices made on the
                            // screen reach settings first.
                            case 6: {
                                leaveMenu = true;
                                sceneChoice = arg;
                                syncVars(true);
                                break;
                            }
                            case 7:
                            case 8:
                            case 9: {
                                settings[extraArg] = arg;
                                break;
                            }
                            default:
                                break;
                        }
                        // Bits an entry handled are cleared afterwards, so page scrolling and the
                        // scroller blocks below do not react to the same key.
                        clearMask |= 1 << key;
                    }
                }
                if (action != 255) {
                    switch (menuId) {
                        case 1:
                            switch (action) {
                                case 10:
                                    if (keyState != 0) {
                                        // vars[0] holds the music option on this screen, and sound
                                        // is applied only on a real change.
                                        boolean on = vars[0] == 1;
                                        if (Options.isMusicOn() != on) {
                                            setMusicOn(on);
                                            GameScreen.requestSound(0, 2, 100);
                                        }
                                    }
                                    setSoftkeys(30, 27);
                                    break;
                                case 11:
                                    // vars[1] holds the vibration option; setVibrationOn runs only
                                    // when it differs from settings[2].
                                    if (keyState != 0 && settings[2] != vars[1]) {
                                        setVibrationOn(vars[1] == 1);
                                    }
                                    setSoftkeys(30, 27);
                                    break;
                                case 12:
                                    if (keyState != 0) {
                                        // vars[2] holds the aim guide option, stored straight into
                                        // settings[3].
                                        settings[3] = vars[2];
                                    }
                                    setSoftkeys(30, 27);
                                    break;
                                case 13:
                                    setSoftkeys(26, 27);
                                    break;
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18: {
                                    int language;
                                    // actions 14 to 18 select languages 0 to 4. A language is
                                    // reloaded and saved only on confirm and only when it differs
                                    // from the current one.
                                    if ((keyState & 64) != 0 && (language = action - 14) != settings[0]) {
                                        settings[0] = language;
                                        initLanguage(language);
                                        headerHeight = 0;
                                        loadMenuTexts();
                                        saveSettings();
                                    }
                                    break;
                                }
                                // Action 40 runs the name entry. vars[0] is the letter position
                                // and vars[1] the letter, 0 to 25 for A to Z and 26 for a space.
                                case 40:
                                    // high score name entry
                                    if (targets[0] != 0) {
                                        if ((keyState & 64) != 0) {
                                            showScreen(3);
                                        }
                                        break;
                                    }
                                    // Keys 4 and 8 have already stepped vars[1] through the
                                    // script, so the new letter is written into the name.
                                    if ((keyState & 12) != 0) {
                                        char ch = ' ';
                                        if (vars[1] < 26) {
                                            ch = (char) ('A' + vars[1]);
                                        }
                                        highScoreNames[highScoreRank].setCharAt(vars[0], ch);
                                        break;
                                    }
                                    // Moving to another letter position loads that position's
                                    // current letter into vars[1], 26 for a space, so stepping
                                    // starts from what is shown.
                                    if ((keyState & 3) != 0) {
                                        char current = highScoreNames[highScoreRank].charAt(vars[0]);
                                        int letter = 26;
                                        if (current != ' ') {
                                            letter = current - 'A';
                                        }
                                        vars[1] = letter;
                                        break;
                                    }
                                    if ((keyState & 64) != 0) {
                                        // Confirm slides the panel off to the right by setting its
                                        // spring target to the offscreen position.
                                        targets[0] = 102400;
                                        setSoftkeys(61, 30);
                                        break;
                                    }
                                    // Key bit 256 blanks the current letter.
                                    if ((keyState & 256) != 0) {
                                        vars[1] = 26;
                                        highScoreNames[highScoreRank].setCharAt(vars[0], ' ');
                                    }
                                    break;
                                case 60:
                                    // Keys 1 and 2 restart the text at its first line.
                                    if ((keyState & 3) != 0) {
                                        scrollLine = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (action) {
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                    if ((keyState & 64) != 0) {
                                        // In this menu actions 10 to 14 map to languages 0 to
                                        // 4. Unlike menu 1, the choice is applied even when
                                        // unchanged and is not saved here.
                                        int language = action - 10;
                                        settings[0] = language;
                                        initLanguage(language);
                                        headerHeight = 0;
                                        loadMenuTexts();
                                    }
                                    break;
                                case 15:
                                case 16:
                                    if ((keyState & 64) != 0) {
                                        // action 15 turns music on and 16 turns it off.
                                        setMusicOn(action == 15);
                                        GameScreen.requestSound(4, 1, 4);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (action) {
                                case 10:
                                    if (keyState != 0) {
                                        boolean on = vars[0] == 1;
                                        if (Options.isMusicOn() != on) {
                                            setMusicOn(on);
                                            GameScreen.requestSound(4, 1, 4);
                                        }
                                    }
                                    setSoftkeys(30, 27);
                                    break;
                                case 11:
                                    if (keyState != 0 && settings[2] != vars[1]) {
                                        setVibrationOn(vars[1] == 1);
                                    }
                                    setSoftkeys(30, 27);
                                    break;
                                case 12:
                                    setSoftkeys(26, 27);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Handled key bits are removed before cursor moves and scrolling use keyState.
                keyState &= ~clearMask;
                // A screen change is applied after the whole entry list has run, so later entries
                // still act on the old screen's variables.
                if (nextScreen >= 0) showScreen(nextScreen);
                if (leaveMenu) {
                    switch (menuId) {
                        case 1:
                            // Scene choices 0, 1, 4 and unknown values leave the navigation block
                            // at once; 2 and 3 fall out of the switch to start a fresh game.
                            switch (sceneChoice) {
                                case 0:
                                    GameScreen.endGame();
                                    break navigation;
                                case 1:
                                    GameScreen.setScene(10);
                                    break navigation;
                                case 2:
                                    Stage.resetProgress();
                                    break;
                                case 3:
                                    break;
                                case 4:
                                    Level.arcadeMode = true;
                                    GameScreen.setScene(6);
                                    break navigation;
                                default:
                                    break navigation;
                            }
                            // Reached only from sceneChoice 2 and 3, both of which start a fresh,
                            // non-resumed game scene.
                            Level.arcadeMode = false;
                            GameScreen.setScene(11);
                            break;
                        case 2:
                            switch (sceneChoice) {
                                case 0:
                                    GameScreen.setScene(2);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (sceneChoice) {
                                case 0: {
                                    GameScreen.setScene(8);
                                    // Settings are written only when the vibration or aim guide flag
                                    // changed since they were last recorded.
                                    if (savedVibration == (settings[2] == 1) && savedAimGuide == (settings[3] == 1)) {
                                        break;
                                    }
                                    savedVibration = settings[2] == 1;
                                    savedAimGuide = settings[3] == 1;
                                    saveSettings();
                                    break;
                                }
                                case 1:
                                    GameScreen.setScene(13);
                                    break;
                                case 2:
                                    GameScreen.setScene(3);
                                    break;
                                case 3:
                                    // Scene choice 3 resets the score and activates the stage
                                    // before switching scenes.
                                    Stage.active = true;
                                    Level.score = 0;
                                    GameScreen.setScene(7);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            switch (sceneChoice) {
                                case 0:
                                    GameScreen.setScene(3);
                                    break;
                                case 1:
                                    GameScreen.setScene(6);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // After a scene change the cursor and scrolling are not updated.
                    break navigation;
                }
                if (navMode != 0) {
                    // each direction's cursor step is a signed 6-bit field of the command
                    if ((keyState & 1) != 0) {
                        // Each shift pair extracts one signed 6-bit field: key 4 uses bits 0 to 5,
                        // key 8 bits 6 to 11, key 1 bits 12 to 17 and key 2 bits 18 to 23. A field
                        // of 0x3F moves by -1 and 0x01 by +1.
                        cursor += command << 14 >> 26;
                    }
                    if ((keyState & 2) != 0) {
                        cursor += command << 8 >> 26;
                    }
                    if ((keyState & 4) != 0) {
                        cursor += command << 26 >> 26;
                    }
                    if ((keyState & 8) != 0) {
                        cursor += command << 20 >> 26;
                    }
                    // Keeps the selected row inside the row window. The table at scrollers[9]
                    // gives each row's offset; the window index in scrollers[5] moves until the
                    // cursor row lies between the window offset and the offset plus the window
                    // height in scrollers[8].
                    if (scrollers[7] > 0) {
                        int rowOffset = ((menuData[scrollers[9] + (cursor << 1)] & 0xff) | ((menuData[scrollers[9] + (cursor << 1) + 1] & 0xff) << 8));
                        while (rowOffset < scrollers[6] && scrollers[5] > 0) {
                            scrollers[5]--;
                            scrollers[6] = ((menuData[scrollers[9] + (scrollers[5] << 1)] & 0xff) | ((menuData[scrollers[9] + (scrollers[5] << 1) + 1] & 0xff) << 8));
                        }
                        while (rowOffset > scrollers[6] + scrollers[8] && scrollers[5] < scrollers[7]) {
                            scrollers[5]++;
                            scrollers[6] = ((menuData[scrollers[9] + (scrollers[5] << 1)] & 0xff) | ((menuData[scrollers[9] + (scrollers[5] << 1) + 1] & 0xff) << 8));
                        }
                    }
                }
            }
            // A screen without a row window pages wrapped text instead: key 4 goes back a page and
            // stops at 0, and key 8 goes forward only while lines remain.
            if (scrollers[7] < 0) {
                if ((keyState & 4) != 0) {
                    scrollLine -= visibleLines;
                    if (scrollLine < 0) scrollLine = 0;
                }
                if ((keyState & 8) != 0 && scrollLine + visibleLines < lineCount) {
                    scrollLine += visibleLines;
                }
            }
            // Keys 1 and 2 move scroller block 0; when navMode is 0, keys 4 and 8 move block 1,
            // the row window.
            updateScroll(keyState, 1, 0);
            if (navMode == 0) updateScroll(keyState, 4, 5);
            // The arrows are recomputed after scrolling so paint shows the new limits.
            updateArrows();
        }
        if (pressedKeyState != 0) repaintCount = 1;
        // Springs step once per update, so slides such as the high score panel keep moving without
        // input.
        if (positions != null) MathUtil.springStep(positions, targets, velocities, 20);
    }

    /**
     * Draws the menu background, then the current screen's node tree, softkeys and scroll arrows.
     * It returns early when repaintCount is used up, except in menu 4, which repaints every frame.
     */
    public static void paint(Graphics g) {
        gfx = g;
        if (!(repaintCount > 0 || menuId == 4)) return;
        repaintCount--;
        if (menuId == 3) BubbleGame.render(g, true);
        else if (menuId == 1) {
            gfx.drawImage(menuBackground, 0, 0, 20);
            drawLeftCharacter(softkeyWidth + characterHalfWidth, 240);
            drawRightCharacter(320 - softkeyWidth - characterHalfWidth, 240);
        } else if (menuId == 4 && !isStoryLastPage() && !isStoryThirdPage() && !isStorySecondPage() && !isStoryFourthOrFifthPage()) paintStoryBackground(gfx);
        // Screens outside the screen table have screenOffset -1, so only the background is drawn.
        if (screenOffset >= 0) {
            readPos = screenOffset;
            // Skips bytes 0 to 8 of the screen record, then the variable block with its length
            // byte plus 2 more bytes, then both scroller blocks, which leaves readPos on the root
            // node, as showScreen reads the same layout.
            readByte();
            readByte();
            readByte();
            readByte();
            readByte();
            readByte();
            readByte();
            readByte();
            readByte();
            int len = readByte();
            readPos += len + 2;
            len = readByte();
            readPos += len;
            len = readByte();
            readPos += len;
            // Patches from the previous frame are undone before the tree is drawn again.
            resetElements();
            // drawNode also sets highlighted and selectedScript, which the next update uses.
            drawNode(0, 0, 0, 0);
            drawSoftkeys(g);
            // Story screen 2 draws its own arrows through stage 12.
            if (menuId != 4 || screen != 2) {
                int y = 240 - softkeyHeight / 2;
                if (canScrollBack) drawArrow(g, (320 - arrowWidth) / 2, y, 0);
                if (canScrollForward) drawArrow(g, (320 + arrowWidth) / 2, y, 1);
            }
        }
    }

    /**
     * Direction 0 uses frame 7, 1 frame 8, 2 frame 9 and 3 frame 10.
     */
    private static void drawArrow(Graphics g, int x, int y, int direction) {
        int frame = direction == 1 ? 8 : direction == 2 ? 9 : direction == 3 ? 10 : 7;
        softkeys.paint(g, x, y, frame, 0);
    }

    /**
     * Each label is centred in a cell measured in init, half a cell in from its bottom corner;
     * labels that softkeyFrame does not know are not drawn.
     */
    public static void drawSoftkeys(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        int leftFrame = softkeyFrame(softkeyLabels[0]);
        int rightFrame = softkeyFrame(softkeyLabels[1]);
        int halfHeight = (softkeyHeight + 1) / 2;
        int halfWidth = (softkeyWidth + 1) / 2;
        int rightX = 320 - halfWidth;
        int keyY = 240 - halfHeight;
        if (leftFrame != -1) softkeys.paint(graphics, halfWidth, keyY, leftFrame, 0);
        if (rightFrame != -1) softkeys.paint(graphics, rightX, keyY, rightFrame, 0);
    }

    /**
     * Builds label base+index with its substitutions and draws it centred at x 160.
     */
    public static void drawLabel(Graphics g, int y, int font, int base, int index) {
        gfx = g;
        text = build(text, base, index);
        drawTextBlock(160, y, font, text, text.length(), 0, 17);
    }

    /**
     * Reads a zero-terminated string at readPos; inserting at j appends, so an empty string leaves
     * the buffer empty and readPos just past the zero.
     */
    private static String readString(StringBuffer stringBuffer) {
        stringBuffer.setLength(0);
        int j = 0;
        for (char ch; (ch = (char) readByte()) != 0; j++) stringBuffer.insert(j, ch);
        return stringBuffer.toString();
    }

    private static int readScriptByte() {
        int value = menuData[scriptPos] & 0xff;
        scriptPos++;
        return value;
    }

    /**
     * Little-endian, so bytes 01 02 03 04 read as 0x04030201.
     */
    private static int readScriptInt() {
        int value = (menuData[scriptPos] & 0xff) | ((menuData[scriptPos + 1] & 0xff) << 8) | ((menuData[scriptPos + 2] & 0xff) << 16) | ((menuData[scriptPos + 3] & 0xff) << 24);
        scriptPos += 4;
        return value;
    }

    private static int readByte() {
        int value = menuData[readPos] & 0xff;
        readPos++;
        return value;
    }

    /**
     * Fetches text id base+index and, for the ids listed here, passes the GameState values that
     * label.substitute fills into it. Ids not listed return the text unchanged.
     */
    public static GameState build(GameState dst, int base, int index) {
        GameState label = FontRenderer.build(base + index, dst);
        GameState[] substitutions = null;
        switch (base) {
            case 40: {
                substitutions = new GameState[]{FontRenderer.getText(0, index, null)};
                break;
            }
            case 75: {
                substitutions = highScoreNames;
                break;
            }
            case 80: {
                substitutions = new GameState[]{new GameState("" + settings[index + 10])};
                break;
            }
            case 85: {
                // A rank of -1 is clamped to 0, so the letter comes from the top name when no new
                // score is being entered.
                substitutions = new GameState[]{highScoreNames[MathUtil.max(highScoreRank, 0)].substring(index, index + 1)};
                break;
            }
            case 117: {
                substitutions = new GameState[]{new GameState(((MIDlet) GameScreen.app).getAppProperty("MIDlet-Version"))};
                break;
            }
            case 147:
            case 164: {
                substitutions = new GameState[]{Stage.getProgressLabel()};
                break;
            }
            case 148: {
                if (index == 0) substitutions = new GameState[]{new GameState("" + (Level.getMultiplier() << 1))};
                break;
            }
            case 153: {
                substitutions = new GameState[]{new GameState("" + (Level.rewardKind != 1 && Level.rewardKind != 2 ? Level.rewardTimer : Level.piecesToScroll))};
                break;
            }
            case 155: {
                substitutions = new GameState[]{new GameState("50000")};
                break;
            }
            case 159: {
                substitutions = new GameState[]{new GameState("" + Level.getMultiplier())};
                break;
            }
            case 175:
            case 98: {
                substitutions = new GameState[]{build(null, 104, 0),
                    build(null, 105, 0),
                    new GameState("2"), new GameState("8"), new GameState("4"), new GameState("5"),
                    new GameState("6")
                };
                break;
            }
        }
        if (substitutions != null) label = label.substitute(substitutions);
        return label;
    }

    /**
     * useFont switches font and palette only when they change; FontRenderer then draws up to limit
     * characters.
     */
    private static void drawTextBlock(int x, int y, int font, GameState str, int limit, int colorIdx, int align) {
        FontRenderer.setGraphics(gfx);
        useFont(font, colorIdx);
        FontRenderer.drawText(str, 0, limit, x, y, align);
    }

    private static void wrapLines(int font, GameState str, int limit, int width, int height) {
        useFont(font, 0);
        // wrapText returns the break table, possibly a new array, and its element 0 is the line
        // count.
        lineCount = (lineBreaks = FontRenderer.wrapText(str, 0, limit, lineBreaks, width, (short) 124))[0];
        // Whole lines only: a 100-pixel box with 12-pixel lines shows 8 lines.
        visibleLines = height / FontRenderer.getLineHeight();
    }

    /**
     * Each font table entry is 6 bytes; the line height is byte 1 unsigned plus byte 4 signed, so
     * 14 and -2 give 12.
     */
    public static int getFontLineHeight(int index) {
        return ((menuData[fontTableOffset + index * 6 + 1] & 0xff) + menuData[fontTableOffset + index * 6 + 4]);
    }

    /**
     * Draws at most visibleLines lines starting at firstLine. Breaks start at index 1, hence
     * firstLine + 1, and the count shrinks near the end: 20 lines, 8 visible and firstLine 16 draw
     * 4.
     */
    private static void drawWrappedText(int firstLine, int x, int y, int font, GameState str, int colorIdx, int align) {
        FontRenderer.setGraphics(gfx);
        useFont(font, colorIdx);
        int count = MathUtil.min(visibleLines, lineCount - firstLine);
        FontRenderer.drawWrapped(str, lineBreaks, firstLine + 1, count, x, y, align);
    }

    /**
     * Draws a nine-slice style element. It measures column widths from the first row and row
     * heights from the first column, then repeats the middle column and row to fill the area and
     * puts the last column and row flush with the far edge.
     */
    private static void drawGrid(int offset, int xStart, int yStart, int width, int height, int colMax, int rowMax, int stage) {
        int[] colWidths = new int[]{0, 0, 0};
        int[] rowHeights = new int[]{0, 0, 0};
        // Skips the kind and visibility bytes so offset lands on the first child.
        offset += 2;
        int gridStart = offset;
        for (int row = 0; row < rowMax; row++) {
            for (int col = 0; col < colMax; col++) {
                if (row == 0) colWidths[col] = elementWidth(offset);
                if (col == 0) rowHeights[row] = elementHeight(offset);
                offset += elementSize(offset);
            }
        }
        offset = gridStart;
        int y = yStart;
        for (int row = 0; row < rowMax; row++) {
            // the middle row and column are repeated to fill the area
            int rowRepeat = 1;
            // Example: height 100 with row heights 10, 8 and 10 repeats the middle row (100 - 20)
            // / 8 + 1 = 11 times, then y is snapped so the last row starts at 90.
            if (row == 1) rowRepeat = (height - (rowHeights[0] + rowHeights[2])) / rowHeights[1] + 1;
            int rowStart = offset;
            // Each repeat goes back to the row's first child so the same children are drawn again.
            for (; rowRepeat > 0; rowRepeat--) {
                int x = xStart;
                offset = rowStart;
                for (int col = 0; col < colMax; col++) {
                    int colRepeat = 1;
                    if (col == 1) colRepeat = (width - (colWidths[0] + colWidths[2])) / colWidths[1] + 1;
                    for (; colRepeat > 0; colRepeat--) {
                        drawElement(offset, false, x, y, colWidths[col], rowHeights[row], 0, stage);
                        x += colWidths[col];
                    }
                    if (col == 1) x = xStart + width - colWidths[2];
                    offset += elementSize(offset);
                }
                y += rowHeights[row];
            }
            if (row == 1) y = yStart + height - rowHeights[2];
        }
    }

    /**
     * Natural width of an element in pixels; kinds without a case give 0.
     */
    private static int elementWidth(int offset) {
        int width = 0;
        switch (elements[offset] & 255) {
            case 1: {
                width = sprites[elements[offset + 2] & 255].frameWidth(elements[offset + 3] & 255);
                break;
            }
            case 3: {
                width = sprites[elements[offset + 2] & 255].frameWidth(0);
                break;
            }
            case 4:
            case 10: {
                offset += 2;
                // Kinds 4 and 10 sum the widths of their first three children, which is the top
                // row of a 3x3 grid.
                for (int i = 0; i < 3; i++) {
                    width += elementWidth(offset);
                    offset += elementSize(offset);
                }
                break;
            }
            case 5: {
                width = elements[offset + 2] & 255;
                break;
            }
            case 6: {
                width = sprites[elements[offset + 2] & 255].frameWidth(0) * (elements[offset + 3] & 255);
                break;
            }
            case 8:
            case 7:
            case 12: {
                width = elements[offset + 2] & 255;
                break;
            }
            case 11: {
                offset += 2;
                width = elementWidth(offset);
                break;
            }
        }
        return width;
    }

    /**
     * Natural height of an element in pixels; kinds without a case give 0.
     */
    private static int elementHeight(int offset) {
        int height = 0;
        switch (elements[offset] & 255) {
            case 1: {
                height = sprites[elements[offset + 2] & 255].frameHeight(elements[offset + 3] & 255);
                break;
            }
            case 3: {
                height = sprites[elements[offset + 2] & 255].frameHeight(0);
                break;
            }
            case 10: {
                offset += 2;
                height = elementHeight(offset);
                break;
            }
            case 4: {
                offset += 2;
                // Kind 4 sums the height of the first child of each row, skipping three children
                // per row.
                for (int i = 0; i < 3; i++) {
                    height += elementHeight(offset);
                    for (int k = 0; k < 3; k++) offset += elementSize(offset);
                }
                break;
            }
            case 11: {
                offset += 2;
                for (int i = 0; i < 3; i++) {
                    height += elementHeight(offset);
                    offset += elementSize(offset);
                }
                break;
            }
            case 5: {
                height = elements[offset + 3] & 255;
                break;
            }
            case 8:
            case 7:
            case 12: {
                height = elements[offset + 3] & 255;
                break;
            }
            case 6: {
                height = sprites[elements[offset + 2] & 255].frameHeight(0);
                break;
            }
        }
        return height;
    }

    /**
     * Draws one element clipped to its box, after applying the stage effects that come from the
     * node's placement byte. Byte 1 of each element is a visibility flag, and every kind draws
     * nothing when it is zero.
     */
    private static void drawElement(int offset, boolean stretch, int x, int y, int w, int h, int align, int stage) {
        boolean drawLeftSelector = false;
        boolean drawRightSelector = false;
        boolean drawTextArrows = false;
        // Shifts left by earlier stages carry into this element.
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        gfx.setClip(drawX, drawY, w, h);
        // Stage 1 puts selectors on both sides of a highlighted element, and stage 2 puts arrows
        // beside highlighted text.
        if (stage == 1) drawLeftSelector = drawRightSelector = highlighted;
        else if (stage == 2) drawTextArrows = highlighted;
        if (stage == 5) {
            offsetY = 0;
            offsetX = 0;
        } else if (stage == 6) drawLeftCharacter(drawX + w / 2, drawY + h);
        int anchor;
        // These anchor values match the Graphics RIGHT (8), HCENTER (1) and LEFT (4) constants,
        // with x moved to the right edge or centre to suit.
        if (align == 1) {
            drawX += w;
            anchor = 8;
        } else if (align == 2) {
            drawX += w / 2;
            anchor = 1;
        } else {
            anchor = 4;
        }
        menuStage:
        switch (menuId) {
            case 1:
                switch (stage) {
                    case 20:
                        // Centres five lines of the element's font below drawY: drawY 40 and
                        // 12-pixel lines give (240 - 40 - 60) / 2 = 70, and the offset stays for
                        // later elements.
                        offsetY = MathUtil.max((240 - drawY - getFontLineHeight(elements[offset + 7] & 255) * 5) / 2, 0);
                        drawY += offsetY;
                        gfx.setClip(drawX, drawY, w, h);
                        break;
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        break;
                    case 29:
                        offsetY = 0;
                        break menuStage;
                    case 30: {
                        // Seven bubbles one height plus 2 apart, centred as a row: h 20 gives step
                        // 22 and a first x of (320 - 154 + 20) / 2 = 93.
                        int step = h + 2;
                        int px = (320 - step * 7 + h) / 2;
                        for (int bubble = 0; bubble < 7; bubble++) {
                            BubbleGame.bubbleSprites.paintWith(gfx, px, drawY + h / 2, 0, frameCounter, 6, bubble);
                            px += step;
                        }
                        break menuStage;
                    }
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36: {
                        int color;
                        switch (stage) {
                            case 32:
                                color = 0;
                                break;
                            case 33:
                                color = 7;
                                break;
                            case 34:
                                color = 2;
                                break;
                            case 35:
                                color = 4;
                                break;
                            case 36:
                                color = 5;
                                break;
                            default:
                                color = 6;
                                break;
                        }
                        BubbleGame.bubbleSprites.paint(gfx, drawX, drawY + h / 2, color, frameCounter);
                        // Animated bubbles keep requesting repaints while they are on screen.
                        repaintCount = MathUtil.max(repaintCount, 1);
                        break menuStage;
                    }
                    case 41:
                        // Centres the container height in rect[7] on screen and slides the element
                        // sideways by the high score panel spring.
                        offsetY = (240 - rect[7]) / 2 - drawY;
                        drawY += offsetY;
                        offsetX = positions[0] >> 8;
                        drawX += offsetX;
                        break menuStage;
                    case 45:
                    case 46:
                    case 47:
                        // Marks the name letter at position vars[0] with arrow direction 0; stages
                        // 48 to 50 do the same with direction 1.
                        if (stage - 45 == vars[0]) {
                            drawArrow(gfx, drawX + (w + 1) / 2, drawY + (h + 1) / 2, 0);
                        }
                        break menuStage;
                    case 48:
                    case 49:
                    case 50:
                        if (stage - 48 == vars[0]) {
                            drawArrow(gfx, drawX + (w + 1) / 2, drawY + (h + 1) / 2, 1);
                        }
                        break menuStage;
                    case 51:
                        drawArrow(gfx, drawX + (w + 1) / 2, drawY + (h + 1) / 2, 2);
                        break menuStage;
                    case 52:
                        drawArrow(gfx, drawX + (w + 1) / 2, drawY + (h + 1) / 2, 3);
                        break menuStage;
                    default:
                        break menuStage;
                }
                // Only stages 20 to 24 reach this line, so score row stage - 20 gets a selector
                // when it holds the new high score.
                drawLeftSelector = stage - 20 == highScoreRank;
                break;
            case 4:
                switch (stage) {
                    case 11:
                        drawRightCharacter(drawX + w / 2, drawY + h);
                        break;
                    case 12:
                        if (canScrollBack) {
                            drawArrow(gfx, drawX - arrowWidth / 2, drawY + (h + 1) / 2, 0);
                        }
                        if (canScrollForward) {
                            drawArrow(gfx, drawX + arrowWidth / 2, drawY + (h + 1) / 2, 1);
                        }
                        break;
                    case 13:
                    case 15:
                        // Centres the element on the pixel position of spring slot 3 (stages 13
                        // and 15) or slot 4 (stage 14).
                        offsetX = (positions[3] >> 8) - w / 2;
                        drawX += offsetX;
                        break;
                    case 14:
                        offsetX = (positions[4] >> 8) - w / 2;
                        drawX += offsetX;
                        break;
                    case 16:
                        Stage.renderVersus(gfx, drawX + w / 2, drawY);
                        break;
                    case 17:
                        Stage.renderFilmScreen(gfx, drawX + w / 2, drawY + h / 2);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        switch (elements[offset] & 255) {
            case 1:
                if (elements[offset + 1] != 0) {
                    Sprite sprite = sprites[elements[offset + 2] & 255];
                    int frame = elements[offset + 3] & 255;
                    // Byte 3 is the frame, and byte 4 is passed on to draw with the anchor.
                    sprite.draw(gfx, drawX, drawY, frame, elements[offset + 4] & 255, anchor, 0);
                }
                break;
            case 3:
                if (elements[offset + 1] != 0) {
                    sprites[elements[offset + 2] & 255].draw(gfx, drawX, drawY, 0, elements[offset + 3] & 255, anchor, 0);
                }
                break;
            case 4:
                if (elements[offset + 1] != 0) {
                    drawGrid(offset, drawX, drawY, w, h, 3, 3, stage);
                }
                break;
            case 5:
                if (elements[offset + 1] != 0) {
                    // Only placement 2 turns stretch off; then the box keeps its own size from
                    // bytes 2 and 3 instead of the node size.
                    if (!stretch) {
                        w = elements[offset + 2] & 255;
                        h = elements[offset + 3] & 255;
                    }
                    gfx.setClip(0, 0, 320, 240);
                    // A negative byte 13 adds a shadow fill one pixel down and right in the colour
                    // from bytes 10 to 12; the fill uses bytes 4 to 6 and the border bytes 7 to 9.
                    if (elements[offset + 13] < 0) {
                        gfx.setColor(elements[offset + 10] & 255, elements[offset + 11] & 255, elements[offset + 12] & 255);
                        gfx.fillRect(drawX + 1, drawY + 1, w, h);
                    }
                    gfx.setColor(elements[offset + 4] & 255, elements[offset + 5] & 255, elements[offset + 6] & 255);
                    gfx.fillRect(drawX, drawY, w, h);
                    gfx.setColor(elements[offset + 7] & 255, elements[offset + 8] & 255, elements[offset + 9] & 255);
                    gfx.drawRect(drawX, drawY, w - 1, h - 1);
                }
                break;
            case 6:
                if (elements[offset + 1] != 0) {
                    // Bytes 5 to 8 hold a big-endian fill value and byte 4 the full value, and the
                    // width shrinks in proportion: 3 of 6 in a 120-pixel box clips to 60 pixels.
                    int progress = (elements[offset + 5] & 255) << 24 | (elements[offset + 6] & 255) << 16 | (elements[offset + 7] & 255) << 8
                            | elements[offset + 8] & 255;
                    if (progress < elements[offset + 4]) {
                        w = progress * w / elements[offset + 4];
                    }
                    gfx.setClip(drawX, drawY, w, h);
                    // The sprite in byte 2 is repeated byte 3 times side by side; the clip hides
                    // the unfilled part.
                    for (int repeat = elements[offset + 3] & 255; repeat > 0; repeat--) {
                        sprites[elements[offset + 2] & 255].draw(gfx, drawX, drawY, 0, elements[offset + 9] & 255, anchor, 0);
                        drawX += sprites[elements[offset + 2] & 255].frameWidth(0);
                    }
                }
                break;
            case 7:
                // Text is not clipped to the element box.
                resetClip(gfx);
                if (elements[offset + 1] != 0) {
                    // Bytes 4 and 5 hold a big-endian text id, byte 6 the index, byte 7 the font
                    // and byte 8 the colour.
                    text = build(text, (elements[offset + 4] & 255) << 8 | elements[offset + 5] & 255, elements[offset + 6] & 255);
                    if (drawTextArrows) {
                        // The side arrows sit half the text width plus arrowGap either side of the
                        // anchor x.
                        int arrowOffset = FontRenderer.getWidth(text) / 2 + arrowGap;
                        drawArrow(gfx, drawX - arrowOffset, drawY + h / 2, 2);
                        drawArrow(gfx, drawX + arrowOffset, drawY + h / 2, 3);
                    }
                    drawTextBlock(drawX, drawY, elements[offset + 7] & 255, text, text.length(), elements[offset + 8] & 255, 16 | anchor);
                    if (!drawLeftSelector && !drawRightSelector) {
                        break;
                    }
                    // For selectors, w becomes the text width and drawX moves left by half of it,
                    // so the shared selector code below brackets the text.
                    w = FontRenderer.getSubstringWidth(text, 0, text.length());
                    drawX -= w >> 1;
                }
                break;
            case 8:
                if (elements[offset + 1] != 0) {
                    int textAnchor;
                    // Stage 3 centres the wrapped text vertically in the box; other stages draw it
                    // from the top.
                    if (stage == 3) {
                        textAnchor = anchor | 2;
                        drawY += h / 2;
                    } else {
                        textAnchor = anchor | 16;
                    }
                    int textId = (elements[offset + 4] & 255) << 8 | elements[offset + 5] & 255;
                    int textIndex = elements[offset + 6] & 255;
                    text = build(text, textId, textIndex);
                    // re-wrap only when the element or its text changes
                    if (wrapKey != (offset << 16 | textId + textIndex)) {
                        // Addition binds tighter than the bitwise or, so offset 48 with id 52 and
                        // index 2 gives 0x300000 | 54.
                        wrapKey = offset << 16 | textId + textIndex;
                        wrapLines(elements[offset + 7] & 255, text, text.length(), w, h);
                    }
                    // The first line drawn is scrollLine, so paging in update scrolls this
                    // element.
                    drawWrappedText(scrollLine, drawX, drawY, elements[offset + 7] & 255, text, elements[offset + 8] & 255, textAnchor);
                }
                break;
            case 10:
                if (elements[offset + 1] != 0) {
                    drawGrid(offset, drawX, drawY, w, h, 3, 1, stage);
                }
                break;
            case 11:
                if (elements[offset + 1] != 0) {
                    drawGrid(offset, drawX, drawY, w, h, 1, 3, stage);
                }
                break;
            case 12:
                if (elements[offset + 1] != 0) {
                    // Bytes 6 to 9 hold a big-endian value; byte 2 is the digit count and byte 3
                    // turns zero padding on.
                    int value = (elements[offset + 6] & 255) << 24 | (elements[offset + 7] & 255) << 16 | (elements[offset + 8] & 255) << 8
                            | elements[offset + 9] & 255;
                    byte digitCount = elements[offset + 2];
                    byte showZero = elements[offset + 3];
                    int number = value;
                    int charCount = 0;
                    // Negative values get a leading minus and are then formatted by their
                    // magnitude.
                    if (number < 0) {
                        digitChars[0] = '-';
                        number = -number;
                        charCount = 1;
                    }
                    int placeValue = 1;
                    // placeValue starts at 10^(digitCount-1). With digitCount 3, placeValue is 100,
                    // and 42 without zero padding draws "42", while with padding it draws "042".
                    for (int k = digitCount - 1; k > 0; k--) {
                        placeValue *= 10;
                    }
                    for (int k = digitCount; k > 0; k--) {
                        int digit = number / placeValue % 10;
                        // The last digit is always written so zero shows as 0; once a digit is
                        // written, showZero is set so inner zeros are kept.
                        if (k == 1 || showZero != 0 || digit != 0) {
                            digitChars[charCount] = (char) ('0' + digit);
                            showZero = 1;
                            charCount++;
                        }
                        placeValue /= 10;
                    }
                    drawTextBlock(drawX, drawY, elements[offset + 4] & 255, new GameState(digitChars, 0, charCount), charCount, elements[offset + 5] & 255, 16 | anchor);
                }
                break;
            default:
                break;
        }
        // Selectors sit half a bubble plus 2 pixels outside the element's left and right edges,
        // centred vertically.
        if (drawLeftSelector || drawRightSelector) {
            gfx.setClip(0, 0, 320, 240);
            int selectorY = drawY + (h >> 1);
            if (drawLeftSelector) drawSelector(drawX - BubbleGame.getBubbleSize() / 2 - 2, selectorY);
            if (drawRightSelector) drawSelector(drawX + w + BubbleGame.getBubbleSize() / 2 + 2, selectorY);
        }
    }

    /**
     * Byte sizes of each element kind; a composite's size includes its children.
     */
    private static int elementSize(int offset) {
        int size = 0;
        switch (elements[offset] & 255) {
            case 1: {
                size = 5;
                break;
            }
            case 3: {
                size = 4;
                break;
            }
            case 10:
            case 11: {
                // Composites count 2 header bytes plus all children recursively: a row of three
                // 5-byte sprite elements measures 17.
                offset += 2;
                size += 2;
                for (int i = 0; i < 3; i++) {
                    int child = elementSize(offset);
                    size += child;
                    offset += child;
                }
                break;
            }
            case 4: {
                offset += 2;
                size += 2;
                for (int i = 0; i < 9; i++) {
                    int child = elementSize(offset);
                    size += child;
                    offset += child;
                }
                break;
            }
            case 5: {
                size = 15;
                break;
            }
            case 7: {
                size = 9;
                break;
            }
            case 8: {
                size = 13;
                break;
            }
            case 6:
            case 12: {
                size = 10;
                break;
            }
        }
        return size;
    }

    /**
     * Copies the element area back from menuData, undoing every patch.
     */
    private static void resetElements() {
        int length = fontTableOffset - elementsOffset;
        System.arraycopy(menuData, elementsOffset, elements, 0, length);
    }

    /**
     * Reads a patch list at readPos and, when activate is true, writes its bytes into elements.
     * When it is false the list is still read, so readPos ends past it either way.
     */
    private static void applyPatches(boolean activate) {
        int count = readByte();
        for (int i = 0; i < count; i++) {
            int element = readByte();
            // The target is the element's start from the offset table plus the given byte offset
            // plus 1, so offset 0 patches byte 1, the visibility flag.
            int offset = readByte() + 1 + ((elements[element << 1] & 255) | ((elements[(element << 1) + 1] & 255) << 8));
            int flags = readByte();
            int var = 0;
            if ((flags & 128) != 0) var = readByte();
            // The low 3 bits of flags give the byte count, bit 128 takes bytes from a variable and
            // bit 32 ors bytes in instead of replacing them.
            for (int k = 0; k < (flags & 7); k++, offset++) {
                int patchByte;
                // Variable bytes come most significant first: 4 bytes from value 0x01020304 write
                // 01, 02, 03 and 04.
                if ((flags & 128) != 0) patchByte = vars[var] >> ((flags & 7) - 1 - k << 3) & 255;
                else patchByte = readByte();
                if (activate) {
                    if ((flags & 32) != 0) elements[offset] |= patchByte;
                    else elements[offset] = (byte) patchByte;
                }
            }
        }
    }

    /**
     * Reads one node at readPos, draws it and its children, and returns the count of selectable
     * items met so far. Node type bits 0 and 1 choose a container (0 or 1), a leaf (2) or an item
     * (3); four 16-bit values give x, y, width and height relative to the parent.
     */
    private static int drawNode(int itemIndex, int windowFlags, int x, int y) {
        int[] bounds = rect;
        int nodeType = readByte();
        for (int j = 0; j < 4; j++) {
            int value = (menuData[readPos] & 255) | ((menuData[readPos + 1] & 255) << 8);
            readPos += 2;
            bounds[j] = value;
        }
        // Bit 1 of windowFlags means this node scrolls with the row window. Its y is moved by the
        // window offset, and windowFlags becomes 2 to hide a node outside the window.
        if ((windowFlags & 1) != 0) {
            windowFlags = 0;
            bounds[0] -= scrollers[1];
            bounds[1] -= scrollers[6];
            if (scrollers[7] > 0 && (bounds[1] < 0 || bounds[1] >= scrollers[8])) windowFlags = 2;
        }
        bounds[0] += x;
        bounds[1] += y;
        int originX = bounds[0];
        int originY = bounds[1];
        int element;
        int childCount;
        int placement;
        // Container flags: 128 adds an element, 64 adds a highlight element, 32 starts a row
        // window for the children after skipping one byte, and 16 shifts the children's origin by
        // the sideways scroll.
        if ((nodeType & 3) < 2) {
            int highlightElement = 255;
            element = 255;
            childCount = readByte();
            if ((nodeType & 128) != 0) element = readByte();
            if ((nodeType & 64) != 0) highlightElement = readByte();
            // While an item is highlighted, its highlight element replaces the normal one.
            if (highlighted && highlightElement != 255) element = highlightElement;
            if ((nodeType & 32) != 0) {
                readByte();
                windowFlags = 1;
            }
            if ((nodeType & 16) != 0) originX -= scrollers[1];
            // The container's bounds are kept in rect[4] to rect[7] for stages that read them
            // later.
            System.arraycopy(bounds, 0, bounds, 4, 4);
            placement = 0;
        } else {
            // An item patches elements and draws the layout it names. Patches from the item record
            // always apply; patches from the layout apply only when the item is highlighted.
            if ((nodeType & 3) == 3) {
                int layout = readByte();
                resetElements();
                applyPatches(true);
                if ((nodeType & 128) != 0) {
                    // With navMode 0 each selectable item becomes highlighted and overwrites
                    // selectedScript, so the last one drawn supplies the script.
                    if (navMode == 0 || cursor == itemIndex) {
                        highlighted = true;
                        selectedScript = readPos;
                    }
                    // Skips the item's 4-byte command and its length-prefixed entry list, which
                    // update reads later through selectedScript.
                    readPos += 4;
                    int skip = readByte();
                    readPos += skip;
                    // itemIndex counts the selectable items in drawing order and is the index the
                    // cursor refers to.
                    itemIndex++;
                }
                int savedPos = readPos;
                // The layout table holds a 16-bit start for each layout; one byte is skipped
                // before the layout's patch list.
                readPos = (menuData[layoutTableOffset + (layout << 1)] & 255) | ((menuData[layoutTableOffset + (layout << 1) + 1] & 255) << 8);
                readByte();
                applyPatches(highlighted);
                drawNode(itemIndex, windowFlags, originX, originY);
                // Resetting the highlight, the elements and readPos makes the next sibling start
                // clean after the layout subtree.
                highlighted = false;
                resetElements();
                readPos = savedPos;
                return itemIndex;
            }
            // A leaf names an element and a placement byte and has no children.
            element = readByte();
            placement = readByte();
            childCount = 0;
        }
        // The low 2 bits of placement give the alignment and the rest give the stage passed to
        // drawElement. Only placement 2 disables stretching to the node rectangle.
        if (element != 255 && (windowFlags & 2) == 0) drawElement((elements[element << 1] & 255) | ((elements[(element << 1) + 1] & 255) << 8),
                placement != 2, bounds[0], bounds[1], bounds[2], bounds[3], placement & 3, placement >> 2);
        // Children are drawn relative to this node's origin and carry on the item count.
        for (int j = 0; j < childCount; j++) itemIndex = drawNode(itemIndex, windowFlags, originX, originY);
        return itemIndex;
    }

    /**
     * Reads the variable block of the screen record: a length byte at record byte 9 followed by
     * 6-byte entries of variable, flags and a 32-bit value. With bit 64 the value is a settings
     * slot to copy to or from; otherwise it is the start value, loaded only when store is false.
     */
    private static void syncVars(boolean store) {
        if (screenOffset >= 0) {
            int saved = scriptPos;
            scriptPos = screenOffset + 9;
            // The length is in bytes, so 18 gives 3 entries.
            int count = readScriptByte() / 6;
            for (int i = 0; i < count; i++) {
                int var = readScriptByte();
                int flags = readScriptByte();
                varFlags[var] = (byte) flags;
                int value = readScriptInt();
                if ((flags & 64) != 0) {
                    if (store) {
                        settings[value] = vars[var];
                    } else {
                        vars[var] = settings[value];
                    }
                } else if (!store) {
                    vars[var] = value;
                }
            }
            scriptPos = saved;
        }
    }

    /**
     * Maps a label id to a softkey frame; ids not listed give -1 and are not drawn.
     */
    private static final int softkeyFrame(int label) {
        switch (label & 0xff) {
            case 26:
                return 0;
            case 27:
                return 1;
            case 28:
            case 142:
                return 2;
            case 29:
            case 143:
                return 3;
            case 61:
                return 5;
            case 122:
                return 6;
            case 160:
                return 4;
            default:
                return -1;
        }
    }

    public static void setSoftkeys(int left, int right) {
        softkeyLabels[0] = (byte) left;
        softkeyLabels[1] = (byte) right;
    }

    /**
     * Switches to a screen and resets all per-screen state. It saves pending settings, runs
     * menu-specific exit and entry steps, can redirect the target, reads the screen record, clears
     * variables and loads their start values.
     */
    public static void showScreen(int newScreen) {
        int previousScreen = screen;
        // Pending changes to vibration or the aim guide flag are saved before leaving the screen.
        if (savedVibration != (settings[2] == 1) || savedAimGuide != (settings[3] == 1)) saveSettings();
        switch (menuId) {
            case 1: {
                // Leaving high score screen 5 after entering a name stops sound 10 if it is
                // playing, requests the menu sound and saves the new name and score.
                if (previousScreen == 5 && highScoreRank != -1) {
                    if (Options.isPlaying(10)) {
                        Options.stopSound();
                        GameScreen.requestSound(0, 2, 100);
                    }
                    saveSettings();
                }
                break;
            }
            case 4: {
                if (previousScreen == 1) {
                    Stage.start();
                }
                break;
            }
        }
        switch (menuId) {
            case 1: {
                if (newScreen == 0) {
                    // Screen 0 becomes screen 1 when GameScreen reports more games ready; screen 6
                    // becomes 7 while no stage has been started.
                    newScreen = GameScreen.isMoreGamesReady() ? 1 : 0;
                }
                else if (newScreen == 6 && !Stage.isStarted()) {
                    newScreen = 7;
                }
                break;
            }
            case 3: {
                // In arcade mode menu 3 skips screen 1 and opens screen 2 instead.
                if (newScreen == 1 && Level.arcadeMode) {
                    newScreen = 2;
                }
                break;
            }
        }
        lineCount = 0;
        scrollLine = 0;
        visibleLines = 0;
        cursor = 0;
        highlighted = false;
        selectedScript = -1;
        wrapKey = -1;
        screen = newScreen;
        repaintCount = 1;
        // Table offsets are reread from the header on each switch.
        layoutTableOffset = (menuData[4] & 255) | ((menuData[5] & 255) << 8);
        elementsOffset = (menuData[6] & 255) | ((menuData[7] & 255) << 8);
        fontTableOffset = (menuData[8] & 255) | ((menuData[9] & 255) << 8);
        scriptPos = (menuData[2] & 255) | ((menuData[3] & 255) << 8);
        // The screen table starts with a count byte followed by a 16-bit start per screen; a
        // screen at or past the count gets screenOffset -1 and draws nothing from the file.
        if (screen < (menuData[scriptPos] & 255)) {
            scriptPos++;
            int start = (menuData[scriptPos + (screen << 1)] & 255) | ((menuData[scriptPos + (screen << 1) + 1] & 255) << 8);
            screenOffset = start;
            scriptPos = start + 8;
            // Record byte 8 is navMode and byte 9 the length of the variable block, which is
            // skipped together with 2 more bytes to reach the scroller blocks.
            navMode = readScriptByte();
            int skip = readScriptByte();
            scriptPos += skip + 2;
            // Bytes 2 to 5 hold the two softkey label ids, read most significant byte first.
            setSoftkeys((menuData[screenOffset + 2] & 255) << 8 | menuData[screenOffset + 3] & 255, (menuData[screenOffset + 4] & 255) << 8 | menuData[screenOffset + 5] & 255);
            int block = 0;
            // Each scroller block starts with a byte count for the rest of the block. A non-empty
            // block gives the highest position, a 16-bit value and then the offset table, which
            // the count skips. An empty block leaves the highest position at -1.
            for (int i = 0; i < 2; ++i) {
                scrollers[block] = 0;
                scrollers[block + 1] = 0;
                scrollers[block + 2] = -1;
                int blockLength = readScriptByte();
                if (blockLength > 0) {
                    scrollers[block + 2] = readScriptByte();
                    int value = (menuData[scriptPos] & 255) | ((menuData[scriptPos + 1] & 255) << 8);
                    scriptPos += 2;
                    scrollers[block + 3] = value;
                    scrollers[block + 4] = scriptPos;
                    scriptPos += blockLength - 3;
                }
                block += 5;
            }
        } else {
            screenOffset = -1;
        }
        // All 256 variables and flags are cleared before the entry steps and syncVars fill them.
        for (int i = 0; i < 256; ++i) {
            vars[i] = 0;
            varFlags[i] = 0;
        }
        // The settings on entry become the baseline that later screen changes and scene choice 0
        // compare with before saving.
        savedVibration = settings[2] == 1;
        savedAimGuide = settings[3] == 1;
        switch (menuId) {
            case 1: {
                idleTimer = MathUtil.randomRange(32, 96);
                switch (screen) {
                    case 3: {
                        highScoreRank = -1;
                        break;
                    }
                    case 5: {
                        // The panel starts off screen. Without a new score it stays there, and the
                        // softkeys change. With a new score its target is 0, so the spring slides
                        // it in.
                        positions[0] = 102400;
                        velocities[0] = 0;
                        if (highScoreRank == -1) {
                            targets[0] = positions[0];
                            setSoftkeys(61, 30);
                        }
                        else targets[0] = 0;
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (screen) {
                    case 1: {
                        // Story screen 1 puts both characters in animation 9, the idle animation
                        // update uses on that page.
                        setLeftAnim(9);
                        setRightAnim(9);
                        break;
                    }
                    case 2: {
                        storyBackAllowed = true;
                        break;
                    }
                    case 3: {
                        Stage.enterLevel();
                        break;
                    }
                    case 4: {
                        Stage.startIntro();
                        break;
                    }
                    case 6: {
                        Stage.resetLevelState();
                        break;
                    }
                }
                break;
            }
        }
        // Start values are loaded last, after clearing, so bound settings appear in vars for the
        // new screen.
        syncVars(false);
    }

    /**
     * Moves one scroller block: bit key steps back, bit key + key steps forward, the position
     * stays between 0 and the highest position, and the offset comes from the block's table. Key 1
     * pairs with 2 and key 4 with 8.
     */
    private static void updateScroll(int keyState, int key, int block) {
        if (scrollers[block + 2] > 0) {
            if ((keyState & key) != 0) {
                scrollers[block]--;
                if (scrollers[block] < 0) scrollers[block] = 0;
            }
            if ((keyState & key + key) != 0) {
                scrollers[block]++;
                if (scrollers[block] > scrollers[block + 2]) scrollers[block] = scrollers[block + 2];
            }
            scrollers[block + 1] = ((menuData[scrollers[block + 4] + (scrollers[block] << 1)] & 255) | ((menuData[scrollers[block + 4] + (scrollers[block] << 1) + 1] & 255) << 8));
        }
    }

    /**
     * Decides which scroll arrows show. With navMode 0 they follow the row window and show back
     * unless its offset is 0, and forward until its last position. With navMode 1 they follow the
     * text page. Otherwise both are hidden.
     */
    private static void updateArrows() {
        if (navMode == 0) {
            if (scrollers[7] >= 0) {
                if (scrollers[6] == 0) {
                    canScrollBack = false;
                    canScrollForward = true;
                    return;
                }
                if (scrollers[5] >= scrollers[7]) {
                    canScrollBack = true;
                    canScrollForward = false;
                    return;
                }
                canScrollBack = true;
                canScrollForward = true;
                return;
            }
        }
        else if (navMode == 1) {
            canScrollBack = scrollLine > 0;
            canScrollForward = scrollLine + visibleLines < lineCount;
            return;
        }
        canScrollBack = false;
        canScrollForward = false;
    }

    /**
     * Writes a 54-byte record: the four flag bytes, then for each of the five high scores three
     * characters as 2-byte values and the score as a 4-byte value, which is 4 + 5 * 10 bytes.
     */
    public static boolean saveSettings() {
        final byte[] data = new byte[54];
        int pos = 0;
        data[pos++] = (byte) settings[0];
        data[pos++] = (byte) settings[1];
        data[pos++] = (byte) settings[2];
        data[pos++] = (byte) settings[3];
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 3; j++) {
                ResourceReader.writeShort(data, pos, (short) highScoreNames[i].charAt(j));
                pos += 2;
            }
            ResourceReader.writeInt(data, pos, settings[10 + i]);
            pos += 4;
        }
        return ResourceReader.saveRecord("rmsMenu", data, data.length);
    }

    /**
     * Reads the record in the layout saveSettings writes and applies music and vibration. It
     * returns false when there is no record or reading throws, leaving the defaults from init.
     */
    private static boolean loadSettings() {
        boolean ok = true;
        try {
            final byte[] data = ResourceReader.loadRecord("rmsMenu");
            int pos = 0;
            if (data != null) {
                // Bytes are read signed, which is enough for the small language id and the 0 or 1
                // flags.
                settings[0] = data[pos++];
                settings[1] = data[pos++];
                settings[2] = data[pos++];
                settings[3] = data[pos++];
                for (int i = 0; i < 5; i++) {
                    highScoreNames[i].clear();
                    for (int j = 0; j < 3; j++) {
                        final char ch = (char) ResourceReader.readShort(data, pos, false);
                        highScoreNames[i].append(ch + "");
                        pos += 2;
                    }
                    settings[10 + i] = ResourceReader.readInt(data, pos);
                    pos += 4;
                }
                Options.setVibration(settings[2] == 1);
                Options.setMusic(settings[1] == 1);
            }
            else ok = false;
        } catch (Exception ignore) {
            ok = false;
        }
        return ok;
    }

    /**
     * Finds the first slot whose score is strictly below the new one, shifts lower entries down
     * and drops the last, then stores the score with the name AAA. With the defaults 550000 ranks
     * 2, moves 500000 and 250000 down and drops 100000; a tie ranks below the existing score, and
     * -1 means no rank.
     */
    public static void insertHighScore(int score) {
        highScoreRank = -1;
        for (int i = 0; i < 5; i++) {
            if (settings[10 + i] < score) {
                highScoreRank = i;
                break;
            }
        }
        if (highScoreRank != -1) {
            for (int i = 4; i > highScoreRank; --i) {
                settings[10 + i] = settings[10 + i - 1];
                highScoreNames[i].clear();
                highScoreNames[i].appendFrom(highScoreNames[i - 1]);
            }
            for (int i = 0; i < 3; i++) highScoreNames[highScoreRank].setCharAt(i, 'A');
            settings[10 + highScoreRank] = score;
        }
    }

    /**
     * Renders title text 5 of the current language into the 320x25 header image with the title
     * font, once per language, for paintProgress to show.
     */
    private static void renderHeader() {
        if (headerHeight == 0) {
            gfx = headerGraphics;
            gfx.setClip(0, 0, 320, 25);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 320, 25);
            FontRenderer.getText(settings[0], 5, text);
            int font = fontTitle;
            // The header height is font entry byte 1 plus signed byte 4, the same sum that
            // getFontLineHeight computes.
            headerHeight = (menuData[fontTableOffset + font * 6 + 1] & 255) + menuData[fontTableOffset + font * 6 + 4];
            drawTextBlock(160, 0, font, text, text.length(), 0, 17);
        }
    }

    /**
     * Draws the loading screen: a black fill, the header, a progress bar and, in scene 6 once
     * value reaches 4, a tip with a bubble of matching colour. The bar fill is value * 160 /
     * maxValue pixels, so 3 of 6 draws 80.
     */
    public static void paintProgress(Graphics g, int value, int maxValue) {
        resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        int y = (240 - (headerHeight + 8)) / 2;
        if (GameScreen.getScene() == 6) {
            if (value >= 4) {
                int font = fontTitle;
                useFont(font, 0);
                text = build(text, 45, loadingTip);
                // Titles wider than the screen fall back to the small font.
                if (FontRenderer.getWidth(text) > 320) font = fontSmall;
                drawLabel(g, 10, font, 45, loadingTip);
                int textY = 10 + getFontLineHeight(font);
                BubbleGame.bubbleSprites.paint(gfx, 160, textY + BubbleGame.getBubbleSize() / 2, loadingBubbleColor, 0);
                textY += BubbleGame.getBubbleSize();
                text = build(text, 52, loadingTip);
                wrapLines(fontSmall, text, text.length(), 310, 240);
                drawWrappedText(0, 160, textY, fontSmall, text, 0, 17);
            }
            // With a tip the header and bar sit low, at 180 or 233 minus the header height,
            // whichever is smaller.
            y = MathUtil.min(180, 233 - headerHeight);
        }
        if (headerHeight > 0) g.drawImage(headerImage, 0, y, 20);
        g.setColor(16777215);
        g.drawRect(78, y + 2 + headerHeight, 163, 5);
        if (value > 0) {
            // Values above maxValue are clamped so the fill never passes the 163-pixel outline.
            if (value > maxValue) {
                value = maxValue;
            }
            final int barWidth = value * 160 / maxValue;
            g.fillRect(80, y + 4 + headerHeight, barWidth, 2);
        }
    }

    /**
     * Runs menu-specific setup before the first screen and returns that screen. Errors are caught
     * and set GameScreen.loadError to 1.
     */
    private static int prepareMenu(int loadMenuId, int startScreen) {
        int firstScreen = startScreen;
        try {
            switch (loadMenuId) {
                case 2: {
                    // Menu 2 starts at screen 0 while the language is still to be chosen,
                    // otherwise at screen 1.
                    firstScreen = languagePending ? 0 : 1;
                    break;
                }
                case 3: {
                    // The tip index also picks the bubble colour drawn next to the tip in
                    // paintProgress.
                    loadingTip = MathUtil.randomRange(1, 7);
                    switch (loadingTip) {
                        case 1: {
                            loadingBubbleColor = 6;
                            break;
                        }
                        case 2: {
                            loadingBubbleColor = 0;
                            break;
                        }
                        case 3: {
                            loadingBubbleColor = 7;
                            break;
                        }
                        case 4: {
                            loadingBubbleColor = 2;
                            break;
                        }
                        case 5: {
                            loadingBubbleColor = 4;
                            break;
                        }
                        case 6: {
                            loadingBubbleColor = 5;
                            break;
                        }
                    }
                    break;
                }
                case 4: {
                    storyBackAllowed = false;
                    break;
                }
            }
        } catch (Exception ex) {
            GameScreen.loadError = 1;
        } catch (Error err) {
            GameScreen.loadError = 1;
        }
        return firstScreen;
    }

    /**
     * Loads the text header, selects a language, stores it in settings[0] and loads text bank 2.
     * It returns true when the language still has to be chosen; failures are ignored and return
     * false.
     */
    private static boolean initLanguage(int languageId) {
        boolean pending = false;
        try {
            FontRenderer.setApp(GameScreen.app);
            FontRenderer.loadHeader(ResourceReader.readBytes("/hdr"));
            int language = FontRenderer.selectLanguage(languageId);
            // a negative result means the language still has to be chosen
            if (language < 0) {
                // A negative result holds the proposed language as -1 - language, so -3 gives
                // language 2, still to be confirmed.
                language = -1 - language;
                pending = true;
            }
            settings[0] = language;
            FontRenderer.setLanguage(language);
            FontRenderer.loadTextBank(2);
        } catch (Exception ignore) {}
        return pending;
    }

    public static void selectFont(int font) {
        useFont(font, 0);
    }

    /**
     * The font sprite comes from byte 0 of the font's 6-byte entry, and a new font is created only
     * when the font or palette changes.
     */
    private static void useFont(int font, int palette) {
        if (font != currentFont || palette != currentPalette) {
            sprites[menuData[fontTableOffset + font * 6] & 255].createFont(palette);
            currentFont = font;
            currentPalette = palette;
        }
    }

    /**
     * Builds font objects with palette 0 for the title, small and first font-table entries; slots
     * 1 and 2 share one title object.
     */
    public static Object[] getFonts() {
        final int smallFont = fontSmall;
        final int titleFont = fontTitle;
        fontTableOffset = (menuData[8] & 255) | ((menuData[9] & 255) << 8);
        final Object titleObject = sprites[menuData[fontTableOffset + titleFont * 6] & 255].createFont(0);
        final Object[] items = new Object[5];
        items[0] = sprites[menuData[fontTableOffset + titleFont * 6] & 255].createFont(0);
        items[1] = titleObject;
        items[2] = titleObject;
        items[3] = sprites[menuData[fontTableOffset + smallFont * 6] & 255].createFont(0);
        items[4] = sprites[menuData[fontTableOffset] & 255].createFont(0);
        return items;
    }

    private static void drawSelector(int x, int y) {
        gfx.setClip(0, 0, 320, 240);
        // selectorTick animates the selector as update advances it.
        selector.paint(gfx, x, y, 0, selectorTick);
    }

    public static void paintStoryBackground(Graphics g) {
        g.drawImage(storyBackground, 0, 0, 20);
        BubbleGame.renderStars(gfx);
    }

    private static void initCharacters() {
        characters = BubbleGame.shooterSprites;
        // Half the width of character frame 1 spaces the characters from the softkey cells in menu
        // 1.
        characterHalfWidth = characters.getFrameWidth(1) / 2;
    }

    /**
     * Starting an animation resets its tick so it plays from the beginning.
     */
    public static void setLeftAnim(int anim) {
        leftAnim = anim;
        leftTick = 0;
    }

    public static void setRightAnim(int anim) {
        rightAnim = anim;
        rightTick = 0;
    }

    public static void drawLeftCharacter(int x, int y) {
        characters.paintWith(gfx, x, y, leftAnim, leftTick, 0, 0);
    }

    public static void drawRightCharacter(int x, int y) {
        characters.paintWith(gfx, x, y, rightAnim, rightTick, 4, 1);
    }

    /**
     * The spring position that places the high score panel off screen; it equals 400 pixels.
     */
    public static int getOffscreenPosition() {
        return 102400;
    }

    /**
     * These story checks are true only in scene 12 with menu 4 loaded.
     */
    public static boolean isStoryThirdPage() {
        return GameScreen.getScene() == 12 && menuId == 4 && screen == 3;
    }

    public static boolean isStorySecondPage() {
        return GameScreen.getScene() == 12 && menuId == 4 && screen == 2;
    }

    public static boolean isStoryLastPage() {
        return GameScreen.getScene() == 12 && menuId == 4 && screen == 6;
    }

    public static boolean isStoryFourthOrFifthPage() {
        return GameScreen.getScene() == 12 && menuId == 4 && (screen == 5 || screen == 4);
    }

    public static boolean isStoryIntro() {
        return GameScreen.getScene() == 12 && menuId == 4 && (screen == 0);
    }

    private static boolean isStoryFirstPage() {
        return GameScreen.getScene() == 12 && menuId == 4 && (screen == 1);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 320, 240);
    }
}
