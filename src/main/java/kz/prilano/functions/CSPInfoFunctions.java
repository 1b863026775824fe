/*
 * Asks the provider library for text tables in Cp1251 (version, build, bitness, algorithms,
 * storages) and picks fields out of their semicolon-separated lines. Every query goes through
 * getProviderLines, which opens a context, reads one parameter and releases the context even on
 * failure. Algorithm lines are read as keyAlg;algType;OID;name, and getAlgOidByKey maps a key's
 * encoded algorithm OID to its family and then to the OID of the wanted type.
 */
package kz.prilano.functions;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class CSPInfoFunctions {

	// the provider's answer to param, an item a line
	static List<String> getProviderLines(int param) {
		Number hProv = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
		try {
			List<String> result = new ArrayList<String>();
			// Blank lines, such as the one after a trailing newline, are dropped.
			for (String line : new String(TumarCspFunctions.cpGetProvParam(hProv, param, 0), Charset.forName("Cp1251")).split("\n"))
				if (!line.trim().isEmpty())
					result.add(line);
			return result;
		} finally {
			TumarCspFunctions.cpReleaseContext(hProv, 0);
		}
	}

	public List<String> getCspInfo(int param, int infoType) {
		List<String> result = new ArrayList<String>();
		for (String line : getProviderLines(param)) {
			String[] fields = line.split(";");
			// Each line must have the field asked for; one short line fails the whole call.
			if (infoType < 0 || infoType >= fields.length)
				throw new IllegalArgumentException("Illegal argument: " + infoType);
			result.add(fields[infoType]);
		}
		return result;
	}

	public String getTumarCSPVersion() {
		return getProviderLines(LibraryWrapper.PP_VERSION).get(0);
	}

	public String getTumarCspBuild() {
		return getProviderLines(LibraryWrapper.PP_BUILD).get(0);
	}

	public Integer getTumarCspBit() {
		return Integer.valueOf(getProviderLines(LibraryWrapper.PP_BIT).get(0));
	}

	// keyAlg, algType: 0 = any; infoType: 0 keyAlg, 1 algType, 2 OID, 3 name
	public List<String> getAlgorithmsInfo(int keyAlg, int algType, int infoType) {
		if (infoType < 0 || infoType > 3)
			throw new IllegalArgumentException("Illegal argument: " + infoType);
		List<String> result = new ArrayList<String>();
		for (String line : getProviderLines(LibraryWrapper.PP_ENUMALGS)) {
			String[] fields = line.split(";");
			if ((keyAlg == 0 || fields[0].equals(String.valueOf(keyAlg))) && (algType == 0 || fields[1].equals(String.valueOf(algType))))
				result.add(fields[infoType]);
		}
		return result;
	}

	public String getAlgNameByOid(String oid, int algType) {
		for (String line : getProviderLines(LibraryWrapper.PP_ENUMALGS)) {
			String[] fields = line.split(";");
			if (fields[2].equals(oid) && (algType == 0 || fields[1].equals(String.valueOf(algType))))
				return fields[3];
		}
		return null;
	}

	// the OID of algType (1 key, 2 hash, 3 signature) in the family of a public or private key
	public String getAlgOidByKey(Key key, int algType) throws Exception {
		// A public key's X.509 encoding starts with its algorithm identifier, while a PKCS#8
		// private key's follows the version, hence index 0 or 1.
		ASN1Sequence info = (ASN1Sequence) ASN1Object.fromByteArray(key.getEncoded());
		String oid = AlgorithmIdentifier.getInstance(info.getObjectAt(key instanceof PublicKey ? 0 : 1)).getObjectId().getId();
		for (String line : getProviderLines(LibraryWrapper.PP_ENUMALGS)) {
			String[] fields = line.split(";");
			if (fields[2].equals(oid))
				return getAlgorithmsInfo(Integer.parseInt(fields[0]), algType, 2).get(0);
		}
		// InfoFunctions renders this code as an unsupported device or algorithm.
		throw new Exception("0x8009000A");
	}

	public Map<String, String> getStorages() throws UnsupportedEncodingException {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String line : getProviderLines(LibraryWrapper.PP_ENUM_STORAGES))
			result.put(line.split(";")[0], line.split(";")[1]);
		return result;
	}
}
