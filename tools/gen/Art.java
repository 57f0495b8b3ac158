/*
 * Writes every resource file the game loads into one directory. write stores the directory in the
 * static out field and then runs each generator, and every file leaves through put, so no
 * generator works before write has set out. Pictures are drawn as 8-bit palette indexes on Pic,
 * whose shape methods chain. They are stored as indexed PNGs, optional palette-row files and, for
 * animations, a sprite sheet with .spr and .anim tables built by anim. The FONT string feeds both
 * text drawn inside pictures and the three font sheets; fixed-seed linear congruential generators
 * give repeated runs the same content.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Placeholder art (plain shapes in the formats Sprite and Animation parse), fonts, lookup tables,
 * story levels, sounds and /moregames. Everything is computed, so the output is deterministic.
 */
final class Art {
    private Art() {}

    /**
     * Output directory; put passes it to Png.write, and it stays null until write assigns it.
     */
    private static String out;
    private static final int W = 0xFFFFFF;
    /** Bubble colours of types 0..6 (as the aim guide draws them), then the grey of palette row 7. */
    private static final int[] COL = {0x2060FF, 0x505050, 0x20D020, 0xFF8010, 0xC050FF, 0xE02020, 0xFFE020, 0xB0B0B0};
    /** One colour per planet id / palette row 0..5. */
    private static final int[] PLAN = {0x3060C0, 0x30A040, 0xC04030, 0x8040C0, 0xD08020, 0x20A0A0};
    /**
     * 5x8 glyphs for ASCII 32..126 and then EXTRA: 8 rows a glyph, each row a base-32 digit, bit 4
     * the left column.
     */
    private static final String FONT = "0000000044444040AA000000AAVAVAA04FKE5U40OP248J30CIK8LID0448000002488842084222480"
        + "04LEL400044V440000000C48000V000000000CC001248G00EHJLPHE04C4444E0EH1248V0V2421HE026AIV220VGU11HE068GUHHE0V1248880"
        + "EHHEHHE0EHHF12C00CC0CC000CC0C480248G842000V0V00084212480EH124040EH1DLLE0EHHVHHH0UHHUHHU0EHGGGHE0SIHHHIS0VGGUGGV0"
        + "VGGUGGG0EHGNHHF0HHHVHHH0E44444E072222IC0HIKOKIH0GGGGGGV0HRLLHHH0HHPLJHH0EHHHHHE0UHHUGGG0EHHHLID0UHHUKIH0FGGE11U0"
        + "V4444440HHHHHHE0HHHHHA40HHHLLLA0HHA4AHH0HHA44440V1248GV0E88888E00G842100E22222E04AH000000000000V8420000000E1FHF0"
        + "GGMPHHU000EGGHE011DJHHF000EHVGE0698S888000FHHF1EGGMPHHH040C444E0206222ICGGIKOKI0C44444E000QLLHH000MPHHH000EHHHE0"
        + "00UHHUGG00FHHF1100MPGGG000FGE1U088S8896000HHHJD000HHHA4000HHLLA000HA4AH000HHHF1E00V248V03448443044444440O44244O0"
        + "008L2000A0EHVHH0A0EHHHE0A0HHHHE0A0E1FHF0A0EHHHE0A0HHHJD0CIIKIIMG";
    /**
     * These seven characters follow the 95 printable ASCII glyphs, so glyph maps them to indexes
     * 95 to 101.
     */
    private static final String EXTRA = "\u00C4\u00D6\u00DC\u00E4\u00F6\u00FC\u00DF";
    /**
     * 95 + 7 = 102 glyphs, each taking 8 characters of FONT.
     */
    private static final int GLYPHS = 95 + EXTRA.length();

    static void write(String dir) throws Exception {
        // Must come first: every generator below writes through put, which reads this field.
        out = dir;
        tables();
        levels();
        bubbles();
        characters();
        playfield();
        story();
        menus();
        fonts();
        sounds();
        // Three newline-ended UTF-8 lines; a reader that splits on newlines and drops blank lines,
        // as LoaderBase.load does, gets three entries.
        put("moregames", "Bubble Shooter Deluxe\nPuzzle Planets\nSpace Bubbles\n".getBytes("UTF-8"));
    }

    // ---- pictures ----------------------------------------------------------------------------

    /** An 8-bit indexed picture; shapes are measured from pixel centres. */
    static final class Pic {
        /**
         * Row-major pixels, index y * w + x, each byte a palette index; a new picture is all index
         * 0.
         */
        final int w, h;
        final byte[] p;

        Pic(int w, int h) {
            this.w = w;
            this.h = h;
            p = new byte[w * h];
        }

        /**
         * Coordinates outside the picture are dropped silently, so shapes may overhang the edges;
         * returning this lets the calls chain.
         */
        Pic set(int x, int y, int c) {
            if (x >= 0 && y >= 0 && x < w && y < h) p[y * w + x] = (byte) c;
            return this;
        }

        /**
         * Clipping comes from set, and a zero or negative width or height draws nothing.
         */
        Pic rect(int x, int y, int rw, int rh, int c) {
            for (int j = y; j < y + rh; j++) for (int i = x; i < x + rw; i++) set(i, j, c);
            return this;
        }

        /** Ellipse band: pixels with inner < (dx/a)^2 + (dy/b)^2 <= 1 in units of the radii. */
        Pic band(double cx, double cy, double a, double b, double inner, int c) {
            // Scans the bounding box, starting one pixel further up and left because of the int
            // cast, and tests each pixel's centre. For disc(9, 9, 9) on 18x18, pixel (0, 9) has
            // centre (0.5, 9.5): d = (8.5/9)^2 + (0.5/9)^2 ≈ 0.89, so it is drawn.
            for (int y = (int) (cy - b) - 1; y <= cy + b; y++) {
                for (int x = (int) (cx - a) - 1; x <= cx + a; x++) {
                    double dx = (x + 0.5 - cx) / a, dy = (y + 0.5 - cy) / b, d = dx * dx + dy * dy;
                    if (d <= 1 && d > inner) set(x, y, c);
                }
            }
            return this;
        }

        Pic oval(double cx, double cy, double a, double b, int c) {
            // An inner bound of -1 accepts every d from 0 up, filling the whole ellipse.
            return band(cx, cy, a, b, -1, c);
        }

        Pic disc(double cx, double cy, double r, int c) {
            return band(cx, cy, r, r, -1, c);
        }

        Pic ring(double cx, double cy, double r, double t, int c) {
            // The inner bound is ((r - t) / r)^2, so only pixels whose centre distance lies in (r
            // - t, r] are drawn; ring(9, 9, 9, 2, c) covers distances over 7 up to 9.
            return band(cx, cy, r, r, (r - t) * (r - t) / (r * r), c);
        }

        Pic line(double x0, double y0, double x1, double y1, double r, int c) {
            // Twice the longer axis span plus one steps keeps successive discs at most half a
            // pixel apart; from (0, 0) to (10, 4) gives n = 21 and 22 discs.
            int n = (int) (Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) * 2) + 1;
            for (int i = 0; i <= n; i++) disc(x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n, r, c);
            return this;
        }

        Pic blit(Pic s, int x, int y) {
            // Copies whole rows with no clipping and no transparency, index 0 included, so the
            // source must lie wholly inside this picture.
            for (int j = 0; j < s.h; j++) System.arraycopy(s.p, j * s.w, p, (y + j) * w + x, s.w);
            return this;
        }

