/*
 * Checks distinguished names for characters the code refuses, and checks whether one base64
 * certificate was signed by another certificate's key.
 */
package kz.prilano.functions;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;

public class VerifyFunctions {
	public static final char[] INCORRECT_CHARS_IN_GEN = {'"', '+', ';', '<', '>', '\\'};

	public boolean isHaveIncorrectChar(String dn){
		for(char c : INCORRECT_CHARS_IN_GEN){
			// Example: "CN=a+b" is rejected because of its '+'.
			if(dn.indexOf(c) != -1)
				return true;
		}
		return false;
	}
	
	public Boolean checkCertificateSign(byte[] cert, byte[] certOfSigner) throws Exception{
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		// Both arguments are base64 text given as bytes and are decoded before parsing.
		X509Certificate certificate = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(Base64.decode(cert)));
		X509Certificate signer = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(Base64.decode(certOfSigner)));
		try{
			certificate.verify(signer.getPublicKey());
			return true;
		}catch(SignatureException e){
			// A wrong signature or an unusable key gives false; decoding and parsing errors still
			// throw.
			return false;
		}catch(InvalidKeyException e){
			return false;
		}
	}
}
