/*
 * Exercises the applet's public API against the provider and the TestCa responders. It covers
 * profiles, provider and file helpers, key generation, certificate import and lookup, CMS, raw and
 * XML signatures, revocation requests, OCSP, time stamps, export and import, locales and error
 * paths. setUp enrolls one RSA and one GOST key; all tests share their requests, certificates and
 * SNs. Failures appear as null results with text in getLastError, which error() checks.
 */
package kz.prilano;

import static kz.prilano.TestCa.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import kz.prilano.functions.PKCSFunctions;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.params.StoreObjectParam;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

public class TumarCSPTest {
	static TumarCSP a;
	static String req, cert, sn, greq, gcert, gsn, caB64;

	@BeforeClass
	public static void setUp() throws Exception {
		// One applet serves every test, so state persists between them; since the run order is not
		// fixed, tests create profiles under their own names.
		a = applet();
		String[] r = enroll(a, "rsa", "pwd", "CN=Test RSA,O=Test", RSA);
		req = r[0];
		cert = r[1];
		r = enroll(a, "gost", "pwd", "CN=Test GOST,O=Test", GOST);
		greq = r[0];
		gcert = r[1];
		// Info type 0 returns the SN of the profile's only key; certificateImport checks it
		// against snOf.
		sn = a.getCertificatesInfo("rsa", "pwd", 0, "", false, false, ",");
		gsn = a.getCertificatesInfo("gost", "pwd", 0, "", false, false, ",");
		caB64 = b64(caCert.getEncoded());
	}

