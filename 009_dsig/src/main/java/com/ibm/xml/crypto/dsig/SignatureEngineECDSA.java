package com.ibm.xml.crypto.dsig;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.interfaces.ECKey;

/**
 * ECDSA signatures over the JCA; as with DSA, the XML value is r || s, each as long as the
 * curve's field elements.
 */
public class SignatureEngineECDSA extends SignatureEngineDSA {

    public SignatureEngineECDSA(String uri, Provider provider) throws NoSuchAlgorithmException {
        super(uri, provider);
    }

    /**
     * The DSA init methods call this first, so a non-EC key is refused before the JCA sees it.
     */
    protected int sizeOf(Key key) throws InvalidKeyException {
        if (!(key instanceof ECKey)) {
            throw new InvalidKeyException("An EC key is needed: " + key);
        }
        // A 256-bit field gives 32 octets per half; a 521-bit field gives (521 + 7) / 8 = 66, so
        // the value is 132 octets.
        return (((ECKey) key).getParams().getCurve().getField().getFieldSize() + 7) / 8;
    }
}
