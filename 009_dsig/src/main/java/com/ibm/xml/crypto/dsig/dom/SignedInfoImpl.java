/*
 * Signs or verifies the canonical form of a SignedInfo element, and records the configured
 * canonicalization method, signature method, reference list and optional id. Both sign and
 * validate select a key through the context's KeySelector. They canonicalize the DOM node given to
 * setNode, stream the resulting octets into a SignatureEngine borrowed from the factory, and keep
 * those octets for getCanonicalizedData. setNode must therefore be called before either operation,
 * or canonicalize throws. validate remembers its first completed result in validated and
 * cachedResult.
 */
package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.dom.transform.BinaryData;
import com.ibm.xml.crypto.dsig.dom.transform.TransformUtil;
import com.ibm.xml.crypto.spi.SignatureEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Node;

/**
 * This is an implementation of the DOM-based <code>SignedInfo</code>. 
 *
 */
class SignedInfoImpl extends XMLStructureImpl implements SignedInfo {
	
	/**
	 * Size of the buffer used to read the canonicalized data
	 */
	private static final int FETCH_BUFFER_SIZE = 4096;
	
	/**
	 * A <code>List</code> of Reference objects
	 */
	List content;
	
	/**
	 * ID for this SignedInfo
	 */
	private String id;
	
	/**
	 * <code>CanonicalizationMethod</code>
	 */
	private CanonicalizationMethod c14nMethod;
	
    /**
     * <code>SignatureMethod</code>
     */
	private SignatureMethod signatureMethod;
	
	/**
	 * The C14N-ized SignedInfo data
	 */
	private byte[] canonicalized;
	/**
	 * Key chosen by the KeySelector in the most recent sign or validate call; it stays null until
	 * one of them has run.
	 */
	private KeySelectorResult keyResult;
	
	/**
	 * The signature value has been verified
	 */
	private boolean validated;
	
	/**
	 * Cached validation result.
	 */
	private boolean cachedResult;
	
	/**
	 * The node which contains this SignedInfo
	 */
	private Node node;
	
	/*
	 * ------------------------------------------------------------
	 * Exposed API
	 * ------------------------------------------------------------
	 */
	
