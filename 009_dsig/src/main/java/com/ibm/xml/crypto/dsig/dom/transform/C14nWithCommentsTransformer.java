/*
 * Reuses the parent canonicalizer unchanged; the constructor only switches its inherited comment
 * flag on.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

/**
 * Canonical XML 1.0 with comments.
 */
public class C14nWithCommentsTransformer extends C14nTransformer {

    public C14nWithCommentsTransformer() {
        withComments = true;
    }
}
