/*
 * Reduces an image to an indexed palette of at most 256 colors using median cut over 16-bit
 * quantized colors. A constructor loads pixels and counts each quantized color in a histogram.
 * convert then sorts the distinct colors into boxes and splits boxes until the requested count is
 * reached or no box can be split. buildPalette averages each box into one palette entry, and
 * createImage2 maps every pixel through that palette. convert should run once per instance,
 * because buildPalette overwrites the histogram counts with palette numbers.
 */
package org.galteza.graph.output;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.IOException;

class ColorQuantizer {

    /**
     * Upper bound on boxes and palette entries; palette indices are stored as single bytes.
     */
    static final int MAX_COLORS = 256;
    /**
     * One slot for every value colorIndex can return: one opacity bit plus 15 color bits.
     */
    static final int HISTOGRAM_SIZE = 1 << 16;
    /**
     * Pixel count per quantized color until buildPalette rewrites each used slot with its palette
     * entry number.
     */
    private int[] histogram;
    /**
     * Distinct quantized colors; each box owns the contiguous range start..end of this array.
     */
    private int[] indexMap;
    private Box[] boxes;
    private int[] pixels;
    private int width,height;
    private IndexColorModel colorModel;
    
    /**
     * getWidth and getHeight return -1 while the size is not yet known, so an image that is not
     * yet loaded is rejected here rather than waited for.
     */
    public ColorQuantizer(Image image,Color background) throws IOException,InterruptedException {
        ImageObserver observer = new ConverterImageObserver();
        width = image.getWidth(observer);
        height = image.getHeight(observer);
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Width or Height not yet defined!");
        }
        pixels = new int[width * height];
        // The pixels arrive as packed ARGB ints, one row after another, width entries per row.
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0,width);
        if(!grabber.grabPixels()) {
            throw new IOException("Grabber returned false: " + grabber.status());
        }
        
        histogram = new int[HISTOGRAM_SIZE];
        
        // Partly transparent pixels are blended over the background and made fully opaque; fully
        // transparent and fully opaque pixels keep their values.
        if (background != null) {
            int rbg = background.getRed();
            int gbg = background.getGreen();
            int bbg = background.getBlue();
            for(int i=0;i<(width * height);i++) {
                int pixel = pixels[i];
                int a = (pixel >> 24) & 0xff;
                if (a != 0 && a != 255) {
                    int r = pixel & 0x00ff0000;
                    int g = pixel & 0x0000ff00;
                    int b = pixel & 0x000000ff;
                    
                    // Blends toward the pixel by alpha/256; for example red 200 at alpha 128 over
                    // background red 0 gives 0 + (200*128 >> 8) = 100.
                    r = rbg + (((((r >> 16) & 0xff) - rbg) * a) >> 8);
                    g = gbg + (((((g >> 8) & 0xff) - gbg) * a) >> 8);
                    b = bbg + (((b & 0xff) - bbg) * a >> 8);
                    pixels[i] = (0xff000000 | (r << 16) | (g << 8) | b);
                }
            }
        }
        
        for (int i=0;i<(width * height);i++) {
            int index = colorIndex(pixels[i]);
            histogram[index]++;
        }
    }
    
    
    /**
     * Keeps a reference to the caller's array and does no background blending; the array must hold
     * at least width*height entries.
     */
    public ColorQuantizer(int[] pixels,int width,int height) {
        
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        
        histogram = new int[HISTOGRAM_SIZE];
        
        for(int i=0;i<(width * height);i++) {
            int index = colorIndex(this.pixels[i]);
            histogram[index]++;
        }
    }
    
    /**
     * Counts distinct quantized colors, so colors that differ only in their low three bits per
     * channel count once.
     */
    int countColors() {
        int count = 0;
        for (int i=0;i<HISTOGRAM_SIZE;i++) {
            if (histogram[i] > 0) count++;
        }
        return count;
    }
    
    // Packs a pixel into a 16-bit index: one opacity bit and 5 bits each of red, green and blue
    private final int colorIndex(int pixel) {
        // Any nonzero alpha sets the opacity bit, so half-transparent pixels that were not blended
        // count as opaque.
        return ((pixel & 0xff000000) == 0 ? 0 : 32768) |
               ((pixel & 0x00f80000) >> 9) | 
               ((pixel & 0x0000f800) >> 6) |
               ((pixel & 0x000000f8) >> 3);
    }
       
    /**
     * Moves the five red bits from index bits 10-14 back to bits 3-7, giving multiples of 8 from 0
     * to 248; greenBits and blueBits do the same for their fields.
     */
    private final int redBits(int index) {
        return ((index >> 7) & 0xF8);
    }
    private final int greenBits(int index) {
        return ((index >> 2) & 0xF8);
    }
    private final int blueBits(int index) {
        return ((index & 0x1f) << 3);
    }
    
    /**
     * Returns 128 for an opaque index and 0 for a transparent one.
     */
    private final int alphaBit(int index) {
        return (index >> 8) & 0x80;
    }
    
    
    /**
     * desiredColors should not exceed MAX_COLORS, the size of the box array and of the palette.
     */
    public Image convert(int desiredColors) {
        
        boxes = new Box[MAX_COLORS];
        indexMap = new int[HISTOGRAM_SIZE];
        
        int l;
        Box globalBox;
        int globalBoxSeq;
        
        globalBoxSeq = 0;
        globalBox = new Box();
        
        int k = 0;
        // Scanning the histogram in index order leaves indexMap sorted ascending and the box count
        // equal to the total pixel count.
        for (l=0;l<=HISTOGRAM_SIZE-1;l++) {
            if (histogram[l] != 0) {   
                indexMap[k++] = l;
                globalBox.count += histogram[l];    
            }
        }
        globalBox.start = 0;
        globalBox.end = k-1;
        globalBox.depth = 0;
        
        shrinkBox(globalBox);

        boxes[globalBoxSeq++] = globalBox;

        // Stops early when every box holds a single color, so the palette can be smaller than
        // requested.
        while (globalBoxSeq < desiredColors) {
            int splitDepth = 255;
            int splitBox = -1;
            // Picks the shallowest box that still holds two or more colors, taking the first in
            // array order on ties, so boxes are split level by level.
            for (int i=0;i<=globalBoxSeq-1;i++) {
                if (boxes[i].start != boxes[i].end && boxes[i].depth < splitDepth) {
                    splitDepth = boxes[i].depth;
                    splitBox = i;
                }
            }
            if (splitBox == -1) break;
            
            Box splittedBox = boxes[splitBox];
            
            int splitSide = 0; 
            
            int rside = splittedBox.rMax - splittedBox.rMin;
            int gside = splittedBox.gMax - splittedBox.gMin;
            int bside = splittedBox.bMax - splittedBox.bMin;
            int aside = splittedBox.aMax - splittedBox.aMin;

            // Mixed opacity is split first: with no shift the sort uses the raw index, whose top
            // bit is opacity.
            if (aside != 0) {
                splitSide = 0;
            }
            else {
            
                // Later tests override earlier ones, so on equal ranges blue wins over green and
                // green over red.
                if (rside >= gside && rside >= bside) {
                    splitSide = -1;
                }
                if (gside >= rside && gside >= bside) {
                    splitSide = -6;
                }
                if (bside >= rside && bside >= gside) {
                    splitSide = -11;
                }
            }
            // Rotates the chosen channel into the top bits, sorts, then rotates back, leaving the
            // box range ordered by that channel.
            shiftColors(indexMap,splittedBox.start,splittedBox.end, splitSide);
            quickSort(indexMap,splittedBox.start,splittedBox.end);
            shiftColors(indexMap,splittedBox.start,splittedBox.end, -splitSide);
            
            int count = 0;
            l = splittedBox.start;
            // Accumulates pixel counts up to half the box total, but stops one short of the end so
            // the second box always gets at least one color.
            while (l <= (splittedBox.end - 1) && count < (splittedBox.count / 2)) {
                int index = indexMap[l];
                count += histogram[index];
                l++;
            }
            
            // For counts 5,1,1,1 (total 8, half 4) the walk stops after the first color, giving a
            // box of 5 pixels and one of 3.
            int median = l;
            
            Box box1 = new Box();
            box1.start = splittedBox.start;
            box1.end = median - 1;
            box1.count = count;
            box1.depth = splittedBox.depth + 1;
            shrinkBox(box1);
            
            // The first half replaces the split box in place and the second half is appended,
            // keeping boxes filled from 0 to globalBoxSeq-1.
            boxes[splitBox] = box1;
            
            Box box2 = new Box();
            box2.start = median;
            box2.end = splittedBox.end;
            box2.count = splittedBox.count - count;
            box2.depth = splittedBox.depth + 1;
            shrinkBox(box2);

            boxes[globalBoxSeq++] = box2;
        }
            
        buildPalette(histogram,globalBoxSeq);
        
        return createImage2();
    }
    
    /**
     * Sets the box's per-channel minimum and maximum over the quantized colors in its range;
     * convert uses these ranges to choose the split channel.
     */
    void shrinkBox (Box box) {
        int rmin = 255;
        int rmax = 0;
        int gmin = 255;
        int gmax = 0;
        int bmin = 255;
        int bmax = 0;
        int amin = 255;
        int amax = 0;
        
        for (int l=box.start;l<=box.end;l++) {
            int index = indexMap[l];  
            
            int r = redBits(index);
            int g = greenBits(index);
            int b = blueBits(index);
            int a = alphaBit(index);
            
            if (r > rmax) rmax = r;
            if (r < rmin) rmin = r;
            if (g > gmax) gmax = g;
            if (g < gmin) gmin = g;
            if (b > bmax) bmax = b;
            if (b < bmin) bmin = b;
            if (a > amax) amax = a;
            if (a < amin) amin = a;
        }
        box.rMin = rmin;
        box.rMax = rmax;
        box.gMin = gmin;
        box.gMax = gmax;
        box.bMin = bmin;
        box.bMax = bmax;
        box.aMin = amin;
        box.aMax = amax;
    }
        
    /**
     * Each palette entry is the pixel-weighted mean of its box's quantized colors; the histogram
     * must still hold counts when this runs.
     */
    void buildPalette (int[] histogram,int n) {
        byte[] r = new byte[MAX_COLORS];
        byte[] g = new byte[MAX_COLORS];
        byte[] b = new byte[MAX_COLORS];
        byte[] a = new byte[MAX_COLORS];
        
        for (int j=0;j<=n-1;j++) {
            Box box = boxes[j];
            float redmean = 0;
            float greenmean = 0;
            float bluemean = 0;
            float alphamean = 0;
            
            for (int l=box.start;l<= box.end;l++) {
                int index = indexMap[l];
                redmean += (float)redBits(index) * histogram[index];
                greenmean += (float)greenBits(index) * histogram[index];
                bluemean += (float)blueBits(index) * histogram[index];
                alphamean += (float)alphaBit(index) * histogram[index];
            }
            
            // box.count is the box's pixel total, at least 1 for any box with a color in it.
            int imr = (int)(redmean / box.count);
            int img = (int)(greenmean / box.count);
            int imb = (int)(bluemean / box.count);
            int ima = (int)(alphamean / box.count);
            // Quantized channels top out at 248, so a box averaging to the brightest quantized
            // gray becomes pure white.
            if (imr == 0xF8 && img == 0xF8 && imb == 0xF8) {
                imr = img = imb = 0xff;
            }
            
            // Palette alpha is 0 or 255: an entry is opaque if any opaque pixel falls in its box.
            if (ima > 0) ima = 0xff;
            

            r[j] = (byte)imr; g[j] = (byte)img; b[j] = (byte)imb; a[j] = (byte)ima;
        }
        
        colorModel = new IndexColorModel(8,n,r,g,b,a);
        
        // The histogram is reused to map each color index to its palette entry
        for (int j=0;j<=n-1;j++) {
            Box box = boxes[j];
            for (int l=box.start;l<= box.end;l++) {
                histogram[indexMap[l]] = j;
            }
        }
    }
    
    // Rotates each 16-bit index so the chosen channel becomes the most significant part when sorting
    void shiftColors (int[] indexes,int start,int end,int shift) {

        // A negative shift becomes a right rotation by 16+shift, the same as a left rotation by
        // -shift; the positive shift passed afterwards rotates right and undoes it.
        if (shift <0) shift = 16 + shift;

        if (shift != 0) {
            for (int l=start;l<=end;l++) {
                int index = indexes[l];
                // Copying the 16 bits into the upper half lets a plain right shift act as a 16-bit
                // rotation; for shift 15 red moves from bits 10-14 to bits 11-15 and opacity to
                // bit 0.
                int newIndex = index + (index << 16);
                indexes[l] = (newIndex >> shift) & 0xffff;
            }
        }
    }

    
    /**
     * Sorts indexes[left..right] ascending in place, partitioning around the middle element and
     * recursing on both sides.
     */
    void quickSort (int indexes[],int left,int right) {
        int i = left, j = right;
        if (right > left) {
            int pivot = indexes[(left + right) / 2];
            
            while (i <= j) {
                while (i < right && indexes[i] < pivot) i++;
                while (j > left && indexes[j] > pivot) j--;
                if (i <= j) {
                    int temp = indexes[i];
                    indexes[i] = indexes[j];
                    indexes[j] = temp;
                    i++; j--;
                }
            }
            if (left < j) quickSort(indexes,left,j);
            if (i < right) quickSort(indexes,i,right);
        }
    }

    
    /**
     * Needs convert first: it relies on the palette-number histogram and colorModel that
     * buildPalette leaves behind.
     */
    Image createImage2() {
        byte[] pixsIndexed = new byte[width * height];
        for (int i=0;i<(width * height);i++) {
            int index = colorIndex(pixels[i]);
            pixsIndexed[i] = (byte)histogram[index];
        }
        return Toolkit.getDefaultToolkit().createImage(
            new MemoryImageSource(width,height,colorModel,pixsIndexed,0,width));


    }
    
    
    /**
     * Keeps asking for updates until the image reports all bits loaded or an abort.
     */
    private class ConverterImageObserver implements ImageObserver {
        public boolean imageUpdate(Image img,int infoflags,
                                   int x,int y,int width,int height) {
            return (infoflags & (ALLBITS | ABORT)) == 0;            
        }
    }
    
}
