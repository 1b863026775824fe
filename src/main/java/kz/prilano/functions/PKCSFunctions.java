/*
 * Creates keys and certificate requests, imports and exports keys and chains, and makes and checks
 * CMS (PKCS#7) signatures for keys held in a profile. Every operation reloads the profile's key
 * store through KeyStoreFunctions and names keys by their SN: the upper-case hex digest of the
 * public key's encoding, under the hash algorithm of the key's family. Keys written here get a
 * chain of at least two slots, the key's own certificate first and the CA's next, either possibly
 * empty, and signing, export and import read that layout. Algorithm OIDs come from the provider's
 * table through CSPInfoFunctions.
 */
package kz.prilano.functions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.security.auth.x500.X500Principal;

import kz.prilano.core.UtilCM;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tumarcsp.params.StoreObjectParam;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Base64;

public class PKCSFunctions {
	private static final String PROVIDER = GammaTechProvider.PROVIDER_NAME;
	/**
	 * Password-based scheme for PKCS#8 export and for two of the PKCS#12 flag values.
	 */
	private static final String PBE = "PBEWithSHA1AndDESede";
	private CSPInfoFunctions cspInfoFunctions = new CSPInfoFunctions();
	private ProfileFunctions profileFunctions = new ProfileFunctions();
	private KeyStoreFunctions keyStoreFunctions = new KeyStoreFunctions();

