/*
 * Checks ResourceReader's byte-order helpers, resource loading and record store wrappers. Record
 * stores are moved to memory and init(null) is called once, before any test runs. Shorts and ints
 * are written into a buffer at an offset and read back; the expected raw bytes pin the byte order.
 * The record tests use their own store names, so they do not depend on each other's data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceReaderTest {

    @BeforeClass
    public static void recordStoresInMemory() {
        GameHarness.recordStoresInMemory();
        ResourceReader.init(null);
    }

    @Test
    public void shortsRoundTripBigEndianWithSign() {
        byte[] b = new byte[8];
        // The values span the signed 16-bit range. -1, -32768 and -300 must come back negative,
        // which shows readShort sign-extends.
        int[] values = {0, 1, 'Z', 0x1234, 32767, -1, -32768, -300};
        for (int i = 0; i < values.length; i++) {
            ResourceReader.writeShort(b, 2, values[i]);
            assertEquals(values[i], ResourceReader.readShort(b, 2, false));
        }
        // 0xfffe written as an int reads back as -2. Cast to char it is 0xfffe again.
        ResourceReader.writeShort(b, 0, 0xfffe);
        assertEquals(-2, ResourceReader.readShort(b, 0, false));
        assertEquals((char) 0xfffe, (char) ResourceReader.readShort(b, 0, false));
    }

    @Test
    public void littleEndianShorts() {
        // With the little-endian flag, bytes 0x34, 0x12 read as 0x1234; without it they read as
        // 0x3412. Bytes 0xff, 0x80 little-endian form 0x80ff, which is -32513 as a signed short.
        byte[] b = {0x34, 0x12, (byte) 0xff, (byte) 0x80};
        assertEquals(0x1234, ResourceReader.readShort(b, 0, true));
        assertEquals(0x3412, ResourceReader.readShort(b, 0, false));
        assertEquals(-32513, ResourceReader.readShort(b, 2, true));
    }

    @Test
    public void intsRoundTrip() {
        byte[] b = new byte[6];
        // 0x80ff7f01 mixes bytes with and without the high bit, so sign extension while assembling
        // the int would show. Writing 0x01020304 at offset 0 gives bytes 1, 2, 3, 4, high byte
        // first.
        int[] values = {0, 700000, -1, Integer.MIN_VALUE, Integer.MAX_VALUE, 0x80ff7f01};
        for (int i = 0; i < values.length; i++) {
            ResourceReader.writeInt(b, 1, values[i]);
            assertEquals(values[i], ResourceReader.readInt(b, 1));
        }
        ResourceReader.writeInt(b, 0, 0x01020304);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, new byte[] {b[0], b[1], b[2], b[3]});
    }

    @Test
    public void findOffsetReadsUnsignedLittleEndianTable() {
        // entries for index 0, 1, 2 (byte positions 0, 2, 4)
        byte[] data = {6, 0, (byte) 0x40, (byte) 0x9c, (byte) 0xff, (byte) 0xff};
        // Unlike readShort, findOffset returns unsigned values: 0x40, 0x9c gives 0x9c40 = 40000,
        // and 0xff, 0xff gives 65535 rather than -1.
        assertEquals(6, ResourceReader.findOffset(data, 0, true));
        assertEquals(40000, ResourceReader.findOffset(data, 2, true));
        assertEquals(65535, ResourceReader.findOffset(data, 4, true));
    }

    @Test
    public void readsWholeResourceOrNull() throws Exception {
        // The test's own class file serves as a resource of known content over 1024 bytes.
        // readBytes must return all of it and getResourceLength its size. A missing name gives
        // null or -1, and loadImage gives null.
        String name = "/ResourceReaderTest.class";
        InputStream in = ResourceReaderTest.class.getResourceAsStream(name);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) {
            expected.write(c);
        }
        in.close();
        assertTrue(expected.size() > 1024);
        assertArrayEquals(expected.toByteArray(), ResourceReader.readBytes(name));
        assertEquals(expected.size(), ResourceReader.getResourceLength(name));
        assertNull(ResourceReader.readBytes("/no_such_file"));
        assertEquals(-1, ResourceReader.getResourceLength("/no_such_file"));
        assertNull(ResourceReader.loadImage("/no_such_file.png"));
    }

    @Test
    public void recordRoundTripAndOverwrite() {
        byte[] data = {1, 2, 3, 4, 5};
        // Only the first count bytes are stored, here 3 of 5. A second save to the same store
        // leaves just the new two bytes on load.
        assertTrue(ResourceReader.saveRecord("rrTest", data, 3));
        assertArrayEquals(new byte[] {1, 2, 3}, ResourceReader.loadRecord("rrTest"));
        assertTrue(ResourceReader.saveRecord("rrTest", new byte[] {9, 8}, 2));
        assertArrayEquals(new byte[] {9, 8}, ResourceReader.loadRecord("rrTest"));
    }

    @Test
    public void missingStoreGivesNull() {
        // A store that was never saved loads as null.
        assertNull(ResourceReader.loadRecord("rrMissing"));
    }
}
