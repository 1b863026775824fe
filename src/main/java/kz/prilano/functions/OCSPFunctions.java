/*
 * Builds an OCSP request for one certificate and reads the certificate's status out of an OCSP
 * response. The request's CertID uses SHA-1: the issuer name hash is computed here, while the
 * issuer key hash is taken from the certificate's authority key identifier rather than from the
 * issuer's key.
 */
package kz.prilano.functions;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import kz.prilano.jce.provider.GammaTechProvider;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class OCSPFunctions {
	private static final String SHA1_OID = "1.3.14.3.2.26";
	/**
	 * Indexed by the response status value; index 4 is empty.
	 */
	private static final String[] RESPONSE_STATUSES = {"successful", "malformedRequest", "internalError", "tryLater", "", "sigRequired", "unauthorized"};

	public OCSPRequest createRequest(byte[] cert, int type, String requestorName, String charsetName) throws Exception{
		switch(type){
			case 0:
				break;
			case 1:
				// Type 1 means the bytes are Base64 text of the DER certificate.
				cert = Base64.decode(cert);
				break;
			default:
				throw new IllegalArgumentException("Illegal argument: " + type);
		}
		X509Certificate certificate = KeyStoreFunctions.toCertificate(cert);
		if(certificate == null)
			throw new Exception("Not a certificate");
		byte[] akiValue = certificate.getExtensionValue("2.5.29.35");
		if(akiValue == null)
			throw new Exception("The certificate has no authority key identifier");
		byte[] issuerKeyHash = AuthorityKeyIdentifier.getInstance(X509ExtensionUtil.fromExtensionValue(akiValue)).getKeyIdentifier();
		// SHA-1 over the issuer's DER name, the same OID named in the CertID below.
		byte[] issuerNameHash = MessageDigest.getInstance(SHA1_OID, GammaTechProvider.PROVIDER_NAME).digest(certificate.getIssuerX500Principal().getEncoded());
		CertID certID = new CertID(new AlgorithmIdentifier(new DERObjectIdentifier(SHA1_OID), DERNull.INSTANCE),
								   new DEROctetString(issuerNameHash),
								   new DEROctetString(issuerKeyHash),
								   new DERInteger(certificate.getSerialNumber()));
		// A null or blank requestor gives none; otherwise the string is parsed as a directory
		// name.
		GeneralName requestor = requestorName == null || requestorName.trim().equals("") ? null : new GeneralName(GeneralName.directoryName, requestorName);
		// One single request, with no extensions and no signature.
		return new OCSPRequest(new TBSRequest(requestor, new DERSequence(new Request(certID, null)), null), null);
	}

	public Integer getOCSPStatus(byte[] response) throws Exception{
		OCSPResp ocspResp = new OCSPResp(response);
		int status = ocspResp.getStatus();
		if(status != OCSPRespStatus.SUCCESSFUL){
			// A status outside the table gives an empty name, e.g. "OCSP response status:  (9)".
			String name = status >= 0 && status < RESPONSE_STATUSES.length ? RESPONSE_STATUSES[status] : "";
			throw new Exception("OCSP response status: " + name + " (" + status + ")");
		}
		// Only the first single response is read: revoked gives 1, unknown 2, anything else 0.
		Object certStatus = ((BasicOCSPResp)ocspResp.getResponseObject()).getResponses()[0].getCertStatus();
		if(certStatus instanceof RevokedStatus)
			return 1;
		if(certStatus instanceof UnknownStatus)
			return 2;
		return 0;
	}
}
