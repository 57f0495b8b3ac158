import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Resources from the jar, byte order helpers and the record stores. All static.
 */
final class ResourceReader
{
    private static MIDlet midlet;

    static void init(MIDlet m)
    {
        midlet = m;
    }

    private static InputStream open(String name)
    {
        return (midlet != null ? midlet.getClass() : ResourceReader.class).getResourceAsStream(name);
    }

    /**
     * The whole resource, or null when it is absent.
     */
    static byte[] readBytes(String name)
    {
        InputStream in = null;
        try {
            in = open(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int count;
            // One read may return fewer bytes than asked, so read to the end.
            while ((count = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, count);
            }
            return out.toByteArray();
        } catch (Exception e) {
            // A read error gives null, the same as an absent resource.
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Length in bytes of the resource, -1 when it is absent.
     */
    static int getResourceLength(String name)
    {
        // The whole resource is read just to measure it.
        byte[] data = readBytes(name);
        return data == null ? -1 : data.length;
    }

    private static void close(InputStream in)
    {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {}
        }
    }

    static Image loadImage(String name)
    {
        byte[] data = readBytes(name);
        if (data == null) {
            return null;
        }
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Signed 16-bit value at pos.
     */
    static short readShort(byte[] data, int pos, boolean littleEndian)
    {
        if (littleEndian) {
            // The high byte is sign-extended: 0x34, 0x12 read little-endian give 0x1234; a high
            // byte of 0xFF gives a negative value.
            return (short) ((data[pos] & 0xff) | (data[pos + 1] << 8));
        }
        return (short) ((data[pos] << 8) | (data[pos + 1] & 0xff));
    }

    // big-endian, as readShort(data, pos, false) reads it
    static void writeShort(byte[] data, int pos, int value)
    {
        // Only the low 16 bits of value are stored.
        data[pos] = (byte) (value >> 8);
        data[pos + 1] = (byte) value;
    }

    // big-endian
    static void writeInt(byte[] data, int pos, int value)
    {
        data[pos] = (byte) (value >> 24);
        data[pos + 1] = (byte) (value >> 16);
        data[pos + 2] = (byte) (value >> 8);
        data[pos + 3] = (byte) value;
    }

    static int readInt(byte[] data, int pos)
    {
        // The first byte needs no mask, since its sign bits are shifted out of the way.
        return (data[pos] << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
    }

    /**
     * Start of a level record in levels.bin: the table entry at byte index, an unsigned 16-bit
     * offset from the start of the file.
     */
    static int findOffset(byte[] data, int index, boolean littleEndian)
    {
        // Masked to 0..65535: bytes 0xFF 0xFE big-endian give 65534, not -2.
        return readShort(data, index, littleEndian) & 0xffff;
    }

    /**
     * Stores data[0..len) as the one record of store name. False on failure.
     */
    static boolean saveRecord(String name, byte[] data, int len)
    {
        RecordStore rs = null;
        boolean ok = false;
        try {
            // Creates the store when absent.
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, len);
            } else {
                // Later saves overwrite record 1, the first record added to the store.
                rs.setRecord(1, data, 0, len);
            }
            ok = true;
        } catch (Exception e) {
        } finally {
            // Closed on every path, including failure.
            close(rs);
        }
        return ok;
    }

    /**
     * The one record of store name, or null when there is none.
     */
    static byte[] loadRecord(String name)
    {
        RecordStore rs = null;
        byte[] data = null;
        try {
            // false, so an absent store is not created: it throws and null comes back.
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(1);
            }
        } catch (Exception e) {
            data = null;
        } finally {
            close(rs);
        }
        return data;
    }

    private static void close(RecordStore rs)
    {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {}
        }
    }
}
