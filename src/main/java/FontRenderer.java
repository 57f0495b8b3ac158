import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*
 * Bitmap fonts and localised texts.
 * A glyph table (from a .rff) is an int[]: [0] line height, [1] letter spacing, [2] glyph count,
 * then 4 ints a glyph sorted by char code: code, x, y, width.
 * A built font is an Object[] {glyph table, Image of one palette row}.
 */
final class FontRenderer {
    // font being built (setFont/setImage/setFlags, then build)
    private static int[] newTable;
    private static Image newImage;
    private static int flags; // no flag bits are defined; Sprite passes 0

    // current font and target
    private static int[] table;
    private static Image image;
    private static Graphics g;
    private static char wrapBreak = '|';

    // texts
    private static MIDlet app;
    private static int defaultLanguage;
    private static String[][] header = new String[0][];
    private static int language;
    // slot 0 holds bank 2 (common), slot 1 the last loaded bank of 3..5
    private static int[][] bankIds = new int[2][];
    private static String[][] bankTexts = new String[2][];

    // ---- fonts ----

    // Parses a .rff glyph table; returns old when rff is missing or broken.
    public static Object load(Object old, byte[] rff) {
        if (rff == null) return old;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rff));
            int lineHeight = in.readUnsignedByte();
            int spacing = in.readUnsignedByte();
            int count = in.readUnsignedShort();
            // Three header ints, then four per glyph: 2 glyphs give 11 ints.
            int[] glyphs = new int[3 + count * 4];
            glyphs[0] = lineHeight;
            glyphs[1] = spacing;
            glyphs[2] = count;
            for (int i = 0; i < count; i++) {
                int code = in.readUnsignedShort();
                int x = in.readUnsignedShort();
                int y = in.readUnsignedShort();
                int width = in.readUnsignedByte();
                // insertion sort by char code
                int j = i;
                // Strict >, so glyphs with equal codes keep file order; the sorted order is what
                // find's binary search relies on.
                while (j > 0 && glyphs[3 + (j - 1) * 4] > code) {
                    System.arraycopy(glyphs, 3 + (j - 1) * 4, glyphs, 3 + j * 4, 4);
                    j--;
                }
                int offset = 3 + j * 4;
                glyphs[offset] = code;
                glyphs[offset + 1] = x;
                glyphs[offset + 2] = y;
                glyphs[offset + 3] = width;
            }
            // A truncated or unreadable table throws inside the loop, so old comes back and no
            // partly filled table is ever returned.
            return glyphs;
        } catch (Exception e) {
            return old;
        }
    }

    public static void setFont(Object glyphTable) {
        newTable = (int[]) glyphTable;
    }

    public static void setImage(Image img) {
        newImage = img;
    }

    public static void setFlags(int f) {
        flags = f;
    }

    // Makes the font from the set glyph table and image, makes it current and returns it.
    public static Object build() {
        // The returned array holds these same table and image references, and this font becomes
        // current at once.
        table = newTable;
        image = newImage;
        return new Object[]{table, image};
    }

    // font is a MenuScreen font table entry (1 title, 3 medium); MenuScreen builds the font and
    // keeps its cache of the current font right.
    public static void selectFont(int font) {
        MenuScreen.selectFont(font);
    }

    // ---- drawing with the current font ----

    public static void setGraphics(Graphics graphics) {
        g = graphics;
    }

    public static int getLineHeight() {
        // never 0: callers divide by it
        return table == null || table[0] < 1 ? 1 : table[0];
    }

    // offset of the glyph for c in the current table ('?' when absent), or -1
    private static int glyph(int c) {
        if (table == null) return -1;
        int p = find(c);
        // A char with no glyph draws as '?'; when '?' is absent too the char is skipped with no
        // width.
        return p >= 0 ? p : find('?');
    }

    private static int find(int c) {
        int lo = 0;
        // Binary search over table[2] glyphs, valid only because load leaves them sorted by code.
        int hi = table[2] - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            int code = table[3 + mid * 4];
            if (code == c) return 3 + mid * 4;
            if (code < c) lo = mid + 1;
            else hi = mid - 1;
        }
        return -1;
    }

    public static int getWidth(GameState text) {
        return getSubstringWidth(text, 0, text.length());
    }

    // width of chars from..to-1; spacing only between drawn glyphs
    public static int getSubstringWidth(GameState text, int from, int to) {
        if (table == null) return 0;
        // to is clamped to the text length; from is used as given.
        if (to > text.length()) to = text.length();
        int width = 0;
        boolean any = false;
        for (int i = from; i < to; i++) {
            int offset = glyph(text.charAt(i));
            if (offset >= 0) {
                // Example: widths 5 and 6 with spacing 1 give 5+1+6+1, less the last spacing, so
                // 12.
                width += table[offset + 3] + table[1];
                any = true;
            }
        }
        // No drawable glyph gives 0, not minus the spacing.
        return any ? width - table[1] : 0;
    }

    public static void drawText(GameState text, int x, int y, int anchor) {
        drawText(text, 0, text.length(), x, y, anchor);
    }

    public static void drawText(GameState text, int from, int to, int x, int y, int anchor) {
        if (g == null || table == null || text == null) return;
        if (to > text.length()) to = text.length();
        if (from < 0) from = 0;
        // HCENTER shifts by half the width rounded down, RIGHT by all of it.
        if ((anchor & Graphics.RIGHT) != 0) x -= getSubstringWidth(text, from, to);
        else if ((anchor & Graphics.HCENTER) != 0) x -= getSubstringWidth(text, from, to) >> 1;
        int height = table[0];
        // BASELINE is handled like BOTTOM: the glyph row's top lands one line height above y.
        if ((anchor & Graphics.VCENTER) != 0) y -= height >> 1;
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= height;
        for (int i = from; i < to; i++) {
            int offset = glyph(text.charAt(i));
            if (offset < 0) continue;
            int width = table[offset + 3];
            // transform 0 = Sprite.TRANS_NONE
            if (width > 0 && height > 0 && image != null) g.drawRegion(image, table[offset + 1], table[offset + 2], width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
            x += width + table[1];
        }
    }

    private static short[] put(short[] buf, int idx, int value) {
        if (buf == null || idx >= buf.length) {
            // First growth gives idx+8 slots, later ones double, always at least idx+1. Callers
            // must keep the returned array.
            short[] grown = new short[buf == null ? idx + 8 : Math.max(idx + 1, buf.length * 2)];
            if (buf != null) System.arraycopy(buf, 0, grown, 0, buf.length);
            buf = grown;
        }
        buf[idx] = (short) value;
        return buf;
    }

    /*
     * Splits chars from..to-1 into lines no wider than width, breaking at spaces (inside a word
     * only when one word is wider than a line) and always at breakChar.
     * Result: buf[0] = line count n; buf[1+i] = start of line i; buf[1+n] = to. Line i is drawn
     * from buf[1+i] up to buf[2+i] less its trailing spaces and breakChar.
     */
    public static short[] wrapText(GameState text, int from, int to, short[] buf, int width, short breakChar) {
        // Kept so drawWrapped can strip this char from line ends.
        wrapBreak = (char) breakChar;
        if (to > text.length()) to = text.length();
        int spacing = table == null ? 0 : table[1];
        // An empty range still gives one line: buf = {1, from, to}.
        int lineCount = 0;
        int start = from;
        while (true) {
            // Line i's start goes to slot 1+i, so slot 0 stays free for the count.
            buf = put(buf, ++lineCount, start);
            int next = -1;
            int lastSpace = -1;
            int lineWidth = 0;
            for (int i = start; i < to; i++) {
                char c = text.charAt(i);
                if (c == breakChar) {
                    next = i + 1;
                    break;
                }
                int offset = glyph(c);
                if (offset >= 0) {
                    int charWidth = table[offset + 3];
                    // i > start keeps at least one glyph on each line, so a glyph wider than width
                    // still moves the scan on.
                    if (lineWidth + charWidth > width && i > start) {
                        // An overflowing space ends the line there; else break after the last
                        // space past the line start, else inside the word at i. Spaces after the
                        // break are skipped.
                        if (c == ' ') next = i + 1;
                        else if (lastSpace > start) next = lastSpace + 1;
                        else next = i;
                        while (next < to && text.charAt(next) == ' ') next++;
                        break;
                    }
                    // lineWidth carries the spacing after each glyph, so lineWidth + charWidth is
                    // the exact width with c added.
                    lineWidth += charWidth + spacing;
                }
                // Spaces count as break points even when they have no glyph.
                if (c == ' ') lastSpace = i;
            }
            // Stops when the scan reached to, or when the break falls at to, so a trailing
            // breakChar adds no empty line. Example: "a|b" over 0..3 gives {2, 0, 2, 3}.
            if (next < 0 || next >= to) break;
            start = next;
        }
        buf = put(buf, lineCount + 1, to);
        buf[0] = (short) lineCount;
        return buf;
    }

    // Draws count lines of a wrapText result from buffer index firstIdx (= first line + 1).
    public static void drawWrapped(GameState text, short[] breaks, int firstIdx, int count, int x, int y, int anchor) {
        int lineHeight = getLineHeight();
        if (firstIdx < 1) firstIdx = 1;
        // Clamped to the lines left: with 3 lines and firstIdx 2, at most 2 are drawn.
        if (count > breaks[0] + 1 - firstIdx) count = breaks[0] + 1 - firstIdx;
        if (count <= 0) return;
        if ((anchor & Graphics.VCENTER) != 0) y -= count * lineHeight >> 1;
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= count * lineHeight;
        // After shifting y for the whole block, each line is placed by its top.
        anchor = (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP;
        for (int k = firstIdx; k < firstIdx + count; k++) {
            int lineStart = breaks[k];
            int lineEnd = breaks[k + 1];
            while (lineEnd > lineStart && (text.charAt(lineEnd - 1) == ' ' || text.charAt(lineEnd - 1) == wrapBreak)) lineEnd--;
            drawText(text, lineStart, lineEnd, x, y, anchor);
            y += lineHeight;
        }
    }

    // ---- texts ----

    public static void setApp(MIDlet midlet) {
        app = midlet;
    }

    // /hdr: u8 language count, u8 default, per language u8 n and n UTF strings
    public static void loadHeader(byte[] data) {
        header = new String[0][];
        defaultLanguage = 0;
        if (data == null) return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int count = in.readUnsignedByte();
            defaultLanguage = in.readUnsignedByte();
            String[][] tables = new String[count][];
            for (int l = 0; l < count; l++) {
                tables[l] = new String[in.readUnsignedByte()];
                for (int i = 0; i < tables[l].length; i++) tables[l][i] = in.readUTF();
            }
            header = tables;
        } catch (Exception e) {
            // A partly read header is dropped whole.
            header = new String[0][];
        }
        // Falls back to 0 even when no language was read.
        if (defaultLanguage >= header.length) defaultLanguage = 0;
    }

    // The saved language when valid, else -1 - default (the caller then shows the language menu).
    public static int selectLanguage(int saved) {
        if (saved >= 0 && saved < header.length) return saved;
        // Always negative, so it can't be taken for a saved index: default 0 gives -1, default 2
        // gives -3; -1 - result gives the default back.
        return -1 - defaultLanguage;
    }

    // Also drops the loaded banks; the caller loads them again.
    public static void setLanguage(int index) {
        language = index;
        bankIds = new int[2][];
        bankTexts = new String[2][];
    }

    // Reads "/text<L>_<B>.bin": u16 count, then count x (u16 id, UTF string).
    public static void loadTextBank(int bank) {
        // Every bank but 2 shares slot 1, so loading one replaces the other.
        int slot = bank == 2 ? 0 : 1;
        // Cleared first, so a missing or broken file leaves the slot empty rather than holding the
        // previous bank.
        bankIds[slot] = null;
        bankTexts[slot] = null;
        try {
            // Example: language 1, bank 3 reads "/text1_3.bin".
            byte[] data = ResourceReader.readBytes(new StringBuffer("/text").append(language).append('_').append(bank).append(".bin").toString());
            if (data == null) return;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int count = in.readUnsignedShort();
            int[] ids = new int[count];
            String[] texts = new String[count];
            for (int i = 0; i < count; i++) {
                ids[i] = in.readUnsignedShort();
                texts[i] = in.readUTF();
            }
            bankIds[slot] = ids;
            bankTexts[slot] = texts;
        } catch (Exception e) {
            bankIds[slot] = null;
            bankTexts[slot] = null;
        }
    }

    private static GameState fill(GameState dst, String str) {
        // A given dst is reused and emptied; a null string leaves it empty.
        if (dst == null) dst = new GameState();
        else dst.clear();
        if (str != null) dst.append(str);
        return dst;
    }

    // Text id into dst (a new GameState when null); empty when the id is not loaded.
    public static GameState build(int id, GameState dst) {
        // Slot 0 is searched first, so bank 2 wins when both banks hold an id; inside a bank the
        // first match wins.
        for (int slot = 0; slot < 2; slot++) {
            int[] ids = bankIds[slot];
            if (ids == null) continue;
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == id) return fill(dst, bankTexts[slot][i]);
            }
        }
        return fill(dst, null);
    }

    // String idx of the header table of language `table`.
    public static GameState getText(int table, int idx, GameState dst) {
        String str = null;
        // Out-of-range table or idx gives empty text.
        if (table >= 0 && table < header.length && idx >= 0 && idx < header[table].length) str = header[table][idx];
        return fill(dst, str);
    }
}
