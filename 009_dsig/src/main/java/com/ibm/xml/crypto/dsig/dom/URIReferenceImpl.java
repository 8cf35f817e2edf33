package com.ibm.xml.crypto.dsig.dom;

import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Node;

/**
 * Holds a URI and type for a reference, plus the Signature node and the node returned by
 * getHere().
 */
abstract class URIReferenceImpl extends XMLStructureImpl implements DOMURIReference {

	private String uri;
	private String type;
	
	protected Node signatureNode;
	private Node hereNode;
	
	URIReferenceImpl(AlgorithmFactory factory, String uri, String type) {
		super(factory);

		// The URI must pass the factory's check, or construction fails.
		if(!afactory.checkURI(uri)) {
		    throw new IllegalArgumentException("Invalid URI: " + uri);
		}
		this.uri = uri;
		this.type = type;
		this.hereNode = null;
	}
	
	URIReferenceImpl(AlgorithmFactory factory, String uri, String type, boolean bypass) {
		super(factory);

		// A null URI is accepted only when bypass is set
		if(!(bypass && uri == null)) {
			if(uri == null) throw new NullPointerException("URI is null.");
	
			if(!afactory.checkURI(uri)) {
			    throw new IllegalArgumentException("Invalid URI: " + uri);
			}
		}
		this.uri = uri;
		this.type = type;
		this.hereNode = null;
	}
	
    /* (non-Javadoc)
     * @see javax.xml.crypto.URIReference#getURI()
     */
    public String getURI() {
        return uri;
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.URIReference#getType()
     */
    public String getType() {
        return type;
    }
    
	/**
	 * Sets the Signature node
	 * @param n the Signature node
	 */
	void setSignatureNode(Node n) {
		signatureNode = n;
	}
	
	/**
	 * Gets AlgorithmFactory
	 */
	AlgorithmFactory getFactory() {
		return afactory;
	}
	
    /**
     * Sets the node returned by getHere()
     * @param here
     */
    void setHere(Node here) {
        // hereNode stays null until this is called.
        this.hereNode = here;
    }
	
    /* (non-Javadoc)
     * @see javax.xml.crypto.dom.DOMURIReference#getHere()
     */
    public Node getHere() {
        return hereNode;
    }

}
