/*
 * Builds the javax.xml.crypto.dsig object model from a DOM tree holding an XML Signature, by
 * recursive descent over the elements. The static entry points create one instance that holds the
 * signature factory, an optional DOMValidateContext and a KeyInfoFactory made on first use;
 * unmarshalSignature then walks the children in schema order and hands each element to the method
 * for its type. Most of these methods skip comments, processing instructions and whitespace
 * through isIgnorableNode, and throw MarshalException on any element that is out of order or in
 * the wrong namespace. Leaf values come from getStringValue, the base64 and decimal helpers and
 * getAttributeValue, while keys, certificates and CRLs are built through the AlgorithmFactory.
 * When a validate context is present, each Id attribute that is read is registered on it.
 */
package com.ibm.xml.crypto.dsig.dom;

import com.ibm.crypto.provider.ECNamedCurve;
import com.ibm.xml.crypto.dsig.Constants;
import com.ibm.xml.crypto.dsig.dom.transform.TransformBase;
import com.ibm.xml.crypto.util.Base64;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyException;
import java.security.PublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.LinkedList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.PGPData;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Each instance serves a single unmarshal call, because its fields carry that call's factory,
 * context and cached KeyInfoFactory; the methods that read leaf values are static and keep no
 * state.
 */
public class Unmarshalling implements Constants
{
	static final boolean VERBOSE = true;
	/**
	 * Because this is true, isIgnorableNode throws on any text that is not whitespace where only
	 * elements may appear, instead of returning false.
	 */
	static final boolean CHECK_WHITESPACES = true;

	/**
	 * These are the four XML whitespace characters; isWhitespaceNode accepts only these in a text
	 * node.
	 */
	public static final String XML_SPACES = " \r\n\t";

	/*
     * ECC named curve OIDs and curve names
     */
	static final String P192_O = "1.2.840.10045.3.1.1"; //$NON-NLS-1$
	/**
	 * Each *_O OID pairs with the curve name declared after it; urnToCurveName maps the OID taken
	 * from a NamedCurve URN to the name that is passed to ECNamedCurve.
	 */
	private static final String P192 = "secp192r1"; //$NON-NLS-1$
	static final String P256_O = "1.2.840.10045.3.1.7"; //$NON-NLS-1$
	private static final String P256 = "secp256r1"; //$NON-NLS-1$
	static final String P384_O = "1.3.132.0.34"; //$NON-NLS-1$
	private static final String P384 = "secp384r1"; //$NON-NLS-1$
	static final String P521_O = "1.3.132.0.35"; //$NON-NLS-1$
	private static final String P521 = "secp521r1"; //$NON-NLS-1$

	/**
	 * The factory builds every result object; getAlgorithmFactory casts it to FactoryImpl, so it
	 * must be of that class.
	 */
	private XMLSignatureFactory factory;
	/**
	 * This is null when unmarshalling from a bare DOMStructure, and getIdAttribute then reads Id
	 * values without registering them.
	 */
	private DOMValidateContext context;
	/**
	 * This stays null until getKeyInfoFactory first runs, and from then on it is reused for the
	 * rest of the call.
	 */
	private KeyInfoFactory kifactory;

	static XMLSignature unmarshal(XMLSignatureFactory factory,
			XMLValidateContext context) throws MarshalException
	{
		// The cast requires a DOMValidateContext; any other XMLValidateContext fails here with a
		// ClassCastException instead of a MarshalException.
		DOMValidateContext dvcontext = (DOMValidateContext) context;
		Node targetNode = dvcontext.getNode();
		// A Document node is replaced by its root element, so a caller may pass either the whole
		// document or the Signature element itself.
		if (targetNode.getNodeType() == Node.DOCUMENT_NODE)
			targetNode = ((Document) targetNode).getDocumentElement();
		// The check that the node is a Signature element in the dsig namespace happens only on
		// this path; unmarshalSignature itself does not verify the element it is given.
		if (   targetNode.getNodeType() != Node.ELEMENT_NODE
				|| !"http://www.w3.org/2000/09/xmldsig#".equals(targetNode.getNamespaceURI())
				|| !"Signature".equals(targetNode.getLocalName()))
			throw new MarshalException("The specified node is not <Signature> element.");

		// The validate context goes to the new instance, so the Id attributes met while parsing
		// are registered on it for later reference lookup.
		Unmarshalling ucontext = new Unmarshalling(dvcontext, factory);
		return ucontext.unmarshalSignature(targetNode);
	}

	static XMLSignature unmarshal(XMLSignatureFactory factory,
			XMLStructure sig) throws MarshalException
	{
		// On this path there is no context, so no Id attributes are registered, and the node is
		// not checked to be a Signature element before parsing.
		DOMStructure ds = (DOMStructure) sig;
		Unmarshalling ucontext = new Unmarshalling(null, factory);
		return ucontext.unmarshalSignature(ds.getNode());
	}

	static KeyInfo unmarshalKeyInfo(XMLSignatureFactory factory,
			XMLStructure ki) throws MarshalException
	{
		// This parses a standalone KeyInfo element with no validate context, so its Id is read but
		// not registered.
		DOMStructure ds = (DOMStructure) ki;
		Unmarshalling ucontext = new Unmarshalling(null, factory);
		return ucontext.unmarshalKeyInfo(ds.getNode());
	}

	/**
	 * The KeyInfoFactory is left unset here and created on first use by getKeyInfoFactory.
	 */
	Unmarshalling(DOMValidateContext c, XMLSignatureFactory f)
	{
		context = c;
		factory = f;
		kifactory = null;
	}

	/**
	 * The KeyInfoFactory is created on first use, and the AlgorithmFactory in use here is handed
	 * to it, so the KeyInfo parts and the signature parts go through the same algorithm factory.
	 */
	private KeyInfoFactory getKeyInfoFactory() throws MarshalException
	{
		if (kifactory == null) {
			try {
				kifactory = factory.getKeyInfoFactory();
			}
			catch (NoSuchMechanismException xse) {
				// A factory with no KeyInfo mechanism is reported as a MarshalException, which
				// matches how every other parse failure is reported.
				throw new MarshalException(xse);
			}
			((KeyInfoFactoryImpl) kifactory)
			.setAlgorithmFactory(this.getAlgorithmFactory());
		}
		return kifactory;
	}

	private AlgorithmFactory getAlgorithmFactory()
	{
		return ((FactoryImpl) factory).getAlgorithmFactory();
	}

	/**
	 * The value is read through getAttributeValue, so a prefixed form such as ds:Id may also
	 * match; when a context exists, the attribute named attrName in no namespace is registered as
	 * an ID on the element.
	 */
	private final String getIdAttribute(Node node, String attrName)
	{
		String id = getAttributeValue(node, attrName);
		if (id != null && context != null) {
			context.setIdAttributeNS((Element) node, null, attrName);
		}
		return id;
	}

	// Signature ::=  (SignedInfo, SignatureValue,                               // required
	//                 KeyInfo?,                                                 // optional
	//                 Object?,Object?,...,Object?                               // 0 or multi
	//                )

