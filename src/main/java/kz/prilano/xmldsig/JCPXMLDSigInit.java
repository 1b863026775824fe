/*
 * Sets up Apache XML Security once and adds the GOST URIs. Each URI is mapped to a provider OID
 * used as its JCE name, and the signature URI is also bound to GostSignature.
 */
package kz.prilano.xmldsig;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.algorithms.implementations.SignatureBaseRSA;
import org.apache.xml.security.signature.XMLSignatureException;

public class JCPXMLDSigInit {
	public static final String GOST_SIGNATURE_URI = "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";
	public static final String GOST_DIGEST_URI = "http://www.w3.org/2001/04/xmldsig-more#gostr3411";
	private static boolean isInited = false;

	public static synchronized void init(){
		// Thanks to synchronized and the flag, concurrent callers run the setup once. After a
		// failure the flag stays false, so the next call tries again.
		if(isInited)
			return;
		try{
			// base64 without line breaks, which would be written back as &#13;
			System.setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
			Init.init();
			// The OIDs act as JCE algorithm names that are looked up among the installed
			// providers.
			JCEMapper.register(GOST_SIGNATURE_URI, new JCEMapper.Algorithm("", "1.2.643.2.2.3", "Signature"));
			JCEMapper.register(GOST_DIGEST_URI, new JCEMapper.Algorithm("", "1.2.643.2.2.9", "MessageDigest"));
			SignatureAlgorithm.register(GOST_SIGNATURE_URI, GostSignature.class);
			isInited = true;
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	// a JCE signature (SignatureBaseRSA holds no RSA specifics) found by JCEMapper: 1.2.643.2.2.3 of the provider
	public static class GostSignature extends SignatureBaseRSA {
		public GostSignature() throws XMLSignatureException{
			super();
		}

		@Override
		public String engineGetURI(){
			// The base class finds its JCE algorithm by this URI, and signatures name it in
			// SignatureMethod.
			return GOST_SIGNATURE_URI;
		}
	}
}
