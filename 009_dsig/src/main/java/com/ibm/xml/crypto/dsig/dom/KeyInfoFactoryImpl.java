/*
 * Builds KeyInfo structures for the KeyInfoFactory API by wrapping arguments in this package's
 * Impl classes, each given the AlgorithmFactory held here, which setAlgorithmFactory can replace
 * for later calls. unmarshalKeyInfo goes through an XMLSignatureFactory of the same mechanism type
 * and provider. The nested X509DataImpl and X509IssuerSerialImpl check their arguments when built.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.math.BigInteger;
import java.security.KeyException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.PGPData;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

/**
 * The DOM KeyInfoFactory of this provider.
 */
public class KeyInfoFactoryImpl extends KeyInfoFactory {

    /**
     * Not final so that setAlgorithmFactory can replace it; structures built earlier keep the
     * factory they were given.
     */
    private AlgorithmFactory afactory = AlgorithmFactory.getInstance();

    public KeyInfoFactoryImpl() {
    }

    void setAlgorithmFactory(AlgorithmFactory factory) {
        this.afactory = factory;
    }

    public KeyInfo newKeyInfo(List content) {
        return newKeyInfo(content, null);
    }

    public KeyInfo newKeyInfo(List content, String id) {
        return new KeyInfoImpl(afactory, content, id);
    }

    public KeyName newKeyName(String name) {
        return new KeyNameImpl(afactory, name);
    }

    public KeyValue newKeyValue(PublicKey key) throws KeyException {
        return new KeyValueImpl(afactory, key);
    }

    public PGPData newPGPData(byte[] keyId) {
        // Each PGPData form requires its leading identifier: keyId in the first two forms,
        // keyPacket in the third.
        if (keyId == null) {
            throw new NullPointerException("keyId must not be null.");
        }
        return new PGPDataImpl(afactory, keyId, null, null);
    }

    public PGPData newPGPData(byte[] keyId, byte[] keyPacket, List other) {
        if (keyId == null) {
            throw new NullPointerException("keyId must not be null.");
        }
        return new PGPDataImpl(afactory, keyId, keyPacket, other);
    }

    public PGPData newPGPData(byte[] keyPacket, List other) {
        if (keyPacket == null) {
            throw new NullPointerException("keyPacket must not be null.");
        }
        return new PGPDataImpl(afactory, null, keyPacket, other);
    }

    public RetrievalMethod newRetrievalMethod(String uri) {
        return newRetrievalMethod(uri, null, null);
    }

    public RetrievalMethod newRetrievalMethod(String uri, String type, List transforms) {
        return new RetrievalMethodImpl(afactory, uri, type, transforms);
    }

    public X509Data newX509Data(List content) {
        return new X509DataImpl(afactory, content);
    }

    public X509IssuerSerial newX509IssuerSerial(String issuerName, BigInteger serialNumber) {
        return new X509IssuerSerialImpl(afactory, issuerName, serialNumber);
    }

    public boolean isFeatureSupported(String feature) {
        if (feature == null) {
            throw new NullPointerException("feature must not be null.");
        }
        return false;
    }

    public URIDereferencer getURIDereferencer() {
        return URIDereferencerImpl.getInstance();
    }

    public KeyInfo unmarshalKeyInfo(XMLStructure xmlStructure) throws MarshalException {
        if (xmlStructure == null) {
            throw new NullPointerException("Null XMLStructure");
        }
        // Obtains an XMLSignatureFactory for this factory's mechanism type and provider on each
        // call and lets Unmarshalling read the KeyInfo with it.
        return Unmarshalling.unmarshalKeyInfo(XMLSignatureFactory.getInstance(getMechanismType(), getProvider()), xmlStructure);
    }

    /**
     * X509Data: certificates, CRLs, subject names, SKIs, issuer-serials and other elements.
     */
    static class X509DataImpl extends XMLStructureImpl implements X509Data {

        private final List content;

        X509DataImpl(AlgorithmFactory factory, List content) {
            super(factory);
            // A null list fails with NullPointerException at isEmpty, and an empty one is refused.
            if (content.isEmpty()) {
                throw new IllegalArgumentException("No content");
            }
            // The list is copied, so later changes to the caller's list do not show here; its
            // elements are shared.
            this.content = new ArrayList(content);
        }

        public List getContent() {
            // Callers get a read-only view of the copy.
            return Collections.unmodifiableList(content);
        }
    }

    static class X509IssuerSerialImpl extends XMLStructureImpl implements X509IssuerSerial {

        private final String issuerName;
        private final BigInteger serialNumber;

        X509IssuerSerialImpl(AlgorithmFactory factory, String issuerName, BigInteger serialNumber) {
            super(factory);
            // Both parts are required; a partial issuer-serial is refused.
            if (issuerName == null || serialNumber == null) {
                throw new NullPointerException("The issuer name and serial number must not be null.");
            }
            this.issuerName = issuerName;
            this.serialNumber = serialNumber;
        }

        public String getIssuerName() {
            return issuerName;
        }

        public BigInteger getSerialNumber() {
            return serialNumber;
        }
    }
}