	XMLSignature unmarshalSignature(Node node) throws MarshalException
	{
		// Whether signedInfo and signatureValue are null serves as the parse state: the first
		// element must be SignedInfo, the next must be SignatureValue, then an optional KeyInfo,
		// then only Object elements.
		SignedInfo signedInfo = null;
		String svId = null;
		byte[] signatureValue = null;
		Node svNode = null;
		KeyInfo keyInfo = null;
		// This flag lets KeyInfo appear only as the first element after SignatureValue. For
		// example, in SignedInfo, SignatureValue, Object, KeyInfo, the KeyInfo is rejected with
		// "<Object> is expected".
		boolean isKeyInfoChecked = false;
		LinkedList objects = null;

		String signatureId = getIdAttribute(node, "Id");

		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {
			if (isIgnorableNode(child))
				continue;
			if (child.getNodeType() != Node.ELEMENT_NODE)
				throw new MarshalException("An element is expected: " + child.getNodeName());
			if (!"http://www.w3.org/2000/09/xmldsig#".equals(child.getNamespaceURI()))
				throw new MarshalException("Unexpected element: " + child.getNodeName());

			String local = child.getLocalName();
			if (signedInfo == null) {
				if (!"SignedInfo".equals(local))
					throw new MarshalException("<SignedInfo> is expected: " + child.getNodeName());
				signedInfo = unmarshalSignedInfo(child);
			}
			else if (signatureValue == null) {
				if (!"SignatureValue".equals(local))
					throw new MarshalException("<SignatureValue> is expected: " + child.getNodeName());
				svNode = child;
				svId = getIdAttribute(child, "Id");
				// An empty SignatureValue element leaves signatureValue null, and this check
				// avoids the empty-content exception that unmarshalBase64Element would otherwise
				// throw.
				if (child.hasChildNodes())
					signatureValue = unmarshalBase64Element(child);
			}
			else {
				if (!isKeyInfoChecked) {
					isKeyInfoChecked = true;
					if ("KeyInfo".equals(local)) {
						keyInfo = unmarshalKeyInfo(child);
						continue;
					}
				}
				if (!"Object".equals(local))
					throw new MarshalException("<Object> is expected: " + child.getNodeName());
				if (objects == null)
					objects = new LinkedList();
				objects.add(unmarshalObject(child));
			}
		}

		// After the loop only a missing SignedInfo is rejected; when SignatureValue is absent the
		// signature is built with no value, and svNode stays null.
		if (signedInfo == null)
			throw new MarshalException("The <Signature> has no <SignedInfo>.");

		// The factory receives null for objects when there are no Object children, and the cast to
		// XMLSignatureImpl is needed to attach the parsed value and the source nodes.
		XMLSignatureImpl ret = (XMLSignatureImpl)  factory.newXMLSignature(signedInfo,
				keyInfo,
				objects,
				signatureId,
				svId);

		if (signatureValue != null)
			ret.setSignatureValue(signatureValue);

		// The Signature element and the SignatureValue element are both kept on the result
		// alongside the parsed model.
		ret.setNode(node);
		ret.setSignatureValueNode(svNode);
		return ret;
	}

	// SignedInfo
	//	      ::= (CanonicalizationMethod,
	//                SignatureMethod,
	//                Reference+)

	SignedInfo unmarshalSignedInfo(Node node) throws MarshalException
	{
		// The order is fixed as CanonicalizationMethod, then SignatureMethod, then one or more
		// Reference elements; null fields again serve as the state, as in unmarshalSignature.
		CanonicalizationMethod c14nMethod = null;
		SignatureMethod signatureMethod = null;
		List references = new LinkedList();
		String id = null;

		id = getIdAttribute(node, "Id"); //$NON-NLS-1$
		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {
			if (isIgnorableNode(child))
				continue;
			if (child.getNodeType() != Node.ELEMENT_NODE)
				throw new MarshalException("An element is expected: " + child.getNodeName());
			if (!"http://www.w3.org/2000/09/xmldsig#".equals(child.getNamespaceURI()))
				throw new MarshalException("Unexpected element: " + child.getNodeName());

			String local = child.getLocalName();
			if (c14nMethod == null) {
				if (!"CanonicalizationMethod".equals(local))
					throw new MarshalException("<CanonicalizationMethod> is expected: " + child.getNodeName());
				c14nMethod = unmarshalC14nMethod(child);
			}
			else if (signatureMethod == null) {
				if (!"SignatureMethod".equals(local))
					throw new MarshalException("<SignatureMethod> is expected: " + child.getNodeName());
				signatureMethod = unmarshalSignatureMethod(child);
			}
			else {
				if (!"Reference".equals(local))
					throw new MarshalException("<Reference> is expected: " + child.getNodeName());
				references.add(unmarshalReference(child));
			}
		}
		if (c14nMethod == null)
			throw new MarshalException("The <SignedInfo> has no <CanonicalizationMethod>.");
		if (signatureMethod == null)
			throw new MarshalException("The <SignedInfo> has no <SignatureMethod>.");
		// A SignedInfo that holds no Reference is rejected, whereas unmarshalManifest accepts an
		// empty list of references.
		if (references.size() == 0)
			throw new MarshalException("The <SignedInfo> has no <Reference>.");

		SignedInfo signedInfo = factory.newSignedInfo(c14nMethod,
				signatureMethod,
				references,
				id);

		((SignedInfoImpl) signedInfo).setNode(node);
		return signedInfo;
	}

	/**
	 * The whole element is wrapped in a DOMStructure, so the factory reads any parameters from its
	 * children; every exception the factory throws is wrapped in a MarshalException.
	 */
	CanonicalizationMethod unmarshalC14nMethod(Node node) throws MarshalException
	{
		C14NMethodParameterSpec spec = null;
		CanonicalizationMethod method = null;
		String algorithm = getAttributeValue(node, "Algorithm");
		if (algorithm == null)
			throw new MarshalException("The <CanonicalizationMethod> has no Algorithm attribute.");
		try {
			method = factory.newCanonicalizationMethod(algorithm, new DOMStructure(node));
		}
		catch (Exception ex) {
			throw new MarshalException(ex);
		}
		return method;
	}

	SignatureMethod unmarshalSignatureMethod(Node node) throws MarshalException
	{
		SignatureMethodParameterSpec spec;
		SignatureMethod method;

		// Unlike the canonicalization method, parameters are parsed here by the AlgorithmFactory
		// from the element; the cast or the factory may throw, and catch(Exception) reports either
		// as a MarshalException.
		String algorithm = getAttributeValue(node, "Algorithm");
		if (algorithm == null)
			throw new MarshalException("The <SignatureMethod> has no Algorithm attribute.");

		try {
			spec = (SignatureMethodParameterSpec)
			getAlgorithmFactory().unmarshalParameter(algorithm, (Element) node);
			method = factory.newSignatureMethod(algorithm, spec);
		}
		catch (Exception ex) {
			throw new MarshalException(ex);
		}
		return method;
	}

