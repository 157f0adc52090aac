/*
 * Writes an AWT Image to the given stream as PNG through javax.imageio: options and text chunks
 * are gathered first, then encodeImage turns an image that is not a RenderedImage into an ARGB
 * BufferedImage with a PixelGrabber, merges an optional tIME chunk with the current local time and
 * any tEXt entries into the writer's default metadata, and writes the image, reporting I/O and
 * interrupt failures as PNGException.
 */
package com.bigfoot.bugar.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for the outside PNG encoder that PNGOutput uses: it writes an Image to a stream
 * as PNG through javax.imageio, with an optional creation time (tIME) and text (tEXt) chunks.
 */
public class PNGEncoder {
    private final Image image;
    private final OutputStream out;
    private boolean creationTime;
    private final IIOMetadataNode text = new IIOMetadataNode("tEXt");

    public PNGEncoder(Image image, OutputStream out) {
        this.image = image;
        this.out = out;
    }

    public void setOutputCreationTime(boolean creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * Add a text chunk; PNG allows no empty keyword, so such a chunk is left out.
     */
    public void addTextChunk(String key, String value) {
        if (key == null || key.length() == 0)
            return;
        IIOMetadataNode entry = new IIOMetadataNode("tEXtEntry");
        entry.setAttribute("keyword", key);
        entry.setAttribute("value", value);
        text.appendChild(entry);
    }

    public void encodeImage() throws PNGException {
        try {
            RenderedImage ri = image instanceof RenderedImage ? (RenderedImage)image : toBufferedImage(image);
            ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName("png").next();
            IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(ri), null);
            IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
            if (creationTime) {
                Calendar c = Calendar.getInstance();
                IIOMetadataNode time = new IIOMetadataNode("tIME");
                time.setAttribute("year", "" + c.get(Calendar.YEAR));
                time.setAttribute("month", "" + (c.get(Calendar.MONTH) + 1));
                time.setAttribute("day", "" + c.get(Calendar.DAY_OF_MONTH));
                time.setAttribute("hour", "" + c.get(Calendar.HOUR_OF_DAY));
                time.setAttribute("minute", "" + c.get(Calendar.MINUTE));
                time.setAttribute("second", "" + c.get(Calendar.SECOND));
                root.appendChild(time);
            }
            if (text.getLength() > 0)
                root.appendChild(text);
            meta.mergeTree("javax_imageio_png_1.0", root);
            ImageOutputStream ios = ImageIO.createImageOutputStream(out);
            writer.setOutput(ios);
            writer.write(new IIOImage(ri, null, meta));
            ios.flush();
            writer.dispose();
        } catch (IOException e) {
            throw new PNGException("Can't write PNG: " + e);
        } catch (InterruptedException e) {
            throw new PNGException("Interrupted while reading the image");
        }
    }

    private static BufferedImage toBufferedImage(Image image) throws InterruptedException, PNGException {
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
        if (!grabber.grabPixels())
            throw new PNGException("Can't read the image");
        BufferedImage bi = new BufferedImage(grabber.getWidth(), grabber.getHeight(), BufferedImage.TYPE_INT_ARGB);
        bi.setRGB(0, 0, grabber.getWidth(), grabber.getHeight(), (int[])grabber.getPixels(), 0, grabber.getWidth());
        return bi;
    }
}
