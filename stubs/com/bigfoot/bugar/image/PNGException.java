package com.bigfoot.bugar.image;

/**
 * Stand-in for the outside PNG encoder's exception: thrown when a PNG can't be written.
 */
public class PNGException extends Exception {
    public PNGException(String message) {
        super(message);
    }
}