	/**
	 * The URI, Type and Id attributes are all optional here, so each may be null when it is passed
	 * to newReference.
	 */
	Reference unmarshalReference(Node node) throws MarshalException
	{
		DigestMethod digestMethod = null;
		List transforms = null;
		byte[] digestValue = null;
		Node dvNode = null;
		String uri = getAttributeValue(node, "URI");
		String type = getAttributeValue(node, "Type");
		String id = getIdAttribute(node, "Id"); //$NON-NLS-1$

		// The states are 0 at the start, 1 after Transforms, 2 after DigestMethod and 3 after
		// DigestValue. For example, DigestMethod followed by DigestValue goes 0→2→3, because
		// Transforms is optional.
		int state = 0;
		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {
			if (isIgnorableNode(child))
				continue;
			if (child.getNodeType() != Node.ELEMENT_NODE)
				throw new MarshalException("An element is expected: " + child.getNodeName());
			if (!"http://www.w3.org/2000/09/xmldsig#".equals(child.getNamespaceURI()))
				throw new MarshalException("Unexpected element: " + child.getNodeName());
			String local = child.getLocalName();

			switch (state) {
			case 0:
				if ("Transforms".equals(local)) {
					transforms = unmarshalTransforms(child);
					state = 1;
				}
				else if ("DigestMethod".equals(local)) {
					digestMethod = unmarshalDigestMethod(child);
					state = 2;
				}
				else {
					throw new MarshalException("Transforms or DigestMethod is expected: " + child.getNodeName());
				}
				break;
			case 1:
				if (!"DigestMethod".equals(local))
					throw new MarshalException("DigestMethod is expected: " + child.getNodeName());
				digestMethod = unmarshalDigestMethod(child);
				state = 2;
				break;
			case 2:
				if (!"DigestValue".equals(local))
					throw new MarshalException("DigestValue is expected: " + child.getNodeName());
				dvNode = child;
				// An empty DigestValue element still moves the state to 3 but leaves digestValue
				// null, so no digest is set on the reference.
				if (child.hasChildNodes())
					digestValue = unmarshalBase64Element(child);
				state = 3;
				break;
			case 3:
				throw new MarshalException("Unexpected element: " + child.getNodeName());
			default:
			}
		}

		// Reaching state 3 requires both DigestMethod and DigestValue; any element after
		// DigestValue has already been rejected by case 3.
		if (state != 3) throw new MarshalException("Invalid Reference elemnt.");

		ReferenceImpl reference = (ReferenceImpl)
		factory.newReference(uri, digestMethod, transforms, type, id);

		if (digestValue != null)
			reference.setDigestValue(digestValue);
		// setHere receives only the unprefixed URI attribute node and gets null when there is
		// none, even though getAttributeValue may have read the uri from a prefixed form.
		reference.setHere(((Element) node).getAttributeNode("URI"));
		reference.setDigestValueNode(dvNode);

		return reference;
	}

	List unmarshalTransforms(Node node) throws MarshalException
	{
		// The list stays null until the first Transform is read, which lets the check after the
		// loop reject an empty Transforms element.
		List transforms = null;
		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {
			if (isIgnorableNode(child))
				continue;
			if (child.getNodeType() != Node.ELEMENT_NODE)
				throw new MarshalException("An element is expected: " + child.getNodeName());
			if (   !"http://www.w3.org/2000/09/xmldsig#".equals(child.getNamespaceURI())
					|| !"Transform".equals(child.getLocalName()))
				throw new MarshalException("Unexpected element: " + child.getNodeName());
			Transform tr = unmarshalTransform(child);
			if (transforms == null)
				transforms = new LinkedList();
			transforms.add(tr);
		}
		if (transforms == null)
			throw new MarshalException("<Transforms> without <Transform>.");
		return transforms;
	}

	/**
	 * Apart from comments, processing instructions and whitespace, every child must be a Transform
	 * element in the dsig namespace; anything else is rejected.
	 */
	Transform unmarshalTransform(Node node) throws MarshalException
	{
		Transform tr = null;

		String algorithm = getAttributeValue(node, "Algorithm");
		if (algorithm == null)
			throw new MarshalException("A Transform has no Algorithm= attribute.");

		try {
			// The factory gets the whole element so it can read any transform parameters from its
			// children.
			tr = factory.newTransform(algorithm, new DOMStructure(node));
		}
		catch (Exception ex) {
			throw new MarshalException(ex);
		}
		((TransformBase) tr).setNode(node);
		return tr;
	}

	/**
	 * As with SignatureMethod, the AlgorithmFactory reads the parameters from the element; a
	 * failure in parsing, in the cast or in the factory becomes a MarshalException.
	 */
	DigestMethod unmarshalDigestMethod(Node node) throws MarshalException
	{
		DigestMethodParameterSpec spec = null;
		DigestMethod dm = null;
		String algorithm = getAttributeValue(node, "Algorithm");
		if (algorithm == null)
			throw new MarshalException("The <DigestMethod> has no Algorithm attribute.");
		try {
			spec = (DigestMethodParameterSpec)
			getAlgorithmFactory().unmarshalParameter(algorithm, (Element) node);
			dm = factory.newDigestMethod(algorithm, spec);
		}
		catch (Exception ex) {
			throw new MarshalException(ex);
		}
		return dm;
	}

	// KeyInfo   ::=    (KeyName | KeyValue | RetrievalMethod |
	//                   X509Data | PGPData |
	//                   <any>
	//                  )+

	KeyInfo unmarshalKeyInfo(Node node) throws MarshalException
	{
		// This method does not call isIgnorableNode, so every child, including whitespace text and
		// comments, becomes an entry in content. Known dsig elements become typed objects, and any
		// other element is kept as a DOMStructure.
		KeyInfo kinfo = null;
		List content    = null;
		// This local shadows the field, but getKeyInfoFactory has already stored the same factory
		// in the field.
		KeyInfoFactory kifactory = getKeyInfoFactory();
		XMLStructure item = null;
		String id = getIdAttribute(node, "Id"); //$NON-NLS-1$
		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {

			if (child.getNodeType() != Node.ELEMENT_NODE)
				item = new DOMStructure(child);
			else {
				String ns = child.getNamespaceURI();
				String local = child.getLocalName();
				if ("http://www.w3.org/2000/09/xmldsig#".equals(ns) && "KeyName".equals(local)) {
					item = unmarshalKeyName(child);
				}
				else if ("http://www.w3.org/2000/09/xmldsig#".equals(ns) && "KeyValue".equals(local)) {
					item = unmarshalKeyValue(child);
				}
				else if ("http://www.w3.org/2000/09/xmldsig#".equals(ns) && "RetrievalMethod".equals(local)) {
					item = unmarshalRetrievalMethod(child);
				}
				else if ("http://www.w3.org/2000/09/xmldsig#".equals(ns) && "X509Data".equals(local)) {
					item = unmarshalX509Data(child);
				}
				else if ("http://www.w3.org/2000/09/xmldsig#".equals(ns) && "PGPData".equals(local)) {
					item = unmarshalPGPData(child);
				}
				else {
					item = new DOMStructure(child);
				}
			}

			if (content == null)
				content = new LinkedList();
			content.add(item);
		}
		// When the element has no children, content is still null at this point, and null is
		// passed to newKeyInfo.
		kinfo = kifactory.newKeyInfo(content, id);
		return kinfo;
	}


