/*
 * Produces the uncompressed sample bytes of one TIFF image. The constructor fixes the geometry
 * from the image's tags. The first call to getRawSamples or writeTo runs decodeImage, which fills
 * buf, bufoff and buflen from the strips and interleaves planar data; later calls reuse that
 * result. decompressStrip and decompressAll return null here, which means the stored bytes are
 * used as they are.
 */
package org.galteza.tiff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ImageDecoder {

    protected final TiffImage img;
    protected byte[] buf;
    protected int bufoff;
    protected int buflen;
    protected final int numcomp, bitcomp, width, height, rowlen, rowsperstrip;
    // A pixel is px bytes; without its alpha, the last sample, keep of them are left
    private final int px, keep;
    protected boolean noalpha;
    protected boolean planes;
    
    public ImageDecoder(TiffImage img) throws IOException {
        this.img = img;
        
        numcomp = img.getNumComponents();
        bitcomp = img.getBitsPerComponent();

        width = img.getIntTag("ImageWidth");        
        height = img.getIntTag("ImageLength");
        planes = (img.getIntTag("PlanarConfiguration") == 2 && numcomp > 1); 
        rowsperstrip = img.getIntTag("RowsPerStrip");
        // Bytes per row, rounded up to whole bytes; for example, width 10 with one 1-bit component
        // gives ceil(1.25) = 2.
        rowlen = (int)Math.ceil(width * numcomp * bitcomp /8f);
        // For example, 4 components of 8 bits give px 4 and keep 3. Below one byte per pixel, px
        // is clamped to 1 and keep stays 1.
        px = Math.max(1, (numcomp * bitcomp) >> 3);
        keep = px - (bitcomp >> 3);
        
        buf = null;
    }

    private void decodeImage() throws IOException {
        if (buf == null) {
            int tilewidth[] = img.getIntArrayTag("TileWidth");
            if (tilewidth != null) {
                decodeTiles();
            }
            else {
                readStrips();
            }
        }
        if (planes) {
            // Interleave the separate sample planes into one value per component per pixel
            byte[] nbuf = new byte[buflen]; 
            for (int n=0;n<buflen;n++) {
                // With 6 bytes and 3 components, the planes R0 R1 G0 G1 B0 B1 go to indexes
                // 0,3,1,4,2,5, which gives R0 G0 B0 R1 G1 B1.
                nbuf[((n*numcomp) % nbuf.length)+(n / (nbuf.length / numcomp))] = buf[bufoff+n];
            }
            buf = nbuf;
            bufoff = 0;
            // Clearing planes stops a later call from interleaving the already interleaved buffer
            // a second time.
            planes = false;
        }
    }

    private void decodeTiles() throws IOException {
        throw new IOException("TIFF: Tiled images currently unsupported");
    }

    private void readStrips() throws IOException {
        int offset[] = img.getIntArrayTag("StripOffsets");
        int len[] = img.getIntArrayTag("StripByteCounts");
        if (offset.length == 1) {
            // For a single strip, decompressStrip is tried first with the full size rowlen *
            // height. decompressAll then runs on its output, or on the stored bytes if it returned
            // null. If both return null, buf points into the reader's own buffer at the strip's
            // offset, with no copy.
            byte[] decomp = decompressStrip(img.tiff.reader.getBuffer(), offset[0], len[0], rowlen * height);
            if (decomp == null) {
                buf = decompressAll(img.tiff.reader.getBuffer(), offset[0], len[0]);
                if (buf == null) {
                    buf = img.tiff.reader.getBuffer();
                    bufoff = offset[0];
                    buflen = len[0];
                }
            }
            else {
                buf = decompressAll(decomp, 0, decomp.length);
                if (buf == null) {
                    buf = decomp;
                    bufoff = 0;
                    buflen = buf.length;
                }
            }
        }
        else {
            ByteArrayOutputStream out = new ByteArrayOutputStream(rowlen * height);
            for (int i=0,m=height;i<offset.length;i++) {
                // m counts the rows still to come, so the expected size of the last strip is
                // trimmed; for example, height 10 with 4 rows per strip expects 4, 4 and 2 rows.
                byte[] decomp = decompressStrip(img.tiff.reader.getBuffer(), offset[i], len[i], Math.min(rowsperstrip,m) * rowlen);
                if (decomp == null) {
                    out.write(img.tiff.reader.getBuffer(), offset[i], len[i]);
                }
                else {
                    out.write(decomp, 0, decomp.length);
                }
                m-=rowsperstrip;
            }
            byte[] abuf = out.toByteArray();
            buf = decompressAll(abuf, 0, abuf.length);
            if (buf == null) {
                buf = abuf;
                bufoff = 0;
                buflen = buf.length;
            }
        }
    }

    public void setNoAlpha(boolean noalpha) {
        // Has no effect unless the image has an ExtraSamples tag.
        this.noalpha = noalpha && img.hasAlphaChannel();
    }

    public byte[] getRawSamples() throws IOException {
        decodeImage();
        // When the buffer holds exactly the sample data and nothing is dropped, the decoder's own
        // array is returned, so callers share it.
        if (!noalpha && bufoff == 0 && buflen == buf.length) {
            return buf;
        }
        byte[] ndata = new byte[ (noalpha ? (buflen/px)*keep : buflen) ];
        if (noalpha) {
            // Copies the first keep bytes of each px-byte pixel; for example, 8 bytes with px 4
            // and keep 3 give 6 bytes.
            for (int i=bufoff;i<bufoff+buflen;i+=px) {
                System.arraycopy(buf, i, ndata, ((i-bufoff)/px)*keep, keep);
            }
            return ndata;
        }
        else {
            System.arraycopy(buf, bufoff, ndata, 0, buflen);
            return ndata;
        }
    }
            
    public void writeTo(OutputStream out) throws IOException {
        decodeImage();
        if (noalpha) {
            // Uses the same per-pixel striding as getRawSamples, but writes straight to the stream
            // instead of building an array.
            for (int i=0;i<buflen;i+=px) {
                out.write(buf, bufoff + i, keep);
            }
        }
        else {
            out.write(buf, bufoff, buflen);
        }
    }

    protected byte[] decompressStrip(byte[] strip, int offset, int len, int uncompressedLen) throws IOException {
        return null;
    }
    
    protected byte[] decompressAll(byte[] data, int offset, int len) throws IOException {
        return null;
    }
}
