/*
 * Stand-in for the vendor crypto provider's named-curve class (outside code that can't be had):
 * looks the curve up by its standard name in the JDK's EC parameters.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

public class ECNamedCurve {

    private final ECParameterSpec spec;

    public ECNamedCurve(String name) throws GeneralSecurityException {
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec(name));
        spec = params.getParameterSpec(ECParameterSpec.class);
    }

    public ECParameterSpec getECParameterSpec() {
        return spec;
    }
}