	KeyName unmarshalKeyName(Node node) throws MarshalException
	{
		KeyName keyName = null;
		// The key name is the element's full text content, used as it is and not trimmed.
		keyName = getKeyInfoFactory().newKeyName(getStringValue(node));
		return keyName;
	}

	KeyValue unmarshalKeyValue(Node node) throws MarshalException
	{
		PublicKey key = null;
		KeyValue keyValue = null;
		// At most one key element is accepted, and once a key has been read any further element is
		// rejected; when there is no element child, key is still null when newKeyValue is called.
		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {
			if (isIgnorableNode(child))
				continue;

			if (child.getNodeType() != Node.ELEMENT_NODE)
				throw new MarshalException("An element is expected: " + child.getNodeName());
			if (key != null)
				throw new MarshalException("Unsupported element: " + child.getNodeName());

			String ns = child.getNamespaceURI();
			String local = child.getLocalName();
			if ("http://www.w3.org/2000/09/xmldsig#".equals(ns) && "DSAKeyValue".equals(local)) {
				key = unmarshalDSAKeyValue(child);
			}
			else if ("http://www.w3.org/2000/09/xmldsig#".equals(ns) && "RSAKeyValue".equals(local)) {
				key = unmarshalRSAKeyValue(child);
		    }
			else if ("http://www.w3.org/2001/04/xmldsig-more#".equals(ns) && "ECDSAKeyValue".equals(local)) {
				key = unmarshalECDSAKeyValue(child);
			}
			else
				throw new MarshalException("Unsupported element: " + child.getNodeName());
		}
		try {
			keyValue = getKeyInfoFactory().newKeyValue(key);
		}
		catch (KeyException ke) {
			throw new MarshalException(ke);
		}
		return keyValue;
	}

	/**
	 * Unmarshal a ECDSAKeyValue
	 */
	PublicKey unmarshalECDSAKeyValue(Node node) throws MarshalException {
		// The expected order is DomainParameters then PublicKey, both in the xmldsig-more
		// namespace, with state going 0→1→2.
		String ns, local ;
		PublicKey key = null;

		BigInteger x = null;
		BigInteger y = null;

		String curve = null;
		TwoBigInts results = null;

		int state = 0;
		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {
			if (isIgnorableNode(child))
				continue;

			if (child.getNodeType() != Node.ELEMENT_NODE)
				throw new MarshalException("An element is expected: " + child.getNodeName());

			ns = child.getNamespaceURI();
			local = child.getLocalName();

			if (! "http://www.w3.org/2001/04/xmldsig-more#".equals(ns))
				throw new MarshalException(
						"An element in http://www.w3.org/2001/04/xmldsig-more# is expected: " + child.getNodeName());
			switch (state) {
			case 0:
				if (! "DomainParameters".equals(local))
					throw new MarshalException("Unexpected element: " + local);
				state = 1;
				// A missing or unrecognised curve OID makes urnToCurveName throw before the
				// PublicKey element is read.
				curve = urnToCurveName(unmarshalECCurve(child));
				break;
			case 1:
				if (! "PublicKey".equals(local))
					throw new MarshalException("Unexpected element: " + local);
				state = 2;
				results = unmarshalECPublicKey(child);
				break;
			}
			// The loop stops as soon as PublicKey has been read, so nothing after it is examined.
			if (state == 2) break;
		} // for loop

		if (state != 2) throw new MarshalException("Invalid ECKeyValue");
		if (results == null) throw new MarshalException("Internal Error: could not read X and Y");

		try {
			// The curve name picks the named-curve parameters, and the X and Y coordinates form
			// the public point. If either coordinate is null, the ECPoint constructor throws, and
			// the catch below wraps that error.
			ECNamedCurve nc = new ECNamedCurve(curve);
			key = getAlgorithmFactory().generatePublic(new ECPublicKeySpec(
					new ECPoint(results.getX(), results.getY()), nc.getECParameterSpec()));
		}
		catch (Exception e) {
			throw new MarshalException(e);
		}

		return key;
	}


	/**
	 * Parse a DomainParameters node and retrieve the OID
	 *
	 * @param node DomainParameters node
	 * @return OID as a string
	 * @throws MarshalException
	 */
	String unmarshalECCurve(Node node) throws MarshalException {
		// Every child must be a NamedCurve element; if there are several, the last one's URN wins.
		// If there is none, or if it has no URN attribute, null is returned, and urnToCurveName
		// rejects that value as an unknown curve.
		String ns, local ;
		String urn = null;
		final String URN_OID = "urn:oid:";

		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {
			if (isIgnorableNode(child))
				continue;

			if (child.getNodeType() != Node.ELEMENT_NODE)
				throw new MarshalException("An element is expected: " + child.getNodeName());

			ns = child.getNamespaceURI();
			local = child.getLocalName();

			if (! "http://www.w3.org/2001/04/xmldsig-more#".equals(ns))
				throw new MarshalException(
						"An element in http://www.w3.org/2001/04/xmldsig-more# is expected: " + child.getNodeName());
			// Only one expected value
			if (! "NamedCurve".equals(local))
				throw new MarshalException("Unexpected element: " + local);
			// Finally we have what we want,
			urn = getAttributeValue(child, "URN");
			if (urn != null) {
				// uri should contain this to be considered as an OID
				int index = urn.indexOf(URN_OID);
				if (index == -1)
					throw new MarshalException("Unexpected attribute value: " + urn);
				// Everything up to and including the "urn:oid:" marker is dropped. For example,
				// "urn:oid:1.2.840.10045.3.1.7" has index 0, so the substring starts at 8 and
				// gives "1.2.840.10045.3.1.7", which urnToCurveName maps to secp256r1.
				urn = urn.substring(index + URN_OID.length());
			}
		} // for loop

		return urn;
	}


	/**
	 * Parse a PublicKey node and retrieve (X, Y)
	 *
	 * @param node PublicKey node
	 * @return class with both x and y values
	 * @throws MarshalException
	 */
	TwoBigInts unmarshalECPublicKey(Node node) throws MarshalException  {
		// The expected order is X, then Y, each given as a decimal number in its Value attribute,
		// for example Value="123". A third element is rejected, and a missing X or Y leaves that
		// field null in the result.
		String ns, local ;
		BigInteger y = null;
		BigInteger x = null;

		int state = 0;
		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {
			if (isIgnorableNode(child))
				continue;

			if (child.getNodeType() != Node.ELEMENT_NODE)
				throw new MarshalException("An element is expected: " + child.getNodeName());

			ns = child.getNamespaceURI();
			local = child.getLocalName();

			if (! "http://www.w3.org/2001/04/xmldsig-more#".equals(ns))
				throw new MarshalException(
						"An element in http://www.w3.org/2001/04/xmldsig-more# is expected: " + child.getNodeName());
			switch (state) {
			case 0:
				if (! "X".equals(local))
					throw new MarshalException("Unexpected element: " + local);
				state = 1;
				x = unmarshalDecimalBigInt(child, "Value");
				break;
			case 1:
				if (! "Y".equals(local))
					throw new MarshalException("Unexpected element: " + local);
				state = 2;
				y = unmarshalDecimalBigInt(child, "Value");
				break;
			default:
				throw new MarshalException("Unexpected element: " + local);
			}
		} // for loop

		return new TwoBigInts(x, y);
	}


