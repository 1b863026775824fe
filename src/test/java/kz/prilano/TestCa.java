/*
 * Test fixture shared through static imports. It fixes a temporary tumarcsp.home, then uses one
 * RSA key pair as CA, OCSP responder and TSA. cert issues certificates with that key and a serial
 * counter. issue turns PKCS#10 requests into base64 certificates, enroll runs the applet's key
 * generation and both imports, and ocsp and tsp answer base64 requests built by the applet.
 */
package kz.prilano;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/** A small CA, OCSP responder and TSA; the shared temporary tumarcsp.home. */
class TestCa {
	static final String P = "GAMMA", RSA = "1.2.840.113549.1.1.5", GOST = "1.2.643.2.2.3";
	static File home;
	static KeyPair ca;
	static X509Certificate caCert, tsaCert;
	static int serial = 1;

	static {
		try {
			home = Files.createTempDirectory("tumarcsp").toFile();
			// Set before any applet is created, so the applets work in this directory.
			System.setProperty("tumarcsp.home", home.getPath());
			// An applet is initialised before cert() first signs through provider P.
			applet();
			ca = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			// caCert is still null here, so the CA certificate receives no AuthorityKeyIdentifier.
			caCert = cert(new X500Principal("CN=Test CA,O=Test"), ca.getPublic(), false);
			// The TSA certificate holds the CA's own public key, so tsp signs tokens with the CA
			// private key.
			tsaCert = cert(new X500Principal("CN=Test TSA,O=Test"), ca.getPublic(), true);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static TumarCSP applet() {
		TumarCSP applet = new TumarCSP();
		applet.init();
		return applet;
	}

	static String path(String name) {
		return new File(home, name).getPath();
	}

	static String b64(byte[] data) {
		return new String(Base64.encode(data));
	}

	static X509Certificate cert(X500Principal dn, PublicKey key, boolean tsa) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		// Serials count up: 1 for the CA, 2 for the TSA, then 3 onward for issued certificates.
		g.setSerialNumber(BigInteger.valueOf(serial++));
		g.setIssuerDN(new X500Principal("CN=Test CA,O=Test"));
		g.setSubjectDN(dn);
		// Valid from one minute ago until 24 hours (86400000 ms) ahead, so a clock skew under a
		// minute does not break validity.
		g.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		g.setPublicKey(key);
		g.setSignatureAlgorithm("SHA1withRSA");
		g.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(key));
		if (caCert != null)
			g.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(caCert));
		// Bouncy Castle token validation requires a critical extended key usage of timeStamping on
		// the TSA certificate.
		if (tsa)
			g.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		return g.generate(ca.getPrivate(), P);
	}

	/** The base64 certificate for a base64 PKCS#10 request. */
	static String issue(String request) throws Exception {
		PKCS10CertificationRequest r = new PKCS10CertificationRequest(Base64.decode(request));
		// The public key is read through provider P, so GOST requests are handled as well.
		return b64(cert(new X500Principal(r.getCertificationRequestInfo().getSubject().getEncoded()), r.getPublicKey(P), false).getEncoded());
	}

	/** A key of alg in a new profile (password pwd), its certificate and the CA's imported: {request, certificate}. */
	static String[] enroll(TumarCSP a, String profile, String pwd, String dn, String alg) throws Exception {
		String req = a.genKeyAndGetPKCS10(dn, "", profile, pwd, alg, "file", path(profile + ".bin"));
		String cert = issue(req);
		assertTrue(a.importPKCS7(cert, profile, pwd));
		// The CA certificate is imported as well, which gives signatures made from the profile a
		// chain of two certificates.
		assertTrue(a.importPKCS7(b64(caCert.getEncoded()), profile, pwd, 68));
		return new String[] { req, cert };
	}

	/** A signed OCSP response: good (or revoked) for certificates of this CA, unknown for others. */
	static String ocsp(String request, boolean revoked) throws Exception {
		BasicOCSPRespGenerator g = new BasicOCSPRespGenerator(ca.getPublic());
		for (Req r : new OCSPReq(Base64.decode(request)).getRequestList()) {
			CertificateID id = r.getCertID();
			// A request is ours when its CertificateID equals one rebuilt with the CA certificate
			// as issuer and the request's serial, which compares the issuer name and key hashes.
			boolean ours = id.equals(new CertificateID(CertificateID.HASH_SHA1, caCert, id.getSerialNumber(), P));
			// Ours are good, or revoked now with reason 1; any other request is unknown.
			g.addResponse(id, !ours ? new UnknownStatus() : revoked ? new RevokedStatus(new Date(), 1) : CertificateStatus.GOOD);
		}
		return b64(new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL,
				g.generate("SHA1withRSA", ca.getPrivate(), null, new Date(), P)).getEncoded());
	}

	static String tsp(String request, Date time) throws Exception {
		TimeStampTokenGenerator g = new TimeStampTokenGenerator(ca.getPrivate(), tsaCert, TSPAlgorithms.SHA1, "1.2.3.4");
		// The token serial is always 1, and the generation time is the caller's, so tests can
		// compare it.
		return b64(new TimeStampResponseGenerator(g, TSPAlgorithms.ALLOWED)
				.generate(new TimeStampRequest(Base64.decode(request)), BigInteger.ONE, time, P).getEncoded());
	}
}
