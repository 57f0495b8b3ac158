/*
 * Encodes the game's menus and localized texts as binary files. Static helpers turn nodes, items,
 * patches and vars into byte arrays. A Menu collects screen records, layouts and deduplicated
 * elements, and its bytes() method lays them out behind a header of 16-bit offsets, a font table
 * and a sprite list. write() first replaces the shared line heights hT, hS and hM from the font
 * files, and every menu builder reads them for positions and sizes, so they must be set before
 * menu1..menu4 run. writeTexts then emits /hdr and one text bank per language and bank number.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the menu files /menu01.bin .. /menu04.bin (the format MenuScreen parses), /hdr and the
 * text banks /text<L>_<B>.bin. The fonts they name (titlefont, smallfont, mediumfont with
 * /fontpal.bin) come from Art; their .rff line heights, when present, size the layouts.
 */
final class Menus {
    /**
     * Only static members are used; the class is never instantiated.
     */
    private Menus() {}

    // binding keys (bit numbers of MenuScreen's key state) and binding modifiers
    static final int LEFT = 0, RIGHT = 1, UP = 2, DOWN = 3, BACK = 5, OK = 6;
    /**
     * item() packs each modifier into the same byte as its key, with the key in the high nibble
     * and the modifier in the low one, so both must stay below 16.
     */
    static final int GO = 1, STORE_RETURN = 2, INC = 4, DEC = 5, LEAVE = 6;
    // font table entries and palette rows of /fontpal.bin
    static final int TITLE = 1, SMALL = 2, MEDIUM = 3;
    static final int WHITE = 0, YELLOW = 1, BLUE = 3;
    // softkey labels (MenuScreen.softkeyFrame): select, back, none, ok, next
    static final int SELECT = 26, BACK_L = 27, NO_L = 30, OK_L = 61, NEXT_L = 160;
    /**
     * Used as a jumpState; cmd() puts it in the top byte of the command word, so 255 is the
     * largest value that fits.
     */
    static final int NONE = 255;
    /**
     * Caps the list spacing in menu1, sets the help and about heights, and is the bottom edge for
     * the vertical centring in pause().
     */
    static final int BOTTOM = 214; // lowest y for content above the softkeys
    /**
     * The order fixes the language numbers: the row indices in the language lists, the column read
     * from TEXTS and the file names in writeTexts.
     */
    static final String[] LANGUAGES = {"English", "Deutsch"};

    /**
     * These start as fallbacks; write() overwrites them with the values read from the .rff files
     * before any menu is built.
     */
    static int hT = 20, hS = 12, hM = 16; // line heights of the title, small and medium fonts

    static void write(String dir) throws Exception {
        // The heights must be read first, because the menu builders below use hT, hS and hM for
        // positions and Menu.bytes writes them into the font table.
        hT = lineHeight(dir, "titlefont", hT);
        hS = lineHeight(dir, "smallfont", hS);
        hM = lineHeight(dir, "mediumfont", hM);
        // Each menu file is built fully in memory and its bytes are passed to Png.write under the
        // given name.
        Png.write(dir, "menu01.bin", menu1());
        Png.write(dir, "menu02.bin", menu2());
        Png.write(dir, "menu03.bin", menu3());
        Png.write(dir, "menu04.bin", menu4());
        writeTexts(dir);
    }

