/*
 * Exercises utility classes of this package one behaviour at a time. runMain captures stdout while
 * the main methods of MethodString and SparseArray run. The remaining tests cover OrderedMap key
 * order, reading and writing bit fields, ByteBuffer equality in a hash set, ClosableBinaryHeap's
 * closed clone, MetaString.wrap, Queue growth and unpop, and PaintMixer colour spaces.
 */
package org.galteza.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class UtilTest {

    /**
     * Runs c's static main by reflection with System.out redirected into a UTF-8 buffer, restores
     * it in finally, and returns what was printed.
     */
    static String runMain(Class c, String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            // The cast to Object passes args as the single String[] parameter instead of spreading
            // it as varargs; the null target works because main is static.
            c.getMethod("main", String[].class).invoke(null, (Object) args);
        } finally {
            System.setOut(old);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void methodStringMainBuildsTheObjectItNames() throws Exception {
        // The output is Rectangle's own toString, so main built the object from these four
        // numbers.
        assertEquals("java.awt.Rectangle[x=1,y=2,width=3,height=4]",
                runMain(MethodString.class, "java.awt.Rectangle(1,2,3,4)").trim());
    }

    @Test
    public void sparseArrayMainChecksItsKeys() throws Exception {
        // its labels are hidden strings, so each line ends with the count it printed:
        // the size of the clone, then the length of keyArray()
        String[] lines = runMain(SparseArray.class).trim().split("\n");
        assertEquals(2, lines.length);
        // The count is taken as the last four characters of the second line; the first line must
        // end the same way, so both counts agree.
        String size = lines[1].substring(lines[1].length() - 4);
        assertTrue(lines[0].endsWith(size));
        assertTrue(Integer.parseInt(size.trim()) > 1000);
    }

    @Test
    public void orderedMapRenamesInPlaceAndForgetsRemovedKeys() {
        OrderedMap m = new OrderedMap();
        m.put("a", "1");
        m.put("b", "2");
        m.put("c", "3");
        // replace renames b to B in its own slot and sets the new value; an absent key gives
        // false.
        assertTrue(m.replace("b", "B", "20"));
        assertEquals(Arrays.asList("a", "B", "c"), new ArrayList(m.keySet()));
        assertEquals("20", m.get("B"));
        assertNull(m.get("b"));
        assertFalse(m.replace("x", "y", "z"));

        // A removed key, and later a cleared one, must take a fresh put with no stale lookup left
        // behind.
        m.remove("a");
        m.put("a", "4");
        assertEquals("4", m.get("a"));
        m.clear();
        m.put("c", "5");
        assertEquals("5", m.get("c"));
        m.put("d", "6");
        // After clear the order is c, d; removing the first entry through the iterator drops c, so
        // putting c again appends it after d.
        java.util.Iterator i = m.entrySet().iterator();
        i.next();
        i.remove();
        m.put("c", "7");
        assertEquals(Arrays.asList("d", "c"), new ArrayList(m.keySet()));

        // The copy constructor keeps the insertion order.
        Map copy = new OrderedMap(m);
        assertEquals(Arrays.asList("d", "c"), new ArrayList(copy.keySet()));
    }

    @Test
    public void bitFieldsComeInTheOrderAsked() throws Exception {
        byte[] data = { (byte) 0xAB, (byte) 0xCD };
        // true reads the high bits first: from 0xAB 0xCD it gives 0xA, then B and C as 0xBC.
        BitStreamInputStream msb = new BitStreamInputStream(new java.io.ByteArrayInputStream(data), true);
        msb.setBitFieldSize(4);
        assertEquals(0xA, msb.readBitField());
        msb.setBitFieldSize(8);
        assertEquals(0xBC, msb.readBitField());
        // Without the flag, the low bits come first: the low nibble 0xB, then the leftover A as
        // the low bits with D from 0xCD above them, giving 0xDA.
        BitStreamInputStream lsb = new BitStreamInputStream(new java.io.ByteArrayInputStream(data));
        lsb.setBitFieldSize(4);
        assertEquals(0xB, lsb.readBitField());
        lsb.setBitFieldSize(8);
        assertEquals(0xDA, lsb.readBitField());
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        BitStreamOutputStream bits = new BitStreamOutputStream(packed);
        // Filled from the high bit, 000, 111 and 00 make one byte 00011100, that is 0x1C; the
        // value -1 supplies three 1 bits.
        bits.write(0, 3);
        bits.write(-1, 3);
        bits.write(0, 2);
        assertEquals(0x1C, packed.toByteArray()[0] & 0xff);
    }

    @Test
    public void equalByteBuffersFindEachOtherInAHashSet() {
        java.util.Set<ByteBuffer> set = new java.util.HashSet<ByteBuffer>();
        // This is the package's own ByteBuffer: one built from a string and one over bytes 1 to 2
        // of "xab" both hold "ab", so equals and hashCode must agree.
        set.add(new ByteBuffer("ab"));
        assertTrue(set.contains(new ByteBuffer("xab".getBytes(), 1, 2)));
    }

    @Test
    public void aClosedMapHoldsOnlyItsKeys() {
        ClosableBinaryHeap heap = new ClosableBinaryHeap();
        // Keys are put out of order; the closed clone answers lookups as a LongMap.
        for (long key : new long[] { 19, 9, 52, 16, 34, 28, 41 }) heap.put(key, "v" + key);
        LongMap closed = heap.getClosedClone();
        assertTrue(closed.containsKey(28));
        assertEquals("v28", closed.get(28));
        // Keys that were never put, 0 and the lowest long among them, must be absent.
        assertFalse(closed.containsKey(0));
        assertFalse(closed.containsKey(Long.MIN_VALUE));
    }

    @Test
    public void wrapBreaksAtTheLastSpaceAndAWordLongerThanTheWidthAtTheWidth() {
        // At width 10, "short words" is 11 characters, so the break falls after "short", while
        // "words here" fits in exactly 10.
        assertEquals("short\nwords here\nand there", MetaString.wrap("short words here and there", 10, ""));
        // "abcdefgh" has no space within 5 characters, so it is cut at 5 and "fgh" carries on.
        assertEquals("abcde\nfgh\nij", MetaString.wrap("abcdefgh ij", 5, ""));
    }

    @Test
    public void aQueueWhoseHeadWentRoundGrowsInOrder() {
        Queue q = new Queue();
        // Twenty push and pop pairs move the head forward before the 17 pushes that follow make
        // the queue grow.
        for (int i = 0; i < 20; i++) {
            q.push("x");
            q.pop();
        }
        for (int i = 0; i < 17; i++) q.push(i);
        Object[] all = q.toArray(new Object[0]);
        assertEquals(17, all.length);
        assertEquals(0, all[0]);
        assertEquals(16, all[16]);
        Queue fresh = new Queue();
        fresh.push("b");
        // unpop puts "a" at the front, ahead of "b".
        fresh.unpop("a");
        assertEquals("a", fresh.pop());
        assertEquals("b", fresh.pop());
        // Sixteen pushes into the emptied queue fill it, so unpop throws and the size stays 16,
        // whereas push in the first queue went on to 17.
        for (int i = 0; i < 16; i++) fresh.push(i);
        try {
            fresh.unpop("full");
            fail("a full queue took one more");
        } catch (ArrayIndexOutOfBoundsException e) {
            assertEquals(16, fresh.size());
        }
    }

    @Test
    public void aGradientBetweenTwoColoursOfOneSpaceStaysInIt() {
        java.awt.color.ColorSpace gray = java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_GRAY);
        java.awt.Color black = new java.awt.Color(gray, new float[] { 0 }, 1), white = new java.awt.Color(gray, new float[] { 1 }, 1);
        // The midpoint of a gradient from gray 0 to gray 1, both fully opaque.
        java.awt.Color mid = PaintMixer.getColorAt(new java.awt.GradientPaint(0, 0, black, 1, 1, white), 0.5);
        assertSame(gray, mid.getColorSpace());
        assertEquals(255, mid.getAlpha());
    }
}
