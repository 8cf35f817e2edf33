package com.ibm.xml.crypto.spi;

/**
 * An engine of one XML encryption algorithm; the factory of this provider offers none.
 */
public interface EncryptionEngine {
}
