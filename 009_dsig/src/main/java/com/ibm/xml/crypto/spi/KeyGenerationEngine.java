package com.ibm.xml.crypto.spi;

/**
 * An engine that generates keys for one XML key-encryption algorithm; the factory of this
 * provider offers none.
 */
public interface KeyGenerationEngine {
}