	PublicKey unmarshalDSAKeyValue(Node node) throws MarshalException
	{
		PublicKey key     = null;
		BigInteger p = null;
		BigInteger q = null;
		BigInteger g = null;
		BigInteger y = null;

		// The states trace the order ((P,Q)?, G?, Y, J?, (Seed, PgenCounter)?): 1 after P, 2 after
		// Q, 3 after G, 4 after Y, 5 after J, 6 after Seed and 7 after PgenCounter. For example,
		// P,Q,G,Y goes 0→1→2→3→4.
		int state = 0;
		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {
			if (isIgnorableNode(child))
				continue;

			if (child.getNodeType() != Node.ELEMENT_NODE)
				throw new MarshalException("An element is expected: " + child.getNodeName());

			String ns = child.getNamespaceURI();
			String local = child.getLocalName();

			if (!"http://www.w3.org/2000/09/xmldsig#".equals(ns))
				throw new MarshalException(
						"An element in http://www.w3.org/2000/09/xmldsig# is expected: " + child.getNodeName());

			switch (state) {
			case 0:
				// From the start, G or Y may come without P and Q; then p and q stay null when the
				// key spec is built.
				if ("P".equals(local)) {
					p = unmarshalCryptoBinary(child);
					state = 1;
				}
				else if ("G".equals(local)) {
					g = unmarshalCryptoBinary(child);
					state = 3;
				}
				else if ("Y".equals(local)) {
					y = unmarshalCryptoBinary(child);
					state = 4;
				}
				else
					throw new MarshalException("Unexpected element: " + child.getNodeName());
				break;
			case 1:
				if ("Q".equals(local)) {
					q = unmarshalCryptoBinary(child);
					state = 2;
				}
				else
					throw new MarshalException("Unexpected element: " + child.getNodeName());
				break;
			case 2:
				if ("G".equals(local)) {
					g = unmarshalCryptoBinary(child);
					state = 3;
				}
				else if ("Y".equals(local)) {
					y = unmarshalCryptoBinary(child);
					state = 4;
				}
				else
					throw new MarshalException("Unexpected element: " + child.getNodeName());
				break;
			case 3:
				if ("Y".equals(local)) {
					y = unmarshalCryptoBinary(child);
					state = 4;
				}
				else
					throw new MarshalException("Unexpected element: " + child.getNodeName());
				break;
			case 4:
				if ("J".equals(local)) {
					// J, Seed and PgenCounter are decoded only so that malformed base64 is caught;
					// their values are thrown away.
					unmarshalCryptoBinary(child);
					state = 5;
				}
				else if ("Seed".equals(local)) {
					unmarshalCryptoBinary(child);
					state = 6;
				}
				else
					throw new MarshalException("Unexpected element: " + child.getNodeName());
				break;
			case 5:
				if ("Seed".equals(local)) {
					unmarshalCryptoBinary(child);
					state = 6;
				}
				else
					throw new MarshalException("Unexpected element: " + child.getNodeName());
				break;
			case 6:
				if ("PgenCounter".equals(local)) {
					unmarshalCryptoBinary(child);
					state = 7;
				}
				else
					throw new MarshalException("Unexpected element: " + child.getNodeName());
				break;
			case 7:
				throw new MarshalException("Unexpected element: " + child.getNodeName());
			default:
			}
		}
		// The accepted end states are 4, 5 and 7. State 6, a Seed with no PgenCounter, is
		// rejected, as is any sequence that lacks Y.
		if (!(state == 4 || state == 5 || state == 7))
			throw new MarshalException("Invalid DSAKeyValue.");
		if (y == null) throw new MarshalException("Internal Error: Y is null.");

		try {
			key = this.getAlgorithmFactory().generatePublic(
					new DSAPublicKeySpec(y, p, q, g));
		}
		catch (Exception e) {
			throw new MarshalException(e);
		}
		return key;
	}

	/**
	 * The element needs exactly Modulus then Exponent, both in the dsig namespace and decoded as
	 * unsigned base64 integers; a third element is rejected.
	 */
	PublicKey unmarshalRSAKeyValue(Node node) throws MarshalException
	{
		PublicKey key     = null;
		BigInteger modulus = null;
		BigInteger exponent = null;
		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {
			if (isIgnorableNode(child))
				continue;

			if (child.getNodeType() != Node.ELEMENT_NODE)
				throw new MarshalException("An element is expected: " + child.getNodeName());

			String ns = child.getNamespaceURI();
			String local = child.getLocalName();

			if (! ("http://www.w3.org/2000/09/xmldsig#".equals(ns))) {
				throw new MarshalException(
						"An element in http://www.w3.org/2000/09/xmldsig# is expected: " + child.getNodeName());
			}

			if (modulus == null) {
				if (! ("Modulus".equals(local)))
					throw new MarshalException("<Modulus> is expected: " + child.getNodeName());
				modulus = unmarshalCryptoBinary(child);
			}
			else {
				if (exponent != null)
					throw new MarshalException("Unexpected element: " + child.getNodeName());
				if (! "Exponent".equals(local))
					throw new MarshalException("<Exponent> is expected: " + child.getNodeName());
				exponent = unmarshalCryptoBinary(child);
			}
		}
		if (!(modulus != null && exponent != null))
			throw new MarshalException("Invalid RSAKeyValue.");

		try {
			key = getAlgorithmFactory().generatePublic(
					new RSAPublicKeySpec(modulus, exponent));
		}
		catch (Exception e) {
			throw new MarshalException(e);
		}
		return key;
	}

	/**
	 * At most one Transforms child is allowed; when there is none, transforms stays null for
	 * newRetrievalMethod.
	 */
	RetrievalMethod unmarshalRetrievalMethod(Node node) throws MarshalException
	{
		RetrievalMethod rm = null;
		List transforms = null;
		String uri = getAttributeValue(node, "URI");
		String type = getAttributeValue(node, "Type");

		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {
			if (isIgnorableNode(child))
				continue;

			if (child.getNodeType() != Node.ELEMENT_NODE)
				throw new MarshalException("An element is expected: " + child.getNodeName());
			if (!"http://www.w3.org/2000/09/xmldsig#".equals(child.getNamespaceURI()))
				throw new MarshalException("Unexpected element: " + child.getNodeName());
			String local = child.getLocalName();
			if (transforms != null)
				throw new MarshalException("Unexpected element: " + child.getNodeName());
			if (!"Transforms".equals(local))
				throw new MarshalException("Transforms is expected: " + child.getNodeName());
			transforms = unmarshalTransforms(child);
		}
		rm = getKeyInfoFactory().newRetrievalMethod(uri, type, transforms);
		((RetrievalMethodImpl) rm).setHere(((Element) node).getAttributeNode("URI"));

		return rm;
	}

