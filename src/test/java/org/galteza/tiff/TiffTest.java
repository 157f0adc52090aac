/*
 * Checks the Tiff reader against images whose samples are known in advance. writeTiff has
 * ImageIO's TIFF writer produce a two-page file from pattern in a chosen compression. assertReads
 * decodes each page with Tiff and TiffImage and compares size, bit depth and raw samples with what
 * samples packs from the same pattern. A second test builds one little-endian IFD by hand,
 * checking that BYTE, FLOAT and DOUBLE entries before the image tags do not disturb reading and
 * that the XMP packet comes back intact.
 */
package org.galteza.tiff;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.Test;

public class TiffTest {

    /** Two pages, each a different pattern, written by the JDK's TIFF writer. */
    private static byte[] writeTiff(String compression, int type) throws Exception {
        // Takes the first registered TIFF writer; next() throws if there is none.
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bos);
        w.setOutput(out);
        ImageWriteParam p = w.getDefaultWriteParam();
        // Null leaves the writer's default compression in place.
        if (compression != null) {
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionType(compression);
        }
        // A write sequence puts both pages in one file; setOutput must come before it, and
        // endWriteSequence finishes it.
        w.prepareWriteSequence(null);
        for (int page = 0; page < 2; page++) {
            w.writeToSequence(new IIOImage(pattern(type, page), null, null), p);
        }
        w.endWriteSequence();
        // Closing flushes the cached stream into bos before its bytes are taken.
        out.close();
        return bos.toByteArray();
    }

    private static BufferedImage pattern(int type, int page) {
        // Page 1 is one pixel wider than page 0 (38 against 37), so a reader that mixes up pages
        // fails the width check.
        BufferedImage im = new BufferedImage(37 + page, 11, type);
        // A pixel is white when (x*7 + y*3 + page) % 5 < 2 and otherwise gets a colour from x and
        // y: at x=0, y=0 on page 0 the sum is 0, so white; at x=1 it is 7 % 5 = 2, so colour
        // 0x0b0503.
        for (int y = 0; y < im.getHeight(); y++)
            for (int x = 0; x < im.getWidth(); x++)
                im.setRGB(x, y, ((x * 7 + y * 3 + page) % 5 < 2) ? 0xffffff : (x * 0x0b0503 + y * 0x170000));
        return im;
    }

    /**
     * The samples as TiffImage.getRawSamples lays them out: rows of packed components, 0 white
     * where the photometric interpretation is WhiteIsZero.
     */
    private static byte[] samples(BufferedImage im, int bits, boolean whiteIsZero) {
        int comps = im.getRaster().getNumBands(), w = im.getWidth();
        // Each row starts on a byte boundary: a 37-pixel 1-bit row takes (37+7)/8 = 5 bytes, and a
        // 38-pixel RGB 8-bit row takes 114.
        int rowBytes = (w * comps * bits + 7) / 8;
        byte[] b = new byte[rowBytes * im.getHeight()];
        for (int y = 0; y < im.getHeight(); y++)
            for (int x = 0; x < w; x++)
                for (int c = 0; c < comps; c++) {
                    int v = im.getRaster().getSample(x, y, c);
                    // For WhiteIsZero each value is inverted within its bit depth; a 1-bit 1
                    // becomes 0.
                    if (whiteIsZero) v = (1 << bits) - 1 - v;
                    int bit = (x * comps + c) * bits;
                    // Components are packed from the high bit down: with 1-bit samples, x=3 has
                    // bit offset 3 and lands at shift 8-1-3 = 4; with 8-bit samples the shift is
                    // always 0.
                    b[y * rowBytes + bit / 8] |= v << (8 - bits - bit % 8);
                }
        return b;
    }

    private static void assertReads(String compression, int type, int bits) throws Exception {
        Tiff tiff = new Tiff(writeTiff(compression, type));
        assertEquals(2, tiff.getNumImages());
        for (int page = 0; page < 2; page++) {
            TiffImage im = tiff.getImage(page);
            BufferedImage expected = pattern(type, page);
            assertEquals(expected.getWidth(), im.getWidth());
            assertEquals(expected.getHeight(), im.getHeight());
            assertEquals(bits, im.getBitsPerComponent());
            // The photometric value read from the file decides whether the expected samples are
            // inverted.
            assertArrayEquals(compression + " page " + page, samples(expected, bits, im.getPhotoMetric() == 0), im.getRawSamples());
        }
    }

    @Test
    public void readsTwoPageImagesInEachCompression() throws Exception {
        assertReads(null, BufferedImage.TYPE_3BYTE_BGR, 8);
        assertReads("LZW", BufferedImage.TYPE_3BYTE_BGR, 8);
        assertReads("PackBits", BufferedImage.TYPE_BYTE_GRAY, 8);
        assertReads("Deflate", BufferedImage.TYPE_3BYTE_BGR, 8);
        // CCITT compression only handles bilevel images, so these three cases use TYPE_BYTE_BINARY
        // and expect one bit per component.
        assertReads("CCITT RLE", BufferedImage.TYPE_BYTE_BINARY, 1);
        assertReads("CCITT T.4", BufferedImage.TYPE_BYTE_BINARY, 1);
        assertReads("CCITT T.6", BufferedImage.TYPE_BYTE_BINARY, 1);
    }

    @Test
    public void tagsAfterByteFloatAndDoubleTagsAreReadAndXmpIsKept() throws Exception {
        // one IFD: a BYTE, a DOUBLE and a FLOAT tag before the image's own tags, then an XMP packet
        byte[] xmp = "<x:xmpmeta/>".getBytes("UTF-8");
        // Header: II for little-endian, the TIFF magic 42 and the first IFD at offset 8; an IFD of
        // 2 + 11*12 + 4 = 138 bytes ends at 146, before the data placed at 200, 220 and 230.
        ByteBuffer b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        // Each row is tag, field type and count; the standard tags that follow are width, height,
        // bits per sample, compression, photometric interpretation, strip offsets, strip byte
        // counts and XMP.
        short[][] entries = {
            {0x7FF0, 1, 1},                // private BYTE tag
            {0x7FF1, 12, 1},                // DOUBLE, value at an offset
            {0x7FF2, 11, 1},                // FLOAT, inline
            {0x0100, 3, 1}, {0x0101, 3, 1}, {0x0102, 3, 1}, {0x0103, 3, 1},
            {0x0106, 3, 1}, {0x0111, 4, 1}, {0x0117, 4, 1}, {0x02BC, 1, (short) xmp.length},
        };
        // In entry order: 7 for the BYTE tag, offset 200 for the DOUBLE, the bits of float 1.0,
        // width 3, height 2, 8 bits, no compression, photometric 1, a strip at 220 of 6 bytes, and
        // XMP at 230.
        int[] values = {7, 200, 0x3f800000, 3, 2, 8, 1, 1, 220, 6, 230};
        b.putShort((short) entries.length);
        for (int i = 0; i < entries.length; i++) {
            b.putShort(entries[i][0]).putShort(entries[i][1]).putInt(entries[i][2]).putInt(values[i]);
        }
        // A zero next-IFD offset ends the chain, so the file holds one image.
        b.putInt(0);
        b.position(220).put(new byte[] {10, 20, 30, 40, 50, 60});
        b.position(230).put(xmp);

        TiffImage im = new Tiff(b.array()).getImage(0);
        assertEquals(3, im.getWidth());
        assertEquals(2, im.getHeight());
        // 3 by 2 pixels at 8 bits with one sample each gives the six bytes stored at 220.
        assertArrayEquals(new byte[] {10, 20, 30, 40, 50, 60}, im.getRawSamples());
        assertArrayEquals(xmp, im.getXMPMetaData());
    }
}
