import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Held keys, pause reasons, sounds and vibration. All static.
 */
final class Options
{
    /**
     * Held keys: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 back, 64 left softkey, 128 right
     * softkey, 256 clear. Only the game thread writes it: key events go to pressed and held, and
     * update takes them in, so a press can't be lost when a frame clears keys.
     */
    static int keys;

    // keys pressed since the last update, and keys down now
    private static int pressed;
    private static int held;

    private static MIDlet midlet;
    // one bit per pause reason still in force
    private static int pauseMask;
    private static boolean redraw;

    private static Player[] players;
    // resource name of each sound, null when absent
    private static String[] soundFiles;
    // sound last started, -1 for none
    private static int currentSound = -1;
    private static boolean musicOn;
    private static boolean vibrationOn;

    static void init(MIDlet m)
    {
        midlet = m;
        keys = 0;
        pressed = 0;
        held = 0;
        pauseMask = 0;
        // the first frame clears the whole screen
        redraw = true;
    }

    static void shutdown()
    {
        stopSound();
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    try {
                        players[i].close();
                    } catch (Exception e) {}
                    players[i] = null;
                }
            }
        }
        if (vibrationOn) {
            // A zero length stops any running vibration.
            vibrate(0);
        }
    }

    static void onKey(int keyCode, boolean down)
    {
        int bit = keyBit(keyCode);
        // Key events come from the event thread while update runs on the game thread.
        synchronized (Options.class) {
            if (down) {
                pressed |= bit;
                held |= bit;
            } else {
                held &= ~bit;
            }
        }
    }

    private static int keyBit(int keyCode)
    {
        switch (keyCode) {
        case Canvas.KEY_NUM2: return 4;
        case Canvas.KEY_NUM8: return 8;
        case Canvas.KEY_NUM4: return 1;
        case Canvas.KEY_NUM6: return 2;
        case Canvas.KEY_NUM5: return 16;
        case -6: return 64;
        // MenuScreen turns 128 into back itself, except on screens that handle it
        case -7: return 128;
        case -8: return 256;
        // dedicated back keys (GameScreen also treats 8 as back)
        case -11:
        case 8: return 32;
        }
        // Without a midlet, only the fixed codes above map to keys.
        if (midlet == null) {
            return 0;
        }
        try {
            // Game actions are asked of the current canvas; while another displayable is current
            // the key gives 0.
            Displayable d = Display.getDisplay(midlet).getCurrent();
            if (d instanceof Canvas) {
                switch (((Canvas) d).getGameAction(keyCode)) {
                case Canvas.LEFT: return 1;
                case Canvas.RIGHT: return 2;
                case Canvas.UP: return 4;
                case Canvas.DOWN: return 8;
                case Canvas.FIRE: return 16;
                }
            }
        } catch (Exception e) {}
        return 0;
    }

    static void update()
    {
        synchronized (Options.class) {
            // a tap between two frames stays held for one frame
            keys = (keys & held) | pressed;
            pressed = 0;
        }
        // forget a sound once it has finished
        if (currentSound >= 0 && (players[currentSound] == null || players[currentSound].getState() != Player.STARTED)) {
            currentSound = -1;
        }
    }

    static boolean needsRedraw()
    {
        // Reading clears the flag, so each redraw request is seen once.
        boolean r = redraw;
        redraw = false;
        return r;
    }

    static boolean onPause(int reason)
    {
        // reason is a bit index, 0 to 31.
        pauseMask |= 1 << reason;
        return true;
    }

    static boolean onResume(int reason)
    {
        pauseMask &= ~(1 << reason);
        // Example: pause for reasons 0 and 1, then resume 0 gives false; resume 1 gives true and a
        // full redraw.
        if (pauseMask != 0) {
            return false;
        }
        redraw = true;
        return true;
    }

    static void loadSounds(String[] names, int count)
    {
        // A sound with neither file keeps null in both arrays, and hasSound is false for it.
        players = new Player[count];
        soundFiles = new String[count];
        for (int i = 0; i < count; i++) {
            // a midi file first, then a wav
            String file = "/" + names[i] + ".mid";
            players[i] = createPlayer(file);
            if (players[i] == null) {
                file = "/" + names[i] + ".wav";
                players[i] = createPlayer(file);
                if (players[i] == null) {
                    continue;
                }
            }
            soundFiles[i] = file;
        }
    }

    private static Player createPlayer(String file)
    {
        InputStream in = null;
        try {
            in = (midlet != null ? midlet.getClass() : Options.class).getResourceAsStream(file);
            if (in == null) {
                return null;
            }
            // The content type follows the extension.
            Player p = Manager.createPlayer(in, file.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
            p.realize();
            p.prefetch();
            return p;
        } catch (Throwable e) {
            // The stream is closed here only when the player could not be made.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e2) {}
            }
            return null;
        }
    }

    static boolean hasSound(int id)
    {
        return soundFiles != null && id >= 0 && id < soundFiles.length && soundFiles[id] != null;
    }

    /**
     * Plays sound id once (loops 1) or forever (loops 2), stopping the sound before it. Silent
     * while music is off: the one sound switch covers the effects too.
     */
    static void playSound(int id, int loops)
    {
        if (!musicOn || !hasSound(id)) {
            return;
        }
        // Stopping first keeps at most one sound playing.
        stopSound();
        try {
            Player p = players[id];
            // some players close after playing; open the sound again
            if (p == null || p.getState() == Player.CLOSED) {
                if (p != null) {
                    p.close();
                }
                p = players[id] = createPlayer(soundFiles[id]);
                if (p == null) {
                    return;
                }
            }
            try {
                // If rewinding fails the sound still starts.
                p.setMediaTime(0);
            } catch (Exception e) {}
            // loops 1 keeps the default single play
            if (loops == 2) {
                // A loop count of -1 plays forever.
                p.setLoopCount(-1);
            }
            p.start();
            currentSound = id;
        } catch (Exception e) {}
    }

    static void stopSound()
    {
        if (players == null) {
            return;
        }
        // every player, since not all report their state
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception e) {}
            }
        }
        currentSound = -1;
    }

    static boolean isPlaying(int id)
    {
        return currentSound == id;
    }

    static void setMusic(boolean on)
    {
        musicOn = on;
        if (!on) {
            stopSound();
        }
    }

    static boolean isMusicOn()
    {
        return musicOn;
    }

    /**
     * Vibrates for ms milliseconds while vibration is on.
     */
    static void vibrate(int ms)
    {
        if (vibrationOn && midlet != null) {
            try {
                Display.getDisplay(midlet).vibrate(ms);
            } catch (Exception e) {}
        }
    }

    static void setVibration(boolean on)
    {
        vibrationOn = on;
    }

    /**
     * True with a chance of 1 in n; always true for n up to 1.
     */
    static boolean oneIn(int n)
    {
        return n <= 1 || MathUtil.randomBelow(n) == 0;
    }
}