	/**
	 * Each child becomes one entry in content, in document order. X509SKI stays as decoded bytes,
	 * X509SubjectName becomes a trimmed string, and certificates and CRLs are built from their
	 * decoded bytes. Any other element, in the dsig namespace or not, is kept as a DOMStructure.
	 */
	XMLStructure unmarshalX509Data(Node node) throws MarshalException
	{
		XMLStructure x509Data = null;
		List content = new LinkedList();
		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {
			if (isIgnorableNode(child))
				continue;

			if (child.getNodeType() != Node.ELEMENT_NODE)
				throw new MarshalException("An element is expected: " + child.getNodeName());
			String ns = child.getNamespaceURI();
			String local = child.getLocalName();
			if (   "http://www.w3.org/2000/09/xmldsig#".equals(ns)
					&& "X509IssuerSerial".equals(local)) {
				content.add(unmarshalX509IssuerSerial(child));
			}
			else if (   "http://www.w3.org/2000/09/xmldsig#".equals(ns)
					&& "X509SKI".equals(local)) {
				content.add(unmarshalBase64Element(child));
			}
			else if (   "http://www.w3.org/2000/09/xmldsig#".equals(ns)
					&& "X509SubjectName".equals(local)) {
				content.add(getStringValue(child).trim());
			}
			else if (   "http://www.w3.org/2000/09/xmldsig#".equals(ns)
					&& "X509Certificate".equals(local)) {
				byte[] bin = unmarshalBase64Element(child);
				try {
					ByteArrayInputStream is = new ByteArrayInputStream(bin);
					// Certificate parsing goes through the AlgorithmFactory, and a parse failure
					// stops the whole unmarshal with a MarshalException.
					content.add(getAlgorithmFactory().generateCertificate(is));
				}
				catch (Exception ex) {
					throw new MarshalException(ex);
				}
			}
			else if (   "http://www.w3.org/2000/09/xmldsig#".equals(ns)
					&& "X509CRL".equals(local)) {
				byte[] bin = unmarshalBase64Element(child);
				try {
					ByteArrayInputStream is = new ByteArrayInputStream(bin);
					content.add(getAlgorithmFactory().generateCRL(is));
				}
				catch (Exception ex) {
					throw new MarshalException(ex);
				}
			}
			else {
				content.add(new DOMStructure(child));
			}
		}
		// With no children the list passed to newX509Data is empty rather than null.
		x509Data = getKeyInfoFactory().newX509Data(content);
		return x509Data;
	}

	/**
	 * The element needs X509IssuerName and then at most one X509SerialNumber. If only the issuer
	 * is present, serial is null when newX509IssuerSerial is called.
	 */
	XMLStructure unmarshalX509IssuerSerial(Node node) throws MarshalException
	{
		XMLStructure issuerSerial = null;
		String issuer = null;
		BigInteger serial = null;
		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {
			if (isIgnorableNode(child))
				continue;

			if (child.getNodeType() != Node.ELEMENT_NODE)
				throw new MarshalException("An element is expected: " + child.getNodeName());
			String ns = child.getNamespaceURI();
			String local = child.getLocalName();

			if (issuer == null) {
				if (!(   "http://www.w3.org/2000/09/xmldsig#".equals(ns)
						&& "X509IssuerName".equals(local)))
					throw new MarshalException("<X509IssuerName> is expected: " + child.getNodeName());
				issuer = getStringValue(child).trim();
			}
			else if (serial != null) {
				throw new MarshalException("No element is expected: " + child.getNodeName());
			}
			else {
				if (!(   "http://www.w3.org/2000/09/xmldsig#".equals(ns)
						&& "X509SerialNumber".equals(local)))
					throw new MarshalException("<X509SerialNumber> is expected: " + child.getNodeName());
				try {
					// The serial number is read as trimmed decimal text, for example " 12345 "
					// gives 12345; text that is not a number is reported as a MarshalException.
					serial = new BigInteger(getStringValue(child).trim());
				}
				catch (NumberFormatException ex) {
					throw new MarshalException(ex);
				}
			}
		}

		issuerSerial = getKeyInfoFactory().newX509IssuerSerial(issuer, serial);
		return issuerSerial;
	}

	PGPData unmarshalPGPData(Node node) throws MarshalException
	{
		PGPData pgpData = null;
		byte[] keyid = null;
		byte[] keypacket = null;
		List content = null;

		// PGPKeyID and PGPKeyPacket may each appear once and in either order; any other dsig
		// element is rejected, and elements in other namespaces are collected as DOMStructure.
		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {
			if (isIgnorableNode(child))
				continue;

			if (child.getNodeType() != Node.ELEMENT_NODE)
				throw new MarshalException("An element is expected: " + child.getNodeName());
			String ns = child.getNamespaceURI();
			String local = child.getLocalName();
			if (   "http://www.w3.org/2000/09/xmldsig#".equals(ns)
					&& "PGPKeyID".equals(local)) {
				if (keyid != null)
					throw new MarshalException("<PGPKeyID> is unexpected.");
				keyid = unmarshalBase64Element(child);
			}
			else if (   "http://www.w3.org/2000/09/xmldsig#".equals(ns)
					&& "PGPKeyPacket".equals(local)) {
				if (keypacket != null)
					throw new MarshalException("<PGPKeyPacket> is unexpected.");
				keypacket = unmarshalBase64Element(child);
			}
			else if ("http://www.w3.org/2000/09/xmldsig#".equals(ns)) {
				throw new MarshalException("Unexpected element: " + child.getNodeName());
			}
			else {
				if (content == null)
					content = new LinkedList();
				content.add(new DOMStructure(child));
			}
		}

		// A missing key ID or key packet is passed as null, and so is the content list when no
		// foreign elements were found.
		pgpData = getKeyInfoFactory().newPGPData(keyid, keypacket, content);
		return pgpData;
	}


	// Object    ::=    ((any)*, Id?, MimeType?, Encoding?)

	XMLObject unmarshalObject(Node node) throws MarshalException
	{
		// Object content is open, so there is no whitespace filtering here: text and comments are
		// kept as DOMStructure, and elements go through unmarshalAny so that dsig elements become
		// typed objects.
		XMLStructure st = null;
		XMLObject object = null;
		List content = null;
		String mimeType = getAttributeValue(node, "MimeType");
		String encoding = getAttributeValue(node, "Encoding");
		String id = getIdAttribute(node, "Id"); //$NON-NLS-1$

		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {
			if (child.getNodeType() == Node.ELEMENT_NODE)
				st = unmarshalAny(child);
			else st = new DOMStructure(child);
			if (content == null)
				content = new LinkedList();
			content.add(st);
		}
		// When the element is empty, content stays null and is passed as null to newXMLObject.
		object = factory.newXMLObject(content, id, mimeType, encoding);
		return object;
	}

