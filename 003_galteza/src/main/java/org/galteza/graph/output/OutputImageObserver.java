/*
 * Image observer that wants further updates until the image reports all bits loaded or an abort;
 * it keeps the ImageOutput it was given.
 */
package org.galteza.graph.output;

import java.awt.Image;
import java.awt.image.ImageObserver;

class OutputImageObserver implements ImageObserver {
        
    private final ImageOutput output;
    
    OutputImageObserver(ImageOutput output) {
        this.output = output;
    }

    public boolean imageUpdate(Image img,int infoflags,
                            int x,int y,
                            int width,int height) {
        return (infoflags & (ALLBITS | ABORT)) == 0;            
    }

}