	/**
	 * Constructor
	 * @param factory
	 * @param cm CanonicalizationMethod
	 * @param sm SignatureMethod
	 * @param references List of Reference
	 * @param id
	 */
	SignedInfoImpl(AlgorithmFactory factory, CanonicalizationMethod cm, SignatureMethod sm, List references, String id) {
		super(factory);
		
		// The checks run in order, so a null CanonicalizationMethod is reported before a null
		// SignatureMethod or a bad reference list.
		if(cm == null) throw new NullPointerException("CanonicalizationMethod must not be null.");
		c14nMethod = cm;
		
		if(sm == null) throw new NullPointerException("SignatureMethod must not be null.");
		signatureMethod = sm;
		
		if(references == null) throw new NullPointerException("Reference List must not be null.");
		// A null list gets NullPointerException and an empty list gets IllegalArgumentException,
		// so every SignedInfo holds at least one reference.
		if(references.size() == 0) throw new IllegalArgumentException("Reference List is empty.");
		
		// The elements are moved into a new list so that later changes to the caller's list do not
		// change this SignedInfo; the Reference objects themselves are shared.
		content = new ArrayList(references.size());
		for(Iterator iter = references.iterator(); iter.hasNext(); ) {
			// A list element that is not a Reference fails here with ClassCastException.
			Reference reference = (Reference)iter.next();
			content.add(reference);
		}
		
		// The id is optional and is stored without a check, so it may be null.
		this.id = id;
                
                canonicalized = null;
                node = null;
                keyResult = null;
                validated = false;
                cachedResult = false;
	}
	
    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.SignedInfo#getId()
     */
    public String getId() {
        return id;
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.SignedInfo#getCanonicalizationMethod()
     */
    public CanonicalizationMethod getCanonicalizationMethod() {
        return c14nMethod;
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.SignedInfo#getSignatureMethod()
     */
    public SignatureMethod getSignatureMethod() {
        return signatureMethod;
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.SignedInfo#getReferences()
     */
    public List getReferences() {
        // Callers get a read-only view, but content itself can still be changed within the
        // package.
        return Collections.unmodifiableList(content);
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.SignedInfo#getCanonicalizedData()
     */
    public InputStream getCanonicalizedData() {
        // Stays null until sign or validate has canonicalized the element.
        if (canonicalized == null) {
            return null;
        } else {
            // Each call returns a new stream that starts at the first byte, so separate callers do
            // not consume each other's data.
            return new ByteArrayInputStream(canonicalized);
        }
    }
        
    /**
     * Returns the KeySelectorResult. This is set by sign() and validate().
     */
    KeySelectorResult getKeySelectorResult() {
        return keyResult;
    }
    
	/*
	 * ------------------------------------------------------------
	 * Package scope
	 * ------------------------------------------------------------
	 */

	/**
	 * Sets the node containing a Signature element
	 * @param signatureNode
	 */
	void setSignatureNode(Node signatureNode) {
		for(int i = 0; i < content.size(); i++) {
			// Every reference must be a ReferenceImpl; a Reference from another implementation
			// causes a ClassCastException here.
			ReferenceImpl ref = (ReferenceImpl)content.get(i);
			ref.setSignatureNode(signatureNode);
		}
	}
        
	/**
	 * Sets the node containing this object
	 * @param newNode
	 */
	void setNode(Node newNode) {
            // canonicalize reads this node, so it must be set before sign or validate is called.
            this.node = newNode;
	}
        
        /**
         * Computes the signature.
         */
        byte[] sign(XMLSignContext scontext, KeyInfo ki) throws XMLSignatureException {

            // Select the Key
            final KeySelector selector = scontext.getKeySelector();
            try {
                // The key is chosen before canonicalization starts, so a selection failure is
                // raised as an XMLSignatureException before any transform runs.
                this.keyResult = selector.select(
                    ki, KeySelector.Purpose.SIGN, signatureMethod, scontext);
            }
            catch (KeySelectorException kse) {
                throw new XMLSignatureException(kse);
            }
            Key key = this.keyResult.getKey();
            
            boolean saveCanonicalized = true;
            ByteArrayOutputStream baos = null;
            
            // Canonicalize
            final OctetStreamData data = canonicalize(scontext);

            // Make a SignatureEngine
            SignatureEngine signer = null;
            InputStream is = null;
            try {
                // The engine is borrowed from the factory and handed back in the finally block,
                // whether signing succeeds or fails.
                signer = afactory.getSignatureEngine(this.signatureMethod.getAlgorithm());
                // Algorithm parameters are set before initSign so that the engine is initialised
                // with them.
                signer.setParameter(this.signatureMethod.getParameterSpec());
                signer.initSign(key);
                // Plain octet data is streamed, while BinaryData already holds its bytes in an
                // array and is fed in one call.
                if (!(data instanceof BinaryData)) {
                    // Compute the signature against the data
                    is = data.getOctetStream();
                    if (saveCanonicalized) {
                        baos = new ByteArrayOutputStream();
                    }
                    int readLength;
                    byte[] buffer = new byte[FETCH_BUFFER_SIZE];
                    // The data is read in chunks of at most 4096 bytes. A 10000-byte canonical
                    // form might arrive as 4096, 4096 and 1808 bytes, and each chunk goes to both
                    // the signer and the copy buffer.
                    while ((readLength = is.read(buffer)) != -1) {
                        signer.update(buffer, 0, readLength);
                        if (baos != null) {
                            baos.write(buffer, 0, readLength);
                        }
                    }
                    if (baos != null) {
                        baos.close();
                        // The copied bytes are kept so that getCanonicalizedData can return
                        // exactly what was signed.
                        this.canonicalized = baos.toByteArray();
                    }
                } else {
                    // Binary data is used as is
                    this.canonicalized = ((BinaryData)data).getData();
                    signer.update(this.canonicalized);
                }
                // Returns the raw signature value computed over the canonical bytes.
                return signer.sign();
            }
            catch (GeneralSecurityException gse) {
                throw new XMLSignatureException(gse);
            }
            catch (IOException ioe) {
                throw new XMLSignatureException(ioe);
            } 
            finally {
                // release SignatureEngine
                if (signer != null) {
                    afactory.releaseSignatureEngine(signer);
                }
                // Any error while closing the stream is ignored so that it cannot hide the result
                // or the first exception.
                if (is != null) {
                    try
                    { is.close(); }
                    catch (IOException ex)
                    {}
                }
            }
        }
        
        /**
         * Validates the signature using the specified context.
         * @param vcontext
         * @param sv
         * @throws XMLSignatureException
         */
        boolean validate(XMLValidateContext vcontext, KeyInfo ki, byte[] sv) throws XMLSignatureException {
            // Once a verification has finished, later calls return the stored answer and ignore
            // the new context, KeyInfo and signature value.
            if (this.validated) {
                return this.cachedResult;
            }
            
            // Select the key
            KeySelector keySelector = vcontext.getKeySelector();
            try {
                // The key is selected for VERIFY, using the same signature method that sign uses.
                this.keyResult = keySelector.select(
                    ki, KeySelector.Purpose.VERIFY, this.signatureMethod, vcontext);
            } catch (KeySelectorException kse) {
                throw new XMLSignatureException(kse);
            }
            Key key = this.keyResult.getKey();
            
            boolean saveCanonicalized = true;
            ByteArrayOutputStream baos = null;
            
            // Canonicalize
            final OctetStreamData data = canonicalize(vcontext);

            // Make a SignatureEngine
            SignatureEngine signer = null;
            InputStream is = null;
            try {
                signer = afactory.getSignatureEngine(this.signatureMethod.getAlgorithm());
                signer.setParameter(this.signatureMethod.getParameterSpec());
                signer.initVerify(key);
                // Feeds the engine exactly as sign does, so both sides verify over the same
                // canonical bytes.
                if (!(data instanceof BinaryData)) {
                    // Verify the signature
                    is = data.getOctetStream();
                    if (saveCanonicalized) {
                        baos = new ByteArrayOutputStream();
                    }
                    int readLength;
                    byte[] buffer = new byte[FETCH_BUFFER_SIZE];
                    while ((readLength = is.read(buffer)) != -1) {
                        signer.update(buffer, 0, readLength);
                        if (baos != null) {
                            baos.write(buffer, 0, readLength);
                        }
                    }
                    if (baos != null) {
                        baos.close();
                        this.canonicalized = baos.toByteArray();
                    }
                } else {
                    // Binary data is used as is
                    this.canonicalized = ((BinaryData)data).getData();
                    signer.update(this.canonicalized);
                }
                // validated is set only after verify returns normally, so a call that throws
                // leaves nothing cached and can be retried.
                this.cachedResult = signer.verify(sv);
                this.validated = true;
            }
            catch (GeneralSecurityException gse) {
                // Clearing signer keeps the finally block from passing this engine to
                // releaseSignatureEngine.
                signer = null;
                throw new XMLSignatureException(gse);
            }
            catch (IOException ioe) {
                throw new XMLSignatureException(ioe);
            } finally {
                // release SignatureEngine
                if (signer != null) {
                    afactory.releaseSignatureEngine(signer);
                }
                if (is != null) {
                    try
                    { is.close(); }
                    catch (IOException ex)
                    {}
                }
            }
            return this.cachedResult;
        }

    
    /**
     * Canonicalizes the stored SignedInfo node with c14nMethod and returns the resulting octets.
     */
    private OctetStreamData canonicalize(XMLCryptoContext context)
                            throws XMLSignatureException {
        
        // Precondition: setNode has supplied the element, otherwise there is nothing to
        // canonicalize.
        if (this.node == null) {
            throw new XMLSignatureException("This SignedInfo is not signed yet.");
        }
        Node signedInfo = this.node;
        
        // Prepare TransformContext
        TransformContext tcontext = new TransformContext(this.afactory, null);
        // The TransformContext is published in the crypto context while the canonicalization runs,
        // so that code it calls can look it up; the finally block removes it again.
        context.put(TransformContext.class, tcontext);
        Data data; // === OctetStreamData
        // Every exception in this block, including the XMLSignatureException thrown below, is
        // wrapped in a new XMLSignatureException.
        try {
            // Parse the SignedInfo
            NodeSetData nodes = TransformUtil.toNodeSet(signedInfo, true);

            // Canonicalize the SignedInfo
            data = c14nMethod.transform(nodes, context);
            // Canonicalization must produce octets, because the signer reads a byte stream or
            // BinaryData.
            if (!(data instanceof OctetStreamData)) {
                throw new XMLSignatureException ("Internal Error: The result of c14n must be OctetStreamData");
            }
        }
        catch (Exception e) {
            throw new XMLSignatureException(e);
        }
        finally {
            // Runs on success and on failure, so no TransformContext is left in the caller's
            // context.
            context.put(TransformContext.class, null);
        }
        // The cast cannot fail, because non-octet results were rejected above.
        return (OctetStreamData)data;
    }
}