	/**
	 * Elements outside the dsig namespace, and dsig local names not listed below, are kept as a
	 * DOMStructure. A nested Signature is parsed by calling unmarshalSignature again on the same
	 * instance.
	 */
	XMLStructure unmarshalAny(Node node) throws MarshalException
	{
		String ns    = node.getNamespaceURI();
		String local = node.getLocalName();
		getKeyInfoFactory(); // kifactory must be set in this point.

		if (!"http://www.w3.org/2000/09/xmldsig#".equals(ns))
			return new DOMStructure(node);

		if      ("CanonicalizationMethod"   .equals(local)) return unmarshalC14nMethod (node);
		else if ("DigestMethod"             .equals(local)) return unmarshalDigestMethod(node);
		else if ("Manifest"                 .equals(local)) return unmarshalManifest    (node);
		else if ("Reference"                .equals(local)) return unmarshalReference   (node);
		else if ("SignatureMethod"          .equals(local)) return unmarshalSignatureMethod(node);
		else if ("SignatureProperties"      .equals(local)) return unmarshalSignatureProperties(node);
		else if ("SignatureProperty"        .equals(local)) return unmarshalSignatureProperty(node);
		else if ("SignedInfo"               .equals(local)) return unmarshalSignedInfo  (node);
		else if ("Transform"                .equals(local)) return unmarshalTransform   (node);
		else if ("Object".equals(local)) return unmarshalObject(node);
		else if ("Signature".equals(local)) return unmarshalSignature(node);
		else if ("KeyInfo".equals(local)) return unmarshalKeyInfo(node);
		else if ("KeyName".equals(local)) return unmarshalKeyName(node);
		else if ("KeyValue".equals(local)) return unmarshalKeyValue(node);
		else if ("PGPData".equals(local)) return unmarshalPGPData(node);
		else if ("RetrievalMethod".equals(local)) return unmarshalRetrievalMethod(node);
		else if ("X509Data".equals(local)) return unmarshalX509Data(node);
		else if ("X509IssuerSerial".equals(local)) return unmarshalX509IssuerSerial(node);
		else return new DOMStructure(node);
	}


	/**
	 * The Manifest contains only Reference elements, each parsed exactly as in SignedInfo. An
	 * empty Manifest is accepted and gives an empty list.
	 */
	Manifest unmarshalManifest(Node node) throws MarshalException
	{
		Manifest manifest = null;
		String id = null;
		List references = new LinkedList();

		id = getIdAttribute(node, "Id"); //$NON-NLS-1$
		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {
			if (isIgnorableNode(child))
				continue;

			if (child.getNodeType() != Node.ELEMENT_NODE)
				throw new MarshalException("An element is expected: " + child.getNodeName());
			if (   !"http://www.w3.org/2000/09/xmldsig#".equals(child.getNamespaceURI())
					|| !"Reference".equals(child.getLocalName()))
				throw new MarshalException("<Reference> is expected: " + child.getNodeName());
			references.add(unmarshalReference(child));
		}

		manifest = factory.newManifest(references, id);
		return manifest;
	}

	/**
	 * The element contains only SignatureProperty children; with none of them, an empty list
	 * reaches newSignatureProperties.
	 */
	SignatureProperties unmarshalSignatureProperties(Node node) throws MarshalException
	{
		SignatureProperties spis = null;
		String id = null;
		List props = new LinkedList();

		id = getIdAttribute(node, "Id"); //$NON-NLS-1$
		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {
			if (isIgnorableNode(child))
				continue;

			if (child.getNodeType() != Node.ELEMENT_NODE)
				throw new MarshalException("An element is expected: " + child.getNodeName());
			if (   !"http://www.w3.org/2000/09/xmldsig#".equals(child.getNamespaceURI())
					|| !"SignatureProperty".equals(child.getLocalName()))
				throw new MarshalException("<SignatureProperty> is expected: " + child.getNodeName());
			props.add(unmarshalSignatureProperty(child));
		}

		spis = factory.newSignatureProperties(props, id);
		return spis;
	}

