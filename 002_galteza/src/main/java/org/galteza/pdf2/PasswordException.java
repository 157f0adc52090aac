package org.galteza.pdf2;

import java.io.IOException;

/**
 * Thrown when an encrypted document is opened without its password or with a wrong one.
 */
public class PasswordException extends IOException {
    public PasswordException(String message) {
        super(message);
    }
}
