import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ProjectMain extends MIDlet {

    /**
     * Held statically so destroyApp can stop the screen and then clear it; startApp does nothing
     * once it is null.
     */
    private static GameScreen screen;
    private static Display display;

    public ProjectMain() {
    screen = new GameScreen(this);

         }


    public void startApp() {

         
        // Fetched on every start because startApp runs again after each resume from pause.
        display = Display.getDisplay(this);
        if (screen != null) {
            // MicroEmulator hides and shows the canvas again when it is set while shown.
            if (display.getCurrent() != screen) display.setCurrent(screen);
            screen.startThread();
            GameScreen.resume(1);
         
        }
    }

    public void pauseApp() {
        
        GameScreen.pause(1);

    }

    public final void quit() {
        destroyApp(true);
        notifyDestroyed();

    }

    protected void destroyApp(boolean unconditional) {


        if (screen != null) {
            screen.stop();
        }
         Options.shutdown();
         // Cleared last, after stop and shutdown, so a later startApp skips setCurrent and startThread.
         screen = null;
    }
}
