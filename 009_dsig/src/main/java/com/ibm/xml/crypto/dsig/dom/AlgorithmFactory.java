/*
 * Supplies the digest, signature-engine, public-key, certificate and DOM-parser objects that XML
 * signature processing asks for by algorithm URI, through one lazily created shared instance. Each
 * supported SHA digest and signature URI maps to its own Stack pool: get methods pop a pooled
 * object or build a new one, and release methods push it back under the same URI, so a caller
 * returns each object with a release call once done. Key and certificate factories are created on
 * first use and reused under the instance lock. The optional HMACOutputLength parameter of
 * hmac-sha1 is read from and written to the DOM here. A table-driven scanner splits a URI into
 * scheme, authority, path, query and fragment and checks each part's characters, and a separate
 * check validates the length header of a PGP key packet.
 */
package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.Constants;
import com.ibm.xml.crypto.dsig.SignatureEngineDSA;
import com.ibm.xml.crypto.dsig.SignatureEngineECDSA;
import com.ibm.xml.crypto.dsig.SignatureEngineHMAC;
import com.ibm.xml.crypto.dsig.SignatureEngineRSA;
import com.ibm.xml.crypto.dsig.gss.SignatureEngineGSSMIC;
import com.ibm.xml.crypto.spi.EncryptionEngine;
import com.ibm.xml.crypto.spi.EngineFactory;
import com.ibm.xml.crypto.spi.KeyGenerationEngine;
import com.ibm.xml.crypto.spi.SignatureEngine;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This represents supported signature and digest algorithms.
 */
public class AlgorithmFactory implements Constants, EngineFactory {

    /**
     * Compile-time switch for all pooling: when false the constructor leaves every Stack null and
     * each get method builds a fresh object, so the ENABLE_CACHE guards in the release methods are
     * what keep them from touching null stacks.
     */
    static final boolean ENABLE_CACHE = true;

    // Instance variables for cache management
    private CertificateFactory certFactory = null;
    /**
     * Built lazily in generatePublic, one per key type, and reused for every later key of that
     * type; all access goes through the synchronized generatePublic.
     */
    private KeyFactory dsaFactory = null;
    private KeyFactory rsaFactory = null;
    private KeyFactory ecFactory = null;
    private DocumentBuilderFactory builderFactory = null;
    /**
     * Pools of reusable objects, one Stack per algorithm URI plus one for DocumentBuilders. A get
     * method pops under a lock on the stack so that isEmpty and pop act as one step, while release
     * methods push with Stack's own synchronized push. The stacks start empty and are filled only
     * by release calls.
     */
    private Stack builderCache;
    private Stack shaCache;
    private Stack sha256Cache;
    private Stack sha384Cache;
    private Stack sha512Cache;
    private Stack dsasha1Cache;
    private Stack dsasha256Cache;
    private Stack rsasha1Cache;
    private Stack rsasha256Cache;
    private Stack rsasha384Cache;
    private Stack rsasha512Cache;
    private Stack ecdsasha1Cache;
    private Stack ecdsasha256Cache;
    private Stack ecdsasha384Cache;
    private Stack ecdsasha512Cache;
    private Stack hmacsha1Cache;
    private Stack hmacsha256Cache;
    private Stack hmacsha384Cache;
    private Stack hmacsha512Cache;
    private Stack gssmicCache;

    // Singleton pattern
    private static AlgorithmFactory s_instance = null;

    /**
     * Creates the shared instance on the first call; the method lock makes two threads racing on
     * that first call still receive the same object. The constructor is protected, so a subclass
     * can build instances of its own that this method does not return.
     */
    public static synchronized AlgorithmFactory getInstance() {
        if (s_instance == null) {
            s_instance = new AlgorithmFactory();
        }
        return s_instance;
    }

    // Set of supported algorithms
    protected Set supportedSignatures;
    /**
     * Holds digest URIs for lookups by callers and by the parameter methods; getMessageDigest and
     * releaseMessageDigest test the same five literals directly rather than this set, so adding a
     * URI here alone does not make it fetchable.
     */
    protected Set<String> supportedDigests;
    /**
     * The constructor leaves these two sets empty, matching getEncryptionEngine and
     * getKeyGenerationEngine, which throw for every URI.
     */
    protected Set supportedDataEncryptions;
    protected Set supportedKeyEncryptions;

    // The provider which has the implementations of MessageDigest class
    protected Provider digestProvider = null;

    // The provider which has the implementations of Signature class
    protected Provider signatureProvider = null;

    // The provider which has the implementations of MAC class
    protected Provider macProvider = null;

    // The provider which has the implementations of CertificateFactory class
    protected String certProvider = null;

    // The provider which has the implementations of KeyFactory class
    protected String keyProvider = null;