    /**
     * Takes the first byte of <font>.rff as the line height. read() returns -1 on an empty file,
     * and that or 0 keeps the fallback; a missing file throws and also yields the fallback. Any
     * value that is read lies in 1..255.
     */
    private static int lineHeight(String dir, String font, int fallback) {
        try {
            FileInputStream in = new FileInputStream(dir + "/" + font + ".rff");
            int h = in.read();
            in.close();
            return h > 0 ? h : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /** A growing byte array with the writers the menu format needs. */
    static final class B extends ByteArrayOutputStream {
        /**
         * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so negative or large ints
         * are stored truncated; the shifted calls below rely on this to pick out single bytes.
         */
        B b(int... v) {
            for (int x : v) write(x);
            return this;
        }
        /**
         * Little-endian 16 bits: le(0x1234) appends 0x34 and then 0x12, and be appends them the
         * other way round. Bits above 16 are dropped.
         */
        B le(int v) { return b(v, v >> 8); }
        B be(int v) { return b(v >> 8, v); }
        B add(byte[] d) {
            write(d, 0, d.length);
            return this;
        }
        /**
         * Eight bytes: x, y, w and h as little-endian shorts, so a negative value comes out as its
         * two's-complement low 16 bits.
         */
        B rect(int x, int y, int w, int h) { return le(x).le(y).le(w).le(h); }
        B str(String s) {
            // Each char is stored as its low byte and the string ends with a 0 byte, so paths must
            // use single-byte characters.
            for (int i = 0; i < s.length(); i++) write(s.charAt(i));
            return b(0);
        }
    }

    // ---- nodes (rectangles are relative to the parent container) ----

    /** Container of nodes and node arrays. */
    static byte[] group(int x, int y, int w, int h, Object... kids) {
        // Flattens the kids: a byte[] is one node, and a byte[][] adds each of its arrays in
        // order; any other argument type fails the cast.
        List<byte[]> all = new ArrayList<byte[]>();
        for (Object k : kids) {
            if (k instanceof byte[]) all.add((byte[]) k);
            else all.addAll(Arrays.asList((byte[][]) k));
        }
        // Group node: type 0, the rectangle, the child count, then the children back to back. The
        // count is one byte, so more than 255 children would wrap.
        B n = new B().b(0).rect(x, y, w, h).b(all.size());
        for (byte[] k : all) n.add(k);
        return n.toByteArray();
    }

    /** Leaf: element e, align 0 left / 1 right / 2 centre, stage for MenuScreen.drawElement. */
    static byte[] leaf(int e, int x, int y, int w, int h, int align, int stage) {
        // Type 2, the rectangle, the element index, then align in bits 0-1 with the stage above
        // it. Align 2 with stage 1 gives 6, and stage 41 with align 0 gives 164. The stage must
        // stay below 64 and e below 256 to fit their bytes.
        return new B().b(2).rect(x, y, w, h).b(e, align | stage << 2).toByteArray();
    }

    /** Selectable item with its command word and bindings given as (key, modifier, value)... */
    static byte[] item(int layout, int x, int y, int w, int h, byte[] patches, int cmd, int... binds) {
        // Type 3 with bit 7 set, the rectangle, the layout index, then the patch block exactly as
        // patches() built it.
        B n = new B().b(3 | 128).rect(x, y, w, h).b(layout).add(patches);
        // The command word goes out little-endian. The low 8 bits of each shift are kept, so the
        // top byte is 255 even when jumpState 255 makes the int negative. It is followed by the
        // binding byte count, two bytes per triple, so three bindings give 6.
        n.b(cmd, cmd >> 8, cmd >> 16, cmd >>> 24).b(binds.length / 3 * 2);
        // Each binding is key << 4 | modifier followed by its value: (OK, GO, 6) becomes 0x61,
        // 0x06. binds.length must be a multiple of three, or the last partial triple indexes past
        // the array.
        for (int i = 0; i < binds.length; i += 3) n.b(binds[i] << 4 | binds[i + 1], binds[i + 2]);
        return n.toByteArray();
    }

    /** Command word: jumpState in the top byte, cursor steps for up and down. */
    static int cmd(int jumpState, int up, int down) {
        // up and down are masked to 6 bits, so negative steps are stored as two's complement: a
        // step of -1 becomes 63, and cmd(NONE, 2, 1) is 0xFF000000 | 1 << 6 | 2. Steps outside
        // -32..31 do not survive the mask.
        return jumpState << 24 | (down & 63) << 6 | (up & 63);
    }

    static byte[] patches(byte[]... p) {
        // Patch block: one count byte followed by the patches.
        B n = new B().b(p.length);
        for (byte[] x : p) n.add(x);
        return n.toByteArray();
    }

    /** Patch: bytes written at element e's field rel (0 = the byte after its type). */
    static byte[] set(int e, int rel, int... bytes) {
        // Element index, field offset, byte count, then the bytes. On a text element, offset 3 is
        // the text id, 5 its index and 7 its colour.
        return new B().b(e, rel, bytes.length).b(bytes).toByteArray();
    }

    /** Patch: one byte of element e taken from var v. */
    static byte[] fromVar(int e, int rel, int v) {
        // Same header as set(), but the count byte has bit 7 set and the single data byte is the
        // var number instead of a value.
        return new B().b(e, rel, 128 | 1, v).toByteArray();
    }

    /** Var entry: count of values (wrapping or clamped), bound to settings[slot] or initial value. */
    static byte[] var(int v, int count, boolean wrap, int slot, int init) {
        // Six bytes: the var number, then flags (count in the low 6 bits, bit 7 for wrap, bit 6
        // for bound), then a little-endian int holding the settings slot when bound or the initial
        // value otherwise. var(1, 27, true, -1, 0) gives 1, 155, 0, 0, 0, 0. A count above 63
        // would spill into the flag bits.
        int value = slot >= 0 ? slot : init;
        return new B().b(v, count | (wrap ? 128 : 0) | (slot >= 0 ? 64 : 0), value, value >> 8, value >> 16, value >> 24).toByteArray();
    }

    static byte[] vars(byte[]... v) {
        // Var records are concatenated without a count; screen() stores their total byte length
        // instead.
        B n = new B();
        for (byte[] x : v) n.add(x);
        return n.toByteArray();
    }

    /** List row: text id and index, jumpState, toggle var (or -1), bindings. */
    static int[] row(int text, int idx, int js, int var, int... binds) {
        // The first four slots are fixed; list() takes everything after index 3 as binding
        // triples.
        int[] r = new int[4 + binds.length];
        r[0] = text;
        r[1] = idx;
        r[2] = js;
        r[3] = var;
        System.arraycopy(binds, 0, r, 4, binds.length);
        return r;
    }

    /** On/off row: texts text (off) and text+1 (on) picked by var, stepped by left, right and ok. */
    static int[] toggle(int text, int js, int var, int... binds) {
        // The nine built-in binding ints come first, Arrays.copyOf pads them with zeros to make
        // room, and the caller's extra bindings are copied in behind them.
        int[] b = Arrays.copyOf(new int[] {LEFT, DEC, var, RIGHT, INC, var, OK, INC, var}, 9 + binds.length);
        System.arraycopy(binds, 0, b, 9, binds.length);
        return row(text, 0, js, var, b);
    }

    /** One menu file being built. */
    static final class Menu {
        /**
         * Indexed by screen number; gaps stay null until bytes() fills them.
         */
        final List<byte[]> screens = new ArrayList<byte[]>();
        final List<byte[]> layouts = new ArrayList<byte[]>();
        final List<byte[]> elems = new ArrayList<byte[]>();
        /**
         * The constructor sets these indices. blank and itemText are the first elements added, so
         * they are elements 0 and 1, and plain, toggle and empty are layouts 0, 1 and 2.
         */
        final int blank, itemText, plain, toggle, empty;

        Menu() {
            blank = elem(3, 0, 0, 0);
            itemText = text(0, 0, MEDIUM, WHITE);
            // Highlight patch shared by both list layouts: it writes YELLOW into field 7, the
            // colour byte of itemText.
            byte[] hi = patches(set(itemText, 7, YELLOW));
            // plain and toggle differ only in the leaf stage, 1 or 2; both span the 240-pixel list
            // width at the height of one medium line.
            plain = layout(hi, leaf(itemText, 0, 0, 240, hM, 2, 1));
            toggle = layout(hi, leaf(itemText, 0, 0, 240, hM, 2, 2));
            // An empty patch block and a zero-sized group form the layout for invisible items such
            // as script().
            empty = layout(patches(), group(0, 0, 0, 0));
        }

        /** Element index; equal elements are shared. */
        int elem(int... bytes) {
            byte[] e = new B().b(bytes).toByteArray();
            // A linear search by content, so identical elements, such as the same text in the same
            // font and colour, are stored once and share an index.
            for (int i = 0; i < elems.size(); i++) if (Arrays.equals(elems.get(i), e)) return i;
            elems.add(e);
            return elems.size() - 1;
        }

        int text(int id, int idx, int font, int colour) {
            // Text element: type 7, then 1, 0, 0, the id as two big-endian bytes, the index, the
            // font and the colour.
            return elem(7, 1, 0, 0, id >> 8, id, idx, font, colour);
        }

        /** Wrapped text filling its node, paged by up/down when longer. */
        int para(int id, int font, int colour) {
            // Same prefix as text() but with type 8, index byte 0 and four trailing zero bytes.
            return elem(8, 1, 0, 0, id >> 8, id, 0, font, colour, 0, 0, 0, 0);
        }

        /** Filled box with a border and a shadow. */
        int box(int fill, int border) {
            // Fill and border are each written as three bytes, highest first; the other bytes are
            // fixed.
            return elem(5, 1, 0, 0, fill >> 16, fill >> 8, fill, border >> 16, border >> 8, border, 0, 0, 0, 128, 0);
        }

        /** Layout: patches applied while highlighted, then its node. */
        int layout(byte[] highlight, byte[] node) {
            // Layout record: a 0 byte, the highlight patch block, then the node tree. Returns its
            // index in layouts.
            layouts.add(new B().b(0).add(highlight).add(node).toByteArray());
            return layouts.size() - 1;
        }

        byte[] title(int id, int y) {
            // Full screen width with centre alignment, so the title is centred on the 320-pixel
            // screen at height y.
            return leaf(text(id, 0, TITLE, BLUE), 0, y, 320, hT, 2, 0);
        }

        /** Invisible leaf of stage 5: clears the offsets that stages 13, 14, 20 and 41 leave. */
        byte[] reset() {
            // A zero-sized leaf on the shared blank element; only its stage matters.
            return leaf(blank, 0, 0, 0, 0, 0, 5);
        }

        /** Screen root: a full-screen container whose first leaf clears those offsets. */
        byte[] root(Object... kids) {
            // Puts the reset leaf first, then the caller's kids in their given order.
            Object[] all = new Object[kids.length + 1];
            all[0] = reset();
            System.arraycopy(kids, 0, all, 1, kids.length);
            return group(0, 0, 320, 240, all);
        }

        /** Invisible item holding only a command and bindings. */
        byte[] script(int js, int... binds) {
            // Zero cursor steps, the empty layout and no patches, so only the jumpState and the
            // bindings carry meaning.
            return item(empty, 0, 0, 0, 0, patches(), cmd(js, 0, 0), binds);
        }

        /** Vertical list of items centred on the screen, wrapping from last to first. */
        byte[][] list(int y, int dy, int[]... rows) {
            int n = rows.length;
            byte[][] out = new byte[n][];
            for (int i = 0; i < n; i++) {
                int[] r = rows[i];
                // Rows without a var patch the id and the fixed index into itemText. Toggle rows
                // patch only the id and take the index byte from their var.
                byte[] p = r[3] < 0 ? patches(set(itemText, 3, r[0] >> 8, r[0], r[1]))
                        : patches(set(itemText, 3, r[0] >> 8, r[0]), fromVar(itemText, 5, r[3]));
                // Items sit at x 40 with width 240, which centres them on the 320-pixel screen,
                // one every dy pixels. The cursor steps wrap: with three rows, item 0 gets up 2
                // and down 1, item 1 gets up -1 and down 1, and item 2 gets up -1 and down -2.
                out[i] = item(r[3] < 0 ? plain : toggle, 40, y + i * dy, 240, hM, p,
                        cmd(r[2], i == 0 ? n - 1 : -1, i == n - 1 ? 1 - n : 1), Arrays.copyOfRange(r, 4, r.length));
            }
            return out;
        }

        /** Screen record: softkey labels, navMode (0 no cursor, 1 text paging arrows, 2 cursor). */
        void screen(int n, int left, int right, int nav, byte[] vars, byte[] root) {
            while (screens.size() <= n) screens.add(null);
            // Record: two 0 bytes, the left and right softkey labels as big-endian shorts, two 0
            // bytes, navMode, the vars' byte length (6 per var), the vars, four 0 bytes and the
            // root node.
            screens.set(n, new B().b(0, 0).be(left).be(right).b(0, 0, nav, vars.length).add(vars).b(0, 0, 0, 0).add(root).toByteArray());
        }

        byte[] bytes(int defaultScreen) {
            for (int i = 0; i < screens.size(); i++) {
                // Unused screen numbers below the highest one get an empty screen with no
                // softkeys, so menu3's screen 4 exists as a blank record.
                if (screens.get(i) == null) screen(i, NO_L, NO_L, 0, new byte[0], group(0, 0, 0, 0));
            }
            B body = new B();
            // The header is eight little-endian shorts plus defaultScreen and a 0 byte, 18 bytes
            // in all.
            int screenTable = 18; // after the header
            int[] so = new int[screens.size()];
            // The screen table is a count byte and one short per screen, so the first screen
            // starts at 19 + 2n; with ten screens that is 39. These offsets are absolute within
            // the file.
            int p = screenTable + 1 + 2 * so.length;
            for (int i = 0; i < so.length; i++) {
                so[i] = p;
                p += screens.get(i).length;
            }
            // The layout offsets follow the screens directly, without a count byte, and are also
            // absolute.
            int layoutTable = p;
            int[] lo = new int[layouts.size()];
            p += 2 * lo.length;
            for (int i = 0; i < lo.length; i++) {
                lo[i] = p;
                p += layouts.get(i).length;
            }
            int elements = p;
            int[] eo = new int[elems.size()];
            // Element offsets count from the element table itself. With elements of 4, 9 and 9
            // bytes, the table takes 6 bytes and the offsets are 6, 10 and 19.
            int q = 2 * eo.length;
            for (int i = 0; i < eo.length; i++) {
                eo[i] = q;
                q += elems.get(i).length;
            }
            // The font table is four 6-byte entries, hence the 24 bytes before the sprite list.
            // Every offset is a 16-bit short, so a file of 64 KiB or more could not be addressed.
            int fontTable = elements + q;
            int spriteList = fontTable + 24;
            // The writes below must follow the same order in which the offsets were summed above:
            // screens, layouts, elements, fonts, sprites.
            body.le(0).le(screenTable).le(layoutTable).le(elements).le(fontTable).le(0).le(spriteList).le(0).b(defaultScreen, 0);
            body.b(so.length);
            for (int o : so) body.le(o);
            for (byte[] s : screens) body.add(s);
            for (int o : lo) body.le(o);
            for (byte[] l : layouts) body.add(l);
            for (int o : eo) body.le(o);
            for (byte[] e : elems) body.add(e);
            // font entries: sprite, line height, 2 bytes, spacing (signed), 1 byte; 0 is the HUD font
            body.b(1, hT, 0, 0, 2, 0).b(1, hT, 0, 0, 2, 0).b(2, hS, 0, 0, 2, 0).b(0, hM, 0, 0, 2, 0);
            // sprites: name, palette file, unused string; mediumfont first so it is not shared
            body.b(3).str("/mediumfont.png").str("/fontpal.bin").str("");
            body.str("/titlefont.png").str("/fontpal.bin").str("");
            body.str("/smallfont.png").str("/fontpal.bin").str("");
            return body.toByteArray();
        }
    }

    // ---- the four menus ----

    /** Main menu (scenes 3/4/5). */
    static byte[] menu1() {
        Menu m = new Menu();
        // The top of the content under a title drawn at y 6; with the default heights y0 is 6 + 20
        // + 10 = 36.
        int y0 = 6 + hT + 10;
        byte[] none = new byte[0];
        // Screens 0 and 1 hold the same main menu, except that screen 1 adds row 95 before the
        // exit row.
        for (int s = 0; s < 2; s++) {
            List<int[]> rows = new ArrayList<int[]>(Arrays.asList(
                    row(88, 0, NONE, -1, OK, GO, 6), row(89, 0, NONE, -1, OK, LEAVE, 4),
                    row(90, 0, NONE, -1, OK, GO, 2), row(91, 0, NONE, -1, OK, GO, 3),
                    row(92, 0, NONE, -1, OK, GO, 4), row(93, 0, NONE, -1, OK, GO, 8)));
            if (s == 1) rows.add(row(95, 0, NONE, -1, OK, LEAVE, 1));
            rows.add(row(94, 0, NONE, -1, OK, LEAVE, 0));
            // Rows shrink to fit above BOTTOM. With the defaults, seven rows give min(24, 178 / 7
            // = 25) = 24 and eight rows give min(24, 22) = 22.
            int dy = Math.min(hM + 8, (BOTTOM - y0) / rows.size());
            m.screen(s, SELECT, NO_L, 2, none, m.root(m.title(100, 6), m.list(y0, dy, rows.toArray(new int[0][]))));
        }
        // options: vars 0..2 mirror settings 1 music, 2 vibration, 3 aim guide
        m.screen(2, SELECT, BACK_L, 2, vars(var(0, 2, true, 1, 0), var(1, 2, true, 2, 0), var(2, 2, true, 3, 0)),
                m.root(m.title(90, 6), m.list(y0, hM + 8,
                        toggle(6, 10, 0, BACK, GO, 0), toggle(8, 11, 1, BACK, GO, 0), toggle(10, 12, 2, BACK, GO, 0),
                        row(1, 0, 13, -1, OK, GO, 9, BACK, GO, 0))));
        // One row per language, all on text 40 with the language number as index and jumpStates
        // 14, 15 and so on; OK and BACK both go to screen 2.
        int[][] langs = new int[LANGUAGES.length][];
        for (int i = 0; i < langs.length; i++) langs[i] = row(40, i, 14 + i, -1, OK, GO, 2, BACK, GO, 2);
        m.screen(9, SELECT, BACK_L, 2, none, m.root(m.title(1, 6), m.list(y0, hM + 8, langs)));
        // high score table, and the same with the name entry panel sliding in (stage 41)
        m.screen(3, NO_L, BACK_L, 0, none, m.root(m.title(91, 6), scores(m, y0),
                m.script(NONE, BACK, GO, 0, OK, GO, 0)));
        // The panel height comes from its contents: the title line, the prompt line, then the
        // letter columns with a 12-pixel blank above and below. The defaults give ya = 8 + 16 + 4
        // + 12 + 6 = 46 and ph = 46 + 24 + 20 + 8 = 98.
        int pw = 200, ya = 8 + hM + 4 + hS + 6, ph = ya + 24 + hT + 8;
        // Three header nodes plus three nodes for each of the three letter positions.
        byte[][] panel = new byte[12][];
        panel[0] = leaf(m.box(0x102050, 0xffffff), 0, 0, pw, ph, 0, 41);
        panel[1] = leaf(m.text(101, 0, MEDIUM, YELLOW), 0, 8, pw, hM, 2, 0);
        panel[2] = leaf(m.text(102, 0, SMALL, WHITE), 0, 8 + hM + 4, pw, hS, 2, 0);
        for (int i = 0; i < 3; i++) {
            // Columns sit 30 pixels apart around the panel centre. With pw 200 the 24-wide columns
            // start at 58, 88 and 118, and the middle one spans 88..112 around x 100.
            int x = pw / 2 - 12 + (i - 1) * 30;
            // Stages 45..47 go above the letters and 48..50 below them, one per column.
            panel[3 + i * 3] = leaf(m.blank, x, ya, 24, 12, 0, 45 + i);
            // Text 85 with the column number as its index.
            panel[4 + i * 3] = leaf(m.text(85, i, TITLE, WHITE), x, ya + 12, 24, hT, 2, 0);
            panel[5 + i * 3] = leaf(m.blank, x, ya + 12 + hT, 24, 12, 0, 48 + i);
        }
        // The (Object) cast passes the array as a single kid, which group() then flattens into the
        // panel's twelve children.
        int entry = m.layout(patches(), group(0, 0, pw, ph, (Object) panel));
        // vars: 0 edit position, 1 letter (0..25 A..Z, 26 space)
        m.screen(5, OK_L, BACK_L, 0, vars(var(0, 3, false, -1, 0), var(1, 27, true, -1, 0)),
                m.root(m.title(91, 6), scores(m, y0), m.reset(),
                        item(entry, (320 - pw) / 2, 0, pw, ph, patches(), cmd(40, 0, 0),
                                LEFT, DEC, 0, RIGHT, INC, 0, UP, INC, 1, DOWN, DEC, 1)));
        // help: var 0 picks the topic (texts 98 / 175), var 1 is its complement
        int h = BOTTOM - y0;
        // The help item patches all three elements: the heading's index from var 0, and the first
        // byte of each paragraph from var 1 and var 0.
        int topic = m.text(106, 0, MEDIUM, YELLOW), pa = m.para(98, SMALL, WHITE), pb = m.para(175, SMALL, WHITE);
        // With the defaults, h is 214 - 36 = 178, so the page is min(178 - 20, 108) = 108 pixels.
        int page = Math.min(h - hM - 4, 9 * hS); // nine lines a page
        // Both paragraphs occupy the same rectangle below the heading.
        int help = m.layout(patches(), group(0, 0, 300, h, leaf(topic, 0, 0, 300, hM, 2, 2),
                leaf(pa, 0, hM + 4, 300, page, 0, 0), leaf(pb, 0, hM + 4, 300, page, 0, 0)));
        // Var 0 starts at 0 and var 1 at 1. Both wrap over two values, and LEFT and RIGHT step
        // them together, so they always hold opposite values. The patches copy them into the
        // paragraphs' first bytes, where the helpers otherwise write 1.
        m.screen(4, NO_L, BACK_L, 1, vars(var(0, 2, true, -1, 0), var(1, 2, true, -1, 1)),
                m.root(m.title(92, 6), item(help, 10, y0, 300, h,
                        patches(fromVar(topic, 5, 0), fromVar(pa, 0, 1), fromVar(pb, 0, 0)), cmd(60, 0, 0),
                        LEFT, DEC, 0, LEFT, DEC, 1, RIGHT, INC, 0, RIGHT, INC, 1, BACK, GO, 0)));
        // One centred paragraph that fills the whole height below the title.
        int about = m.layout(patches(), leaf(m.para(117, SMALL, WHITE), 0, 0, 300, h, 2, 0));
        m.screen(8, NO_L, BACK_L, 1, none, m.root(m.title(93, 6),
                item(about, 10, y0, 300, h, patches(), cmd(NONE, 0, 0), BACK, GO, 0, OK, GO, 0)));
        // story: continue or new story; 7 when there is no progress
        m.screen(6, SELECT, BACK_L, 2, none, m.root(m.title(88, 6), m.list(y0, hM + 8,
                row(96, 0, NONE, -1, OK, LEAVE, 3, BACK, GO, 0), row(97, 0, NONE, -1, OK, LEAVE, 2, BACK, GO, 0))));
        // Screen 7 is screen 6 without the continue row.
        m.screen(7, SELECT, BACK_L, 2, none, m.root(m.title(88, 6), m.list(y0, hM + 8,
                row(97, 0, NONE, -1, OK, LEAVE, 2, BACK, GO, 0))));
        // Screen 0 is this file's default screen.
        return m.bytes(0);
    }

    /** Five rows of names (stage 20 centres them, 20+i marks the new entry) and scores. */
    static byte[][] scores(Menu m, int y0) {
        // Rows are two pixels taller than the medium font. Names span x 30..180, centred, and
        // scores span x 180..290, right-aligned.
        int lh = hM + 2;
        byte[][] rows = new byte[10][];
        for (int i = 0; i < 5; i++) {
            // Name text 75 takes index i and stage 20 + i, so each of the five rows has its own
            // stage; the score text 80 uses the same index.
            rows[i * 2] = leaf(m.text(75, i, MEDIUM, WHITE), 30, y0 + i * lh, 150, lh, 2, 20 + i);
            rows[i * 2 + 1] = leaf(m.text(80, i, MEDIUM, YELLOW), 180, y0 + i * lh, 110, lh, 1, 0);
        }
        return rows;
    }

    /** First start (scenes 0/1): language, then sound on or off. */
    static byte[] menu2() {
        Menu m = new Menu();
        // Fill and border are both 0. With the default title height, y0 is 40 + 20 + 16 = 76.
        int bg = m.box(0, 0), y0 = 40 + hT + 16;
        int[][] langs = new int[LANGUAGES.length][];
        // OK on a language row goes to screen 1, the sound question; the jumpStates are 10 plus
        // the language number.
        for (int i = 0; i < langs.length; i++) langs[i] = row(40, i, 10 + i, -1, OK, GO, 1);
        m.screen(0, SELECT, NO_L, 2, new byte[0], m.root(leaf(bg, 0, 0, 320, 240, 0, 0), m.title(1, 40), m.list(y0, hM + 8, langs)));
        m.screen(1, SELECT, NO_L, 2, new byte[0], m.root(leaf(bg, 0, 0, 320, 240, 0, 0), m.title(2, 40), m.list(y0, hM + 8,
                row(3, 0, 15, -1, OK, LEAVE, 0), row(4, 0, 16, -1, OK, LEAVE, 0))));
        return m.bytes(0);
    }

    /** Level loading and in-game menus (scenes 6/9). */
    static byte[] menu3() {
        Menu m = new Menu();
        // Screen 0 is a bare empty group, built without root() and so without the reset leaf.
        m.screen(0, NO_L, NO_L, 0, new byte[0], group(0, 0, 0, 0));
        // Screens 1 and 2 reuse these row arrays; list() only reads them.
        int[] resume = row(111, 0, NONE, -1, OK, LEAVE, 0, BACK, LEAVE, 0);
        int[] options = row(90, 0, NONE, -1, OK, GO, 3, BACK, LEAVE, 0);
        int[] menu = row(116, 0, NONE, -1, OK, LEAVE, 2, BACK, LEAVE, 0);
        pause(m, 1, 110, SELECT, BACK_L, new byte[0], resume, options, row(112, 0, NONE, -1, OK, LEAVE, 3, BACK, LEAVE, 0),
                row(113, 0, NONE, -1, OK, LEAVE, 1, BACK, LEAVE, 0), menu);
        // Screen 2 offers only resume, options and the main menu.
        pause(m, 2, 110, SELECT, BACK_L, new byte[0], resume, options, menu);
        // options: jumpStates 10 music, 11 vibration, 12 (aim guide, stored by the way back)
        pause(m, 3, 90, SELECT, BACK_L, vars(var(0, 2, true, 1, 0), var(1, 2, true, 2, 0), var(2, 2, true, 3, 0)),
                toggle(6, 10, 0, BACK, STORE_RETURN, 0), toggle(8, 11, 1, BACK, STORE_RETURN, 0),
                toggle(10, 12, 2, BACK, STORE_RETURN, 0));
        // Screen 5 has no BACK bindings and no right softkey label.
        pause(m, 5, 140, SELECT, NO_L, new byte[0], row(115, 0, NONE, -1, OK, LEAVE, 3),
                row(113, 0, NONE, -1, OK, LEAVE, 1), row(116, 0, NONE, -1, OK, LEAVE, 2));
        return m.bytes(0);
    }

    /** A boxed, centred menu over the paused game. */
    static void pause(Menu m, int screen, int title, int left, int right, byte[] vars, int[]... rows) {
        // The box height holds the title and the rows. With the defaults and three rows, h = 8 +
        // 20 + 8 + 72 + 2 = 110 and y = (214 - 110) / 2 = 52. The box spans x 40..280, the same
        // columns as list(), and the list starts 16 + hT below the box top.
        int dy = hM + 8, h = 8 + hT + 8 + rows.length * dy + 2, y = (BOTTOM - h) / 2;
        m.screen(screen, left, right, 2, vars, m.root(leaf(m.box(0x102050, 0xffffff), 40, y, 240, h, 0, 0),
                m.title(title, y + 8), m.list(y + 16 + hT, dy, rows)));
    }

    /** Story (scenes 11/12/13): film, two pages, map, completion flash, ending, planet panel. */
    static byte[] menu4() {
        Menu m = new Menu();
        byte[] none = new byte[0];
        // This one box element index is reused for every framed panel below.
        int box = m.box(0x102050, 0xffffff);
        m.screen(0, NEXT_L, BACK_L, 0, none, m.root(leaf(m.blank, 0, 0, 320, 240, 0, 17),
                m.script(NONE, OK, GO, 1, BACK, LEAVE, 0)));
        // With the default hS of 12, a text box holds 72 pixels and y is 92; y is reassigned later
        // for the ending panel.
        int six = 6 * hS, y = 20 + six; // text boxes hold six lines
        // The box is 12 pixels taller than its text and starts 6 pixels above it; the stage-16
        // leaf covers an 88-pixel band below the box.
        m.screen(1, NEXT_L, BACK_L, 0, none, m.root(leaf(box, 10, 8, 300, six + 12, 0, 0),
                leaf(m.para(120, SMALL, WHITE), 16, 14, 288, six, 2, 0), leaf(m.blank, 0, y + 8, 320, 88, 0, 16),
                m.script(NONE, OK, GO, 2, BACK, GO, 0)));
        // page 2 lies over the map: a low box at the top leaves the first planets free
        m.screen(2, NEXT_L, BACK_L, 0, none, m.root(leaf(box, 10, 4, 300, 4 * hS + 18, 0, 0),
                leaf(m.para(121, SMALL, WHITE), 16, 10, 288, 3 * hS, 2, 0),
                leaf(m.text(164, 0, SMALL, YELLOW), 16, 16 + 3 * hS, 288, hS, 2, 0),
                m.script(NONE, OK, GO, 3, BACK, GO, 1)));
        // Screen 3 has no visible nodes; its only binding is BACK, leaving with 0.
        m.screen(3, SELECT, BACK_L, 0, none, m.root(m.script(NONE, BACK, LEAVE, 0)));
        // stages 13 and 14 slide the two lines in from the right and the left
        byte[][] lines = {leaf(m.text(123, 0, TITLE, YELLOW), 0, 20, 320, hT, 2, 13), m.reset(),
            leaf(m.text(124, 0, MEDIUM, WHITE), 0, 26 + hT, 320, hM, 2, 14), m.reset()};
        // Screen 4 shows only the two lines, each followed by its own reset leaf.
        m.screen(4, NO_L, NO_L, 0, none, m.root((Object) lines));
        // The ending panel rests on BOTTOM. The defaults give y = 214 - 72 - 12 - 18 = 112, so the
        // box is 102 pixels tall.
        y = BOTTOM - six - hS - 18;
        // Screen 5 reuses the same lines array as an unwrapped kid, which group() flattens.
        m.screen(5, OK_L, BACK_L, 1, none, m.root(lines, leaf(box, 20, y, 280, BOTTOM - y, 0, 0),
                leaf(m.para(125, SMALL, WHITE), 26, y + 6, 268, six, 2, 0),
                leaf(m.text(164, 0, SMALL, YELLOW), 26, BOTTOM - 6 - hS, 268, hS, 2, 0),
                m.script(NONE, OK, GO, 3, BACK, LEAVE, 0)));
        // planet panel: cursor 0 the planet, 1 the moons with var 0 the moon; Stage draws it
        m.screen(6, SELECT, BACK_L, 2, vars(var(0, 3, true, -1, 0)), group(0, 0, 320, 240,
                item(m.empty, 0, 0, 0, 0, patches(), cmd(NONE, 1, 1), OK, LEAVE, 1, BACK, GO, 3),
                item(m.empty, 0, 0, 0, 0, patches(), cmd(NONE, -1, -1), LEFT, DEC, 0, RIGHT, INC, 0, OK, LEAVE, 1, BACK, GO, 3)));
        return m.bytes(0);
    }

    // ---- texts ----

    /**
     * Triples of "bank:id", English, German. Banks: 2 common, 3 main menu, 4 in-game menu, 5 story.
     * %0..%9 are substitutions (MenuScreen.build), '|' a forced line break.
     */
    static final String[] TEXTS = {
        "2:1", "Language", "Sprache",
        "2:2", "Sound on?", "Ton an?",
        "2:3", "Yes", "Ja",
        "2:4", "No", "Nein",
        "2:6", "Music: off", "Musik: aus",
        "2:7", "Music: on", "Musik: an",
        "2:8", "Vibration: off", "Vibration: aus",
        "2:9", "Vibration: on", "Vibration: an",
        "2:10", "Aim guide: off", "Zielhilfe: aus",
        "2:11", "Aim guide: on", "Zielhilfe: an",
        "2:34", "Arcade!", "Arcade!",
        "2:40", "%0", "%0",
        "2:41", "%0", "%0",
        "2:62", "Classic", "Klassisch",
        "2:63", "Duel", "Duell",
        "2:64", "Swinging aim", "Pendelnder Werfer",
        "2:65", "Rapid fire", "Schnellfeuer",
        "2:66", "Hidden bubbles", "Versteckte Blasen",
        "2:67", "Shifting rows", "Wandernde Reihen",
        "2:68", "Growing board", "Wachsendes Feld",
        "2:69", "en", "de",
        "2:90", "Options", "Optionen",
        "2:128", "Round 1", "Runde 1",
        "2:129", "Round 2", "Runde 2",
        "2:130", "Final round", "Letzte Runde",
        "2:133", "1", "1",
        "2:134", "2", "2",
        "2:135", "3", "3",
        "2:136", "4", "4",
        "2:137", "5", "5",
        "2:138", "Go!", "Los!",
        "2:139", "Level clear!", "Geschafft!",
        "2:140", "Level lost", "Verloren",
        "2:145", "Planet cleared!", "Planet befreit!",
        "2:146", "Moon cleared!", "Mond befreit!",
        "2:147", "Story: %0%", "Story: %0%",
        "2:148", "Score x%0", "Punkte x%0",
        "2:149", "More shots", "Mehr Sch\u00fcsse",
        "2:150", "Fewer shots", "Weniger Sch\u00fcsse",
        "2:151", "Shifting rows", "Wandernde Reihen",
        "2:152", "Swinging aim", "Pendelnder Werfer",
        "2:153", "%0 shots", "%0 Sch\u00fcsse",
        "2:154", "Bonus!", "Bonus!",
        "2:155", "+%0", "+%0",
        "2:158", "Level up!", "Neue Stufe!",
        "2:159", "Level %0", "Stufe %0",
        "3:75", "1. %0", "1. %0",
        "3:76", "2. %1", "2. %1",
        "3:77", "3. %2", "3. %2",
        "3:78", "4. %3", "4. %3",
        "3:79", "5. %4", "5. %4",
        "3:80", "%0", "%0",
        "3:81", "%0", "%0",
        "3:82", "%0", "%0",
        "3:83", "%0", "%0",
        "3:84", "%0", "%0",
        "3:85", "%0", "%0",
        "3:86", "%0", "%0",
        "3:87", "%0", "%0",
        "3:88", "Story", "Story",
        "3:89", "Arcade", "Arcade",
        "3:91", "High scores", "Bestenliste",
        "3:92", "Help", "Hilfe",
        "3:93", "About", "Info",
        "3:94", "Exit", "Beenden",
        "3:95", "More games", "Mehr Spiele",
        "3:96", "Continue", "Weiterspielen",
        "3:97", "New story", "Neue Story",
        "3:98", "MENUS|%2 and %3 move, %5 or the %0 chooses, the %1 goes back.||GAME|%4 and %6 aim, %2 centres the aim, %5 or the %0 shoots. The %1 pauses the game.",
        "MEN\u00dcS|%2 und %3 bewegen, %5 oder die %0 w\u00e4hlt, die %1 geht zur\u00fcck.||SPIEL|%4 und %6 zielen, %2 zielt zur Mitte, %5 oder die %0 schie\u00dft. Die %1 h\u00e4lt das Spiel an.",
        "3:100", "BUBBLES", "BUBBLES",
        "3:101", "New high score!", "Neuer Rekord!",
        "3:102", "Enter your name", "Gib deinen Namen ein",
        "3:104", "left softkey", "linke Softtaste",
        "3:105", "right softkey", "rechte Softtaste",
        "3:106", "Controls", "Steuerung",
        "3:107", "How to play", "Spielregeln",
        "3:117", "BUBBLES|Version %0||A bubble shooter with a story of six planets and their moons, and an endless arcade mode.",
        "BUBBLES|Version %0||Ein Blasen-Schie\u00dfspiel mit einer Story \u00fcber sechs Planeten und ihre Monde und einem endlosen Arcade-Modus.",
        "3:175", "Shoot bubbles at the bubbles above: three or more of one colour pop, and bubbles no longer held fall. Aim with %4 and %6, shoot with %5.|Clear the board to win the round. After some shots the ceiling drops - keep the bubbles above the line.|Special bubbles: the star gives a reward, the drill bores through, the bomb blasts its neighbours, the rainbow takes any colour and the anchor holds its row.|In arcade new rows keep coming: every 10 shots the level goes up.",
        "Schie\u00df Blasen auf die Blasen oben: drei oder mehr einer Farbe platzen, und Blasen ohne Halt fallen. Ziele mit %4 und %6, schie\u00df mit %5.|R\u00e4ume das Feld, um die Runde zu gewinnen. Nach einigen Sch\u00fcssen sinkt die Decke - halte die Blasen \u00fcber der Linie.|Sonderblasen: der Stern bringt eine Belohnung, der Bohrer bohrt durch, die Bombe sprengt ihre Nachbarn, der Regenbogen passt zu jeder Farbe und der Anker h\u00e4lt seine Reihe.|Im Arcade-Modus kommen immer neue Reihen: alle 10 Sch\u00fcsse steigt die Stufe.",
        "4:46", "Bank shots", "Bandensch\u00fcsse",
        "4:47", "Drop them", "Abwerfen",
        "4:48", "Watch the ceiling", "Achte auf die Decke",
        "4:49", "Special bubbles", "Sonderblasen",
        "4:50", "Aim guide", "Zielhilfe",
        "4:51", "Moons", "Monde",
        "4:53", "Bounce the bubble off the side walls to reach hidden spots.", "Lass die Blase von den W\u00e4nden abprallen, um versteckte Stellen zu treffen.",
        "4:54", "Pop the bubbles that hold a group, and the whole group falls.", "Lass die Blasen platzen, die eine Gruppe halten, dann f\u00e4llt die ganze Gruppe.",
        "4:55", "After the par shots the ceiling drops one row. It shakes just before.", "Nach einigen Sch\u00fcssen sinkt die Decke um eine Reihe. Vorher wackelt sie.",
        "4:56", "The bomb clears its neighbours, the drill bores straight through.", "Die Bombe r\u00e4umt ihre Nachbarn ab, der Bohrer bohrt geradeaus durch.",
        "4:57", "Switch the aim guide on or off in the options.", "Schalte die Zielhilfe in den Optionen an oder aus.",
        "4:58", "Every planet has three moons. Free them all!", "Jeder Planet hat drei Monde. Befreie sie alle!",
        "4:110", "Paused", "Pause",
        "4:111", "Resume", "Weiter",
        "4:112", "Restart", "Neustart",
        "4:113", "Map", "Karte",
        "4:115", "Retry", "Nochmal",
        "4:116", "Main menu", "Hauptmen\u00fc",
        "5:60", "Choose your battle", "W\u00e4hle deinen Kampf",
        "5:120", "Bubble pirates have sealed six planets and their moons in bubbles.|Only you and your friend can shoot them free!",
        "Blasenpiraten haben sechs Planeten und ihre Monde in Blasen eingeschlossen.|Nur du und dein Freund k\u00f6nnt sie freischie\u00dfen!",
        "5:121", "Move the cursor to a planet on the map and choose it. Then pick the planet or one of its moons.",
        "Bewege den Zeiger auf der Karte zu einem Planeten und w\u00e4hle ihn. Dann nimm den Planeten oder einen seiner Monde.",
        "5:123", "CONGRATULATIONS!", "GL\u00dcCKWUNSCH!",
        "5:124", "The galaxy is free!", "Die Galaxie ist frei!",
        "5:125", "Every planet and every moon is free of bubbles. The pirates have fled - but the arcade still waits for your high score!",
        "Alle Planeten und Monde sind frei von Blasen. Die Piraten sind geflohen - aber im Arcade-Modus wartet noch ein Rekord auf dich!",
        "5:164", "Galaxy: %0% done", "Galaxie: %0% geschafft",
        "5:169", "Planet Ember", "Planet Glut",
        "5:170", "Planet Aqua", "Planet Aqua",
        "5:171", "Planet Flora", "Planet Flora",
        "5:172", "Planet Sol", "Planet Sol",
        "5:173", "Planet Frost", "Planet Frost",
        "5:174", "Planet Nebula", "Planet Nebel",
    };

    /**
     * The header holds the language count and a 0 byte, then for each language the byte 6 followed
     * by six writeUTF strings: five name slots and the loading text.
     */
    static void writeTexts(String dir) throws Exception {
        ByteArrayOutputStream hdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(hdr);
        h.writeByte(LANGUAGES.length);
        h.writeByte(0);
        // Indexed by language, so it needs at least as many entries as LANGUAGES.
        String[] loading = {"Loading...", "Lade..."};
        for (int l = 0; l < LANGUAGES.length; l++) {
            h.writeByte(6);
            // There are always five name slots: unused ones are empty strings, and names beyond
            // the fifth would be dropped.
            for (int i = 0; i < 5; i++) h.writeUTF(i < LANGUAGES.length ? LANGUAGES[i] : "");
            h.writeUTF(loading[l]);
        }
        Png.write(dir, "hdr", hdr.toByteArray());
        // Banks 2 to 5 for each language, which makes eight files with two languages.
        for (int l = 0; l < LANGUAGES.length; l++) {
            for (int bank = 2; bank <= 5; bank++) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(out);
                int n = 0;
                // The first pass only counts the bank's entries, so that the count can be written
                // as a short before them.
                for (int i = 0; i < TEXTS.length; i += 3) if (TEXTS[i].startsWith(bank + ":")) n++;
                d.writeShort(n);
                for (int i = 0; i < TEXTS.length; i += 3) {
                    if (!TEXTS[i].startsWith(bank + ":")) continue;
                    // substring(2) skips a single-digit bank and its colon, so "3:175" gives id
                    // 175; the id is written as a short before its UTF string.
                    d.writeShort(Integer.parseInt(TEXTS[i].substring(2)));
                    // Column 1 + l holds English for language 0 and German for language 1,
                    // matching the order of LANGUAGES.
                    d.writeUTF(TEXTS[i + 1 + l]);
                }
                // The file is named text<language>_<bank>.bin; for example, text1_3.bin holds the
                // German main menu bank.
                Png.write(dir, "text" + l + "_" + bank + ".bin", out.toByteArray());
            }
        }
    }
}
