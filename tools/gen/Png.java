/*
 * Builds PNG images with one palette index per pixel, and a flat binary palette table, as
 * in-memory byte arrays. indexed writes the signature, then the chunks IHDR, PLTE, an optional
 * tRNS, IDAT and IEND in that order, and chunk frames each one with its length and CRC. palBin
 * does not touch the PNG code, and write saves whatever array it is given to dir/name.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Writes indexed (colour type 3) PNG files and pal.bin palette files for the data generator. */
final class Png {
    private Png() {}

    /**
     * An 8-bit indexed PNG. rgb holds 3 bytes a palette entry; transparent lists indices (first
     * ones) that get alpha 0 in a tRNS chunk, or 0 for none. pixels is w*h palette indices.
     */
    static byte[] indexed(int w, int h, byte[] pixels, int[] rgb, int transparent) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream hdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(hdr);
        hd.writeInt(w);
        hd.writeInt(h);
        // Bit depth 8 and colour type 3 (indexed), then zero for the compression, filter and
        // interlace methods.
        hd.write(new byte[] {8, 3, 0, 0, 0});
        chunk(d, "IHDR", hdr.toByteArray());
        byte[] plte = new byte[rgb.length * 3];
        for (int i = 0; i < rgb.length; i++) {
            // Each int is read as 0xRRGGBB; the casts keep only the low byte of each shift, so
            // bits above 24 are dropped.
            plte[i * 3] = (byte) (rgb[i] >> 16);
            plte[i * 3 + 1] = (byte) (rgb[i] >> 8);
            plte[i * 3 + 2] = (byte) rgb[i];
        }
        chunk(d, "PLTE", plte);
        if (transparent > 0) {
            // The all-zero bytes give alpha 0 to palette entries 0 through transparent-1, and
            // later entries stay opaque.
            chunk(d, "tRNS", new byte[transparent]);
        }
        // Each scanline needs a leading filter byte, left at 0 for no filter; with w=4 and h=2,
        // raw is 10 bytes and row 1's pixels start at offset 6.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
        }
        Deflater def = new Deflater(9);
        def.setInput(raw);
        def.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!def.finished()) {
            // deflate returns how many bytes it filled, so only those are copied, and looping
            // until finished drains output longer than the buffer.
            z.write(buf, 0, def.deflate(buf));
        }
        chunk(d, "IDAT", z.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** pal.bin: 4 bytes, LE16 row size (3 x colours), 2 bytes, then the rows of RGB. */
    static byte[] palBin(int[][] rows) {
        // Row size is taken from the first row, so an empty rows array throws here.
        int size = rows[0].length * 3;
        byte[] out = new byte[8 + size * rows.length];
        // Bytes 0-3 and 6-7 stay zero, and the size is stored little-endian in bytes 4 and 5.
        out[4] = (byte) size;
        out[5] = (byte) (size >> 8);
        int p = 8;
        for (int r = 0; r < rows.length; r++) {
            for (int i = 0; i < rows[r].length; i++) {
                out[p++] = (byte) (rows[r][i] >> 16);
                out[p++] = (byte) (rows[r][i] >> 8);
                out[p++] = (byte) rows[r][i];
            }
        }
        return out;
    }

    static void write(String dir, String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(dir + "/" + name);
        f.write(data);
        f.close();
    }
}
