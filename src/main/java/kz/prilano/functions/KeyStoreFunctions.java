/*
 * Opens a profile's key store through the provider's PROFILE store type and reads keys and
 * certificates from it. Every public method loads the store anew from the profile name and
 * password and walks its aliases, which are StoreObjectParam objects rather than strings, looking
 * each certificate up by the key's SN. Certificates can be filtered by subject, whole or as a
 * substring, and by the OID family of the key, which comes from CSPInfoFunctions.
 */
package kz.prilano.functions;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tumarcsp.params.StoreObjectParam;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.X509Name;

public class KeyStoreFunctions {

	/**
	 * Used by getSn to list the OIDs of a key's algorithm family.
	 */
	private CSPInfoFunctions cspInfoFunctions = new CSPInfoFunctions();

	// type 2: data is a profile's name
	public KeyStore loadKeyStore(byte[] data, int type, String password) throws Exception {
		if (type != 2)
			throw new IllegalArgumentException("Illegal argument: " + type);
		KeyStore keyStore = KeyStore.getInstance("PROFILE", GammaTechProvider.PROVIDER_NAME);
		// The profile name travels as the stream's bytes; a null password stays null.
		keyStore.load(new ByteArrayInputStream(data), toChars(password));
		return keyStore;
	}

	public void setKeysActiveState(String profile, String password) throws Exception {
		KeyStore keyStore = loadKeyStore(profile.getBytes(), 2, password);
		Enumeration<?> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			StoreObjectParam storeObject = (StoreObjectParam) aliases.nextElement();
			// Keys in state 1 are set to 0; others, including those with no state, are left alone.
			if (storeObject.getKeyState() != null && storeObject.getKeyState().intValue() == 1)
				storeObject.setKeyState(0);
		}
		keyStore.store(null, toChars(password));
	}

	// the keys with a certificate whose subject contains (isDnPart) or equals dn, every one when not useDn
	private Map<StoreObjectParam, X509Certificate> getCertificates(String profile, String password, String dn, boolean isDnPart, boolean useDn) throws Exception {
		KeyStore keyStore = loadKeyStore(profile.getBytes(), 2, password);
		Map<StoreObjectParam, X509Certificate> result = new LinkedHashMap<StoreObjectParam, X509Certificate>();
		Enumeration<?> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			StoreObjectParam storeObject = (StoreObjectParam) aliases.nextElement();
			// Aliases are objects, so the certificate is looked up by the key's SN string.
			X509Certificate certificate = (X509Certificate) keyStore.getCertificate(storeObject.getSn());
			// Keys with no certificate are skipped in every mode.
			if (certificate == null)
				continue;
			String subject = getName(certificate.getSubjectX500Principal());
			// With useDn false dn is ignored; with isDnPart, dn "O=B" matches any subject
			// containing it, otherwise only that exact name.
			if (!useDn || (isDnPart ? subject.contains(dn) : subject.equals(dn)))
				result.put(storeObject, certificate);
		}
		return result;
	}

	// a name as typed, with readable attribute names (SERIALNUMBER, E, ...)
	private static String getName(X500Principal principal) throws Exception {
		// The attributes print in reverse of their encoded order, so a dn filter must be written
		// in this same form.
		return X509Name.getInstance(ASN1Object.fromByteArray(principal.getEncoded())).toString(true, X509Name.DefaultSymbols);
	}

	// infoType: 0 SN, 1 subject, 2 issuer, 3 serial number, 4 valid from, 5 valid to
	public List<String> getCertificatesInfo(String profile, String password, int infoType, String dn, boolean isDnPart, boolean useDn) throws Exception {
		if (infoType < 0 || infoType > 5)
			throw new IllegalArgumentException("Illegal argument: " + infoType);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<String> result = new ArrayList<String>();
		for (Map.Entry<StoreObjectParam, X509Certificate> entry : getCertificates(profile, password, dn, isDnPart, useDn).entrySet()) {
			X509Certificate certificate = entry.getValue();
			// All six values are computed for each certificate and one is picked; the serial is
			// upper-case hex, e.g. 255 gives FF, and dates use the JVM's time zone.
			String[] info = { entry.getKey().getSn(), getName(certificate.getSubjectX500Principal()), getName(certificate.getIssuerX500Principal()),
					certificate.getSerialNumber().toString(16).toUpperCase(), format.format(certificate.getNotBefore()), format.format(certificate.getNotAfter()) };
			result.add(info[infoType]);
		}
		return result;
	}

	// the SN of the first key whose certificate matches dn and whose family has oid (empty: any)
	public String getSn(String profile, String password, String dn, boolean isDnPart, String oid) throws Exception {
		// A null or blank oid accepts the first matching key; otherwise the trimmed OID must be
		// among the key family's OIDs.
		for (StoreObjectParam storeObject : getCertificates(profile, password, dn, isDnPart, true).keySet())
			if (oid == null || oid.trim().isEmpty() || cspInfoFunctions.getAlgorithmsInfo(storeObject.getKeyAlg(), 0, 2).contains(oid.trim()))
				return storeObject.getSn();
		// InfoFunctions renders this code as "Key not found".
		throw new Exception("0x8009000D");
	}

	public byte[] getCertificate(String profile, String password, String sn) throws Exception {
		X509Certificate certificate = (X509Certificate) loadKeyStore(profile.getBytes(), 2, password).getCertificate(sn);
		if (certificate == null)
			throw new Exception("The key " + sn + " has no certificate");
		return certificate.getEncoded();
	}

	public byte[] getCertificate(String profile, String password, String dn, boolean isDnPart, String oid) throws Exception {
		// The store is loaded twice: once to find the SN, once to read its certificate.
		return getCertificate(profile, password, getSn(profile, password, dn, isDnPart, oid));
	}

	static X509Certificate toCertificate(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509", GammaTechProvider.PROVIDER_NAME).generateCertificate(new ByteArrayInputStream(der));
	}

	static char[] toChars(String password) {
		// A null password stays null rather than failing.
		return password == null ? null : password.toCharArray();
	}
}