	static X509Certificate x509(String b64) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(b64)));
	}

	// the SN rule: the hex of the hash of the key's encoding
	static String snOf(String request, String hash) throws Exception {
		byte[] d = MessageDigest.getInstance(hash, P).digest(Base64.decode(a.getPkcs10Info(request, 0, 2)));
		// The width is twice the digest length so that leading zeros survive: a 20-byte SHA-1
		// digest gives 40 hex digits. BigInteger(1, d) reads the bytes as unsigned.
		return String.format("%0" + d.length * 2 + "X", new BigInteger(1, d));
	}

	static void error(Object result, String text) {
		// A failing applet method returns null and leaves a message, which also serves as the
		// assertion text.
		assertNull(result);
		assertTrue(a.getLastError(), a.getLastError().contains(text));
	}

	@Test
	public void profiles() {
		// The URL that the profile below should produce: name p1, user ivan, device file,
		// container c1, and the file path as parameter.
		String url = "p1://ivan@file/c1?" + path("p1.bin");
		assertEquals("profile://p1", a.createProfile("p1", "file", "ivan", "pw", path("p1.bin"), "c1", 0, 0));
		assertTrue(a.isProfileExists("profile://p1"));
		assertFalse(a.isProfileExists("p2"));
		// getProfileNames lists full URLs, not bare names.
		assertTrue(Arrays.asList(a.getProfileNames(";").split(";")).contains(url));
		assertEquals("profile://p1", a.getProfileName(url, true));
		assertEquals("p1", a.getProfileName("profile://p1", false));
		// A new profile holds no keys.
		assertEquals(Integer.valueOf(0), a.getKeysCount("p1", "pw"));
	}

	@Test
	public void providerInfo() {
		assertTrue(a.isProviderLoaded());
		assertNotNull(a.getTumarCSPVersion());
		assertNotNull(a.getTumarCspBuild());
		// The reported bitness must match the JVM's.
		assertEquals(Integer.valueOf(System.getProperty("sun.arch.data.model")), a.getTumarCspBit());
		assertEquals("RSA,GOST R 34.10-2001", a.getAlgorithmsInfo(0, 1, 3, ","));
		assertEquals("1.2.643.2.2.9", a.getAlgorithmsInfo(2, 2, 2, ","));
		assertEquals("Файловая система", a.getCspInfo(LibraryWrapper.PP_ENUM_STORAGES, 1, ","));
		// Ten reason codes, with 7 absent.
		assertEquals("0,1,2,3,4,5,6,8,9,10", a.getRevokeReasons(0, 0, ","));
		String en = a.getRevokeReasons(1, 0, ";");
		assertEquals(10, en.split(";").length);
		assertTrue(en.toLowerCase().contains("key compromise"));
		// The two-argument form matches the three-argument form with 1 as its second argument, and
		// differs from it with 0.
		assertEquals(a.getRevokeReasons(1, 1, ";"), a.getRevokeReasons(1, ";"));
		assertNotEquals(en, a.getRevokeReasons(1, ";"));
		assertTrue(a.getAvailableCharsetNames(",").contains("UTF-8"));
	}

	@Test
	public void files() throws Exception {
		String dir = path("f/g"), f = dir + File.separator + "Data.TXT";
		assertTrue(a.createFile(f));
		// Creating an existing file returns false.
		assertFalse(a.createFile(f));
		assertTrue(a.isFileExists(f));
		// Name and extension match regardless of case, and only the directory is returned.
		assertEquals(dir, a.findFileAndGetPaths(home.getPath(), "data", "txt", ";"));
		// With (4, "", 6) the base64 text is decoded before writing, with (5, "", 1) plain text is
		// written base64-encoded, and with (5, "", 6) it is written as is. Each call overwrites
		// the file.
		assertTrue(a.saveData("aGk=", 4, "", 6, f));
		assertEquals("hi", new String(Files.readAllBytes(new File(f).toPath())));
		assertTrue(a.saveData("hi", 5, "", 1, f));
		assertEquals("aGk=", new String(Files.readAllBytes(new File(f).toPath())));
		assertTrue(a.saveData("hi", 5, "", 6, f));
		assertEquals("hi", new String(Files.readAllBytes(new File(f).toPath())));
		// The default path is <user.home>/keys.
		assertEquals(System.getProperty("user.home") + File.separator + "keys", a.getDefaultFileaAbPath());
	}

	@Test
	public void keyGenerationAndPkcs10Info() throws Exception {
		assertEquals("CN=Test RSA,O=Test", a.getPkcs10Info(req, 0, 0));
		assertEquals(RSA, a.getPkcs10Info(req, 0, 1));
		assertEquals(GOST, a.getPkcs10Info(greq, 0, 1));
		File f = new File(path("req.p10"));
		Files.write(f.toPath(), Base64.decode(req));
		// Mode 1 reads the request from a file and mode 0 takes base64 text; both give the same
		// key info.
		assertEquals(a.getPkcs10Info(req, 0, 2), a.getPkcs10Info(f.getPath(), 1, 2));
		// A non-empty template name adds the request attribute checked below, and an empty
		// password is accepted.
		String t = a.genKeyAndGetPKCS10("CN=T", "Tmpl", "tmpl", "", GOST, "file", path("tmpl.bin"));
		assertTrue(a.isProfileExists("tmpl"));
		assertEquals(Integer.valueOf(1), a.getKeysCount("tmpl", ""));
		assertTrue(new PKCS10CertificationRequest(Base64.decode(t)).getCertificationRequestInfo().getAttributes().toString()
				.contains("1.3.6.1.4.1.311.20.2"));
	}

	@Test
	public void certificateImport() throws Exception {
		// The SN hash follows the key: SHA-1 for RSA, GOST3411 for GOST.
		assertEquals(snOf(req, "SHA-1"), sn);
		assertEquals(snOf(greq, "GOST3411"), gsn);
		assertEquals("CN=Test RSA,O=Test", a.getCertificatesInfo("rsa", "pwd", 1, "", false, false, ","));
		assertEquals("CN=Test CA,O=Test", a.getCertificatesInfo("rsa", "pwd", 2, "", false, false, ","));
		// A second import of the CA certificate in this form is refused.
		assertFalse(a.importPKCS7(caB64, "rsa", "pwd"));
	}

	@Test
	public void cmsSignAndVerify() throws Exception {
		// The content is attached here, so verification gets null data.
		String s = a.createPKCS7("data", 0, "rsa", "pwd", sn, true, "UTF-8");
		assertTrue(a.verifyPKCS7(null, s, null));
		assertEquals(cert, a.getCertificateFromPKCS7(s));
		// Both the signer and the CA certificate are embedded.
		assertEquals(2, new CMSSignedData(Base64.decode(s)).getCertificatesAndCRLs("Collection", P).getCertificates(null).size());
		// A detached signature chosen by DN and algorithm; verification needs the data and charset
		// again.
		String d = a.createPKCS7("данные", 0, "UTF-8", "CN=Test GOST,O=Test", false, "gost", "pwd", GOST, false);
		assertTrue(a.verifyPKCS7("данные", d, "UTF-8"));
		assertNull(new CMSSignedData(Base64.decode(d)).getSignedContent());
		String in = path("in.txt"), out = path("in.p7s");
		Files.write(new File(in).toPath(), "file data".getBytes());
		// File to file, detached; mode 1 in verification reads both arguments as paths.
		assertTrue(a.createPKCS7(in, out, "rsa", "pwd", sn, false));
		assertTrue(a.verifyPKCS7(in, 1, out, 1, null));
		assertNull(new CMSSignedData(Files.readAllBytes(new File(out).toPath())).getSignedContent());
		// issue gives a second certificate for the same key with a new serial; the Esedo variant
		// embeds it, and getCertificateFromPKCS7 returns it.
		String other = issue(req), e = a.createEsedoPkcs7("data", 0, "rsa", "pwd", sn, false, "", other);
		assertTrue(a.verifyPKCS7(null, e, ""));
		assertEquals(other, a.getCertificateFromPKCS7(e));
	}

	@Test
	public void certificatesAndInfo() throws Exception {
		assertEquals(cert, a.getCertificate("rsa", "pwd", sn));
		// Lookup by DN part and algorithm; the same part with GOST finds nothing below.
		assertEquals(cert, a.getCertificate("rsa", "pwd", "Test RSA", true, RSA));
		assertEquals(gcert, a.getCertificate("gost", "pwd", "CN=Test GOST,O=Test", ""));
		assertNull(a.getCertificate("rsa", "pwd", "Test RSA", true, GOST));
		// Without isDnPart the DN must match in full, so "CN=Test" finds nothing and gives "".
		assertEquals("", a.getCertificatesInfo("rsa", "pwd", 0, "CN=Test", false, true, ","));
		// Info type 3 is the serial in upper-case hex.
		assertEquals(x509(cert).getSerialNumber().toString(16).toUpperCase(), a.getCertificatesInfo("rsa", "pwd", 3, "Test", true, true, ","));
		assertTrue(a.verifyCertificate(cert, caB64));
		// The arguments are certificate, then issuer; reversed, verification fails.
		assertFalse(a.verifyCertificate(caB64, cert));
		assertTrue(a.setKeysActiveState("rsa", "pwd"));
		KeyStore ks = KeyStore.getInstance("PROFILE", P);
		// The PROFILE key store is loaded by profile name bytes without a password, and its
		// aliases are StoreObjectParam objects.
		ks.load(new ByteArrayInputStream("rsa".getBytes()), null);
		assertEquals(0, ((StoreObjectParam) ((Enumeration<?>) ks.aliases()).nextElement()).getKeyState().intValue());
	}

	static ASN1Sequence revocation(String r) throws Exception {
		assertTrue(a.verifyPKCS7(null, r, null));
		// The signed content is a sequence of serial, issuer name and reason.
		return (ASN1Sequence) ASN1Object.fromByteArray((byte[]) new CMSSignedData(Base64.decode(r)).getSignedContent().getContent());
	}

	@Test
	public void revocationRequests() throws Exception {
		// The gost key signs a request to revoke the rsa certificate, and the signer's certificate
		// is embedded.
		String r = a.createRevCertRequest("gost", "pwd", gsn, "rsa", "pwd", sn, 1);
		assertEquals(gcert, a.getCertificateFromPKCS7(r));
		ASN1Sequence q = revocation(r);
		assertEquals(x509(cert).getSerialNumber(), ((DERInteger) q.getObjectAt(0)).getValue());
		assertArrayEquals(caCert.getSubjectX500Principal().getEncoded(), q.getObjectAt(1).getDERObject().getEncoded());
		assertEquals(1, ((DEREnumerated) q.getObjectAt(2)).getValue().intValue());
		// The target can also be given as a base64 certificate, here the CA's.
		q = revocation(a.createRevCertRequest("rsa", "pwd", sn, caB64, 4));
		assertEquals(caCert.getSerialNumber(), ((DERInteger) q.getObjectAt(0)).getValue());
		assertEquals(4, ((DEREnumerated) q.getObjectAt(2)).getValue().intValue());
	}

	@Test
	public void rawSignatures() {
		String data = b64("raw data".getBytes());
		// Data is passed base64-encoded, and each key verifies against its own certificate.
		assertTrue(a.verifySign(data, a.generateSign(data, "rsa", "pwd", sn), cert));
		assertTrue(a.verifySign(data, a.generateSign(data, "gost", "pwd", gsn), gcert));
	}

	@Test
	public void keyExportAndImport() throws Exception {
		PKCSFunctions f = new PKCSFunctions();
		a.createProfile("copy", "file", "", path("copy.bin"));
		// PKCS#12 export under password x, imported into the empty profile copy.
		assertTrue(f.importPKCS(f.exportPKCS12("rsa", "pwd", sn, "x", 2097152), "copy", null, "x"));
		assertEquals(cert, a.getCertificate("copy", "", sn));
		// A wrong password makes the import return false.
		assertFalse(f.importPKCS(f.exportPKCS8("gost", "pwd", gsn, "y"), "copy", null, "z"));
		assertTrue(f.importPKCS(f.exportPKCS8("gost", "pwd", gsn, "y"), "copy", null, "y"));
		// Both imports landed: the RSA key and the GOST key.
		assertEquals(Integer.valueOf(2), a.getKeysCount("copy", ""));
		// The exported chain holds the signer and CA certificates.
		assertEquals(2, CertificateFactory.getInstance("X.509").generateCertPath(
				new ByteArrayInputStream(f.exportPKCS7CertChain("rsa", "pwd", sn)), "PKCS7").getCertificates().size());
		f.deleteAllKeySets("copy", null);
		assertEquals(Integer.valueOf(0), a.getKeysCount("copy", ""));
	}

	@Test
	public void ocsp() throws Exception {
		// PEM input is accepted as well as bare base64.
		String pem = "-----BEGIN CERTIFICATE-----\n" + cert + "\n-----END CERTIFICATE-----\n";
		String q = a.createOcspRequest(pem, 0, "CN=Requestor", "UTF-8");
		assertEquals(new GeneralName(new X509Name("CN=Requestor")), new OCSPReq(Base64.decode(q)).getRequestorName());
		// 0 means good and 1 means revoked, matching the revoked flag passed to TestCa.ocsp.
		assertEquals(Integer.valueOf(0), a.getOCSPStatus(TestCa.ocsp(q, false), 0, ""));
		assertEquals(Integer.valueOf(1), a.getOCSPStatus(TestCa.ocsp(q, true), 0, ""));
	}

	@Test
	public void timeStamps() throws Exception {
		// Milliseconds are dropped, since Date.toString shows only whole seconds.
		Date time = new Date(System.currentTimeMillis() / 1000 * 1000);
		String r = tsp(a.createTspRequest("data", 0, "UTF-8"), time);
		assertTrue(a.checkTSPResponce(r, b64(tsaCert.getEncoded())));
		// A certificate other than the TSA's gives false rather than an exception.
		assertFalse(a.checkTSPResponce(r, caB64));
		assertTrue(a.checkTSPData(r, "data", "UTF-8"));
		assertEquals(time.toString(), a.getTSPTime(r));
	}

	@Test
	public void xmlSignatures() {
		String x = a.createXMLDSig("<doc><v>text</v></doc>", 0, "UTF-8", "rsa", "pwd", sn);
		assertTrue(a.verifyXMLDSig(x, "UTF-8"));
		assertEquals(cert, a.getCertificateFromXMLDSig(x, "UTF-8"));
		// Signing by DN part and algorithm; the GOST signature URI appears in the output.
		String g = a.createXMLDSig("<doc/>", "UTF-8", "Test GOST", true, "gost", "pwd", GOST);
		assertTrue(g, g.contains("xmldsig-more#gostr34102001-gostr3411"));
		assertTrue(a.verifyXMLDSig(g, "UTF-8"));
	}

	@Test
	public void localeAndLastError() {
		TumarCSP b = applet();
		Set<String> texts = new HashSet<String>();
		// Each of locales 0 to 2 must give its own text that holds the code and more.
		for (int locale = 0; locale < 3; locale++) {
			assertTrue(b.setAppletLocale(locale));
			assertNull(b.getKeysCount("none", ""));
			assertTrue(b.getLastError().contains("0x80090016") && !b.getLastError().equals("0x80090016"));
			texts.add(b.getLastError());
		}
		assertEquals(3, texts.size());
		assertNotNull(b.getProfileNames(","));
		// A successful call clears the last error.
		assertEquals("", b.getLastError());
		// Locale 3 is out of range, so the result is null with an argument error.
		assertNull(b.setAppletLocale(3));
		assertTrue(b.getLastError().contains("Illegal argument: 3"));
	}

	// rules and error paths

	@Test
	public void profileKeyAndPasswordErrors() throws Exception {
		error(a.getKeysCount("rsa", "bad"), "0x8010006B");
		error(a.createPKCS7("x", 0, "none", "", sn, true, ""), "0x80090016");
		// A profile name already in use is refused.
		error(a.createProfile("rsa", "file", "", path("rsa2.bin")), "0x8009000F");
		error(a.generateSign(b64("x".getBytes()), "rsa", "pwd", "00"), "0x8009000D");
		String r = a.genKeyAndGetPKCS10("CN=No Cert", "", "nocert", "", GOST, "file", path("nocert.bin"));
		// A key without a certificate cannot sign.
		assertNull(a.createPKCS7("x", 0, "nocert", "", snOf(r, "GOST3411"), true, ""));
	}

	@Test
	public void dnWithIncorrectCharIsRejected() {
		// The '+' makes the DN invalid, and the call fails before any profile is created, as the
		// next lines check.
		assertNull(a.genKeyAndGetPKCS10("CN=a+b", "", "baddn", "", RSA, "file", path("baddn.bin")));
		assertTrue(a.getLastError().startsWith("DN contain incorrect symbols"));
		assertFalse(a.isProfileExists("baddn"));
	}

	@Test
	public void alteredOrUnsignedDataDoesNotVerify() throws Exception {
		// CMS data without any signer does not verify.
		CMSSignedData none = new CMSSignedDataGenerator().generate(new CMSProcessableByteArray("data".getBytes()), true, P);
		assertFalse(a.verifyPKCS7(null, b64(none.getEncoded()), ""));
		assertFalse(a.verifyPKCS7("dat4", a.createPKCS7("data", 0, "rsa", "pwd", sn, false, ""), ""));
		assertFalse(a.verifySign(b64("dat4".getBytes()), a.generateSign(b64("data".getBytes()), "rsa", "pwd", sn), cert));
		String x = a.createXMLDSig("<d>data</d>", 0, "UTF-8", "rsa", "pwd", sn);
		// Changing the signed text after signing breaks the XML signature.
		assertFalse(a.verifyXMLDSig(x.replace("data<", "dat4<"), "UTF-8"));
		assertFalse(a.checkTSPData(tsp(a.createTspRequest("data", 0, ""), new Date()), "dat4", ""));
	}

	@Test
	public void unknownCodesAreIllegalArguments() {
		// Each out-of-range code yields null and an "Illegal argument" message naming that code.
		error(a.importPKCS7(cert, "rsa", "pwd", 27), "Illegal argument: 27");
		error(a.getPkcs10Info(req, 0, 3), "Illegal argument: 3");
		error(a.getPkcs10Info(req, 2, 0), "Illegal argument: 2");
		error(a.getRevokeReasons(2, 0, ","), "Illegal argument: 2");
		error(a.createRevCertRequest("rsa", "pwd", sn, 7), "Illegal argument: 7");
		error(a.getCertificatesInfo("rsa", "pwd", 6, "", false, false, ","), "Illegal argument: 6");
		error(a.getAlgorithmsInfo(0, 0, 4, ","), "Illegal argument: 4");
		error(a.genKeyAndGetPKCS10("CN=x", "", "ill", "", "1.2.3", "file", path("ill.bin")), "Illegal argument: 1.2.3");
	}

	@Test
	public void unsuccessfulOcspResponseIsAnError() throws Exception {
		// An OCSP response with an unsuccessful status such as tryLater is reported as an error,
		// not as a certificate status.
		error(a.getOCSPStatus(b64(new OCSPRespGenerator().generate(OCSPRespGenerator.TRY_LATER, null).getEncoded()), 0, null), "tryLater");
	}
}
