/*
 * Drives a J2ME game from a single canvas thread. The constructor builds the sine and arctangent
 * lookup tables, warms up the random generator, loads level data and enters scene 0 in state 1.
 * startThread then launches run, which loops at about 63 ms per frame. Each frame acts on the
 * state (1 loads sounds, 2 runs, 3 is paused, 4 quits); in state 2 it dispatches on the scene to
 * loading steps, menus, the level or the logo sequence, then repaints, and paint draws the same
 * scene. Only setState and setScene change state and scene; both clear pending keys and set the
 * counters that updateLoading and run consume.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen
  extends BaseCanvas
  implements Runnable
{
  /**
   * Set by the constructor and used by run to quit the application when state 4 is reached.
   */
  public static ProjectMain app;
  /**
   * The loop in run keeps going while this is non-null, so stop ends it after the current frame;
   * volatile so the change made by another thread is seen.
   */
  private static volatile Thread thread;
  
  /**
   * Set by setState(1) in the constructor; paint draws nothing until it is true.
   */
  private static boolean initialized;
  private static int state;
  private static int scene;
  private static Image logoImage;
  private static int logoIndex;
  private static int stepTime;
  /**
   * Current step of a loading scene, advanced once per frame by updateLoading; -1 means the next
   * frame runs step 0, which first releases earlier assets.
   */
  private static int loadIndex;
  private static int loadStepCount;
  private static int nextScene;
  private static int loadGroup;
  /**
   * Extra argument passed to MenuScreen.loadStage; -1 means none, and it is reset to -1 when a
   * load completes.
   */
  private static int loadVariant = -1;
  public static int loadError;
  
  private static long fpsTime;
  private static int frameCount;
  private static int fps;
  private static boolean showFps;
  private static long frameStart;
  private static long startTime;
  private static int lastElapsed;
  /**
   * Frames left before run checks for stalls again; setting it to 5 skips the next five checks.
   */
  private static int stallGrace;
  /**
   * Guards paint against re-entry while a frame is being drawn.
   */
  private static volatile boolean painting;
  private static boolean resumePending;
  /**
   * Frames to wait after resume before the theme is requested again in scenes 5 and 10.
   */
  private static int resumeDelay = -1;
  
  private static boolean clearFrame;
  private static int pendingSound;
  /**
   * Priority of the sound request held for this frame; -1 means no request.
   */
  private static int pendingPriority = -1;
  private static int pendingLoops;
  private static boolean moreGamesReady;
  private static ResourceLoader moreGames;
  
  public static int getScene()
  {
    return scene;
  }
  
  public GameScreen(ProjectMain midlet)
  {
    app = midlet;
    Options.init(midlet);
    ResourceReader.init(midlet);
    
    // Sine table: 16-bit big-endian samples read up to the peak and back, second half negated
    byte[] sinData = ResourceReader.readBytes("/sintab.bin");
    int[] table = null;
    if (sinData != null) {
      table = new int[512];
      int index = 0;
      for (int half = 0; half < 2; half++)
      {
        int step = 2;
        int pos = 0;
        for (int n = 0; n < 256; n++)
        {
          int value = 0;
          if (n == 128)
          {
            value = 65536;
            step = -step;
          }
          else
          {
            for (int b = 0; b < 2; b++) {
              // Shifts the first byte left by 8 and the second by 0, giving an unsigned 16-bit
              // big-endian value.
              value |= (sinData[(pos + b)] & 0xFF) << 8 * (2 - b - 1);
            }
          }
          if (half == 1) {
            value = -value;
          }
          table[(index++)] = value;
          pos += step;
        }
      }
    }
    MathUtil.sinTable = table;
    
    // Arctangent table: 8 runs of 64 values, each a start value plus a delta added where a bit is set
    byte[] atanData = ResourceReader.readBytes("/atan.bin");
    byte[] atanTable = new byte[520];
    
    // Bytes 24 to 31 are copied unchanged into the last eight slots, after the 512 generated
    // entries.
    System.arraycopy(atanData, 24, atanTable, 512, 8);
    
    int offset = 0;
    for (int seg = 0; seg < 16; seg += 2)
    {
      int start = atanData[(seg + 0)];
      int delta = atanData[(seg + 1)];
      
      int bit = 7;
      int bitByte = 0;
      int value = start;
      for (int n = 0; n < 64; n++)
      {
        atanTable[(n + offset)] = ((byte)value);
        if ((atanData[(16 + bitByte)] & 1 << bit) != 0) {
          value += delta;
        }
        bit--;
        if (bit < 0)
        {
          bit = 7;
          bitByte++;
        }
      }
      offset += 64;
    }
    MathUtil.atanTable = atanTable;
    MathUtil.randomSeed = -739132197L;
    
    // Advances the generator between 0 and 65535 times, depending on the low 16 bits of the clock,
    // so each run starts from a different point of the sequence.
    for (int count = (int)System.currentTimeMillis() & 0xFFFF; count > 0; count--) {
      MathUtil.nextRandom();
    }
    MenuScreen.init(this);
    Stage.loadLevels(this);
    
    Level.levelData = ResourceReader.readBytes("/levels.bin");
    Level.cheatProgress = new int[8];
    // Cheat key sequences "#9901" to "#9908"
    Level.cheatCodes = new byte[][] { { 35, 57, 57, 48, 49 }, { 35, 57, 57, 48, 50 }, { 35, 57, 57, 48, 51 }, { 35, 57, 57, 48, 52 }, { 35, 57, 57, 48, 53 }, { 35, 57, 57, 48, 54 }, { 35, 57, 57, 48, 55 }, { 35, 57, 57, 48, 56 } };
    
    BubbleGame.loadAssets();
    
    // Scene 0 is the initial load; state 1 makes the first pass of run load the sounds before the
    // game runs.
    setScene(0);
    setState(1);
  }
  
  public final synchronized void startThread()
  {
    if (thread == null)
    {
      thread = new Thread(this);
      thread.start();
    }
  }
  
  public final synchronized void stop()
  {
    thread = null;
  }
  
  public final void keyRepeated(int keyCode) {}
  
  public final void keyReleased(int keyCode)
  {
    Options.onKey(keyCode, false);
  }
  
  public final void keyPressed(int keyCode)
  {
    // Keys are ignored while the logos are shown.
    if (scene == 2) {
      return;
    }
    if (scene == 10)
    {
      // Key code 8 is passed on as -7 to the more-games screen, and no other handling runs in that
      // scene.
      if (keyCode == 8) {
        keyCode = -7;
      }
      moreGames.onInput(keyCode);return;
    }
    Options.onKey(keyCode, true);
    
    int key = keyCode;
    // Each of the eight sequences keeps its own progress index. A matching key advances it, and
    // any other key resets it to 0 without counting that key as a first key. So "#" "#" "9" "9"
    // "0" "1" does not trigger code 0, because the second "#" resets it.
    for (int code = 0; code < 8; code++) {
      if (Level.cheatCodes[code][Level.cheatProgress[code]] == key)
      {
        
        Level.cheatProgress[code] += 1;
        // A completed sequence resets to 0, so the same code can be entered again.
        if (Level.cheatProgress[code] == Level.cheatCodes[code].length)
        {
          Level.cheatProgress[code] = 0;
          
          new StringBuffer().append("Cheat ").append(code).append(" triggered!").toString();
          
          switch (code)
          {
          case 0: 
            showFps = !showFps; break;
          case 1: 
            if ((scene == 8) && (!Level.arcadeMode)) {
              Level.setPhase(3);
            }
            break;
          case 2: 
            if (scene == 8) {
              Level.setPhase(5); }
            break;
          case 3: 
            if (scene == 8) Level.piecesToScroll = 1;
            break;
          case 4: 
            Stage.unlockAll();
            break;
          case 5: 
            Stage.finishLevels();
            break;
          case 6: 
            Stage.clearAllLevels();
            break;
          case 7: 
            if ((scene == 8) && (Level.arcadeMode)) {
              Level.score += 250000;
            }
            break;
          }
        }
      }
      else
      {
        Level.cheatProgress[code] = 0;
      }
    }
  }
  
  public final void pointerPressed(int x, int y) {}
  
  public final void pointerReleased(int x, int y) {}
  
  public final void pointerDragged(int x, int y) {}
  
  public final void hideNotify()
  {
    // Sound is stopped only in scenes 5 and 10; other scenes rely on the pause handling.
    if ((scene == 5) || (scene == 10)) {
      Options.stopSound();
    }
    pause(0);
  }
  
  public final void showNotify()
  {
    resume(0);
  }
  
  public static void pause(int reason)
  {
    // Only a running game can pause, and Options.onPause can refuse it, in which case the state
    // stays 2.
    if (state == 2) {
      if (Options.onPause(reason)) {
        setState(3);
      }
    }
  }
  
  public static void resume(int reason)
  {
    if (state == 3) {
      if (Options.onResume(reason))
      {
        setState(2);
        if ((scene == 5) || (scene == 10))
        {
          // The theme is requested again resumeDelay frames later, from run, not at once.
          resumePending = true;
          resumeDelay = 10;
        }
      }
    }
  }
  
  public final void run()
  {
    while (thread != null)
    {
      if (state == 1)
      {
        // Sound 0 is named "theme" and sounds 1 to 14 are named by their number.
        String[] soundNames = new String[15];
        soundNames[0] = "theme";
        for (int n = 1; n < 15; n++) {
          soundNames[n] = Integer.toString(n);
        }
        Options.loadSounds(soundNames, 15);
        
        // Start of the clock that run uses to measure the gap between frames.
        startTime = System.currentTimeMillis();
        
        setState(2);
      }
      if (state == 2)
      {
        // clearFrame tells paint to clear the whole screen first whenever Options reports a redraw
        // is needed.
        boolean redraw = clearFrame = Options.needsRedraw();
        Options.update();
        boolean playPending = true;
        switch (scene)
        {
        case 0: 
        case 3: 
        case 4: 
        case 6: 
        case 7: 
        case 11: 
        case 13: 
          updateLoading();
          // Loading frames keep any pending sound request, so a sound requested when a load starts
          // plays on the first frame after it ends.
          playPending = false;
          
          break;
        case 5: 
          // With resumeDelay 10, the post-decrement reaches 0 on the eleventh frame, and the theme
          // is requested then; this case then falls through to the menu update.
          if ((resumePending) && (resumeDelay-- == 0))
          {
            requestSound(0, 2, 100);
            resumePending = false;
          }
        case 1: 
        case 9: 
          MenuScreen.update(Options.keys, redraw);
          BubbleGame.tick(true);
          // Keys are cleared after MenuScreen reads them, so each press is handled once.
          Options.keys = 0;
          
          break;
        case 8: 
          Level.update();
          BubbleGame.tick(false);
          break;
        case 12: 
          MenuScreen.update(Options.keys, redraw);
          Stage.update();
          // On the story's third page keys stay set across frames; on other pages they are cleared
          // once MenuScreen reads them.
          if (!MenuScreen.isStoryThirdPage()) {
            Options.keys = 0;
          }
          break;
        case 10: 
          if ((resumePending) && (resumeDelay-- == 0))
          {
            requestSound(0, 2, 100);
            resumePending = false;
          }
          // Needs moreGames to be non-null: each load clears it at step 0, so loadMoreGames must
          // run before scene 10 is entered.
          if (!moreGames.isRunning())
          {
            FontRenderer.selectFont(3);
            setScene(5);
          }
          else
          {
            try
            {
              Thread.sleep(80L);
            }
            catch (Exception e) {}
            // One step of the more-games screen, which ends after back. The next frame sees it is
            // not running and returns to scene 5.
            moreGames.stop();
          }
          break;
        case 2: 
          int next = -1;
          
          // Milliseconds since the current logo appeared, computed in int like stepTime.
          int shown = (int)System.currentTimeMillis() - stepTime;
          if (logoIndex < 0) {
            MenuScreen.unload();
          }
          // The first frame (logoIndex -1) loads /logo0.png at once; each later logo follows after
          // more than 2000 ms. After /logo3.png, index 4 moves to scene 3, so the sequence takes
          // about eight seconds.
          if ((shown > 2000) || (logoIndex < 0))
          {
            logoIndex += 1;
            logoImage = null;
            if (logoIndex >= 4) {
              next = 3;
            } else {
              logoImage = ResourceReader.loadImage(new StringBuffer().append("/logo").append(logoIndex).append(".png").toString());
            }
            stepTime = ((int)System.currentTimeMillis());
          }
          if (next >= 0) {
            setScene(next);
          }
          BubbleGame.updateStars();
        }
        if (playPending)
        {
          // Only the highest-priority request made during the frame is played, and clearing the
          // priority lets the next frame take new requests.
          if (pendingPriority != -1) {
            Options.playSound(pendingSound, pendingLoops);
          }
          pendingPriority = -1;
        }
      }
      if (state == 3)
      {
        if ((scene == 5) || (scene == 10))
        {
          Options.stopSound();
        }
      }
      else if (state == 4)
      {
        // Settings and progress were already saved by setState(4); stop then ends the loop after
        // this frame's repaint.
        app.quit();
        stop();
      }
      repaint();
      serviceRepaints();
      
      long now = System.currentTimeMillis();
      int elapsed = (int)(now - startTime);
      long frameTime = now - frameStart;
      
      // Milliseconds between this frame's end and the previous frame's end; a gap above 2500 ms
      // counts as a stall.
      int gap = elapsed - lastElapsed;
      lastElapsed = elapsed;
      // After a long stall, run a pause/resume cycle
      if ((--stallGrace < 0) && 
        (gap > 2500))
      {
        // Runs a full pause and resume with reason 2; each step only happens if Options accepts
        // it. In scene 8 the pause also moves the game to scene 9.
        pause(2);
        resume(2);
      }
      // fps holds the number of frames counted during the last window of at least one second.
      if (now - fpsTime >= 1000L)
      {
        fps = frameCount;
        frameCount = 0;
        fpsTime = now;
      }
      frameCount += 1;
      
      // Aim for about 63 ms per frame
      long delay = 63L - frameTime;
      if (delay < 1L) {
        delay = 1L;
      }
      try
      {
        Thread.yield();
        if (delay > 0L) {
          Thread.sleep(delay);
        }
      }
      catch (Exception e) {}
      frameStart = System.currentTimeMillis();
    }
  }
  
  public final void paint(Graphics g)
  {
    super.getWidth();
    super.getHeight();
    if (!initialized) {
      return;
    }
    // A canvas that is not shown pauses with reason 3; one shown again while paused resumes.
    if (!isShown()) {
      pause(3);
    } else if (state == 3) {
      resume(3);
    }
    if (painting) {
      return;
    }
    if (clearFrame) {
      clearScreen(g);
    }
    painting = true;
    switch (state)
    {
    case 2: 
      switch (scene)
      {
      case 0: 
      case 3: 
      case 4: 
      case 11: 
      case 13: 
        MenuScreen.paintProgress(g, loadIndex, loadStepCount);
        break;
      case 6: 
        MenuScreen.paintProgress(g, loadIndex, loadStepCount);
        break;
      case 8: 
        BubbleGame.render(g, false);
        break;
      case 9: 
        // Forces the menu to redraw its content for the next two paints.
        MenuScreen.repaintCount = 2;
        MenuScreen.paint(g);
        break;
      case 1: 
      case 5: 
      case 12: 
        // On the story's fourth or fifth page only the stage transition is drawn. Otherwise the
        // menu is drawn, with the stage under it on the second page and over it with its panel on
        // the third and last pages.
        if (MenuScreen.isStoryFourthOrFifthPage())
        {
          Stage.renderTransition(g);
        }
        else
        {
          if (MenuScreen.isStorySecondPage()) {
            Stage.render(g);
          }
          MenuScreen.paint(g);
          if ((MenuScreen.isStoryThirdPage()) || (MenuScreen.isStoryLastPage()))
          {
            Stage.render(g);
            Stage.renderPanel(g);
          }
        }
        break;
      case 10: 
        if (moreGames.isRunning()) {
          moreGames.paint(g);
        }
        break;
      case 2: 
        g.setGrayScale(255);
        // The screen is taken as 320 by 240 pixels; logos are drawn at its centre with anchor 3.
        g.fillRect(0, 0, 320, 240);
        if (logoImage != null) {
          g.drawImage(logoImage, 160, 120, 3);
        }
        break;
      }
      if (showFps)
      {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 48, 16);
        g.setColor(255, 255, 255);
        g.drawString(new StringBuffer().append("").append(fps).append(" fps").toString(), 0, 0, 20);
      }
      break;
    default: 
      // Every state other than 2 draws a black screen.
      clearScreen(g);
    }
    painting = false;
  }
  
  private static void clearScreen(Graphics g)
  {
    g.setColor(0);
    g.setClip(0, 0, 320, 240);
    g.fillRect(0, 0, 320, 240);
  }
  
  private static void setState(int newState)
  {
    int previous = state;
    state = newState;
    // Clearing keys on every change stops a press made in one state from acting in the next.
    Options.keys = 0;
    
    switch (newState)
    {
    case 1: 
      initialized = true;
      break;
    case 2: 
      break;
    case 3: 
      // Pausing during play (scene 8) switches to scene 9, whose setup shows menu screen 1.
      if ((previous == 2) && (scene == 8)) {
        setScene(9);
      }
      break;
    case 4: 
      MenuScreen.saveSettings();
      Stage.saveProgress();
    }
  }
  
  public static void setScene(int newScene)
  {
    int previous = scene;
    scene = newScene;
    Options.keys = 0;
    
    resumePending = false;
    switch (scene)
    {
    case 0: 
      loadIndex = -1;
      // Scene 0 runs loading steps 0 to 3 of group 2, then two idle frames, then enters scene 1.
      loadGroup = 2;
      loadStepCount = 4;
      nextScene = 1;
      break;
    case 2: 
      logoIndex = -1;
      logoImage = null;
      break;
    case 3: 
    case 4: 
      Options.stopSound();
      loadIndex = -1;
      loadGroup = 1;
      loadStepCount = 4;
      nextScene = 5;
      if (scene == 4)
      {
        loadVariant = 5;
        // Scene 4 records the final score in the high-score list before the menus reload.
        MenuScreen.insertHighScore(Level.score);
      }
      break;
    case 5: 
      // Coming back from scene 10 does not restart music, since resume handles it. Otherwise the
      // high-score sound (priority 99) is requested when screen 5 shows a ranked score and sound
      // 10 exists; if not, the theme is requested at priority 100.
      if (previous != 10) {
        if ((MenuScreen.screen == 5) && (MenuScreen.highScoreRank != -1) && (Options.hasSound(10))) {
          requestSound(10, 1, 99);
        } else {
          requestSound(0, 2, 100);
        }
      }
      break;
    case 6: 
      Options.stopSound();
      requestSound(13, 1, 1);
      // Falls through to the setup of scene 7.
      Level.score = 0;
    case 7: 
      // Scene 6 starts at step 0, so it releases and reloads everything. Scene 7 starts at 10, so
      // it skips the release and runs only steps 11 and 12, rebuilding the level before moving to
      // scene 8.
      loadIndex = (scene == 6 ? -1 : 10);
      loadGroup = 3;
      loadStepCount = 13; nextScene = 8;
      break;
    case 8: 
      Level.restoreSoftkeys();
      break;
    case 9: 
      Options.stopSound();
      MenuScreen.showScreen(1);
      break;
    case 10: 
      FontRenderer.selectFont(1);
      moreGames.start();
      break;
    case 11: 
      Options.stopSound();
      loadIndex = -1;
      loadGroup = 4;
      loadStepCount = 10; nextScene = 12;
      if (Stage.isStarted()) {
        loadVariant = 3;
      }
      break;
    case 13: 
      Options.stopSound();
      loadIndex = -1;
      loadGroup = 4;
      loadStepCount = 10; nextScene = 12;
      // Variant 4 when the stage reports a pending ending, otherwise 6.
      loadVariant = Stage.isEndingPending() ? 4 : 6;
      break;
    }
  }
  
  private static void updateLoading()
  {
    loadIndex += 1;
    if (loadIndex == 0)
    {
      switch (scene)
      {
      case 0: 
      case 3: 
      case 4: 
      case 6: 
      case 11: 
      case 13: 
        // Step 0 of these loading scenes releases the menu, game assets, level arrays, stage data
        // and the more-games loader before anything is reloaded.
        MenuScreen.unload();
        BubbleGame.releaseAssets();
        Level.cells = null;
        Level.pieceQueue = null;
        Level.pathPiece = null;
        Level.flyingPiece = null;
        Level.currentPiece = null;
        Level.nextPiece = null;
        Level.bombs = null;
        Level.enemies = null;
        Level.pathBuffer = null;
        Level.availableTypes = null;
        Level.usedTypes = null;
        Stage.release();
        moreGames = null;
        
        break;
      }
      loadError = 0;
    }
    if (loadError != 0)
    {
      // A failed step sets loadIndex back to -1, so the next frame restarts the whole load from
      // step 0, where loadError is cleared.
      loadIndex = -1;
      return;
    }
    // Completion comes two frames after the last step. For scene 0 with 4 steps, steps 0 to 3
    // load, frames 4 and 5 are idle, and frame 6 switches scenes.
    if (loadIndex == loadStepCount + 2)
    {
      loadVariant = -1;
      if (scene == 6)
      {
        // Keep this screen up for at least three seconds
        while ((int)System.currentTimeMillis() - stepTime < 3000) {
          try
          {
            Thread.sleep(100L);
          }
          catch (Exception e) {}
        }
        stallGrace = 5;
      }
      setScene(nextScene);
      return;
    }
    if ((loadIndex < 0) || (loadIndex >= loadStepCount)) {
      return;
    }
    switch (scene)
    {
    case 0: 
    case 3: 
    case 4: 
      MenuScreen.loadStage(loadGroup, loadIndex, loadVariant);
      return;
    case 6: 
      // Starts the minimum-display timer used when the load completes.
      if (loadIndex == 4) {
        stepTime = ((int)System.currentTimeMillis());
      }
      MenuScreen.loadStage(loadGroup, loadIndex, loadVariant);
      break;
    case 7: 
      break;
    case 11: 
    case 13: 
      MenuScreen.loadStage(loadGroup, loadIndex, loadVariant);
      Stage.loadStage(loadIndex);
      return;
    default: 
      return;
    }
    try
    {
      switch (loadIndex)
      {
      case 4: 
        if (Level.arcadeMode) {
          Level.levelMode = 0;
        } else {
          Level.levelMode = Stage.getStepRank(Stage.getCurrentLevel(), Stage.getCurrentStep());
        }
        break;
      case 11: 
        Level.cells = new int[14][][];
        for (int row = 0; row < 14; row++)
        {
          int shorter = (row & 0x1) != 0 ? 1 : 0;
          // Even rows have 13 cells and odd rows 12, each cell holding 6 ints.
          Level.cells[row] = new int[13 - (shorter != 0 ? 1 : 0)][6];
        }
        Level.availableTypes = new boolean[7];
        Level.typeCount = 0;
        
        Level.pieceQueue = new int[32][6];
        Level.pathBuffer = new int[200];
        Level.pathPiece = new int[6];
        Level.bombs = new int[8][3];
        Level.enemies = new int[8][3];
        break;
      case 12: 
        // Shift binds looser than addition, so this is (level * 9 + step) * 2. For example, level
        // 1 step 2 gives 22.
        int levelIndex = Stage.getCurrentLevel() * 9 + Stage.getCurrentStep() << 1;
        Level.levelDataOffset = ResourceReader.findOffset(Level.levelData, levelIndex, true);
        if (!Level.isNarrowRow(0)) {
          Level.scrollRows();
        }
        for (int row = 0; row < 14; row++) {
          for (int col = 0; col < Level.cells[row].length; col++) {
            Level.resetCellAt(row, col);
          }
        }
        for (int n = 0; n < 32; n++) {
          Level.resetCell(Level.pieceQueue[n]);
        }
        Level.queueIndex = 0;
        Level.queueRemaining = 0;
        Level.scrollY = 0;
        Level.scrollCount = 0;
        if (Level.arcadeMode)
        {
          Level.usedTypes = new boolean[7];
          Level.usedTypeCount = 0;
          for (int n = 0; n < 2; n++) Level.drawUnusedType();
          Level.fillStartRows();
          Level.levelIndex = 0;
          Level.piecesToLevelUp = 10;
          Level.rewardPending = false;
          Level.rewardTimer = 0;
          Level.rewardKind = -1;
          Level.scrollCount = 2;
          Level.scrollY = 8868;
        }
        else
        {
          // Cells and free bubbles are stored as 4-bit colour values, 0 meaning empty
          int pos = Level.levelDataOffset;
          int cellCount = Level.levelData[(pos++)];
          Level.queueRemaining = Level.levelData[(pos++)];
          int nibble = 0;
          int row = 0;
          int col = 0;
          for (int n = 0; n < cellCount; n++)
          {
            int[] cell = Level.cells[row][col];
            if ((nibble & 0x1) == 0) {
              cell[2] = ((Level.levelData[(pos + nibble / 2)] & 0xFF) >> 4);
            } else {
              cell[2] = (Level.levelData[(pos + nibble / 2)] & 0xF);
            }
            nibble++;
            cell[2] -= 1;
            if (cell[2] != -1)
            {
              Level.setCellState(cell, 0);
              if (Level.levelMode == 4) {
                // In level mode 4 every non-empty starting cell also gets flag 0x100 in field 5.
                Level.cells[row][col][5] |= 0x100;
              }
            }
            col++;
            if (col >= Level.cells[row].length)
            {
              row++;
              col = 0;
            }
          }
          // The queue values continue from the same nibble position, so the last grid value and
          // the first queue value may share a byte.
          for (int n = 0; n < Level.queueRemaining; n++)
          {
            int[] bubble = Level.pieceQueue[n];
            if ((nibble & 0x1) == 0) {
              bubble[2] = ((Level.levelData[(pos + nibble / 2)] & 0xFF) >> 4);
            } else {
              bubble[2] = (Level.levelData[(pos + nibble / 2)] & 0xF);
            }
            bubble[2] -= 1;
            if (bubble[2] != -1) {
              Level.setCellState(bubble, 0);
            }
            nibble++;
          }
        }
        Level.computeVisibleRows();
        Level.countAvailableTypes();
        Level.piecesToScroll = Level.piecesPerScroll();
        Level.dropTimer = Level.getFireDelay();
        Level.nextPiece = Level.nextPiece();
        Level.tilt = 0;
        Level.spawnCountdown = MathUtil.randomRange(8, 80);
        BubbleGame.setShooterAnim(0);
        BubbleGame.setOpponentAnim(0);
        Level.bombCount = 0;
        for (int n = 0; n < 8; n++) {
          // Slot field 2 set to -1 marks a bomb or enemy slot as unused.
          Level.bombs[n][2] = -1;
        }
        Level.enemyCount = 0;
        for (int n = 0; n < 8; n++) {
          Level.enemies[n][2] = -1;
        }
        Level.setPhase(0);
      }
    }
    catch (Exception e) {
      // Any exception in steps 4, 11 or 12 marks the load as failed; updateLoading then restarts
      // the load on the next frame.
      loadError = 1;
    }
    // Runs for scenes 6 and 7 at every step in range, including failed ones.
    BubbleGame.loadStep(loadIndex);
  }
  
  public static void endGame()
  {
    setState(4);
  }
  
  public static void requestSound(int sound, int loops, int priority)
  {
    // A request replaces the held one only at strictly higher priority and only if the sound
    // exists, so an equal-priority request made later in the same frame is ignored.
    if ((priority > pendingPriority) && 
      (Options.hasSound(sound)))
    {
      pendingSound = sound;
      pendingPriority = priority;
      pendingLoops = loops;
    }
  }
  
  public static boolean isMoreGamesReady()
  {
    return moreGamesReady;
  }
  
  public static void loadMoreGames()
  {
    moreGames = new ResourceLoader();
    
    // The objects from MenuScreen.getFonts are handed to the loader before its data is loaded.
    Object[] menuItems = MenuScreen.getFonts();
    moreGames.init(menuItems);
    
    byte[] data = ResourceReader.readBytes("/moregames");
    moreGames.load(data);
    
    // Records whether the loader finished loading.
    moreGamesReady = moreGames.isLoaded();
  }
  
  public static void clearKeys()
  {
    Options.keys = 0;
  }
}
