/*
 * Builds a three-glyph font in memory once for the class, then checks measuring and line wrapping
 * against it. With 'a' and 'b' 4 wide, space 2 wide, and spacing 1 added only between glyphs, "aa"
 * measures 4+1+4 = 9 and "aa bb" measures 22. The wrap helper trims the buffer from wrapText to
 * the line count plus two, so each expected array reads: count, line starts, end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

// Line wrapping with a font built from a tiny .rff (widths only, no image needed).
public class FontRendererTest {

    @BeforeClass
    public static void makeFont() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(8);   // line height
        out.writeByte(1);   // letter spacing
        // Glyph count; it must match the three glyph calls below.
        out.writeShort(3);
        glyph(out, 'b', 4); // unsorted on purpose
        glyph(out, ' ', 2);
        glyph(out, 'a', 4);
        FontRenderer.setFont(FontRenderer.load(null, bytes.toByteArray()));
        FontRenderer.setImage(null);
        FontRenderer.setFlags(0);
        FontRenderer.build();
    }

    /**
     * Each glyph record is a char code, two shorts written as zero, then a one-byte width; only
     * the width matters to these tests.
     */
    private static void glyph(DataOutputStream out, char c, int w) throws Exception {
        out.writeShort(c);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(w);
    }

    // [line count, line starts..., end]
    private static short[] wrap(String text, int width) {
        // Code 124 is '|', the character that always forces a break.
        short[] buf = FontRenderer.wrapText(new GameState(text), 0, text.length(), new short[2], width, (short) 124);
        short[] r = new short[buf[0] + 2];
        System.arraycopy(buf, 0, r, 0, r.length);
        return r;
    }

    @Test
    public void widths() {
        assertEquals(9, FontRenderer.getWidth(new GameState("aa")));
        assertEquals(22, FontRenderer.getSubstringWidth(new GameState("aa bb aa"), 0, 5));
        assertEquals(8, FontRenderer.getLineHeight());
    }

    @Test
    public void breaksAtSpacesToFitWidth() {
        // "aa bb" is exactly 22 wide
        assertArrayEquals(new short[]{2, 0, 6, 8}, wrap("aa bb aa", 22));
        // At 21, "aa bb" no longer fits, so each word gets its own line and the space stays at the
        // end of the line before it.
        assertArrayEquals(new short[]{3, 0, 3, 6, 8}, wrap("aa bb aa", 21));
        assertArrayEquals(new short[]{1, 0, 8}, wrap("aa bb aa", 100));
    }

    @Test
    public void breaksInsideAWordWiderThanTheLine() {
        // "aa" is 9 wide and "aaa" is 14, so the word is cut every two letters.
        assertArrayEquals(new short[]{3, 0, 2, 4, 5}, wrap("aaaaa", 9));
    }

    @Test
    public void alwaysBreaksAtBarChar() {
        assertArrayEquals(new short[]{2, 0, 3, 5}, wrap("aa|bb", 100));
        // Two bars in a row leave an empty line starting at index 3.
        assertArrayEquals(new short[]{3, 0, 3, 4, 6}, wrap("aa||bb", 100));
        // the bar counts for no width: "bb aa" (22) still fits after it
        assertArrayEquals(new short[]{2, 0, 3, 8}, wrap("aa|bb aa", 22));
    }

    @Test
    public void growsTheBuffer() {
        short[] small = new short[2];
        // The buffer passed in holds only two entries; the result must be taken from the return
        // value, which needs six.
        short[] buf = FontRenderer.wrapText(new GameState("a|a|a|a"), 0, 7, small, 100, (short) 124);
        assertEquals(4, buf[0]);
        assertTrue(buf.length >= 6);
        assertEquals(6, buf[4]);
        assertEquals(7, buf[5]);
    }
}