    /**
     * Allocates the empty sets and pools, then registers the fifteen signature URIs and five
     * digest URIs. Pools start empty and grow only as callers release objects.
     */
    protected AlgorithmFactory() {

        supportedSignatures = new HashSet();
        supportedDigests = new HashSet();
        supportedDataEncryptions = new HashSet();
        supportedKeyEncryptions = new HashSet();

        if (ENABLE_CACHE) {
            shaCache = new Stack();
            sha256Cache = new Stack();
            sha384Cache = new Stack();
            sha512Cache = new Stack();
            dsasha1Cache = new Stack();
            dsasha256Cache = new Stack();
            ecdsasha1Cache = new Stack();
            ecdsasha256Cache = new Stack();
            ecdsasha384Cache = new Stack();
            ecdsasha512Cache = new Stack();
            rsasha1Cache = new Stack();
            rsasha256Cache = new Stack();
            rsasha384Cache = new Stack();
            rsasha512Cache = new Stack();
            hmacsha1Cache = new Stack();
            hmacsha256Cache = new Stack();
            hmacsha384Cache = new Stack();
            hmacsha512Cache = new Stack();
            gssmicCache = new Stack();
            builderCache = new Stack();
        }

        // Each URI registered here also needs a branch in getSignatureEngine to be fetchable,
        // while unmarshalParameter and marshalParameter accept any URI found in this set.
        supportedSignatures.add("http://www.w3.org/2000/09/xmldsig#dsa-sha1");
        supportedSignatures.add("http://www.w3.org/2009/xmldsig11#dsa-sha256");
        supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1");
        supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256");
        supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384");
        supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512");
        supportedSignatures.add("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
        supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384");
        supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");
        supportedSignatures.add("http://www.w3.org/2000/09/xmldsig#hmac-sha1");
        supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#hmac-sha256");
        supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#hmac-sha384");
        supportedSignatures.add("http://www.w3.org/2001/04/xmldsig-more#hmac-sha512");
        supportedSignatures.add("http://schemas.miberel.org/ws/2003/12/IETF-RFC2743#GSS_MIC");

        supportedDigests.add("http://www.w3.org/2000/09/xmldsig#sha1");
        supportedDigests.add("http://www.w3.org/2001/04/xmlenc#sha256");
        supportedDigests.add("http://www.w3.org/2001/04/xmldsig-more#sha384");
        supportedDigests.add("http://www.w3.org/2001/04/xmlenc#sha512");
        supportedDigests.add("http://www.w3.org/2001/04/xmldsig-more#md5");
    }

    /**
     * Resolves a JCA digest name, using digestProvider when it is set and the default provider
     * search otherwise; a name no provider offers raises NoSuchAlgorithmException.
     */
    private MessageDigest getDigestInstance(String alg) throws NoSuchAlgorithmException {
        if (digestProvider == null) {
            return MessageDigest.getInstance(alg);
        } else {
            return MessageDigest.getInstance(alg, digestProvider);
        }
    }

    // EngineFactory methods

    public Set getDigestAlgorithms() {
        // Returns the field itself, so changes a caller makes to the set are seen by later
        // membership checks in unmarshalParameter and marshalParameter.
        return supportedDigests;
    }

    /**
     * Maps a digest URI to a JCA MessageDigest. None of the supported digests takes parameters, so
     * a non-null spec is rejected before any digest is looked up. For the four SHA URIs a pooled
     * instance is reused when one is waiting; for example, after one sha256 digest was released,
     * the next sha256 request pops that same object instead of calling getDigestInstance. A pooled
     * object is handed out exactly as it was released.
     */
    public MessageDigest getMessageDigest(String uri, AlgorithmParameterSpec spec) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        if ("http://www.w3.org/2000/09/xmldsig#sha1".equals(uri)) {
            if (spec != null) {
                throw new InvalidAlgorithmParameterException("The parameter must be null.");
            }
            if (ENABLE_CACHE) {
                // Locking the stack keeps the isEmpty test and the pop together, so two threads
                // cannot both see a single pooled digest and one of them then pop an empty stack.
                synchronized (shaCache) {
                    return (MessageDigest) (shaCache.isEmpty()? getDigestInstance("SHA") : shaCache.pop());
                }
            } else {
                return getDigestInstance("SHA");
            }
        } else if ("http://www.w3.org/2001/04/xmlenc#sha256".equals(uri)) {
            if (spec != null) {
                throw new InvalidAlgorithmParameterException("The parameter must be null.");
            }
            if (ENABLE_CACHE) {
                synchronized (sha256Cache) {
                    return (MessageDigest) (sha256Cache.isEmpty()? getDigestInstance("SHA256") : sha256Cache.pop());
                }
            } else {
                return getDigestInstance("SHA256");
            }
        } else if ("http://www.w3.org/2001/04/xmldsig-more#sha384".equals(uri)) {
            if (spec != null) {
                throw new InvalidAlgorithmParameterException("The parameter must be null.");
            }
            if (ENABLE_CACHE) {
                synchronized (sha384Cache) {
                    return (MessageDigest) (sha384Cache.isEmpty()? getDigestInstance("SHA384") : sha384Cache.pop());
                }
            } else {
                return getDigestInstance("SHA384");
            }
        } else if ("http://www.w3.org/2001/04/xmlenc#sha512".equals(uri)) {
            if (spec != null) {
                throw new InvalidAlgorithmParameterException("The parameter must be null.");
            }
            if (ENABLE_CACHE) {
                synchronized (sha512Cache) {
                    return (MessageDigest) (sha512Cache.isEmpty()? getDigestInstance("SHA512") : sha512Cache.pop());
                }
            } else {
                return getDigestInstance("SHA512");
            }
        } else if ("http://www.w3.org/2001/04/xmldsig-more#md5".equals(uri)) {
            if (spec != null) {
                throw new InvalidAlgorithmParameterException("The parameter must be null.");
            }
            // MD5 has no pool, so every request builds a new digest.
            return getDigestInstance("MD5");
        } else {
            // Reached for any URI outside the five literals above, including null.
            throw new NoSuchAlgorithmException("Internal error: " + uri);
        }
    }

