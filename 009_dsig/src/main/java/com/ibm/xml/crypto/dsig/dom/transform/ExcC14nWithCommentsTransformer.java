package com.ibm.xml.crypto.dsig.dom.transform;

/**
 * Exclusive XML Canonicalization with comments.
 */
public class ExcC14nWithCommentsTransformer extends ExcC14nTransformer {

    public ExcC14nWithCommentsTransformer() {
        // Only this flag differs from the parent class.
        withComments = true;
    }
}
