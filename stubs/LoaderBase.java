// Stand-in for the third-party "more games" portal library: lists the lines of /moregames.
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The real library shows its own portal screen. This one lists the entries, moves the selection
 * with up/down and leaves on back (-7).
 */
public abstract class LoaderBase
{
    // the game's fonts; this stand-in draws with the system font
    private Object[] fonts;
    private String[] entries;
    private int selected;
    private boolean running;
    // set by the back key; the next step ends the screen
    private volatile boolean leaving;

    /**
     * Image for the current language; the game supplies it.
     */
    public abstract Image loadLocalizedImage(String resourceName);

    public void init(Object[] fonts)
    {
        this.fonts = fonts;
    }

    /**
     * Reads the entries: UTF-8 text, one a line. Null data leaves the portal unloaded.
     */
    public void load(byte[] data)
    {
        entries = null;
        if (data == null) {
            return;
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            text = new String(data);
        }
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                String line = text.substring(start, i).trim();
                if (line.length() > 0) {
                    lines.addElement(line);
                }
                start = i + 1;
            }
        }
        if (lines.size() > 0) {
            entries = new String[lines.size()];
            lines.copyInto(entries);
        }
    }

    public boolean isLoaded()
    {
        return entries != null;
    }

    public void start()
    {
        selected = 0;
        leaving = false;
        running = isLoaded();
    }

    public boolean isRunning()
    {
        return running;
    }

    /**
     * One step of the portal, called every frame while it runs; it ends after back.
     */
    public void stop()
    {
        if (leaving) {
            running = false;
        }
    }

    public void paint(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        if (entries == null) {
            return;
        }
        Font font = Font.getDefaultFont();
        g.setFont(font);
        int rowHeight = font.getHeight() + 4;
        // rows that fit above the softkey line, scrolled to keep the selection shown
        int rows = (240 - 8 - rowHeight) / rowHeight;
        int first = selected - rows + 1;
        if (first < 0) {
            first = 0;
        }
        for (int i = first; i < entries.length && i < first + rows; i++) {
            int y = 8 + (i - first) * rowHeight;
            if (i == selected) {
                g.setColor(0x3060c0);
                g.fillRect(4, y, 312, rowHeight);
            }
            g.setColor(0xffffff);
            g.drawString(entries[i], 160, y + 2, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xffffff);
        g.drawString("Back", 316, 238, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Raw key codes: -7 back, -1 or 2 up, -2 or 8 down.
     */
    public void onInput(int rawKeyCode)
    {
        if (!running || entries == null) {
            return;
        }
        switch (rawKeyCode) {
        case -7:
            leaving = true;
            break;
        case -1:
        case 50:
            selected = (selected + entries.length - 1) % entries.length;
            break;
        case -2:
        case 56:
            selected = (selected + 1) % entries.length;
            break;
        }
    }
}