        /** Text in the built-in font at scale k, from (x, y) top left; bold adds a column. */
        Pic text(String s, int x, int y, int k, boolean bold, int c) {
            for (int i = 0; i < s.length(); i++) {
                // Glyph columns are trimmed to the glyph's span, so letters sit close and only the
                // column gap follows each one.
                int g = glyph(s.charAt(i));
                int[] m = span(g);
                for (int r = 0; r < 8; r++) {
                    for (int col = m[0]; col <= m[1]; col++) {
                        // Each set glyph bit becomes a k by k block, one pixel wider when bold.
                        if (bit(g, r, col)) rect(x + (col - m[0]) * k, y + r * k, k + (bold ? 1 : 0), k, c);
                    }
                }
                // Advance is span width plus a one-column gap, times k, plus one when bold; a
                // digit (span 0..4) at k = 2 advances 12, or 13 bold.
                x += ((m[1] - m[0] + 2) * k) + (bold ? 1 : 0);
            }
            return this;
        }

        /** Text centred on x. */
        Pic label(String s, int x, int y, int k, boolean bold, int c) {
            // measure drops the trailing gap, so the centring uses only the inked width.
            return text(s, x - measure(s, k, bold) / 2, y, k, bold, c);
        }
    }

    private static int glyph(char ch) {
        // The extra letters are looked up first because they lie outside the ASCII range checked
        // below.
        int x = EXTRA.indexOf(ch);
        // Characters outside 32..126 fall back to the glyph of '?', index 31; 'A' (65) maps to 33.
        return x >= 0 ? 95 + x : ch < 32 || ch > 126 ? '?' - 32 : ch - 32;
    }

    private static boolean bit(int g, int row, int col) {
        // Each glyph row is one base-32 digit; column c tests bit 4 - c, so the value 17 (binary
        // 10001) lights columns 0 and 4.
        return (Character.digit(FONT.charAt(g * 8 + row), 32) >> (4 - col) & 1) != 0;
    }

    /** First and last column of a glyph; space is 3 columns, digits always 5. */
    private static int[] span(int g) {
        // Index 0 is the space, which has no set bits and so gets a fixed span of three columns.
        if (g == 0) return new int[] {0, 2};
        // Indexes 16..25 are '0'..'9'; a fixed width keeps numbers from shifting as their digits
        // change.
        if (g >= 16 && g <= 25) return new int[] {0, 4};
        // Starts with an inverted range so the first set pixel sets both ends.
        int a = 4, b = 0;
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 5; c++) {
                if (bit(g, r, c)) {
                    a = Math.min(a, c);
                    b = Math.max(b, c);
                }
            }
        }
        return new int[] {a, b};
    }

    private static int measure(String s, int k, boolean bold) {
        int x = 0;
        for (int i = 0; i < s.length(); i++) {
            int[] m = span(glyph(s.charAt(i)));
            x += (m[1] - m[0] + 2) * k + (bold ? 1 : 0);
        }
        // Removes the gap after the last character; the digits "10" at k = 1 measure 6 + 6 - 1 =
        // 11.
        return x - k;
    }

    /** Colour between a and b: t percent of b. */
    private static int mix(int a, int b, int t) {
        int r = 0;
        // Blends blue, green and red separately with truncating division; mix(0x000000, 0xFFFFFF,
        // 50) gives 0x7F7F7F.
        for (int s = 0; s < 24; s += 8) r |= (((a >> s & 255) * (100 - t) + (b >> s & 255) * t) / 100) << s;
        return r;
    }

    private static int dark(int a, int percent) {
        // Keeps percent of each channel: dark(0x3060C0, 50) gives 0x183060.
        return mix(a, 0, 100 - percent);
    }

    /**
     * Six palette rows, one per planet colour. Entry k is fixed[k] when that is >= 0, else the
     * planet colour at light[k] percent brightness, or mixed with light[k] - 100 percent white.
     */
    private static int[][] planetRows(int[] light, int[] fixed) {
        // A light value of 0 yields black; 150 on planet 0x3060C0 mixes 50 percent white and gives
        // 0x97AFDF.
        int[][] rows = new int[6][light.length];
        for (int r = 0; r < 6; r++) {
            for (int k = 0; k < light.length; k++) {
                int v = light[k];
                // A fixed entry of -1 means the colour is computed from the planet colour.
                rows[r][k] = fixed[k] >= 0 ? fixed[k] : v > 100 ? mix(PLAN[r], W, v - 100) : dark(PLAN[r], v);
            }
        }
        return rows;
    }

    private static void put(String name, byte[] data) throws IOException {
        // Every output file, binary or picture, passes through here with the directory from write.
        Png.write(out, name, data);
    }

    private static void png(String name, Pic p, int[] rgb, int transparent) throws IOException {
        // The file name gains ".png"; the palette and transparency argument go unchanged to
        // Png.indexed.
        put(name + ".png", Png.indexed(p.w, p.h, p.p, rgb, transparent));
    }

    /** Paletted image: name.png holds the first palette, namepal.bin all rows. */
    private static void palImage(String name, Pic p, int[] plte, int[][] rows, int transparent) throws IOException {
        // The PNG gets plte, which callers usually pass as rows[0]; ps_planet passes a separate
        // grey palette, so its PNG and its palette rows differ.
        png(name, p, plte, transparent);
        put(name + "pal.bin", Png.palBin(rows));
    }

    /**
     * Low byte first; ByteArrayOutputStream.write keeps only the low 8 bits, so 300 becomes 0x2C,
     * 0x01 and bits above 16 are lost.
     */
    private static void le(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
    }

    /**
     * Each section is a two-letter tag, a 16-bit little-endian body length and the body, so a body
     * must stay under 65536 bytes.
     */
    private static void section(ByteArrayOutputStream b, String tag, ByteArrayOutputStream body) {
        b.write(tag.charAt(0));
        b.write(tag.charAt(1));
        le(b, body.size());
        byte[] d = body.toByteArray();
        b.write(d, 0, d.length);
    }

    /**
     * One animation: name.spr (one part a frame, 16-bit s sections, one page), name.anim and
     * name.png, plus namepal.bin when pal has several rows. Frame i is f[i] drawn with its top
     * left at (off[2i], off[2i+1]) from the draw point; a picture used twice is stored once. Each
     * sequence is {interval, control (0 stop, 1 loop), frames...}, in one table for direction 6.
     */
    private static void anim(String name, Pic[] f, int[] off, int[][] seq, int[][] pal) throws IOException {
        // Lays distinct pictures side by side on one sheet row; sheet width is the sum of their
        // widths and height the tallest.
        int n = f.length, sw = 0, sh = 0;
        int[] sx = new int[n];
        for (int i = 0; i < n; i++) {
            int j = 0;
            while (f[j] != f[i]) j++;
            // Sharing is by object identity, not by pixel content: only the same Pic instance
            // reuses an earlier frame's sheet x.
            if (j < i) {
                sx[i] = sx[j];
            } else {
                sx[i] = sw;
                sw += f[i].w;
                sh = Math.max(sh, f[i].h);
            }
        }
        // Built only after all positions are known, because the sheet size depends on which frames
        // are shared.
        Pic sheet = new Pic(sw, sh);
        ByteArrayOutputStream hd = new ByteArrayOutputStream(), fr = new ByteArrayOutputStream();
        ByteArrayOutputStream ss = new ByteArrayOutputStream(), ds = new ByteArrayOutputStream();
        ByteArrayOutputStream os = new ByteArrayOutputStream(), b = new ByteArrayOutputStream();
        // The HD body is the frame count, a zero word and the byte 1.
        le(hd, n);
        le(hd, 0);
        hd.write(1);
        for (int i = 0; i < n; i++) {
            sheet.blit(f[i], sx[i], 0);
            // Each frame gets one part whose source y is 0, since all pictures share the single
            // sheet row.
            fr.write(1);
            le(ss, sx[i]);
            le(ss, 0);
            // The Ds section stores twice each frame's width and height.
            le(ds, f[i].w * 2);
            le(ds, f[i].h * 2);
            le(os, off[2 * i]);
            le(os, off[2 * i + 1]);
        }
        // Magic "SPR" with version byte 1, then the five sections in this order.
        b.write(new byte[] {'S', 'P', 'R', 1}, 0, 4);
        section(b, "HD", hd);
        section(b, "FR", fr);
        section(b, "Ss", ss);
        section(b, "Ds", ds);
        section(b, "Os", os);
        put(name + ".spr", b.toByteArray());
        b = new ByteArrayOutputStream();
        b.write(new byte[] {'A', 'N', 'M', 1}, 0, 4);
        // The ANM header is the sequence count, a zero word, one start offset per sequence and
        // another zero word.
        le(b, seq.length);
        le(b, 0);
        // Each sequence record is 9 header bytes plus its frames, i.e. 7 + seq[k].length bytes;
        // each(3) gets offsets 0, 10 and 20.
        for (int k = 0, p = 0; k < seq.length; p += 7 + seq[k].length, k++) le(b, p);
        le(b, 0);
        for (int k = 0; k < seq.length; k++) {
            int[] s = seq[k];
            // Record fields: byte 64, byte 0, the control byte, a zero word, the interval, the u16
            // frame count, then direction 6.
            b.write(1 << 6);
            b.write(0);
            b.write(s[1]);
            le(b, 0);
            b.write(s[0]);
            le(b, s.length - 2);
            b.write(6);
            for (int j = 2; j < s.length; j++) b.write(s[j]);
        }
        put(name + ".anim", b.toByteArray());
        // The sheet PNG carries only the first palette row.
        png(name, sheet, pal[0], 1);
        // A palette file is written only when there are alternate rows to swap in.
        if (pal.length > 1) put(name + "pal.bin", Png.palBin(pal));
    }

    /** Offsets that put every frame's point (ax, ay) on the draw point. */
    private static int[] offs(int n, int ax, int ay) {
        // offs(2, 9, 9) gives {-9, -9, -9, -9}, centring an 18x18 frame on the draw point.
        int[] o = new int[2 * n];
        for (int i = 0; i < n; i++) {
            o[2 * i] = -ax;
            o[2 * i + 1] = -ay;
        }
        return o;
    }

    /** Sequences k = 0..n-1 each showing frame k. */
    private static int[][] each(int n) {
        int[][] s = new int[n][];
        // Interval 1, looping, a single frame.
        for (int i = 0; i < n; i++) s[i] = new int[] {1, 1, i};
        return s;
    }

    // ---- in-game sprites ---------------------------------------------------------------------

    private static Pic ball(int edge, int fill, double spot, int spotColour) {
        // The fill disc of radius 7.8 over the edge disc of radius 9 leaves an outline about 1.2
        // pixels thick.
        Pic p = new Pic(18, 18).disc(9, 9, 9, edge).disc(9, 9, 7.8, fill);
        // A highlight up and to the left of centre is drawn only for a positive spot radius.
        return spot > 0 ? p.disc(6.5, 6.5, spot, spotColour) : p;
    }

    private static void bubbles() throws IOException {
        // Rows = colour types 0..6 and grey 7; sequences = cell states (0 idle, 1 and 2 short
        // flashes that return to 0, 4 pop); hidden cells show row 7, sequence 2 or 4.
        int[][] pal = new int[8][];
        // Index 1 is the bubble colour, 2 half its brightness and 3 its 70 percent white mix;
        // index 0 is black.
        for (int i = 0; i < 8; i++) pal[i] = new int[] {0, COL[i], dark(COL[i], 50), mix(COL[i], W, 70)};
        // Frames 3 and 4 are rings of radius 9 and 5 used as a popping burst; frames 0 and 2
        // differ only in highlight size.
        Pic[] f = {ball(2, 1, 2, 3), ball(1, 3, 0, 0), ball(2, 1, 4, 3),
            new Pic(18, 18).ring(9, 9, 9, 2, 1), new Pic(18, 18).ring(9, 9, 5, 2, 3)};
        // The pop sequence {2, 0, 1, 3, 4} plays frames 1, 3 and 4 at interval 2 and stops on the
        // small ring.
        int[][] seq = {{1, 1, 0}, {2, 0, 1, 0, 1, 0}, {3, 0, 2, 0}, {1, 1, 0}, {2, 0, 1, 3, 4},
            {1, 1, 0}, {1, 1, 0}, {1, 1, 0}};
        anim("bubbles", f, offs(f.length, 9, 9), seq, pal);

        // Specials: 0/1 enemy (8) and popped, 2/3 drill (9) and popped, 4 anchor (12), 5 reward
        // star (7, also the score icon), 6 rainbow (11), 7 bomb (10), 8 blast.
        int[] spc = {0, 0x000000, W, 0xFFD020, 0x901818, 0x909090, 0x303030, 0x5070A0, 0xFF8020,
            0xFF2020, 0xFF9020, 0xFFF020, 0x20D020, 0x2060FF, 0xA040E0};
        // Six 3-pixel stripes in indexes 9..14, then pixels beyond distance 8 from the centre
        // become the index-1 outline up to 9 and index 0 past it.
        Pic rainbow = new Pic(18, 18);
        for (int i = 0; i < 6; i++) rainbow.rect(0, 1 + i * 3, 18, 3, 9 + i);
        for (int y = 0; y < 18; y++) {
            for (int x = 0; x < 18; x++) {
                double dx = x + 0.5 - 9, dy = y + 0.5 - 9;
                if (dx * dx + dy * dy > 64) rainbow.set(x, y, dx * dx + dy * dy <= 81 ? 1 : 0);
            }
        }
        // Thirteen pictures: specials with a letter or star in index 1 or 2, the rainbow, then two
        // pop rings and two blast discs.
        Pic[] s = {ball(1, 4, 0, 0).text("X", 6, 5, 1, true, 2), ball(1, 4, 0, 0).text("X", 6, 6, 1, true, 2),
            ball(1, 7, 0, 0).text("V", 6, 5, 1, true, 2), ball(1, 5, 0, 0).text("T", 6, 5, 1, true, 1),
            ball(8, 3, 0, 0).text("*", 6, 5, 1, true, 1), ball(2, 3, 0, 0).text("*", 6, 5, 1, true, 2), rainbow,
            ball(1, 6, 0, 0).text("B", 6, 5, 1, true, 2), ball(1, 8, 0, 0).text("B", 6, 5, 1, true, 11),
            new Pic(18, 18).ring(9, 9, 9, 2, 8), new Pic(18, 18).ring(9, 9, 5, 2, 2),
            new Pic(18, 18).disc(9, 9, 8, 8).disc(9, 9, 4, 11), new Pic(18, 18).disc(9, 9, 6, 11).disc(9, 9, 3, 2)};
        // One sequence per special in the order listed above; the popped ones end on the rings of
        // frames 9 and 10.
        int[][] sq = {{4, 1, 0, 1}, {2, 0, 0, 9, 10}, {1, 1, 2}, {2, 0, 2, 9, 10}, {1, 1, 3}, {6, 1, 4, 5},
            {1, 1, 6}, {3, 1, 7, 8}, {2, 1, 11, 12}};
        anim("specialbubbles", s, offs(s.length, 9, 9), sq, new int[][] {spc});

        // Aim arrow: sequence 0 aims right (tilt 0..106 of 512), 1 left; 8 frames a side, the
        // frame picked by |tilt| * 7 / 106, drawn from the launcher pivot.
        Pic[] a = new Pic[16];
        int[] ao = new int[32];
        for (int i = 0; i < 16; i++) {
            int side = i < 8 ? 1 : -1, px = side > 0 ? 3 : 40;
            // (i % 8) * 106 / 7 steps of a 512-step turn, converted to radians; frame 7 is 106
            // steps, about 74.5 degrees from vertical.
            double ang = (i % 8) * 106 / 7.0 * Math.PI / 256, sx = side * StrictMath.sin(ang), sy = -StrictMath.cos(ang);
            // The shaft runs from radius 13 to 33 around the pivot (px, 40), with a tip dot at
            // radius 35.
            a[i] = new Pic(44, 44).line(px + 13 * sx, 40 + 13 * sy, px + 33 * sx, 40 + 33 * sy, 1.2, 1)
                .disc(px + 35 * sx, 40 + 35 * sy, 3, 2);
            // The pivot is x 3 on the right side and x 40 on the left, so the offsets place it on
            // the draw point.
            ao[2 * i] = -px;
            ao[2 * i + 1] = -40;
        }
        anim("arrow", a, ao, new int[][] {{1, 0, 0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 8, 9, 10, 11, 12, 13, 14, 15}},
            new int[][] {{0, W, 0xFFD020}});

        // Twinkling stars: 4 sizes (groups) x 4 states (0 appear, 1 shine, 2 twinkle, 3 vanish);
        // rows 0..5 follow the planets, 6 is the story map, 7 spare.
        Pic[] st = new Pic[9];
        for (int r = 0; r < 5; r++) {
            // A plus of arm length r in index 2 with an index-1 centre; st[0] is a single pixel.
            st[r] = new Pic(9, 9).rect(4 - r, 4, 2 * r + 1, 1, 2).rect(4, 4 - r, 1, 2 * r + 1, 2).rect(4, 4, 1, 1, 1);
            // Larger sizes get a 3-pixel inner cross in index 1.
            if (r > 1) st[r].rect(3, 4, 3, 1, 1).rect(4, 3, 1, 3, 1);
            if (r > 0) {
                // st[5..8] copy st[1..4] and add diagonal points out to (r + 1) / 2; st[8] gains
                // diagonals at 1 and 2.
                st[4 + r] = new Pic(9, 9).blit(st[r], 0, 0);
                for (int d = 1; d <= (r + 1) / 2; d++) st[4 + r].set(4 - d, 4 - d, 2).set(4 + d, 4 - d, 2).set(4 - d, 4 + d, 2).set(4 + d, 4 + d, 2);
            }
        }
        int[][] ss = new int[16][];
        // Group g grows to frame m = g + 1; for g = 1 the appear sequence is {2, 0, 0, 1, 2} and
        // the vanish sequence runs 2, 1, 0.
        for (int g = 0; g < 4; g++) {
            int m = g + 1;
            ss[g * 4] = new int[m + 3];
            ss[g * 4 + 3] = new int[m + 3];
            ss[g * 4][0] = ss[g * 4 + 3][0] = 2;
            for (int r = 0; r <= m; r++) {
                ss[g * 4][2 + r] = r;
                ss[g * 4 + 3][2 + r] = m - r;
            }
            // Shine holds the full size frame, looping at interval 4.
            ss[g * 4 + 1] = new int[] {4, 1, m};
            // Twinkle alternates the plain and the diagonal frame of the same size, e.g. frames 2
            // and 6 for g = 1.
            ss[g * 4 + 2] = new int[] {2, 0, m, 4 + m, m, 4 + m, m};
        }
        int[][] sp = new int[8][];
        // Row r uses planet colour r at 80 and 40 percent white.
        for (int r = 0; r < 6; r++) sp[r] = new int[] {0, mix(PLAN[r], W, 80), mix(PLAN[r], W, 40)};
        sp[6] = new int[] {0, W, 0xFFFF80};
        sp[7] = new int[] {0, 0xFFFFC0, 0xC0C0FF};
        anim("stars", st, offs(9, 4, 4), ss, sp);

        // Background of the play area: constellations (0..3 random, 4 + planet id) and a galaxy.
        Pic[] c = new Pic[10];
        // The seed carries over between pictures, so each of the ten constellations differs.
        long seed = 7;
        for (int i = 0; i < 10; i++) {
            c[i] = new Pic(40, 30);
            int[] x = new int[5], y = new int[5];
            for (int k = 0; k < 5; k++) {
                // Masking keeps the state to 31 bits, so the shifts and remainders below stay
                // non-negative.
                seed = (seed * 1103515245 + 12345) & 0x7FFFFFFF;
                // Points land in x 4..35 and y 4..25, leaving a margin inside the 40x30 frame.
                x[k] = 4 + (int) ((seed >> 8) % 32);
                y[k] = 4 + (int) ((seed >> 16) % 22);
                // Consecutive points are joined by thin index-1 lines before the stars are drawn
                // over them.
                if (k > 0) c[i].line(x[k - 1] + 0.5, y[k - 1] + 0.5, x[k] + 0.5, y[k] + 0.5, 0.5, 1);
            }
            for (int k = 0; k < 5; k++) c[i].rect(x[k] - 1, y[k], 3, 1, 2).rect(x[k], y[k] - 1, 1, 3, 2);
        }
        // Entry 0 fixed black, entry 1 the planet colour at 45 percent, entry 2 mixed with 70
        // percent white.
        anim("constellations", c, offs(10, 20, 15), each(10), planetRows(new int[] {0, 45, 170}, new int[] {0, -1, -1}));
        // Three nested ovals, index 1 outside to 3 in the core.
        Pic gal = new Pic(200, 100).oval(100, 50, 100, 40, 1).oval(100, 50, 60, 24, 2).oval(100, 50, 24, 10, 3);
        anim("galaxybg", new Pic[] {gal}, offs(1, 100, 50), each(1), planetRows(new int[] {0, 22, 40, 150}, new int[] {0, -1, -1, -1}));
    }

    /** A round character 40x44: mode 0 open eyes, 1 blinking, 2 sad; horns for opponents. */
    private static Pic chara(boolean horns, int mode) {
        Pic p = new Pic(40, 44);
        // Horns come first so the body disc overdraws their lower halves.
        if (horns) p.disc(9, 9, 5, 2).disc(31, 9, 5, 2);
        // Feet, then the outline disc of radius 16 in index 2 and the fill of radius 14.5 in index
        // 1.
        p.disc(12, 40, 4.5, 2).disc(28, 40, 4.5, 2).disc(20, 25, 16, 2).disc(20, 25, 14.5, 1);
        if (mode == 1) {
            // Blinking replaces the eyes with two index-4 bars.
            p.rect(10, 20, 8, 2, 4).rect(22, 20, 8, 2, 4);
        } else {
            // Sad mode lowers the pupils by 2 pixels.
            int dy = mode == 2 ? 2 : 0;
            p.disc(14, 20, 5, 3).disc(26, 20, 5, 3).disc(15, 20 + dy, 2, 4).disc(27, 20 + dy, 2, 4);
        }
        // Sad mode gets a flat index-4 mouth; otherwise a two-bar index-5 smile.
        return mode == 2 ? p.rect(16, 33, 8, 2, 4) : p.rect(16, 31, 8, 2, 5).rect(17, 33, 6, 1, 5);
    }

    private static void characters() throws IOException {
        // Sequences 0..9 are the shooter/menu character animations; frame 2 is frame 0 raised.
        int[][] seq = {{8, 1, 0, 0, 0, 0, 0, 0, 0, 1}, {3, 1, 2, 0, 2, 0}, {4, 1, 2, 2, 0}, {4, 1, 0, 1, 0, 0},
            {4, 1, 3, 3}, {2, 1, 2, 0, 2, 0, 2, 0}, {3, 1, 1, 0, 1, 0}, {4, 1, 2, 0}, {4, 1, 3}, {6, 1, 0, 0, 1, 0}};
        // Frame 2 reuses the idle picture but sits 6 pixels higher, so anim stores it once on the
        // sheet.
        int[] off = {-20, -44, -20, -44, -20, -50, -20, -44};
        // n = -1 builds the hornless player with two body colour rows; 0..5 build one horned
        // opponent per planet colour.
        for (int n = -1; n < 6; n++) {
            Pic idle = chara(n >= 0, 0);
            Pic[] f = {idle, chara(n >= 0, 1), idle, chara(n >= 0, 2)};
            if (n < 0) {
                int[][] pal = new int[2][];
                int[] body = {0x30C040, 0x3080F0};
                for (int r = 0; r < 2; r++) pal[r] = new int[] {0, body[r], dark(body[r], 50), W, 0, 0xFF8080};
                anim("bub_bob", f, off, seq, pal);
            } else {
                int body = mix(PLAN[n], W, 20);
                anim("opp" + n, f, off, seq, new int[][] {{0, body, dark(body, 45), W, 0, 0xFF8080}});
            }
        }
    }

    private static void playfield() throws IOException {
        Pic bg = new Pic(320, 240);
        // Diagonal stripes: (x + y) / 6 alternates indexes 0 and 1 every 6 pixels.
        for (int y = 0; y < 240; y++) for (int x = 0; x < 320; x++) bg.set(x, y, (x + y) / 6 % 2);
        // A 238-pixel column from x 41 with a 2-pixel index-3 border, an index-2 interior and an
        // index-4 strip over the bottom 26 rows.
        bg.rect(41, 0, 238, 240, 3).rect(43, 0, 234, 240, 2).rect(43, 214, 234, 26, 4);
        // No fixed entries: all five colours follow the planet.
        int[][] lb = planetRows(new int[] {40, 55, 12, 150, 25}, new int[] {-1, -1, -1, -1, -1});
        palImage("levelbg", bg, lb[0], lb, 0);
        // Entries 0 and 3 are fixed; index 3, the yellow, is the colour of the "VS" label.
        int[][] vs = planetRows(new int[] {0, 35, 150, 0, 15}, new int[] {0, -1, -1, 0xFFE040, -1});
        Pic v = new Pic(240, 100).rect(0, 0, 240, 100, 2).rect(2, 2, 236, 96, 1).rect(2, 80, 236, 18, 4);
        palImage("versus", v.label("VS", 120, 30, 3, true, 3), vs[0], vs, 0);
        // Ovals centred on the bottom edge, so set clips away their lower halves and leaves a dome
        // of nested rings.
        Pic base = new Pic(48, 24).oval(24, 24, 24, 24, 2).oval(24, 24, 22, 22, 1).oval(24, 24, 14, 14, 3).oval(24, 24, 12, 12, 1);
        png("launcherbase", base, new int[] {0, 0x606870, 0x303438, 0xA0A8B0}, 1);
        Pic vice = new Pic(234, 240);
        // One index-1 line every 16 rows starting at row 8.
        for (int y = 8; y < 240; y += 16) vice.rect(0, y, 234, 1, 1);
        png("vice", vice.rect(0, 237, 234, 3, 2), new int[] {0x505860, 0x8890A0, 0x202428}, 0);
        Pic line = new Pic(234, 2);
        // Alternating 6-pixel dashes of the two reds.
        for (int x = 0; x < 234; x++) line.rect(x, 0, 1, 2, x / 6 % 2);
        png("gameoverline", line, new int[] {0xFF3030, 0x801010}, 0);
    }

    // ---- story screens -----------------------------------------------------------------------

    private static void story() throws IOException {
        // Map: planet images (24 px frames stacked: plain, fully cleared), grey when locked.
        Pic pl = new Pic(24, 48);
        // Two planets stacked in 24-pixel frames, the second at y 24.
        for (int k = 0; k < 2; k++) pl.disc(12, 12 + 24 * k, 11.5, 2).disc(12, 12 + 24 * k, 10, 1).disc(9, 9 + 24 * k, 3.5, 3);
        // Only the lower frame gets the index-4 ring and star that mark it cleared.
        pl.ring(12, 36, 12, 2, 4).text("*", 10, 32, 1, false, 4);
        palImage("ps_planet", pl, new int[] {0, 0x707070, 0x404040, 0xA0A0A0, 0x909090},
            planetRows(new int[] {0, 100, 55, 150, 0}, new int[] {0, -1, -1, -1, 0xFFD040}), 1);
        // Arms stop at 8 and restart at 13, leaving a gap around centre pixel 10.
        Pic cross = new Pic(21, 21).rect(10, 0, 1, 8, 1).rect(10, 13, 1, 8, 1).rect(0, 10, 8, 1, 1).rect(13, 10, 8, 1, 1);
        Pic lock = new Pic(21, 21).ring(10.5, 10.5, 10.5, 1.5, 2).rect(10, 0, 1, 21, 2).rect(0, 10, 21, 1, 2);
        Pic sel1 = new Pic(32, 32).ring(16, 16, 16, 2, 2), sel2 = new Pic(32, 32).ring(16, 16, 15, 1.5, 1);
        // The 21-pixel cross and lock centre at -10, the 32-pixel selectors at -16; sequence 2
        // alternates the two rings every 6 ticks.
        anim("ps_selector", new Pic[] {cross, lock, sel1, sel2}, new int[] {-10, -10, -10, -10, -16, -16, -16, -16},
            new int[][] {{1, 1, 0}, {1, 1, 1}, {6, 1, 2, 3}}, new int[][] {{0, W, 0xFFD020}});

        // Planet panel: the box, the planet (0 plain, 1 cleared, 2 clearing), moons, markers, flags.
        int[][] box = planetRows(new int[] {0, 30, 140, 60, 15}, new int[] {0, -1, -1, -1, -1});
        // An index-2 frame, index-1 interior and index-3 title strip.
        Pic b = new Pic(200, 170).rect(0, 0, 200, 170, 2).rect(2, 2, 196, 166, 1).rect(2, 2, 196, 11, 3);
        // An index-4 square at (20, 59) and an index-4 strip near the bottom.
        b.rect(20, 59, 44, 44, 4).rect(2, 148, 196, 13, 4);
        palImage("pi_box", b, box[0], box, 0);
        Pic p0 = new Pic(56, 56).disc(28, 28, 24, 2).disc(26, 26, 22, 1).disc(20, 19, 6, 3);
        // Adds a flattened index-4 band (a = 28, b = 9, inner 0.75) that reads as a ring around
        // the planet.
        Pic p1 = new Pic(56, 56).blit(p0, 0, 0).band(28, 28, 28, 9, 0.75, 4);
        // A plain index-5 disc; index 5 is fixed white in the rows below.
        Pic p2 = new Pic(56, 56).disc(28, 28, 24, 5);
        // The clearing sequence flashes the white disc three times and stops on the cleared frame
        // 1.
        anim("pi_planet", new Pic[] {p0, p1, p2}, offs(3, 28, 28), new int[][] {{1, 1, 0}, {1, 1, 1}, {3, 0, 2, 0, 2, 0, 2, 1}},
            planetRows(new int[] {0, 100, 55, 150, 0, 0}, new int[] {0, -1, -1, -1, 0xFFD040, W}));
        Pic m0 = new Pic(16, 16).disc(8, 8, 7.5, 2).disc(8, 8, 6, 1);
        // A two-stroke tick in index 3, fixed gold in the moon palette rows.
        Pic m1 = new Pic(16, 16).blit(m0, 0, 0).line(4, 8, 7, 11, 0.7, 3).line(7, 11, 12, 4, 0.7, 3);
        anim("pi_moons", new Pic[] {m0, m1}, offs(2, 8, 8), each(2), planetRows(new int[] {0, 120, 55, 0}, new int[] {0, -1, -1, 0xFFD700}));
        // Big rings mark the planet, small ones a moon; each pair alternates white and gold every
        // 6 ticks.
        Pic[] mk = {new Pic(62, 62).ring(31, 31, 31, 2, 1), new Pic(62, 62).ring(31, 31, 31, 2, 2),
            new Pic(24, 24).ring(12, 12, 12, 2, 1), new Pic(24, 24).ring(12, 12, 12, 2, 2)};
        anim("pi_selectors", mk, new int[] {-31, -31, -31, -31, -12, -12, -12, -12}, new int[][] {{6, 1, 0, 1}, {6, 1, 2, 3}},
            new int[][] {{0, W, 0xFFD020}});
        Pic fa = new Pic(10, 14).rect(0, 0, 1, 14, 1).rect(1, 0, 9, 6, 2);
        Pic fb = new Pic(10, 14).rect(0, 0, 1, 14, 1).rect(1, 1, 9, 5, 2).rect(1, 0, 4, 1, 2);
        // fa and fb appear twice as the same objects, so the sheet holds two pictures while frames
        // 2 and 3 get their own offsets.
        anim("pi_flags", new Pic[] {fa, fb, fa, fb}, new int[] {12, -34, 12, -34, 4, -20, 4, -20},
            new int[][] {{8, 1, 0, 1}, {8, 1, 2, 3}}, new int[][] {{0, W, 0xE02020}});
        Pic opp = new Pic(40, 240).rect(0, 0, 40, 240, 7);
        for (int i = 0; i < 6; i++) {
            // Each 40-pixel cell is a horned head whose fill index 1 + i gives opponent i its
            // planet colour.
            opp.disc(9, 9 + 40 * i, 5, 8).disc(31, 9 + 40 * i, 5, 8).disc(20, 22 + 40 * i, 15, 8).disc(20, 22 + 40 * i, 13.5, 1 + i);
            opp.disc(14, 18 + 40 * i, 4.5, 9).disc(26, 18 + 40 * i, 4.5, 9).disc(15, 18 + 40 * i, 2, 8).disc(27, 18 + 40 * i, 2, 8);
        }
        // Index 0 and 8 stay black, 1..6 planet colours, 7 the cell background, 9 white.
        int[] op = new int[10];
        for (int i = 0; i < 6; i++) op[1 + i] = mix(PLAN[i], W, 20);
        op[7] = 0x101828;
        op[9] = W;
        png("pi_opponents", opp, op, 0);

        // Intro film: a ship crossing the screen; map background; completion burst.
        Pic ship = new Pic(24, 12).oval(12, 6, 10, 5, 1).disc(15, 5, 2.5, 3).rect(0, 4, 3, 4, 2);
        Pic[] fs = new Pic[16];
        int[] fo = new int[32];
        for (int i = 0; i < 16; i++) {
            fs[i] = ship;
            // x runs from -92 in steps of 10, so frame 15 sits at +58.
            fo[2 * i] = -92 + i * 10;
            // y bobs -6, -8, -6, -4 over each 4 frames; frame 5 is at (-42, -8).
            fo[2 * i + 1] = -6 + (i % 4 == 1 ? -2 : i % 4 == 3 ? 2 : 0);
        }
        int[][] fseq = {new int[18]};
        fseq[0][0] = 4;
        fseq[0][1] = 1;
        // Interval 4, looping over all sixteen frames.
        for (int i = 0; i < 16; i++) fseq[0][2 + i] = i;
        anim("filmchars", fs, fo, fseq, new int[][] {{0, 0xE0E0F0, 0xFF9020, 0x40A0FF}});
        Pic film = new Pic(200, 160).rect(8, 16, 184, 128, 2);
        // Sprocket holes every 16 pixels along both the top and bottom edge.
        for (int x = 4; x < 200; x += 16) film.rect(x, 4, 8, 6, 1).rect(x, 150, 8, 6, 1);
        png("filmbg", film, new int[] {0x000000, W, 0x102040}, 0);
        // Three thin rings of radius 50, 85 and 115 around the screen centre.
        Pic sky = new Pic(320, 240).ring(160, 120, 50, 1, 1).ring(160, 120, 85, 1, 1).ring(160, 120, 115, 1, 1);
        long seed = 3;
        for (int i = 0; i < 60; i++) {
            seed = (seed * 1103515245 + 12345) & 0x7FFFFFFF;
            // Sixty index-2 dots from seed 3; picking the same spot twice just leaves fewer dots.
            sky.set((int) ((seed >> 4) % 320), (int) ((seed >> 12) % 240), 2);
        }
        png("storybg", sky, new int[] {0x000818, 0x14284C, 0x8090B0}, 0);
        Pic done = new Pic(240, 140);
        for (int y = 0; y < 140; y++) {
            for (int x = 0; x < 240; x++) {
                double a = StrictMath.atan2(y + 0.5 - 70, x + 0.5 - 120);
                // The angle from the centre, shifted to 0..2π, splits into 32 sectors alternating
                // indexes 1 and 2.
                done.set(x, y, 1 + ((int) ((a + Math.PI) * 16 / Math.PI)) % 2);
            }
        }
        for (int y = 0; y < 140; y++) {
            for (int x = 0; x < 240; x++) {
                double dx = (x + 0.5 - 120) / 120, dy = (y + 0.5 - 70) / 70;
                // Pixels outside the 120x70 half-axis ellipse are reset to index 0.
                if (dx * dx + dy * dy > 1) done.set(x, y, 0);
            }
        }
        // An index-3 white centre disc with a gold star on it.
        png("completebg", done.disc(120, 70, 24, 3).text("*", 115, 63, 2, false, 1), new int[] {0, 0xFFD040, 0xFF9020, W}, 1);
    }

    // ---- menus -------------------------------------------------------------------------------

    private static void menus() throws IOException {
        // Softkey frames 0..6 (labels 26, 27, 28/142, 29/143, 160, 61, 122), 7..10 arrows up,
        // down, left, right; sequence k shows frame k.
        String[] keys = {"SELECT", "BACK", "YES", "NO", "NEXT", "OK", "PAUSE"};
        Pic[] k = new Pic[11];
        int[] ko = new int[22];
        for (int i = 0; i < 11; i++) {
            if (i < 7) {
                // Label width plus 4 pixels of margin each side.
                int w = measure(keys[i], 1, false) + 8;
                // An index-2 outline, index-3 fill and index-2 text.
                k[i] = new Pic(w, 13).rect(0, 0, w, 13, 2).rect(1, 1, w - 2, 11, 3).text(keys[i], 4, 3, 1, false, 2);
            } else {
                k[i] = new Pic(9, 9);
                for (int a = 0; a < 5; a++) {
                    // Frames 7 and 9 widen away from the row or column at a + 2, giving the up and
                    // left points; 8 and 10 mirror them with 6 - a.
                    int lo = 4 - a, hi = 4 + a, at = i == 7 || i == 9 ? a + 2 : 6 - a;
                    // Left and right arrows use vertical strokes, up and down horizontal ones;
                    // frame 7 at a = 4 is a 9-pixel row at y 6.
                    if (i >= 9) k[i].rect(at, lo, 1, hi - lo + 1, 2);
                    else k[i].rect(lo, at, hi - lo + 1, 1, 2);
                }
            }
            // Integer halving: a 9-pixel frame gets offset -4.
            ko[2 * i] = -k[i].w / 2;
            ko[2 * i + 1] = -k[i].h / 2;
        }
        anim("softkeys", k, ko, each(11), new int[][] {{0, 0x000000, W, 0x304070}});
        Pic s0 = new Pic(9, 9), s1 = new Pic(9, 9);
        for (int a = 0; a < 5; a++) {
            // Both pictures are the same diamond; only the index differs, so the loop alternates
            // gold and white every 8 ticks.
            s0.rect(4 - a, a, 2 * a + 1, 1, 1).rect(4 - a, 8 - a, 2 * a + 1, 1, 1);
            s1.rect(4 - a, a, 2 * a + 1, 1, 2).rect(4 - a, 8 - a, 2 * a + 1, 1, 2);
        }
        anim("selector", new Pic[] {s0, s1}, offs(2, 4, 4), new int[][] {{8, 1, 0, 1}}, new int[][] {{0, 0xFFD020, W}});

        String[] logo = {"PUBLISHER", "STUDIO", "MIDP 2.0", "BUBBLE SHOOTER"};
        for (int i = 0; i < 4; i++) {
            // A 200x80 card: index-1 border, index-2 body coloured by PLAN[i], centred text at
            // scale 2.
            Pic p = new Pic(200, 80).rect(0, 0, 200, 80, 1).rect(3, 3, 194, 74, 2).label(logo[i], 100, 32, 2, false, 1);
            png("logo" + i, p, new int[] {0, W, PLAN[i]}, 0);
        }
        Pic m = new Pic(320, 240);
        // Six 40-pixel bands, indexes 0..5, shading from dark to lighter blue in 20 percent steps.
        for (int y = 0; y < 240; y++) m.rect(0, y, 320, 1, y / 40);
        long seed = 11;
        for (int i = 0; i < 14; i++) {
            seed = (seed * 1103515245 + 12345) & 0x7FFFFFFF;
            // x within 50 pixels of a side, y 10..159, radius 5..10.
            int x = (int) ((seed >> 8) % 50), y = 10 + (int) ((seed >> 16) % 150), r = 5 + (int) (seed % 6);
            // Even discs hug the left edge and odd ones the right; each uses a bubble colour at
            // index 6 + i % 7 with a white highlight shifted r / 3 up and left.
            m.disc(i % 2 == 0 ? x + 5 : 315 - x, y, r, 6 + i % 7).disc((i % 2 == 0 ? x + 5 : 315 - x) - r / 3, y - r / 3, r / 4 + 1, 13);
        }
        int[] mp = new int[14];
        for (int i = 0; i < 6; i++) mp[i] = mix(0x081040, 0x4080D0, i * 20);
        for (int i = 0; i < 7; i++) mp[6 + i] = COL[i];
        mp[13] = W;
        png("menubg", m, mp, 0);
    }

    /** Glyph sheets (ASCII 32..126, German letters) in index 1, .rff tables, /fontpal.bin rows. */
    private static void fonts() throws IOException {
        String[] names = {"smallfont", "mediumfont", "titlefont"};
        int[] scale = {1, 1, 2}, spacing = {1, 1, 2}, lineHeight = {9, 10, 18};
        for (int f = 0; f < 3; f++) {
            // Cell width is 5 columns at scale k plus 2; titlefont (k = 2) gets 12-pixel cells on
            // a 192-pixel sheet.
            int k = scale[f], cw = 5 * k + 2, lh = lineHeight[f];
            boolean bold = f == 1;
            // (102 + 15) / 16 = 7 rows of 16 cells, so titlefont is 126 pixels tall.
            Pic p = new Pic(16 * cw, (GLYPHS + 15) / 16 * lh);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // The header is line height, spacing and glyph count; DataOutputStream writes
            // big-endian, unlike le.
            d.writeByte(lh);
            d.writeByte(spacing[f]);
            d.writeShort(GLYPHS);
            for (int g = 0; g < GLYPHS; g++) {
                // Glyph g sits in column g % 16, row g / 16.
                int x = g % 16 * cw, y = g / 16 * lh;
                int[] m = span(g);
                char ch = g < 95 ? (char) (32 + g) : EXTRA.charAt(g - 95);
                // text trims to the span, so the inked glyph starts exactly at x.
                p.text(String.valueOf(ch), x, y, k, bold, 1);
                // Per glyph: UTF-16 code, sheet x, sheet y, then the width byte.
                d.writeShort(ch);
                d.writeShort(x);
                d.writeShort(y);
                // Inked width: a digit at k = 2 is (4 - 0 + 1) * 2 = 10, plus 1 in the bold
                // mediumfont.
                d.writeByte((m[1] - m[0] + 1) * k + (bold ? 1 : 0));
            }
            png(names[f], p, new int[] {0, W}, 1);
            put(names[f] + ".rff", b.toByteArray());
        }
        // Six rows with glyph colour in index 1, the index the sheets draw with.
        put("fontpal.bin", Png.palBin(new int[][] {{0, W}, {0, 0xFFE000}, {0, 0x000000}, {0, 0x80C0FF}, {0, 0xFF4040}, {0, 0x40FF40}}));
    }

    // ---- tables, levels, sounds --------------------------------------------------------------

    private static void tables() throws IOException {
        byte[] sin = new byte[256];
        for (int i = 0; i < 128; i++) {
            // One quarter turn, 128 steps of a 512-step circle, scaled so 65536 is 1.0; the top
            // value at step 127 still fits 16 bits.
            long v = Math.round(65536 * StrictMath.sin(2 * Math.PI * i / 512));
            // Big-endian: step 64 gives round(46340.95) = 46341 = 0xB505.
            sin[2 * i] = (byte) (v >> 8);
            sin[2 * i + 1] = (byte) v;
        }
        put("sintab.bin", sin);
        // Octant s covers angles s*32..s*32+32 of a 256-step turn; entry n (0..63, n = 64 * minor
        // / major axis) holds s*32 + atan(n/64) for even s and s*32 + 32 - atan(n/64) for odd s.
        // The shared mask sets bit n where atan(n+1) is one step above atan(n); bytes 24..31 hold
        // the octant base angles.
        byte[] at = new byte[32];
        for (int s = 0; s < 8; s++) {
            // Even octants count up from s * 32, odd ones down from s * 32 + 32; octant 7's base
            // of 256 is stored as 0 since a byte keeps the low 8 bits.
            at[2 * s] = (byte) (s % 2 == 0 ? s * 32 : s * 32 + 32);
            // The step direction, +1 or -1, the latter stored as 0xFF.
            at[2 * s + 1] = (byte) (s % 2 == 0 ? 1 : -1);
            at[24 + s] = (byte) (s * 32);
        }
        for (int n = 0; n < 64; n++) {
            // atan in 256-step units; both ends are rounded the same way so the bit marks exactly
            // where the rounded value rises.
            long a = Math.round(StrictMath.atan(n / 64.0) * 128 / Math.PI);
            long b = Math.round(StrictMath.atan((n + 1) / 64.0) * 128 / Math.PI);
            // Each step adds at most 128 / (64π) ≈ 0.64, so rounded values rise by 0 or 1, and the
            // 64 bits sum to atan(1) = 32.
            if (b > a) at[16 + n / 8] |= (byte) (0x80 >> (n % 8));
        }
        put("atan.bin", at);

        // Story map: 10 levels in two groups of five; x, y, planet id, linked level (the last
        // links past the end), three moons (low nibble palette row, high nibble level kind).
        int[] pos = {40, 200, 72, 160, 45, 112, 90, 66, 128, 112, 150, 200, 188, 165, 218, 118, 178, 76, 220, 48};
        // Byte 0 is the level count, then 7 bytes per level: 1 + 10 * 7 = 71; StoryWinTest turns x
        // into 40 + x * 240 / 256, so x 220 is drawn at 246.
        byte[] meta = new byte[71];
        meta[0] = 10;
        for (int l = 0; l < 10; l++) {
            int p = 1 + 7 * l;
            meta[p] = (byte) pos[2 * l];
            meta[p + 1] = (byte) pos[2 * l + 1];
            // Planet ids repeat after six levels, so levels 2 and 8 share planet 2.
            meta[p + 2] = (byte) (l % 6);
            // Level 9 links to 10, one past the last level.
            meta[p + 3] = (byte) (l + 1);
            // Level 5, moon 1: high nibble 16 % 7 = 2, low nibble 7 % 6 = 1, giving 0x21, level
            // kind 2.
            for (int j = 0; j < 3; j++) meta[p + 4 + j] = (byte) ((l * 3 + j) % 7 << 4 | (l + j + 1) % 6);
        }
        put("levelmetadata.bin", meta);
    }

    /**
     * /levels.bin: 90 little-endian u16 offsets (level*9+step), then per record cellCount,
     * queueCount and 4-bit cells (0 empty, v = type v-1) in rows of 13, 12, 13...
     */
    private static void levels() throws IOException {
        // The 180 zero bytes reserve the offset table; it is filled in during the loop and copied
        // over them at the end.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] table = new byte[180];
        b.write(table, 0, 180);
        for (int r = 0; r < 90; r++) {
            int level = r / 9, step = r % 9;
            // Each record has its own seed, so changing one record leaves the others unchanged.
            long seed = 1000 + r * 7919L;
            // Level 4, step 5: min(7, 3 + 2 + 1) = 6 colours.
            int colours = Math.min(7, 3 + level / 2 + (step >= 3 ? 1 : 0));
            // Four to seven rows; level 9, step 2 gives 4 + min(3, 11 / 3) = 7.
            int rows = 4 + Math.min(3, (level + step % 3) / 3);
            // Sized for 13 cells every row; odd rows hold only 12, so count ends below the array
            // length.
            int[] cell = new int[13 * rows];
            int count = 0;
            for (int row = 0; row < rows; row++) {
                int len = row % 2 == 0 ? 13 : 12;
                for (int col = 0; col < len; col++, count++) {
                    seed = (seed * 1103515245 + 12345) & 0x7FFFFFFF;
                    // The seed stays under 2^31, so the shifted value is non-negative and roll
                    // lies in 0..99.
                    int roll = (int) (seed >> 8) % 100;
                    // Colours 1..7, offset by level * 2 so levels start from different colours.
                    int v = 1 + (level * 2 + (int) (seed >> 16) % colours) % 7;
                    // 30 percent copy the left neighbour; of the rest, rolls 30..44 copy the cell
                    // 12 places earlier, which in the 13/12 layout is in the row above.
                    if (col > 0 && roll < 30) v = cell[count - 1];
                    else if (row > 0 && roll < 45 && col < 12) v = cell[count - 12];
                    // Roughly a third of the last row is left empty.
                    if (row == rows - 1 && roll % 3 == 0) v = 0;
                    cell[count] = v;
                }
            }
            // Odd records put one value from 8..13 a row or more before the end.
            if (r % 2 == 1) cell[count - 13 - (r * 5) % 12] = 8 + r / 2 % 6;
            // Every sixth record adds a second such value, two rows from the end.
            if (r % 6 == 5) cell[count - 26 + (r * 3) % 12] = 8 + (r / 2 + 3) % 6;
            // Level kind 1 loses on any shot that leaves bubbles: one row of one colour, one shot.
            if (step >= 3 && (level * 3 + (step - 3) / 2) % 7 == 1) {
                // Applies to level 0 steps 5 and 6 and level 2 steps 7 and 8, among others; only
                // the first row remains.
                count = 13;
                // cell[0] belongs to row 0, never the emptied last row, so the whole row gets one
                // colour from 1..7.
                java.util.Arrays.fill(cell, 0, count, cell[0]);
            }
            // Three to five shots, by step % 3.
            int queue = 3 + step % 3;
            int[] q = new int[queue];
            // Walks backwards from the last cell, wrapping to the end after 0, skipping empty
            // cells and values above 7, so the queue only offers colours present on the board.
            for (int i = 0, j = count - 1; i < queue; i++) {
                while (cell[j] == 0 || cell[j] > 7) j = j == 0 ? count - 1 : j - 1;
                q[i] = cell[j];
                j = j == 0 ? count - 1 : j - 1;
            }
            // Offsets count from the file start, table included, so the first record is at 180.
            table[2 * r] = (byte) b.size();
            table[2 * r + 1] = (byte) (b.size() >> 8);
            // A record is count, queue, then ceil((count + queue) / 2) packed bytes.
            b.write(count);
            b.write(queue);
            // One spare slot pads an odd total with a 0 nibble; 13 cells and 4 shots give 17
            // values in 9 bytes.
            int[] all = new int[count + queue + 1];
            System.arraycopy(cell, 0, all, 0, count);
            System.arraycopy(q, 0, all, count, queue);
            // The earlier value goes in the high nibble.
            for (int i = 0; i < count + queue; i += 2) b.write(all[i] << 4 | all[i + 1]);
        }
        byte[] data = b.toByteArray();
        // Overwrites the reserved zeros with the offsets gathered above.
        System.arraycopy(table, 0, data, 0, 180);
        put("levels.bin", data);
    }

    private static void sounds() throws IOException {
        // Theme: format 0 MIDI, 96 ticks a quarter, a short arpeggio.
        int[] notes = {60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65, 64, 67, 71, 76, 72};
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Tempo 0x07A120 = 500000 microseconds a quarter, i.e. 120 beats a minute, then program
        // change to 11 on channel 0.
        t.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 7, (byte) 0xA1, 0x20, 0, (byte) 0xC0, 11}, 0, 10);
        for (int i = 0; i < notes.length; i++) {
            // Each note: on at velocity 96 at delta 0, off after 48 ticks, an eighth note at 96
            // ticks a quarter.
            t.write(new byte[] {0, (byte) 0x90, (byte) notes[i], 96, 48, (byte) 0x80, (byte) notes[i], 0}, 0, 8);
        }
        // End-of-track meta event.
        t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(m);
        // Header length 6, format 0, one track, 96 ticks a quarter; big-endian as MIDI requires.
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        // The track length is known only after t is complete, so the track is built in its own
        // buffer first.
        d.writeInt(t.size());
        t.writeTo(d);
        put("theme.mid", m.toByteArray());
        // Effects 1..14: 0.1 s, 8 kHz mono 8-bit PCM tones rising in pitch, with a fade out.
        for (int n = 1; n <= 14; n++) {
            // 800 samples at 8000 Hz is 0.1 s.
            int len = 800;
            ByteArrayOutputStream w = new ByteArrayOutputStream();
            w.write(new byte[] {'R', 'I', 'F', 'F'}, 0, 4);
            // The RIFF size counts everything after this field: 36 header bytes plus the data.
            le32(w, 36 + len);
            // A 16-byte fmt chunk: format 1 (PCM), one channel.
            w.write(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0}, 0, 16);
            le32(w, 8000);
            // The second 8000 is the byte rate, equal to the sample rate at one byte a sample.
            le32(w, 8000);
            // Block align 1 and 8 bits a sample, then the data chunk tag.
            w.write(new byte[] {1, 0, 8, 0, 'd', 'a', 't', 'a'}, 0, 8);
            le32(w, len);
            // Each effect is three semitones above the last: n = 5 is 440 Hz and n = 14 about 2093
            // Hz.
            double f = 220 * StrictMath.pow(2, (n - 1) / 4.0);
            for (int i = 0; i < len; i++) {
                // Unsigned 8-bit samples centred on 128; the amplitude falls linearly from 80, so
                // values stay in 48..208.
                w.write(128 + (int) Math.round(80.0 * (len - i) / len * StrictMath.sin(2 * Math.PI * f * i / 8000)));
            }
            put(n + ".wav", w.toByteArray());
        }
    }

    private static void le32(ByteArrayOutputStream b, int v) {
        le(b, v);
        // Writes the upper 16 bits after the lower, making the 32-bit value little-endian as RIFF
        // needs.
        le(b, v >> 16);
    }
}
