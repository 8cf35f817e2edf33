package com.ibm.xml.crypto.dsig.dom;

import javax.xml.crypto.XMLStructure;

/**
 * Base of the DOM structures of this provider: each keeps the algorithm factory that made it.
 */
abstract class XMLStructureImpl implements XMLStructure {

    /**
     * Set once, at construction, to the factory that made this structure.
     */
    protected AlgorithmFactory afactory;

    XMLStructureImpl(AlgorithmFactory factory) {
        this.afactory = factory;
    }

    /**
     * No optional feature is supported.
     */
    public boolean isFeatureSupported(String feature) {
        // A null feature name is rejected, even though every other name gets false.
        if (feature == null) {
            throw new NullPointerException("feature must not be null.");
        }
        return false;
    }
}
