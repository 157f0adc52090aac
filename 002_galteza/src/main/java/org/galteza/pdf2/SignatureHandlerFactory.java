package org.galteza.pdf2;

/**
 * Makes the {@link SignatureHandler} that signs or verifies a {@link FormSignature}.
 */
public interface SignatureHandlerFactory {
    SignatureHandler getHandler();
}
