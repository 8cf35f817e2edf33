package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.dom.AlgorithmFactory;
import com.ibm.xml.crypto.dsig.dom.TransformContext;
import com.ibm.xml.crypto.dsig.dom.Unmarshalling;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * XML transformation implementation.
 */
public abstract class TransformBase
    extends TransformService {

    /**
     * Null means the transform has no parameters.
     */
    protected AlgorithmParameterSpec spec = null;

    protected Node node;

    protected TransformBase() {}

    /**
     * Returns null when there is no crypto context or it holds no TransformContext.
     */
    protected TransformContext getContext(XMLCryptoContext xcontext) {
        if (xcontext==null) {
            return null;
        }
        return (TransformContext)xcontext.get(TransformContext.class);
    }

    protected NodeSetData toNodeSet(Data in, XMLCryptoContext xcontext)
    throws ParserConfigurationException, SAXException, IOException, URIReferenceException {
        // if data is of NodeSetData type, return it
        if (in instanceof NodeSetData) {
            return (NodeSetData)in;
        }

        if (in instanceof OctetStreamData) {
            OctetStreamData osd = (OctetStreamData)in;
            // otherwise parse the data
            TransformContext tcontext = getContext(xcontext);

            Document doc;
            // Parses with the context's factory when a TransformContext is present, otherwise with
            // the default AlgorithmFactory instance.
            if (tcontext!=null) {// with context
                AlgorithmFactory afactory = tcontext.afactory;
                doc = afactory.parse(osd.getOctetStream());
                tcontext.mightFixTree(doc);
            }
            else {// without context
                AlgorithmFactory afactory = AlgorithmFactory.getInstance();
                doc = afactory.parse(osd.getOctetStream());
                TransformUtil.fixTree(doc);
            }
            return TransformUtil.toNodeSet(doc, true);
        }
        // Only NodeSetData and OctetStreamData are accepted.
        throw new RuntimeException("Internal Error: Unknown Data: "+in.getClass().getName());
    }

    /**
     * Set the node associated with this transform.
     */
    public void setNode(Node n) {
        node = n;
    }

    /**
     * Return the node associated with this transform, if any.
     */
    public Node getNode() {
        return node;
    }

    ///////////////////////////////////////////////////////////////////
    // methods overriding others
    //

    public Data transform(Data in, XMLCryptoContext xcontext, OutputStream os)
        throws TransformException {

        // The output-stream variant is handled entirely by TransformUtil.
        return TransformUtil.transform(this, in, xcontext, os);
    }

    /**
     * Return the transform parameters spec.
     *
     * @return the parameter spec or <code>null</code> if
     *   not specified
     */
    public AlgorithmParameterSpec getParameterSpec() {
        return spec;
    }

    public void init(TransformParameterSpec params)
        throws InvalidAlgorithmParameterException {

        // By default only a null spec is accepted. Subclasses that take parameters override this.
        if (params!=null) {
            throw new InvalidAlgorithmParameterException("This transform can not have any parameters.");
        }
    }

    /**
     * Marshal the parameters to the specified parent node.
     *
     * @param parent the parent node to marshal to
     * @param xcontext the <code>XMLCryptoContext</code> containing additional
     *    context (may be <code>null</code> if not applicable)
     * @throws MarshalException if the parameters cannot be marshalled
     */
    public void marshalParams(XMLStructure parent, XMLCryptoContext xcontext)
        throws MarshalException {

        // A null parent is rejected even though there are no parameters to write.
        if (parent==null) {
            throw new NullPointerException("XMLStructure must not be null.");
        }
    }

    /**
     * Read XML parameters from a W3C DOM Element.
     */
    public void init(XMLStructure parent, XMLCryptoContext xcontext)
        throws InvalidAlgorithmParameterException {

        if (parent==null) {
            throw new NullPointerException("XMLStructure must not be null.");
        }
        // there must be no parameters
        try {
            // The parameter element must have no parameter content, and parse errors are reported
            // as invalid parameters.
            if (Unmarshalling.confirmEmpty(((DOMStructure)parent).getNode())==false) {
                throw new InvalidAlgorithmParameterException("This transform can not have any parameters.");
            }
        }
        catch (MarshalException me) {
            throw new InvalidAlgorithmParameterException(me.getMessage());
        }
        // Routes through init(TransformParameterSpec) so subclasses reset their state to "no
        // parameters".
        init(null); // No parameters
    }

    /**
     * Returns whether the specified feature is supported by this TransformService.
     * This implementation returns <code>false</code>.
     *
     * @param feature the URI of the feature to check. (Ignored currently).
     * @return <code>false</code> always
     */
    public boolean isFeatureSupported(String feature) {
        // A null feature is rejected. Every other URI reports unsupported.
        if (feature == null) {
            throw new NullPointerException("feature must not be null.");
        }
        return false;
    }
}
