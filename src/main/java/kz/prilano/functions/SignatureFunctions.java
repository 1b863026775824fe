/*
 * Produces and checks raw signatures. generateSign takes a private key, by alias, from a profile's
 * key store; verifySign takes a public key from a base64 certificate. Both choose the signature
 * algorithm from the key through CSPInfoFunctions and run it on the GammaTech provider.
 */
package kz.prilano.functions;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import kz.prilano.jce.provider.GammaTechProvider;

import org.bouncycastle.util.encoders.Base64;

public class SignatureFunctions {
	private CSPInfoFunctions cspInfoFunctions = new CSPInfoFunctions();
	private ProfileFunctions profileFunctions = new ProfileFunctions();
	private KeyStoreFunctions keyStoreFunctions = new KeyStoreFunctions();

	public byte[] generateSign(byte[] data, String profile, String password, String sn) throws Exception {
		// The store is opened by bare profile name, so any accepted profile form works. The alias
		// is the key's SN, and the same password unlocks both the store and the key.
		PrivateKey key = (PrivateKey) keyStoreFunctions.loadKeyStore(profileFunctions.getProfileName(profile, false).getBytes(), 2, password)
				.getKey(sn, KeyStoreFunctions.toChars(password));
		Signature signature = Signature.getInstance(cspInfoFunctions.getAlgOidByKey(key, 3), GammaTechProvider.PROVIDER_NAME);
		signature.initSign(key);
		signature.update(data);
		return signature.sign();
	}

	public Boolean verifySign(byte[] data, byte[] sign, String base64Cert) throws Exception {
		PublicKey key = KeyStoreFunctions.toCertificate(Base64.decode(base64Cert)).getPublicKey();
		Signature signature = Signature.getInstance(cspInfoFunctions.getAlgOidByKey(key, 3), GammaTechProvider.PROVIDER_NAME);
		signature.initVerify(key);
		signature.update(data);
		// A signature that does not match gives false; undecodable base64 or a bad certificate
		// throws instead.
		return signature.verify(sign);
	}
}