	public String genKeyAndGetPKCS10(String dn, String certTemplate, String profile, String password, String algOid, String dev, String param) throws Exception {
		// algOid must be a signature OID (type 3); both calls walk the same lines with the same
		// filter, so its index also picks its family in the keyAlg list, e.g. index 1 gives the
		// second match's keyAlg.
		int index = cspInfoFunctions.getAlgorithmsInfo(0, 3, 2).indexOf(algOid);
		if (index < 0)
			throw new IllegalArgumentException("Illegal argument: " + algOid);
		int keyAlg = Integer.parseInt(cspInfoFunctions.getAlgorithmsInfo(0, 3, 0).get(index));
		// A missing profile is created first with the device, password and param given.
		if (!profileFunctions.isProfileExists(profile))
			profileFunctions.createProfile(profileFunctions.getProfileName(profile, false), dev, password, param);
		// The generator is named by the family's key OID (type 1).
		KeyPairGenerator generator = KeyPairGenerator.getInstance(cspInfoFunctions.getAlgorithmsInfo(keyAlg, 1, 2).get(0), PROVIDER);
		// Family 1 gets a 2048-bit key; every other family gets an EC key on the named curve.
		if (keyAlg == 1)
			generator.initialize(2048);
		else
			generator.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
		KeyPair keyPair = generator.generateKeyPair();
		ASN1EncodableVector attributes = new ASN1EncodableVector();
		// A template name goes in as an extension request attribute; without one the attribute set
		// stays empty.
		if (certTemplate != null && !certTemplate.isEmpty()) {
			X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
			extensions.addExtension(new DERObjectIdentifier("1.3.6.1.4.1.311.20.2"), false, new DERBMPString(certTemplate));
			attributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extensions.generate())));
		}
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(algOid, new X500Principal(dn), keyPair.getPublic(),
				new DERSet(attributes), keyPair.getPrivate(), PROVIDER);
		// The private key is stored under its SN with an empty two-slot chain, which importPKCS7
		// with type 26 can later fill.
		loadKeyStore(profile, password).setKeyEntry(getSn(keyPair.getPublic()), keyPair.getPrivate(), KeyStoreFunctions.toChars(password), new Certificate[2]);
		// The request is returned as Base64 DER text without PEM lines.
		return new String(Base64.encode(request.getEncoded()));
	}

	public Boolean importPKCS7(byte[] data, String profile, String password, int paramType) throws Exception {
		// 26 puts a key's own certificate, matched by SN, at the head of its chain; 68 puts a
		// certificate that verifies a key's certificate into the second slot.
		if (paramType != 26 && paramType != 68)
			throw new IllegalArgumentException("Illegal argument: " + paramType);
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		for (Certificate cert : CertificateFactory.getInstance("X.509", PROVIDER).generateCertificates(new ByteArrayInputStream(data)))
			certs.add((X509Certificate) cert);
		KeyStore keyStore = loadKeyStore(profile, password);
		boolean result = false;
		// All certificates in data are read first; each key of the profile is then checked against
		// them.
		for (String sn : getSns(keyStore)) {
			Certificate[] chain = keyStore.getCertificateChain(sn);
			Certificate[] newChain = null;
			for (X509Certificate cert : certs) {
				// A certificate whose public key hashes to this key's SN is its own; the other
				// certificates in data become the rest of the chain.
				if (paramType == 26 && sn.equals(getSnOrNull(cert))) {
					newChain = orderChain(cert, certs, chain);
					break;
				}
				// Needs a certificate already in slot 0; the candidate must differ from it and
				// have signed it. Only slot 1 is replaced, so later slots stay.
				if (paramType == 68 && chain[0] != null && !cert.equals(chain[0]) && isIssuer(cert, (X509Certificate) chain[0])) {
					chain[1] = cert;
					newChain = chain;
					break;
				}
			}
			if (newChain != null) {
				// The entry is rewritten with the same key and password; the result says whether
				// any key changed.
				keyStore.setKeyEntry(sn, getKey(keyStore, sn, password), KeyStoreFunctions.toChars(password), newChain);
				result = true;
			}
		}
		return result;
	}

	public byte[] createPKCS7(byte[] data, String profile, String password, String sn, boolean includeData) throws Exception {
		return sign(data, profile, password, sn, null, includeData);
	}

	public byte[] createPKCS7(byte[] data, String dn, boolean isDnPart, String profile, String password, String algOid, boolean includeData) throws Exception {
		// Finds the key by the certificate's subject and algorithm OID, then signs with it.
		return sign(data, profile, password, keyStoreFunctions.getSn(profile, password, dn, isDnPart, algOid), null, includeData);
	}

	public byte[] createEsedoPkcs7(byte[] data, String profile, String password, String sn, boolean includeData, String certBase64String) throws Exception {
		// A given Base64 certificate replaces the stored one at the head of the chain and names
		// the signer; the stored CA slots still follow it.
		Certificate signer = certBase64String == null || certBase64String.trim().isEmpty() ? null : KeyStoreFunctions.toCertificate(Base64.decode(certBase64String));
		return sign(data, profile, password, sn, signer, includeData);
	}

	public Boolean verifyPKCS7(byte[] data, byte[] signed) throws Exception {
		// With data, signed is a detached signature over it; without, the content must be inside
		// signed.
		CMSSignedData signedData = data == null ? new CMSSignedData(signed) : new CMSSignedData(new CMSProcessableByteArray(data), signed);
		Collection<?> signers = signedData.getSignerInfos().getSigners();
		for (Object signer : signers) {
			try {
				// Each signer is checked with its certificate from signed; one failure or
				// exception makes the result false.
				if (!((SignerInformation) signer).verify(getSignerCertificate(signedData, signer), PROVIDER))
					return false;
			} catch (Exception e) {
				return false;
			}
		}
		// No signers gives false.
		return !signers.isEmpty();
	}

	public byte[] getCertificateFromPKCS7(byte[] signed) throws Exception {
		CMSSignedData signedData = new CMSSignedData(signed);
		Iterator<?> signers = signedData.getSignerInfos().getSigners().iterator();
		if (!signers.hasNext())
			throw new Exception("PKCS#7 has no signer");
		// Only the first signer's certificate is returned.
		return getSignerCertificate(signedData, signers.next()).getEncoded();
	}

	public byte[] getPkcs10Info(String data, int dataType, int infoType) throws Exception {
		byte[] bytes;
		// dataType 0 is Base64 text; 1 is a file path, read as DER when it starts with 0x30 (a
		// SEQUENCE tag) and otherwise as PEM text.
		switch (dataType) {
			case 0:
				bytes = Base64.decode(data);
				break;
			case 1:
				bytes = Files.readAllBytes(Paths.get(data));
				if (bytes.length > 0 && bytes[0] != 0x30)
					bytes = Base64.decode(new String(bytes, "Cp1251").replaceAll("-----[^-]*-----", ""));
				break;
			default:
				throw new IllegalArgumentException("Illegal argument: " + dataType);
		}
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(bytes);
		CertificationRequestInfo info = request.getCertificationRequestInfo();
		String result;
		// infoType 0 gives the subject text, 1 the signature OID, 2 the Base64
		// SubjectPublicKeyInfo; each is returned as Cp1251 bytes.
		switch (infoType) {
			case 0:
				result = info.getSubject().toString(true, X509Name.DefaultSymbols);
				break;
			case 1:
				result = request.getSignatureAlgorithm().getAlgorithm().getId();
				break;
			case 2:
				result = new String(Base64.encode(info.getSubjectPublicKeyInfo().getEncoded()));
				break;
			default:
				throw new IllegalArgumentException("Illegal argument: " + infoType);
		}
		return result.getBytes("Cp1251");
	}

	public byte[] createRevCertPKCS7(String profileSign, String passwordSign, String snSign, String profileRev, String passwordRev, String snRev, int reason) throws Exception {
		// The certificate of the key to revoke is read from its own profile and passed on as
		// Base64 text.
		return createRevCertPKCS7(profileSign, passwordSign, snSign, Base64.encode(keyStoreFunctions.getCertificate(profileRev, passwordRev, snRev)), reason);
	}

	public byte[] createRevCertPKCS7(String profileSign, String passwordSign, String snSign, byte[] revBody, int reason) throws Exception {
		// Reasons 0 to 10 except 7, the codes InfoFunctions lists.
		if (reason < 0 || reason > 10 || reason == 7)
			throw new IllegalArgumentException("Illegal argument: " + reason);
		X509Certificate cert = KeyStoreFunctions.toCertificate(Base64.decode(revBody));
		// The signed content is SEQUENCE { serial INTEGER, issuer Name, reason ENUMERATED }, taken
		// from the certificate in revBody and signed with the content included.
		ASN1EncodableVector request = new ASN1EncodableVector();
		request.add(new DERInteger(cert.getSerialNumber()));
		request.add(ASN1Object.fromByteArray(cert.getIssuerX500Principal().getEncoded()));
		request.add(new DEREnumerated(reason));
		return sign(new DERSequence(request).getEncoded(), profileSign, passwordSign, snSign, null, true);
	}

	public byte[] createRevCertPKCS7(String profile, String password, String sn, int reason) throws Exception {
		// The same key signs the revocation of its own certificate.
		return createRevCertPKCS7(profile, password, sn, profile, password, sn, reason);
	}

	public byte[] exportPKCS12(String profile, String password, String sn, String exportPassword, int dwFlags) {
		try {
			char[] exportChars = exportPassword.toCharArray();
			KeyStore.PasswordProtection protection;
			// dwFlags 0 uses the store's default protection; either of the two other values asks
			// for PBEWithSHA1AndDESede, and any other throws.
			if (dwFlags == 0)
				protection = new KeyStore.PasswordProtection(exportChars);
			else if (dwFlags == 2097152 || dwFlags == 8388608)
				protection = new KeyStore.PasswordProtection(exportChars, PBE, null);
			else
				throw new IllegalArgumentException("Illegal argument: " + dwFlags);
			KeyStore keyStore = loadKeyStore(profile, password);
			// A new, empty PKCS#12 store holds only this key and its non-empty chain slots; the
			// export password also protects the store.
			KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
			pkcs12.load(null, null);
			pkcs12.setEntry(sn, new KeyStore.PrivateKeyEntry(getKey(keyStore, sn, password),
					getChain(keyStore, sn, null).toArray(new Certificate[0])), protection);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			pkcs12.store(out, exportChars);
			return out.toByteArray();
		} catch (Exception e) {
			throw unchecked(e);
		}
	}

	public byte[] exportPKCS8(String profile, String password, String sn, String exportPassword) {
		try {
			PrivateKey key = getKey(loadKeyStore(profile, password), sn, password);
			// A fresh 20-byte salt with 2048 iterations each time, so two exports of the same key
			// differ.
			byte[] salt = new byte[20];
			new SecureRandom().nextBytes(salt);
			Cipher cipher = Cipher.getInstance(PBE);
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(PBE).generateSecret(new PBEKeySpec(exportPassword.toCharArray())),
					new PBEParameterSpec(salt, 2048));
			// The encrypted key info takes its algorithm and salt from the cipher's parameters.
			return new EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(key.getEncoded())).getEncoded();
		} catch (Exception e) {
			throw unchecked(e);
		}
	}

	public byte[] exportPKCS7CertChain(String profile, String password, String sn) {
		try {
			// The key's certificate and its non-empty CA slots become a cert path, encoded as
			// PKCS#7.
			return CertificateFactory.getInstance("X.509", PROVIDER).generateCertPath(getChain(loadKeyStore(profile, password), sn, null)).getEncoded("PKCS7");
		} catch (Exception e) {
			throw unchecked(e);
		}
	}

	public boolean importPKCS(byte[] data, String profile, String password, String filePassword) {
		try {
			char[] fileChars = filePassword.toCharArray();
			Map<PrivateKey, Certificate[]> keys = new LinkedHashMap<PrivateKey, Certificate[]>();
			// data is tried first as PKCS#12; an IOException there, as from another format, falls
			// back to reading an encrypted or plain PKCS#8 key.
			try {
				KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
				pkcs12.load(new ByteArrayInputStream(data), fileChars);
				for (String alias : Collections.list(pkcs12.aliases()))
					if (pkcs12.isKeyEntry(alias))
						keys.put((PrivateKey) pkcs12.getKey(alias, fileChars), pkcs12.getCertificateChain(alias));
			} catch (IOException e) {
				keys.put(readPKCS8(data, fileChars), new Certificate[0]);
			}
			KeyStore keyStore = loadKeyStore(profile, password);
			for (Map.Entry<PrivateKey, Certificate[]> entry : keys.entrySet()) {
				Certificate[] chain = entry.getValue();
				// Chains are padded to the two-slot layout, so a bare PKCS#8 key gets two empty
				// slots.
				Certificate[] slots = new Certificate[Math.max(2, chain.length)];
				System.arraycopy(chain, 0, slots, 0, chain.length);
				// Each key is stored under the SN of its recomputed public key.
				keyStore.setKeyEntry(getSn(getPublicKey(entry.getKey())), entry.getKey(), KeyStoreFunctions.toChars(password), slots);
			}
			return !keys.isEmpty();
		} catch (Exception e) {
			// Any failure, such as a wrong password, gives false instead of an exception.
			return false;
		}
	}

	public void deleteKeySet(String profile, String password, String sn) {
		try {
			loadKeyStore(profile, password).deleteEntry(sn);
		} catch (Exception e) {
			throw unchecked(e);
		}
	}

	public void deleteAllKeySets(String profile, String password) {
		try {
			KeyStore keyStore = loadKeyStore(profile, password);
			// All SNs are read before any entry is deleted.
			for (String sn : getSns(keyStore))
				keyStore.deleteEntry(sn);
		} catch (Exception e) {
			throw unchecked(e);
		}
	}

	private byte[] sign(byte[] data, String profile, String password, String sn, Certificate signer, boolean includeData) throws Exception {
		KeyStore keyStore = loadKeyStore(profile, password);
		PrivateKey key = getKey(keyStore, sn, password);
		// The chain's head is the signer's certificate; every chain certificate goes into the
		// message.
		List<Certificate> chain = getChain(keyStore, sn, signer);
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		// The digest OID is the hash (type 2) of the key's family.
		generator.addSigner(key, (X509Certificate) chain.get(0), cspInfoFunctions.getAlgOidByKey(key, 2));
		generator.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(chain), PROVIDER));
		// includeData false makes a detached signature.
		return generator.generate(new CMSProcessableByteArray(data), includeData, PROVIDER).getEncoded();
	}

	// the key's certificate (or first), then the other non-empty slots
	private List<Certificate> getChain(KeyStore keyStore, String sn, Certificate first) throws Exception {
		Certificate[] chain = keyStore.getCertificateChain(sn);
		// Without a given first certificate slot 0 is used; empty later slots are skipped, so a
		// two-slot chain with no CA gives one certificate.
		if (first == null && chain != null)
			first = chain[0];
		if (first == null)
			throw new Exception("The key " + sn + " has no certificate");
		List<Certificate> result = new ArrayList<Certificate>(Collections.singletonList(first));
		for (int i = 1; chain != null && i < chain.length; i++)
			if (chain[i] != null)
				result.add(chain[i]);
		return result;
	}

	// cert, then the other certificates; the old CA slots when there are none
	private Certificate[] orderChain(X509Certificate cert, List<X509Certificate> certs, Certificate[] oldChain) {
		// E.g. data with the key's certificate and one CA gives [cert, CA]; data with only the
		// key's certificate keeps the old slots after it, empty ones included.
		List<Certificate> result = new ArrayList<Certificate>(certs);
		result.remove(cert);
		if (result.isEmpty())
			result.addAll(Arrays.asList(oldChain).subList(1, oldChain.length));
		result.add(0, cert);
		// Sizing the array at two or more keeps the two-slot layout.
		return result.toArray(new Certificate[Math.max(2, result.size())]);
	}

	private boolean isIssuer(X509Certificate ca, X509Certificate cert) {
		try {
			// ca's key must verify cert's signature and ca's subject must equal cert's issuer; any
			// exception means no.
			cert.verify(ca.getPublicKey());
			return ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
		} catch (Exception e) {
			return false;
		}
	}

	private X509Certificate getSignerCertificate(CMSSignedData signedData, Object signer) throws Exception {
		// Certificates in the message are matched by the signer's identifier; the first match is
		// used.
		Collection<? extends Certificate> certs = signedData.getCertificatesAndCRLs("Collection", PROVIDER).getCertificates(((SignerInformation) signer).getSID());
		if (certs.isEmpty())
			throw new Exception("PKCS#7 has no certificate of the signer");
		return (X509Certificate) certs.iterator().next();
	}

	private PrivateKey readPKCS8(byte[] data, char[] password) throws Exception {
		PKCS8EncodedKeySpec spec;
		try {
			EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(data);
			// For PBES2 the cipher name is taken from the parameters' text instead of the
			// algorithm name.
			String algorithm = "PBES2".equals(info.getAlgName()) ? info.getAlgParameters().toString() : info.getAlgName();
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password)), info.getAlgParameters());
			spec = info.getKeySpec(cipher);
		} catch (IOException e) {
			spec = new PKCS8EncodedKeySpec(data);
		}
		// The key factory is chosen by the algorithm OID inside the PKCS#8 structure.
		String oid = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(spec.getEncoded())).getAlgorithmId().getAlgorithm().getId();
		return KeyFactory.getInstance(oid, PROVIDER).generatePrivate(spec);
	}

	private PublicKey getPublicKey(PrivateKey key) throws Exception {
		// The factory is the family's key algorithm (type 1).
		KeyFactory factory = KeyFactory.getInstance(cspInfoFunctions.getAlgOidByKey(key, 1), PROVIDER);
		// RSA public keys come from the CRT fields; any other key is recomputed as Q = d·G on its
		// curve.
		if (key instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey) key;
			return factory.generatePublic(new RSAPublicKeySpec(rsaKey.getModulus(), rsaKey.getPublicExponent()));
		}
		// A key that is neither RSA CRT nor this EC type fails this cast.
		org.bouncycastle.jce.interfaces.ECPrivateKey ecKey = (org.bouncycastle.jce.interfaces.ECPrivateKey) key;
		ECPoint q = ecKey.getParameters().getG().multiply(ecKey.getD());
		return factory.generatePublic(new ECPublicKeySpec(new java.security.spec.ECPoint(q.getX().toBigInteger(), q.getY().toBigInteger()),
				((java.security.interfaces.ECPrivateKey) key).getParams()));
	}

	private String getSn(PublicKey key) throws Exception {
		// Hashes the encoded public key with its family's digest and prints it as hex, e.g. a
		// 32-byte digest gives 64 characters.
		return UtilCM.array2hex(MessageDigest.getInstance(cspInfoFunctions.getAlgOidByKey(key, 2), PROVIDER).digest(key.getEncoded()));
	}

	private String getSnOrNull(X509Certificate cert) {
		try {
			return getSn(cert.getPublicKey());
		} catch (Exception e) {
			// A certificate whose key family is unknown gets null and so matches no SN.
			return null;
		}
	}

	private List<String> getSns(KeyStore keyStore) throws Exception {
		List<String> sns = new ArrayList<String>();
		Enumeration<?> aliases = keyStore.aliases();
		while (aliases.hasMoreElements())
			sns.add(((StoreObjectParam) aliases.nextElement()).getSn());
		return sns;
	}

	private KeyStore loadKeyStore(String profile, String password) throws Exception {
		// The profile argument goes through getProfileName before the store is opened, unlike
		// KeyStoreFunctions, which takes the name as given.
		return keyStoreFunctions.loadKeyStore(profileFunctions.getProfileName(profile, false).getBytes(), 2, password);
	}

	private PrivateKey getKey(KeyStore keyStore, String sn, String password) throws Exception {
		return (PrivateKey) keyStore.getKey(sn, KeyStoreFunctions.toChars(password));
	}

	private static RuntimeException unchecked(Exception e) {
		// Runtime exceptions pass through unchanged; checked ones are wrapped with their message.
		return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e.getMessage(), e);
	}
}
