/*
 * Builds RFC 3161 time-stamp requests and reads the responses. createRequest hashes the data with
 * SHA1_OID. Every reading method first extracts the response's token through getToken, then
 * validates the token against a TSA certificate, reads its generation time, or compares its
 * message imprint with freshly hashed data.
 */
package kz.prilano.functions;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import kz.prilano.jce.provider.GammaTechProvider;

import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

public class TSPFunctions {
	private static final String SHA1_OID = "1.3.14.3.2.26";

	public TimeStampRequest createRequest(byte[] data) throws Exception{
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		// Asks the TSA to include its certificate in the token.
		generator.setCertReq(true);
		byte[] digest = MessageDigest.getInstance(SHA1_OID, GammaTechProvider.PROVIDER_NAME).digest(data);
		// The nonce is a random non-negative number of at most 64 bits.
		return generator.generate(SHA1_OID, digest, new BigInteger(64, new SecureRandom()));
	}

	public Boolean checkTSPResponce(byte[] response, byte[] tspCert) throws Exception{
		X509Certificate certificate = KeyStoreFunctions.toCertificate(tspCert);
		try{
			getToken(response).validate(certificate, GammaTechProvider.PROVIDER_NAME);
			return true;
		}catch(TSPValidationException e){
			// Only a failed validation becomes false; a malformed response, an unparsable
			// certificate or a response without a token still throws.
			return false;
		}
	}

	public Date getTspTime(byte[] response) throws Exception{
		return getToken(response).getTimeStampInfo().getGenTime();
	}

	public Boolean checkTspData(byte[] response, byte[] data) throws Exception{
		TimeStampTokenInfo info = getToken(response).getTimeStampInfo();
		// Rehashes with the algorithm the token itself names, so the result does not depend on the
		// digest used by createRequest.
		byte[] digest = MessageDigest.getInstance(info.getMessageImprintAlgOID(), GammaTechProvider.PROVIDER_NAME).digest(data);
		return Arrays.equals(digest, info.getMessageImprintDigest());
	}

	public Boolean checkTspData(byte[] response, String data, String charsetName) throws Exception{
		// A null or blank charset falls back to the platform default encoding.
		return checkTspData(response, charsetName == null || charsetName.trim().equals("") ? data.getBytes() : data.getBytes(charsetName));
	}

	private TimeStampToken getToken(byte[] response) throws Exception{
		TimeStampResponse timeStampResponse = new TimeStampResponse(response);
		TimeStampToken token = timeStampResponse.getTimeStampToken();
		// A response that is not granted carries no token, so the exception reports the status
		// number and any status text.
		if(token == null)
			throw new Exception("TSP response status: " + timeStampResponse.getStatus() + (timeStampResponse.getStatusString() == null ? "" : " " + timeStampResponse.getStatusString()));
		return token;
	}
}