    /**
     * Returns a digest to the pool named by the URI it was obtained under; passing a different URI
     * would place it in that other pool and hand it out later for that algorithm. Returns true for
     * the five known digest URIs, even MD5, whose digest is simply dropped, and false for any
     * other URI, in which case nothing is stored.
     */
    public boolean releaseMessageDigest(String alg, MessageDigest d) {
        if ("http://www.w3.org/2000/09/xmldsig#sha1".equals(alg)) {
            if (ENABLE_CACHE) shaCache.push(d);
        } else if ("http://www.w3.org/2001/04/xmlenc#sha256".equals(alg)) {
            if (ENABLE_CACHE) sha256Cache.push(d);
        } else if ("http://www.w3.org/2001/04/xmldsig-more#sha384".equals(alg)) {
            if (ENABLE_CACHE) sha384Cache.push(d);
        } else if ("http://www.w3.org/2001/04/xmlenc#sha512".equals(alg)) {
            if (ENABLE_CACHE) sha512Cache.push(d);
        } else if ("http://www.w3.org/2001/04/xmldsig-more#md5".equals(alg)) {
            // Do not cache
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns the live set filled by the constructor, the same set that the parameter methods
     * consult.
     */
    public Set getSignatureAlgorithms() {
        return supportedSignatures;
    }

    /**
     * Maps a signature URI to an engine built for that URI: DSA, RSA and ECDSA engines receive the
     * URI and a provider field, HMAC engines receive the URI and macProvider, and the GSS_MIC
     * engine takes no arguments. Each URI has its own pool, and a pooled engine is popped under
     * that pool's lock before a new one is built. Unknown URIs, including null, raise
     * NoSuchAlgorithmException.
     */
    public SignatureEngine getSignatureEngine(String alg) throws NoSuchAlgorithmException {
        if ("http://www.w3.org/2000/09/xmldsig#dsa-sha1".equals(alg)) {
            if (ENABLE_CACHE) {
                synchronized (dsasha1Cache) {
                    // A pool hit returns an engine released earlier under this same URI; a miss
                    // constructs a new DSA engine for the URI with signatureProvider.
                    return (SignatureEngine) (dsasha1Cache.isEmpty() ? new SignatureEngineDSA(alg, signatureProvider) : (SignatureEngine) dsasha1Cache.pop());
                }
            } else {
                return new SignatureEngineDSA(alg, signatureProvider);
            }
        } else if ("http://www.w3.org/2009/xmldsig11#dsa-sha256".equals(alg)) {
            if (ENABLE_CACHE) {
                synchronized (dsasha256Cache) {
                    return (SignatureEngine) (dsasha256Cache.isEmpty() ? new SignatureEngineDSA(alg, signatureProvider) : (SignatureEngine) dsasha256Cache.pop());
                }
            } else {
                return new SignatureEngineDSA(alg, signatureProvider);
            }
        } else if ("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(alg)) {
            if (ENABLE_CACHE) {
                synchronized (rsasha1Cache) {
                    return (SignatureEngine) (rsasha1Cache.isEmpty() ? new SignatureEngineRSA(alg, signatureProvider) : (SignatureEngine) rsasha1Cache.pop());
                }
            } else {
                return new SignatureEngineRSA(alg, signatureProvider);
            } 
        } else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals(alg)) {
            if (ENABLE_CACHE) {
                synchronized (rsasha256Cache) {
                    return (SignatureEngine) (rsasha256Cache.isEmpty() ? new SignatureEngineRSA(alg, signatureProvider) : (SignatureEngine) rsasha256Cache.pop());
                }
            } else {
                return new SignatureEngineRSA(alg, signatureProvider);
            }
        } else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384".equals(alg)) {
            if (ENABLE_CACHE) {
                synchronized (rsasha384Cache) {
                    return (SignatureEngine) (rsasha384Cache.isEmpty() ? new SignatureEngineRSA(alg, signatureProvider) : (SignatureEngine) rsasha384Cache.pop());
                }
            } else {
                return new SignatureEngineRSA(alg, signatureProvider);
            }
        } else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512".equals(alg)) {
            if (ENABLE_CACHE) {
                synchronized (rsasha512Cache) {
                    return (SignatureEngine) (rsasha512Cache.isEmpty() ? new SignatureEngineRSA(alg, signatureProvider) : (SignatureEngine) rsasha512Cache.pop());
                }
            } else {
                return new SignatureEngineRSA(alg, signatureProvider);
            } 
        } else if ("http://www.w3.org/2000/09/xmldsig#hmac-sha1".equals(alg)) {
            if (ENABLE_CACHE) {
                synchronized (hmacsha1Cache) {
                    return (SignatureEngine) (hmacsha1Cache.isEmpty() ? new SignatureEngineHMAC(alg, macProvider) : (SignatureEngine) hmacsha1Cache.pop());
                }
            } else {
                return new SignatureEngineHMAC(alg, macProvider);
            }
        } else if ("http://www.w3.org/2001/04/xmldsig-more#hmac-sha256".equals(alg)) {
            if (ENABLE_CACHE) {
                synchronized (hmacsha256Cache) {
                    return (SignatureEngine) (hmacsha256Cache.isEmpty() ? new SignatureEngineHMAC(alg, macProvider) : (SignatureEngine) hmacsha256Cache.pop());
                }
            } else {
                return new SignatureEngineHMAC(alg, macProvider);
            }
        } else if ("http://www.w3.org/2001/04/xmldsig-more#hmac-sha384".equals(alg)) {
            if (ENABLE_CACHE) {
                synchronized (hmacsha384Cache) {
                    return (SignatureEngine) (hmacsha384Cache.isEmpty() ? new SignatureEngineHMAC(alg, macProvider) : (SignatureEngine) hmacsha384Cache.pop());
                }
            } else {
                return new SignatureEngineHMAC(alg, macProvider);
            }
        } else if ("http://www.w3.org/2001/04/xmldsig-more#hmac-sha512".equals(alg)) {
            if (ENABLE_CACHE) {
                synchronized (hmacsha512Cache) {
                    return (SignatureEngine) (hmacsha512Cache.isEmpty() ? new SignatureEngineHMAC(alg, macProvider) : (SignatureEngine) hmacsha512Cache.pop());
                }
            } else {
                return new SignatureEngineHMAC(alg, macProvider);
            }
        } else if ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1".equals(alg)) {
            if (ENABLE_CACHE) {
                synchronized (ecdsasha1Cache) {
                    return (SignatureEngine) (ecdsasha1Cache.isEmpty() ? new SignatureEngineECDSA(alg, macProvider) : (SignatureEngine) ecdsasha1Cache.pop());
                }
            } else {
                return new SignatureEngineECDSA(alg, macProvider);
            }
        } else if ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256".equals(alg)) {
            if (ENABLE_CACHE) {
                synchronized (ecdsasha256Cache) {
                    return (SignatureEngine) (ecdsasha256Cache.isEmpty() ? new SignatureEngineECDSA(alg, macProvider) : (SignatureEngine) ecdsasha256Cache.pop());
                }
            } else {
                return new SignatureEngineECDSA(alg, macProvider);
            }
        } else if ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384".equals(alg)) {
            if (ENABLE_CACHE) {
                synchronized (ecdsasha384Cache) {
                    return (SignatureEngine) (ecdsasha384Cache.isEmpty() ? new SignatureEngineECDSA(alg, macProvider) : (SignatureEngine) ecdsasha384Cache.pop());
                }
            } else {
                return new SignatureEngineECDSA(alg, macProvider);
            }
        } else if ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512".equals(alg)) {
            if (ENABLE_CACHE) {
                synchronized (ecdsasha512Cache) {
                    return (SignatureEngine) (ecdsasha512Cache.isEmpty() ? new SignatureEngineECDSA(alg, macProvider) : (SignatureEngine) ecdsasha512Cache.pop());
                }
            } else {
                return new SignatureEngineECDSA(alg, macProvider);
            }
        } else if ("http://schemas.miberel.org/ws/2003/12/IETF-RFC2743#GSS_MIC".equals(alg)) {
            if (ENABLE_CACHE) {
                synchronized (gssmicCache) {
                    return (SignatureEngine) (gssmicCache.isEmpty() ? new SignatureEngineGSSMIC() : (SignatureEngine) gssmicCache.pop());
                }
            } else {
                return new SignatureEngineGSSMIC();
            }
        } else {
            // Any URI without a branch above ends here, so a URI added to supportedSignatures
            // needs a matching branch before it can be used.
            throw new NoSuchAlgorithmException("Internal error: " + alg);
        }
    }

    /**
     * Pools an engine under the URI it reports through getURI, so it lands in the stack
     * getSignatureEngine pops for that URI. Returns true for the fourteen DSA, RSA, ECDSA and HMAC
     * URIs and false for any other, including the GSS_MIC URI, in which case the engine is not
     * stored. A null engine fails with NullPointerException on getURI.
     */
    public boolean releaseSignatureEngine(SignatureEngine eng) {
        String alg = eng.getURI();
        if ("http://www.w3.org/2000/09/xmldsig#dsa-sha1".equals(alg)) {
            if (ENABLE_CACHE) dsasha1Cache.push(eng);
        } else if ("http://www.w3.org/2009/xmldsig11#dsa-sha256".equals(alg)) {
            if (ENABLE_CACHE) dsasha256Cache.push(eng);
        } else if ("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(alg)) {
            if (ENABLE_CACHE) rsasha1Cache.push(eng);
        } else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals(alg)) {
            if (ENABLE_CACHE) rsasha256Cache.push(eng);
        } else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384".equals(alg)) {
            if (ENABLE_CACHE) rsasha384Cache.push(eng);
        } else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512".equals(alg)) {
            if (ENABLE_CACHE) rsasha512Cache.push(eng);
        } else if ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1".equals(alg)) {
            if (ENABLE_CACHE) ecdsasha1Cache.push(eng);
        } else if ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256".equals(alg)) {
            if (ENABLE_CACHE) ecdsasha256Cache.push(eng);
        } else if ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384".equals(alg)) {
            if (ENABLE_CACHE) ecdsasha384Cache.push(eng);
        } else if ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512".equals(alg)) {
            if (ENABLE_CACHE) ecdsasha512Cache.push(eng);
        } else if ("http://www.w3.org/2000/09/xmldsig#hmac-sha1".equals(alg)) {
            if (ENABLE_CACHE) hmacsha1Cache.push(eng);
        } else if ("http://www.w3.org/2001/04/xmldsig-more#hmac-sha256".equals(alg)) {
            if (ENABLE_CACHE) hmacsha256Cache.push(eng);
        } else if ("http://www.w3.org/2001/04/xmldsig-more#hmac-sha384".equals(alg)) {
            if (ENABLE_CACHE) hmacsha384Cache.push(eng);
        } else if ("http://www.w3.org/2001/04/xmldsig-more#hmac-sha512".equals(alg)) {
            if (ENABLE_CACHE) hmacsha512Cache.push(eng);
        } else {
            return false;
        }
        return true;
    }

    public Set getDataEncryptionAlgorithms() {
        return supportedDataEncryptions;
    }

    /**
     * Always throws with the URI as message; releaseEncryptionEngine correspondingly pools nothing
     * and returns false.
     */
    public EncryptionEngine getEncryptionEngine(String uri) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException(uri);
    }

    public boolean releaseEncryptionEngine(EncryptionEngine eng) {
        return false;
    }

    public Set getKeyEncryptionAlgorithms() {
        return supportedKeyEncryptions;
    }

    /**
     * Always throws with the URI as message; releaseKeyGenerationEngine correspondingly returns
     * false.
     */
    public KeyGenerationEngine getKeyGenerationEngine(String uri, String alg) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException(uri);
    }

    public boolean releaseKeyGenerationEngine(KeyGenerationEngine eng) {
        return false;
    }

    /**
     * Reads the children of the given element into a parameter spec. Only hmac-sha1 has parameters
     * here: no element children give null, exactly one HMACOutputLength element gives an
     * HMACParameterSpec, and anything else throws InvalidAlgorithmParameterException. Every other
     * known signature or digest URI, including the other HMAC variants, returns null without
     * looking at el, and an unknown URI throws NoSuchAlgorithmException.
     */
    public AlgorithmParameterSpec unmarshalParameter(String uri, Element el) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        if ("http://www.w3.org/2000/09/xmldsig#hmac-sha1".equals(uri)) {
            // Find the HMACOutputLength element
            Node param = null;
            // Walks every child with the DOMUtil helpers, so any node that
            // Unmarshalling.isIgnorableNode2 does not skip and that is not an element reaches the
            // final branch and causes a rejection.
            for (Node child = DOMUtil.getFirstChild2(el); child != null; child = DOMUtil.getNextSibling2(child)) {
                if (Unmarshalling.isIgnorableNode2(child)) {
                    // ignore
                } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                    // A second element child fails here, so two HMACOutputLength elements are
                    // rejected rather than one overriding the other.
                    if (param != null) {
                        throw new InvalidAlgorithmParameterException("HMAC-SHA1 does not suport specified parameter parameter element: " + child.getNodeName());
                    }
                    param = child;
                } else {
                    throw new InvalidAlgorithmParameterException("HMAC-SHA1 does not suport specified parameter element: " + child.getNodeName());
                }
            }
            SignatureMethodParameterSpec spec = null;
            if (param != null) {
                // Both the XML-DSig namespace and the local name must match; for elements parsed
                // through getDocumentBuilder these values are present because getBuilderFactory
                // turns namespace awareness on.
                if (!"http://www.w3.org/2000/09/xmldsig#".equals(param.getNamespaceURI()) || !"HMACOutputLength".equals(param.getLocalName())) {
                    throw new InvalidAlgorithmParameterException("The parameter must be {http://www.w3.org/2000/09/xmldsig#, HMACOutputLength}: " + param.getNodeName());
                }
                int value;
                try {
                    // The element's string value is parsed as a decimal int, so content 128 yields
                    // an output length of 128; a non-numeric value or a failure reading the value
                    // is rethrown as InvalidAlgorithmParameterException carrying only the original
                    // message.
                    value = Integer.parseInt(Unmarshalling.getStringValue(param));
                } catch (MarshalException me) {
                    throw new InvalidAlgorithmParameterException(me.getMessage());
                } catch (NumberFormatException nfe) {
                    throw new InvalidAlgorithmParameterException(nfe.getMessage());
                }
                spec = new HMACParameterSpec(value);
            } else {
                spec = null;
            }
            return spec;
        } else if (supportedSignatures.contains(uri) || supportedDigests.contains(uri)) {
            // Known algorithms other than hmac-sha1 take no parameters here, so the element's
            // children are not examined.
            return null;
        } else {
            throw new NoSuchAlgorithmException(uri);
        }
    }

    /**
     * Returns null for every URI and property map, so no parameter spec is derived from
     * properties.
     */
    public AlgorithmParameterSpec convertParameter(String uri, Map properties) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return null;
    }

    /**
     * Public entry point that writes without indentation by passing a null Marshalling.
     */
    public void marshalParameter(String uri, AlgorithmParameterSpec spec, Element param) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        marshalParameter(uri, spec, param, null);
    }

    /**
     * Writes the parameter of the given algorithm into the element, using m for indentation when given.
     */
    void marshalParameter(String uri, AlgorithmParameterSpec spec, Element param, Marshalling m) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Only hmac-sha1 writes content: a null spec writes nothing, and a non-null spec must be
        // an HMACParameterSpec because the cast below otherwise throws ClassCastException. Other
        // known URIs accept only a null spec, and unknown URIs raise NoSuchAlgorithmException.
        if ("http://www.w3.org/2000/09/xmldsig#hmac-sha1".equals(uri)) {
            if (spec == null) {
                return;
            }
            Document factory = param.getOwnerDocument();
            int len = ((HMACParameterSpec) spec).getOutputLength();
            Element hol;
            // With a Marshalling the element is created through that object; without one, the
            // static Marshalling.createElement builds it from param's owner document.
            if (m != null) {
                hol = m.createElement("http://www.w3.org/2000/09/xmldsig#", "HMACOutputLength", false);
            } else {
                hol = Marshalling.createElement((Node) null, factory, "http://www.w3.org/2000/09/xmldsig#", "HMACOutputLength", false);
            }
            // The output length becomes the child's text, so a spec of 160 produces an
            // HMACOutputLength child whose text is 160.
            hol.appendChild(factory.createTextNode(Integer.toString(len)));
            // indent is called on param before and after the append, with the level raised around
            // the first call and restored before the second; the increment and decrement must stay
            // paired so the level m holds afterwards equals the level it held before.
            if (m != null) {
                m.increment();
                m.indent(param);
            }
            param.appendChild(hol);
            if (m != null) {
                m.decrement();
                m.indent(param);
            }
        } else if (supportedSignatures.contains(uri) || supportedDigests.contains(uri)) {
            // These algorithms define no parameters, so only a null spec is accepted, and the
            // param element is left untouched in that case.
            if (spec != null) {
                throw new InvalidAlgorithmParameterException("The algorithm '" + uri + "' does not support any AlgorithmParameterSpec.");
            }
        } else {
            throw new NoSuchAlgorithmException(uri);
        }
    }

    // Key management

    public synchronized PublicKey generatePublic(KeySpec keySpec) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
        // Picks a KeyFactory by the spec's class and creates it on first use, with keyProvider as
        // an optional provider name; an unregistered provider name raises NoSuchProviderException.
        // The method is synchronized because the factories are shared fields, so each factory
        // serves one thread at a time. A spec of any other class throws IllegalArgumentException,
        // and a null spec fails with NullPointerException when its class name is read.
        KeyFactory f = null;
        if (keySpec instanceof DSAPublicKeySpec) {
            if (dsaFactory == null) {
                dsaFactory = (keyProvider == null) ? KeyFactory.getInstance("DSA") : KeyFactory.getInstance("DSA", keyProvider);
            }
            f = dsaFactory;
        } else if (keySpec instanceof RSAPublicKeySpec) {
            if (rsaFactory == null) {
                rsaFactory = (keyProvider == null) ? KeyFactory.getInstance("RSA") : KeyFactory.getInstance("RSA", keyProvider);
            }
            f = rsaFactory;
        } else if (keySpec instanceof ECPublicKeySpec) {
            if (ecFactory == null) {
                ecFactory = (keyProvider == null) ? KeyFactory.getInstance("EC") : KeyFactory.getInstance("EC", keyProvider);
            }
            f = ecFactory;
	} else {
            throw new IllegalArgumentException("Internal Error: unknown class: " + keySpec.getClass().getName());
        }

        // Conversion errors from the provider, such as spec values that do not form a valid key,
        // propagate as InvalidKeySpecException.
        PublicKey key = f.generatePublic(keySpec);

        return key;
    }

    /**
     * Parses one X.509 certificate from the stream. The certificate factory is shared with
     * generateCRL and created on first use of either, with certProvider as an optional provider
     * name; both methods lock the instance so the lazy creation and the parse do not overlap.
     */
    public synchronized Certificate generateCertificate(InputStream is) throws CertificateException, NoSuchProviderException {
        if (certFactory == null) {
            certFactory = (certProvider == null) ? CertificateFactory.getInstance("X.509") : CertificateFactory.getInstance("X.509", certProvider);
        }
        return certFactory.generateCertificate(is);
    }

    /**
     * Creates the shared X.509 factory here if generateCertificate has not already done so, then
     * reads one CRL from the stream.
     */
    public synchronized CRL generateCRL(InputStream is) throws CertificateException, NoSuchProviderException, CRLException {
        if (certFactory == null) {
            certFactory = (certProvider == null) ? CertificateFactory.getInstance("X.509") : CertificateFactory.getInstance("X.509", certProvider);
        }
        return certFactory.generateCRL(is);
    }

    // DOM parsing

    private synchronized DocumentBuilderFactory getBuilderFactory() {
        // Builds the parser factory once and returns the same configured factory afterwards; the
        // lock keeps two first callers from each creating and configuring one.
        if (builderFactory != null) return builderFactory;
        builderFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes parsed elements report namespace URIs and local names, which
        // unmarshalParameter compares against the XML-DSig namespace.
        builderFactory.setNamespaceAware(true);
        builderFactory.setExpandEntityReferences(true);
        // Do not resolve external entities or load external DTDs
        try {
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException pce) {
            // ignore
        }
        try {
            // Requests the parser's dynamic validation mode as a factory attribute; a parser that
            // does not recognize the attribute throws IllegalArgumentException, which is ignored
            // so the factory is still returned.
            builderFactory.setAttribute("http://apache.org/xml/features/validation/dynamic", Boolean.TRUE);
        } catch (IllegalArgumentException iae) {
            // ignore
        }
        return builderFactory;
    }

    /**
     * Hands out a pooled builder when one has been released, otherwise a new builder from the
     * shared factory. A builder popped here belongs to one caller until it is released again.
     */
    public DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        if (ENABLE_CACHE) {
            // The lock on the stack joins the isEmpty test and the pop so two callers cannot take
            // the same builder.
            synchronized (builderCache) {
		if (!builderCache.isEmpty()) {
                    return (DocumentBuilder) builderCache.pop();
		}
            }
        }
        return getBuilderFactory().newDocumentBuilder();
    }

    /**
     * Pushes the builder for reuse by the next getDocumentBuilder call, so the caller must not use
     * it afterwards.
     */
    public void releaseDocumentBuilder(DocumentBuilder builder) {
        if (ENABLE_CACHE) builderCache.push(builder);
    }

    /**
     * Borrows a builder, parses, and returns the builder to the pool. If parsing throws, the
     * release line is skipped and that builder is not pooled again.
     */
    public Document parse(String uri) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilder builder = getDocumentBuilder();
        Document doc = builder.parse(uri);
        releaseDocumentBuilder(builder);
        return doc;
    }

    /**
     * Same borrow, parse and release sequence as the URI overload, reading from the stream
     * instead.
     */
    public Document parse(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilder builder = getDocumentBuilder();
        Document doc = builder.parse(stream);
        releaseDocumentBuilder(builder);
        return doc;
    }

    // Bit masks for checkURI
    private static final int UC_URIC = 0x01;
    /**
     * Character class bits combined in URI_CHAR: digits carry ALPHANUM and HEX, letters carry
     * ALPHANUM and ALPHA plus HEX for a to f in either case, and punctuation carries either
     * RESERVED or MARK.
     */
    private static final int UC_ALPHANUM = 0x02;
    private static final int UC_ALPHA = 0x04;
    private static final int UC_RESERVED = 0x08;
    private static final int UC_MARK = 0x10;
    private static final int UC_HEX = 0x20;
    /**
     * Indexed by character code for codes 0 through 127 only; every reader checks for codes of
     * 0x80 and above before indexing.
     */
    private static final int[] URI_CHAR;
    static {
	// Entries never assigned stay 0, so control characters, space, double quote, percent, hash,
	// angle brackets, square and curly brackets, backslash, caret, backtick and the vertical bar
	// belong to no class and fail every check that requires one.
	int[] uc = new int[0x80];
        uc['!'] = UC_MARK;
        uc['$'] = UC_RESERVED;
        uc['&'] = UC_RESERVED;
        uc['\''] = UC_MARK;
        uc['('] = UC_MARK;
        uc[')'] = UC_MARK;
        uc['*'] = UC_MARK;
        uc['+'] = UC_RESERVED;
        uc[','] = UC_RESERVED;
        uc['-'] = UC_MARK;
        uc['.'] = UC_MARK;
        uc['/'] = UC_RESERVED;
        uc['0'] = UC_ALPHANUM | UC_HEX;
        uc['1'] = UC_ALPHANUM | UC_HEX;
        uc['2'] = UC_ALPHANUM | UC_HEX;
        uc['3'] = UC_ALPHANUM | UC_HEX;
        uc['4'] = UC_ALPHANUM | UC_HEX;
        uc['5'] = UC_ALPHANUM | UC_HEX;
        uc['6'] = UC_ALPHANUM | UC_HEX;
        uc['7'] = UC_ALPHANUM | UC_HEX;
        uc['8'] = UC_ALPHANUM | UC_HEX;
        uc['9'] = UC_ALPHANUM | UC_HEX;
        uc[':'] = UC_RESERVED;
        uc[';'] = UC_RESERVED;
        // disallowed = <
        uc['='] = UC_RESERVED;
        // disallowed = >
        uc['?'] = UC_RESERVED;
        uc['@'] = UC_RESERVED;
        uc['A'] = UC_ALPHANUM | UC_ALPHA | UC_HEX;
        uc['B'] = UC_ALPHANUM | UC_ALPHA | UC_HEX;
        uc['C'] = UC_ALPHANUM | UC_ALPHA | UC_HEX;
        uc['D'] = UC_ALPHANUM | UC_ALPHA | UC_HEX;
        uc['E'] = UC_ALPHANUM | UC_ALPHA | UC_HEX;
        uc['F'] = UC_ALPHANUM | UC_ALPHA | UC_HEX;
        uc['G'] = UC_ALPHANUM | UC_ALPHA;
        uc['H'] = UC_ALPHANUM | UC_ALPHA;
        uc['I'] = UC_ALPHANUM | UC_ALPHA;
        uc['J'] = UC_ALPHANUM | UC_ALPHA;
        uc['K'] = UC_ALPHANUM | UC_ALPHA;
        uc['L'] = UC_ALPHANUM | UC_ALPHA;
        uc['M'] = UC_ALPHANUM | UC_ALPHA;
        uc['N'] = UC_ALPHANUM | UC_ALPHA;
        uc['O'] = UC_ALPHANUM | UC_ALPHA;
        uc['P'] = UC_ALPHANUM | UC_ALPHA;
        uc['Q'] = UC_ALPHANUM | UC_ALPHA;
        uc['R'] = UC_ALPHANUM | UC_ALPHA;
        uc['S'] = UC_ALPHANUM | UC_ALPHA;
        uc['T'] = UC_ALPHANUM | UC_ALPHA;
        uc['U'] = UC_ALPHANUM | UC_ALPHA;
        uc['V'] = UC_ALPHANUM | UC_ALPHA;
        uc['W'] = UC_ALPHANUM | UC_ALPHA;
        uc['X'] = UC_ALPHANUM | UC_ALPHA;
        uc['Y'] = UC_ALPHANUM | UC_ALPHA;
        uc['Z'] = UC_ALPHANUM | UC_ALPHA;
        // disallowed = [\]^
        uc['_'] = UC_MARK;
        // disallowed = `
        uc['a'] = UC_ALPHANUM | UC_ALPHA | UC_HEX;
        uc['b'] = UC_ALPHANUM | UC_ALPHA | UC_HEX;
        uc['c'] = UC_ALPHANUM | UC_ALPHA | UC_HEX;
        uc['d'] = UC_ALPHANUM | UC_ALPHA | UC_HEX;
        uc['e'] = UC_ALPHANUM | UC_ALPHA | UC_HEX;
        uc['f'] = UC_ALPHANUM | UC_ALPHA | UC_HEX;
        uc['g'] = UC_ALPHANUM | UC_ALPHA;
        uc['h'] = UC_ALPHANUM | UC_ALPHA;
        uc['i'] = UC_ALPHANUM | UC_ALPHA;
        uc['j'] = UC_ALPHANUM | UC_ALPHA;
        uc['k'] = UC_ALPHANUM | UC_ALPHA;
        uc['l'] = UC_ALPHANUM | UC_ALPHA;
        uc['m'] = UC_ALPHANUM | UC_ALPHA;
        uc['n'] = UC_ALPHANUM | UC_ALPHA;
        uc['o'] = UC_ALPHANUM | UC_ALPHA;
        uc['p'] = UC_ALPHANUM | UC_ALPHA;
        uc['q'] = UC_ALPHANUM | UC_ALPHA;
        uc['r'] = UC_ALPHANUM | UC_ALPHA;
        uc['s'] = UC_ALPHANUM | UC_ALPHA;
        uc['t'] = UC_ALPHANUM | UC_ALPHA;
        uc['u'] = UC_ALPHANUM | UC_ALPHA;
        uc['v'] = UC_ALPHANUM | UC_ALPHA;
        uc['w'] = UC_ALPHANUM | UC_ALPHA;
        uc['x'] = UC_ALPHANUM | UC_ALPHA;
        uc['y'] = UC_ALPHANUM | UC_ALPHA;
        uc['z'] = UC_ALPHANUM | UC_ALPHA;
        // disallowed = {|}
        uc['~'] = UC_MARK;
        URI_CHAR = uc;
    };

    /**
     * Instance form of the static check with debug output turned off.
     */
    public boolean checkURI(String uri) {
        return checkURI(uri, false);
    }

    /*
     * Hand-written URI syntax check; prints each component to stderr when debug is set.
     */
    public static boolean checkURI(String uri, boolean debug) {

        if (debug) System.err.println("Whole URI: '" + uri + "'");

        int next;
        int off = 0;
        int len = uri.length();

        // <schema>
        boolean hasSchema = false;
        next = lookupUriSchema(uri, off);
        if (next >= 0) {
            if (debug) System.err.println("<schema>: " + uri.substring(off, next));
            if (!checkUriSchema(uri, off, next, debug)) {
                return false;
            }
            off = next;
            hasSchema = true;
        }

        // <authority>?
        boolean hasAuthority = false;
        next = lookupUriAuthority(uri, off);
        if (next >= 0) {
            if (debug) System.err.println("<authority>: " + uri.substring(off, next));
            if (!checkUriAuthority(uri, off, next, debug)) {
                return false;
            }
            off = next;
            hasAuthority = true;
        }

        // <path>?
        next = lookupUriPath(uri, off);
        if (next >= 0) {
            if (debug) System.err.println("<path>: " + uri.substring(off, next));
            if (!checkUriPath(uri, off, next, hasSchema, hasAuthority, debug)) {
                return false;
            }
            off = next;
        }

        // <query>?
        next = lookupUriQuery(uri, off);
        if (next >= 0) {
            if (debug) System.err.println("<query>: " + uri.substring(off, next));
            if (!checkUriQuery(uri, off, next, debug)) {
                return false;
            }
            off = next;
        }

        // <fragment>?
        next = lookupUriFragment(uri, off);
        if (next >= 0) {
            if (debug) System.err.println("<fragment>: " + uri.substring(off, next));
            if (!checkUriFragment(uri, off, next, debug)) {
                return false;
            }
            off = next;
        }

        // Requires that the parts found cover the whole string.
        if (off != len) {
            if (debug) System.err.println("URI parsing failed: " + uri.substring(off));
            return false;
        }

        return true;
    }

    /**
     * Returns the index just past the first ':' when that colon comes before any '/', '?' or '#'
     * and is not the first character; otherwise -1. For example urn:x gives 4, while a/b:c and :x
     * give -1.
     */
    private static int lookupUriSchema(String uri, int off) {

        int len = uri.length();
        if (off >= len) return -1;

        char ch = uri.charAt(off);
        if (ch == ':' || ch == '/' || ch == '?' || ch == '#') return -1;

        for (++off; off < len; ++off) {
            ch = uri.charAt(off);
            if (ch == ':') return off+1;
            if (ch == '/' || ch == '?' || ch == '#') return -1;
        }

        return -1;
    }

    /**
     * Recognizes an authority only when the text at off starts with two slashes, and returns the
     * index of the next '/', '?' or '#', or the length when none follows. The first check needs
     * two characters left, so a lone trailing slash gives -1. For //h/p starting at 0 the result
     * is 3.
     */
    private static int lookupUriAuthority(String uri, int off) {

        int len = uri.length();
        if (off+1 >= len) return -1;

        if (uri.charAt(off++) != '/') return -1;
        if (uri.charAt(off++) != '/') return -1;
        for (; off < len; ++off) {
            char ch = uri.charAt(off);
            if (ch == '/' || ch == '?' || ch == '#') return off;
        }

        return off;
    }

    /**
     * Takes everything from off up to the first '?' or '#', or to the end; an empty path yields
     * off itself.
     */
    private static int lookupUriPath(String uri, int off) {

        int len = uri.length();

        for (; off < len; ++off) {
            char ch = uri.charAt(off);
            if (ch == '?' || ch == '#') return off;
        }

        return off;
    }

    /**
     * Returns -1 unless the character at off is '?', else the index of the next '#' or the length;
     * the returned range starts with the '?'.
     */
    private static int lookupUriQuery(String uri, int off) {

        int len = uri.length();
        if (off >= len) return -1;

        char ch = uri.charAt(off++);
        if (ch != '?') return -1;

        for (; off < len; ++off) {
            ch = uri.charAt(off);
            if (ch == '#') return off;
        }

        return off;
    }

    /**
     * A fragment is present only when off points at '#', and it always runs to the end of the
     * string, so any later '#' is left to the fragment character check.
     */
    private static int lookupUriFragment(String uri, int off) {

        int len = uri.length();
        if (off >= len) return -1;

        char ch = uri.charAt(off++);
        if (ch != '#') return -1;

        return len;
    }

    /**
     * Checks the scheme range, whose end includes the trailing ':' that the decrement drops.
     * Characters after the first must be letters, digits, '+', '-' or '.'.
     */
    private static boolean checkUriSchema(String uri, int begin, int end, boolean debug) {

        char ch = uri.charAt(begin++);
        if (!isAlpha(ch) && debug) System.err.println("<schema> must start with <alpha>: " + ch);
        --end;
        for (; begin < end; ++begin) {
            ch = uri.charAt(begin);
            if (!isAlphanum(ch) && ch != '+' && ch != '-' && ch != '.') {
                if (debug) System.err.println("Invalid <schema> character: " + ch);
                return false;
            }
        }

        return true;
    }

    /**
     * Skips the leading two slashes, then only requires that every '%' starts an escape of two hex
     * digits; other characters in the authority are not restricted here. For example //h%2 fails,
     * because its '%' is not followed by two hex digits before the end.
     */
    private static boolean checkUriAuthority(String uri, int begin, int end, boolean debug) {

        begin += 2;
        for (; begin < end; ) {
            if (isEscaped(uri, begin, end)) {
                begin += 3;
                continue;
            }
            char ch = uri.charAt(begin++);
            if (ch == '%') {
                if (debug) System.err.println("Broken %-escape");
                return false;
            }
        }

        return true;
    }

    private static boolean checkUriPath(String uri, int begin, int end, boolean hasScheme, boolean hasAuthority, boolean debug) {

        if (hasScheme) {
            if (begin >= end) {
                return hasAuthority;
            }
            char ch = uri.charAt(begin++);
            // A leading '/' is consumed by the charAt above, so an absolute path falls through to
            // the final loop starting after it.
            if (ch != '/') {
                // <opaque_part>
                while (begin < end) {
                    if (isEscaped(uri, begin, end)) {
                        begin += 3;
                        continue;
                    }
                    ch = uri.charAt(begin++);
                    if (!isNonEscapedUric(ch)) {
                        if (debug) System.err.println("Invalid <opaque_part> character: " + ch);
                        return false;
                    }
                }
                return true;
            }
        } else {
            if (begin < end && uri.charAt(begin) == ':') {
                if (debug) System.err.println("Invalid <abs_path> or <rel_path>: " + uri.substring(begin, end));
                return false;
            }
        }

        // Each position is either an escape, skipped as three characters, or one ASCII character
        // carrying ALPHANUM, MARK or RESERVED; for example /a%20b passes, while /a b fails on the
        // space, whose table entry is 0.
        for (; begin < end;) {
            if (isEscaped(uri, begin, end)) {
                begin += 3;
                continue;
            }
            char ch = uri.charAt(begin++);
            // Unlike query, fragment and opaque parts, a path accepts no character at 0x80 or
            // above; this test also keeps the table index in range.
            if (ch >= 0x80) {
                // Non-ASCII characters are rejected in a path
                return false;
            }
            int v = URI_CHAR[ch];
            if ((v & UC_ALPHANUM) != 0 || (v & UC_MARK) != 0 || (v & UC_RESERVED) != 0) continue;

            if (debug) System.err.println("Invalid path character: " + ch);
            return false;
        }

        return true;
    }

    /**
     * The range starts at the '?', which the pre-increment skips; the rest must be escapes or
     * characters accepted by isNonEscapedUric, so a further '?' inside the query is allowed as a
     * reserved character.
     */
    private static boolean checkUriQuery(String uri, int begin, int end, boolean debug) {

        for (++begin; begin < end;) {
            if (isEscaped(uri, begin, end)) {
                begin += 3;
                continue;
            }
            char ch = uri.charAt(begin++);
            if (!isNonEscapedUric(ch)) {
                if (debug) System.err.println("Invalid <query> character: " + ch);
                return false;
            }
        }

        return true;
    }

    /**
     * Skips the '#', then applies the same rule as the query; a second '#' has no class in
     * URI_CHAR and fails here.
     */
    private static boolean checkUriFragment(String uri, int begin, int end, boolean debug) {

        for (++begin; begin < end;) {
            if (isEscaped(uri, begin, end)) {
                begin += 3;
                continue;
            }
            char ch = uri.charAt(begin++);
            if (!isNonEscapedUric(ch)) {
                if (debug) System.err.println("Invalid <fragment> character: " + ch);
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false for non-ASCII characters before indexing, since the table covers only 128
     * codes.
     */
    private static boolean isAlpha(char ch) {
        if (ch >= 0x80) return false;
        if ((URI_CHAR[ch] & UC_ALPHA) != 0) return true;
        else return false;
    }

    private static boolean isAlphanum(char ch) {
        if (ch >= 0x80) return false;
        if ((URI_CHAR[ch] & UC_ALPHANUM) != 0) return true;
        else return false;
    }

    /**
     * Accepts reserved, alphanumeric and mark characters, and any character at 0x80 or above, so
     * non-ASCII text passes the query, fragment and opaque-part checks.
     */
    private static boolean isNonEscapedUric(char ch) {
        if (ch >= 0x80) return true;  // IRI
        int v = URI_CHAR[ch];
        if ((v & UC_RESERVED) != 0 || (v & UC_ALPHANUM) != 0 || (v & UC_MARK) != 0) return true;
        return false;
    }

    /**
     * True when position i holds '%' followed by two hex digits that both lie before len; each
     * bounds test comes before its charAt, so a short escape at the end returns false instead of
     * throwing. For example %2F is an escape and %2G is not.
     */
    private static boolean isEscaped(String uri, int i, int len) {
        if (i >= len) return false;
        if (uri.charAt(i++) != '%') return false;
        if (i >= len) return false;
        char hi = uri.charAt(i++);
        if (hi >= 0x80 || (URI_CHAR[hi] & UC_HEX) == 0) return false;
        if (i >= len) return false;
        char lo = uri.charAt(i);
        if (lo >= 0x80 || (URI_CHAR[lo] & UC_HEX) == 0) return false;
        return true;
    }

    // PGP keys

    /**
     * Returns whether the given PGP key ID is eight octets long.
     */
    public boolean checkPGPKeyId(byte[] keyId) {
        // A key ID is accepted only at exactly eight bytes; a null array throws
        // NullPointerException when its length is read.
        if (keyId.length == 8) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check whether the given PGP key packet is valid or not.
     *
     * @param data        The value of the PGPKeyPacket element
     *
     * @throws IllegalArgumentException when given PGP key packet is invalid
     */
    public boolean checkPGPKeyPacket(byte[] data) throws IllegalArgumentException {
        // Checks the header and that the declared body length matches the array, returning true or
        // throwing IllegalArgumentException; the body octets themselves are not examined.
        if (data == null) {
            throw new IllegalArgumentException("Null PGP key packet");
        }
        int len = data.length;
        if (len < 1) {
            throw new IllegalArgumentException("PGP key packet is too short.");
        }
        // Masking with 255 turns the signed byte into 0 to 255 before the bit tests; the top bit
        // must be set in every packet tag.
        int ptag = data[0] & 255;
        if ((ptag & 0x80) == 0) {
            throw new IllegalArgumentException("Bit 7 of PTag octet should be 1.");
        }
        int tag;
        int lengthType;
        // Bit 6 picks the header layout. Old-format tags keep the length type in the two low bits,
        // so a first octet of 0x99 has bit 6 clear and length type 1, meaning two length octets
        // follow; new-format packets go to case 4, which reads the length encoding from the next
        // octet.
        if ((ptag & 0x40) == 0) {
            // old format
            tag = (ptag & 0x3f) >> 2;
            lengthType = ptag & 0x03;
        } else {
            // new format
            tag = ptag & 0x3f;
            lengthType = 4;
        }

        // Every checked case compares the array length with header size plus declared body length,
        // so both trailing and missing bytes fail. Lengths are long so that sums with four-octet
        // lengths cannot overflow an int.
        switch (lengthType) {
        case 0 :  // One-Octet Packet Lengths
            {
                if (len < 2) {
                    throw new IllegalArgumentException("PGP key packet is too short.  Two octets are required.");
                }
                // For example a length octet of 10 requires exactly 12 bytes in all.
                long packetLength = (long) (data[1] & 255);
                if (len != 2 + packetLength) {
                    throw new IllegalArgumentException("The length of the PGP key packet is invalid.  The length should be " + (2 + packetLength));
                }
            }
            break;
        case 1 :  // Two-Octets Packet Lengths
            {
                if (len < 3) {
                    throw new IllegalArgumentException("PGP key packet is too short.  Four octets are required.");
                }
                // Big-endian two-octet length: octets 0x01 and 0x0D give 269, so the packet must
                // be 272 bytes.
                long packetLength = (((long) (data[1] & 255) << 8) | ((long) (data[2] & 255)));
                if (len != 3 + packetLength) {
                    throw new IllegalArgumentException("The length of the PGP key packet is invalid.  The length should be " + (3 + packetLength));
                }
            }
            break;
        case 2 :  // Four-Octets Packet Lengths
            {
                if (len < 5) {
                    throw new IllegalArgumentException("PGP key packet is too short.  Six octets are required.");
                }
                // The first octet is widened without a mask, so its sign-extended high bits are
                // cleared by the 0xFF000000L mask after the shift; lengths up to 0xFFFFFFFF
                // therefore stay positive.
                long packetLength = ((((long) data[1]) << 24) & 0xFF000000L) | (((long) (data[2] & 255)) << 16) | (((long) (data[3] & 255)) << 8) | ((long) (data[4] & 255));
                if (len != 5 + packetLength) {
                    throw new IllegalArgumentException("The length of the PGP key packet is invalid.  The length should be " + (5 + packetLength));
                }
            }
            break;
        // Length type 3 carries no length field, so any array that passed the tag check is
        // accepted.
        case 3 :  // No Length
            break;
        // The octet after the tag encodes the length: below 192 it is the length itself, 192 to
        // 223 starts a two-octet length, 255 introduces four length octets, and 224 to 254 marks a
        // partial body length, for which no length is checked.
        case 4 :  // New format
            {
                if (len < 2) {
                    throw new IllegalArgumentException("PGP key packet is too short.  Two octets are required.");
                }
                long packetLength = 0;
                int bodyLength = data[1] & 255;
                if (bodyLength == 255) {
                    // 5-Octet Packet Lengths
                    if (len < 6) {
                        throw new IllegalArgumentException("PGP key packet is too short.  Six octets are required.");
                    }
                    // Same sign-safe assembly as the old four-octet case, from octets 2 to 5;
                    // octets 0, 0, 1, 0 give 256, so the packet must be 262 bytes.
                    packetLength = ((((long) data[2]) << 24) & 0xFF000000L) | (((long) (data[3] & 255)) << 16) | (((long) (data[4] & 255)) << 8) | ((long) (data[5] & 255));
                    if (len != 6 + packetLength) {
                        throw new IllegalArgumentException("The length of the PGP key packet is invalid.  The length should be " + (6 + packetLength));
                    }
                } else if (bodyLength < 224) {
                    if (bodyLength < 192) {
                        // 1-Octet Packet Lengths
                        if (len != 2 + bodyLength) {
                            throw new IllegalArgumentException("The length of the PGP key packet is invalid.  The length should be " + (2 + bodyLength));
                        }
                    } else {
                        // 2-Octet Packet Lengths
                        if (len < 3) {
                            throw new IllegalArgumentException("PGP key packet is too short.  Three octets are required.");
                        }
                        // Octets 200 and 10 give ((200 - 192) shifted left by 8) + 10 + 192 = 2048
                        // + 202 = 2250, so the packet must be 2253 bytes; the smallest pair, 192
                        // and 0, gives 192.
                        packetLength = ((bodyLength - 192) << 8) + (data[2] & 255) + 192;
                        if (len != 3 + packetLength) {
                            throw new IllegalArgumentException("The length of the PGP key packet is invalid.  The length should be " + (3 + packetLength));
                        }
                    }
                } else {
                    // Partial Body Lengths
                }
            }
            break;
        }
        // Reaching here means the declared length matched, or the header was of the no-length or
        // partial-body kind, whose length is not checked.
        return true;
    }
}
