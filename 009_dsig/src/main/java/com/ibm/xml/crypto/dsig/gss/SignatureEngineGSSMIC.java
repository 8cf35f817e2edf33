package com.ibm.xml.crypto.dsig.gss;

import com.ibm.xml.crypto.dsig.Constants;
import com.ibm.xml.crypto.spi.SignatureEngine;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A signature engine implementing the GSS-API MIC (Message Integrity Check) service
 * for digital signature generation and verification.
 * 
 * <p>
 * In order to initialize this signature engine, a key of <CODE>GSS</CODE> algorithm
 * should be used, specifically in the following format:
 * <p>
 * <ul>
 * <li> <code>GSSContext</code> object (initSign, initVerify)</li>
 * </ul>
 */
public class SignatureEngineGSSMIC
	implements SignatureEngine, Constants {

	/**
	 * The key algorithm.
	 */
	public static final String KEY_ALGORITHM = "GSS";

	private GSSContext fContext;

	private MessageProp fMessageProp;

	private ByteArrayOutputStream fData;
	
	private void init(Key key) throws InvalidKeyException {
	
		if (key == null) {
			throw new NullPointerException("Key not specified");
		}
		
		String algorithm = key.getAlgorithm();
		if (!KEY_ALGORITHM.equalsIgnoreCase(algorithm)) {		
			throw new InvalidKeyException("Unknown algorithm: " + algorithm);
		}
		
		// The cast needs the key object to be a GSSContext too; a key that only reports algorithm
		// "GSS" fails here with ClassCastException.
		fContext = (GSSContext) key;
		// The buffer and MessageProp are reused across re-initialisation; the buffer is emptied
		// so data left over from an unfinished sign or verify is discarded.
		if (fData == null) {
			fData = new ByteArrayOutputStream();
		}
		fData.reset();

		if (fMessageProp == null) {
			fMessageProp = new MessageProp(false);
		}		
	}
	
	public void setParameter(AlgorithmParameterSpec params)
		throws InvalidAlgorithmParameterException {

		// This engine takes no parameters; only null is accepted.
		if (params != null) {
			throw new InvalidAlgorithmParameterException("Unknown parameter: " + params);
		}
	}

	public String getURI() {

		return "http://schemas.miberel.org/ws/2003/12/IETF-RFC2743#GSS_MIC";
	}

	public void initSign(Key key) throws InvalidKeyException {
	
		init(key);
	}
	
	public void initVerify(Key key) throws InvalidKeyException {

		init(key);
	}

	public void update(byte[] input) throws SignatureException {
	
		// A null array reaches the other overload and raises NullPointerException there.
		update(input, 0, (input != null) ? input.length : 0);
	}

	public void update(byte[] input, int offset, int len) throws SignatureException {

		if (input == null) {
			throw new NullPointerException("Data not specified");
		}
		
		// Data is only buffered; the MIC is computed over everything written since the last sign
		// or verify.
		fData.write(input, offset, len);
	}

	public byte[] sign() throws SignatureException {
	
		byte[] data = fData.toByteArray();
		byte[] signature = null;

		// QOP 0 asks the mechanism for its default protection; privacy is off because a MIC only
		// covers integrity.
		fMessageProp.setQOP(0);
		fMessageProp.setPrivacy(false);
		
		try {
			signature = fContext.getMIC(data, 0, data.length, fMessageProp);
		}
		catch (GSSException exc) {
			throw new SignatureException(exc.toString());
		}

		// Reset only after getMIC succeeds, so a failed sign leaves the collected data in place.
		fData.reset();
		return signature;
	}

	public boolean verify(byte[] signature) throws SignatureException {
	
		if (signature == null) {
			throw new NullPointerException("Signature not specified");
		}

		byte[] data = fData.toByteArray();
		boolean verified = true;

		try {
			fContext.verifyMIC(signature, 0, signature.length,
				data, 0, data.length, fMessageProp);
		}
		catch (GSSException exc) {
			// Only BAD_MIC counts as a failed check and yields false; any other GSS failure
			// (expired context, bad token format) is raised instead of being reported as a
			// mismatch.
			if (GSSException.BAD_MIC == exc.getMajor()) {
				verified = false;
			} else {
				throw new SignatureException(exc.toString());
			}
		}

		fData.reset();
		return verified;	
	}

}