	/**
	 * All children are kept as DOMStructure, including whitespace and comments. Only elements in
	 * the dsig namespace are rejected, while elements with no namespace are allowed, because a
	 * null URI never equals the dsig one.
	 */
	SignatureProperty unmarshalSignatureProperty(Node node) throws MarshalException
	{
		SignatureProperty spi = null;
		List content    = new LinkedList();
		String id = getIdAttribute(node, "Id");
		String target = getAttributeValue(node, "Target");

		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if ("http://www.w3.org/2000/09/xmldsig#".equals(child.getNamespaceURI()))
					throw new MarshalException("SignatureProperty has a non-##other element: " + child.getNodeName());
			}
			content.add(new DOMStructure(child));
		}

		spi = factory.newSignatureProperty(content, target, id);
		return spi;
	}

	/**
	 * Get string value of a element with no attributes
	 *
	 * @return string value of node, or an empty string
	 * @throws MarshalException
	 */
	public static String getStringValue(Node node) throws MarshalException
	{
		// The result joins all text and CDATA children in order, skipping comments and processing
		// instructions; any other child type throws. For example, "AB", a comment and "CD" give
		// "ABCD". Attributes are not examined.
		StringBuffer buffer = null;
		String first = null;
		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child)) {
			if (   child.getNodeType() == Node.COMMENT_NODE
					|| child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
				continue;
			if (   child.getNodeType() != Node.TEXT_NODE
					&& child.getNodeType() != Node.CDATA_SECTION_NODE)
				throw new MarshalException("Text is expected: " + child.getNodeName());
			// The first text value is kept as it is, and a StringBuffer is made only when a second
			// one appears, so the usual single-text case copies nothing.
			if (first == null)
				first = child.getNodeValue();
			else {
				String next = child.getNodeValue();
				if (buffer == null) {
					buffer = new StringBuffer(first.length() + next.length());
					buffer.append(first);
				}
				buffer.append(next);
			}
		}
		if (buffer != null)
			return new String(buffer);
		if (first != null)
			return first;
		return ""; //$NON-NLS-1$
	}

	/**
	 * Unmarshal a simple element of xsd:base64Binary format.
	 *
	 * @param node Base64 encoded data in element node.
	 * @return byte[]
	 * @throws MarshalException
	 */
	static byte[] unmarshalBase64Element(Node node)
	throws MarshalException
	{
		// Callers that may meet an empty element, such as SignatureValue and DigestValue, check
		// hasChildNodes first, because an empty element makes this call throw.
		return unmarshalBase64Value(node, null);
	}

	/**
	 * Unmarshal a base 64 binary attribute value, or the element content
	 * if attrName is null.
	 *
	 * @throws MarshalException
	 */
	static byte[] unmarshalBase64Value(Node node, String attrName)
	throws MarshalException
	{
		// When attrName is null the element's text is decoded; otherwise the named attribute is
		// decoded, and that attribute may be matched through a declared prefix.
		String b64 = (attrName == null)
		? getStringValue(node)
				: getAttributeValue(node, attrName);

		// A missing or empty value is never decoded; it falls through to the MarshalException
		// below, with a message that depends on the source that was tried.
		if (b64 != null && b64.length() > 0)
			return Base64.decode(b64);

		String msg = (attrName == null)
		? "The content of the element " + node.getNodeName() + " is empty."
				: "No attribute named " + attrName + " on node " + node.getNodeName();
		throw new MarshalException(msg);
	}

	/**
	 * Unmarshal a base64 encoded element as a positive BigInteger.
	 */
	static BigInteger unmarshalCryptoBinary(Node node) throws MarshalException
	{
		// The signum of 1 makes the bytes an unsigned magnitude, so the single byte 0x80 gives 128
		// rather than -128.
		return new BigInteger(1, unmarshalBase64Element(node));
	}

	/**
	 * Unmarshal a base64 encoded attribute value as a positive BigInteger.
	 *
	 * @throws MarshalException
	 */
	static BigInteger unmarshalCryptoBinary(Node node, String attrName) throws MarshalException
	{
		return new BigInteger(1, unmarshalBase64Value(node, attrName));
	}

	/**
	 * Simple unmarshalling of decimal big integer numbers,
	 *
	 * @param node the node containing the value
	 * @param attrName if attrName is null then try to find
	 * the value in the element value itself.
	 *
	 * @return the BigInteger form of the string.
	 *
	 * @throws MarshalException thrown in case of error
	 */
	static BigInteger unmarshalDecimalBigInt(Node node, String attrName)
	throws MarshalException
	{
		// The value is parsed as decimal text, for example Value="255" gives 255; a missing or
		// empty value throws a MarshalException.
		String s = (attrName == null)
		? getStringValue(node)
				: getAttributeValue(node, attrName);
		if (s != null && s.length() > 0)
			return new BigInteger(s);
		String msg = (attrName == null)
		? "The content of the element " + node.getNodeName() + " is empty."
				: "No attribute named " + attrName + " on node " + node.getNodeName();
		throw new MarshalException(msg);
	}

	/**
	 * Decide if node is an ignorable whitespace, comment or processing
	 * instruction.
	 *
	 * An exception is thrown when a text node with non-whitespace content is
	 * hit and the check flag is set to true.
	 *
	 * @param child
	 * @return true if the node should be ignored, false otherwise
	 * @throws MarshalException if a text node has non-whitespace content.
	 */
	public static boolean isIgnorableNode (Node child) throws MarshalException
	{
		// Comments and processing instructions are always ignorable, and whitespace-only text or
		// CDATA is ignorable too. Elements and any other node types return false.
		if (child.getNodeType() == Node.COMMENT_NODE ||
				child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
			return true;
		}

		if (child.getNodeType() == Node.TEXT_NODE ||
				child.getNodeType() == Node.CDATA_SECTION_NODE) {
			if (isWhitespaceNode(child)) {
				return true;
			}

			// While CHECK_WHITESPACES is true, text with any non-whitespace character throws here,
			// so callers never receive false for a text node.
			if (CHECK_WHITESPACES)
				throw new MarshalException("Non-whistespace character is not allowed.");
		}

		return false;
	}

	/**
	 * Decide if node is an ingnorable whitespace or comment
	 *
	 * This is done without throwing any exceptions, unlike the normal call to
	 * isIgnorableNode.
	 */
	public static boolean isIgnorableNode2(Node child)
	{
		// This behaves like isIgnorableNode, but text that is not whitespace only makes it return
		// false instead of throwing.
		if (child.getNodeType() == Node.COMMENT_NODE ||
				child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
			return true;
		if ( (child.getNodeType() == Node.TEXT_NODE ||
				child.getNodeType() == Node.CDATA_SECTION_NODE)
				&& isWhitespaceNode(child)) // okay since we have bailed on comment and PI node types
			return true;
		return false;
	}

	/**
	 * Determine if a node is all whitespace.
	 *
	 * Assumed Node.getNodeValue() is being used so node is assumed to be a Text
	 * node.
	 */
	static boolean isWhitespaceNode(Node node)
	{
		// The node must be a text or CDATA node so that its value is not null; an empty value
		// counts as whitespace.
		String str = node.getNodeValue();
		int len = str.length();
		for (int i = 0; i < len; i++) {
			char ch = str.charAt(i);
			if (ch > 0x20)
				return false;
			if (XML_SPACES.indexOf(ch) < 0)
				return false;
		}

		return true;
	}

	/**
	 * This returns false at the first child that is not ignorable, such as an element.
	 * Non-whitespace text throws through isIgnorableNode instead.
	 */
	public static boolean confirmEmpty(Node node) throws MarshalException
	{
		for (Node child = DOMUtil.getFirstChild2(node); child != null;
		child = DOMUtil.getNextSibling2(child))
			if (!Unmarshalling.isIgnorableNode(child))
				return false;
		return true;
	}

	/**
	 * Look up an attribute value by name.
	 *
	 * If no unprefixed attribute is found, each prefix declared with an
	 * xmlns: attribute on the element is tried as a {prefix:}attr lookup.
	 *
	 * @return the attribute value, or null if none is found
	 */
	public static String getAttributeValue(Node node, String attr)
	{
		// The unprefixed name is tried first. Failing that, each xmlns:p declaration on the same
		// element leads to a lookup of "p:attr" by qualified name, and the first match in
		// attribute-map order wins.
		Attr a = ((Element) node).getAttributeNode(attr);
		if (a == null) {  //process prefixed attributes only if default attribute is null.
			String ns = null;
			NamedNodeMap attrMap = node.getAttributes();
			int numAttr = attrMap.getLength();
			for (int i = 0; i < numAttr; i++) {
				Node childNode = attrMap.item(i);
				String name = childNode.getNodeName();

				if(name.startsWith("xmlns:")){
					// For "xmlns:ds" the split gives the prefix "ds", so an Algorithm lookup then
					// tries "ds:Algorithm".
					ns = name.split("xmlns:")[1];
				 	String nsAttr = attr;
					if(ns != null){
						nsAttr = ns + ":" + nsAttr;
						a = ((Element) node).getAttributeNode(nsAttr);
						if(a != null) break;
					}
				}
			}

			// When no prefixed form matches either, null is returned, and each caller treats that
			// as a missing attribute.
			if(a == null) return null;
		}

		return a.getNodeValue();
	}

	/**
	 * This holder carries the X and Y coordinates read by unmarshalECPublicKey; either one is null
	 * if its element was missing.
	 */
	private static class TwoBigInts {
		private BigInteger x = null;
		private BigInteger y = null;
		private TwoBigInts(BigInteger x, BigInteger y) {
			this.x = x;
			this.y = y;
		}
		BigInteger getX() { return x; }
		BigInteger getY() { return y; }
	}


	/**
	 * Only the four OIDs declared at the top are known; any other value, including null from an
	 * empty DomainParameters, is rejected with "Unknown curve".
	 */
	private static String urnToCurveName(String urn) throws MarshalException {
		String curve = null;
		if (P192_O.equals(urn)) curve = P192;
		else if (P256_O.equals(urn)) curve = P256;
		else if (P384_O.equals(urn)) curve = P384;
		else if (P521_O.equals(urn)) curve = P521;
		else throw new MarshalException("Unknown curve: " + urn);
		return curve;
	}

}
