package kz.prilano.functions;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class ProfileFunctions {

	private static final String PREFIX = "profile://";
	// NAME://USER@DEV/CONT?PARAM
	private static final Pattern URL = Pattern.compile("^([^:/]+)://([^@]*)@([^/]*)/([^?]*)\\?(.*)$");

	public List<String> getProfiles() throws UnsupportedEncodingException {
		return CSPInfoFunctions.getProviderLines(LibraryWrapper.PP_ENUM_PROFILES);
	}

	public String getProfileName(String profile, boolean isPrefixNeed) {
		Matcher matcher = URL.matcher(profile.trim());
		String name = matcher.matches() ? matcher.group(1) : profile.trim().replaceFirst("^" + PREFIX, "");
		return isPrefixNeed ? PREFIX + name : name;
	}

	// 1 name, 2 user, 3 storage device, 4 container, 5 storage parameter, 6 type (the parameter's extension)
	public String getDataFromUrl(String url, int index) {
		if (index < 1 || index > 6)
			throw new IllegalArgumentException("Illegal argument: " + index);
		// A URL without an '@', a '/' after the device, or a '?' does not match, and the result is
		// then "".
		Matcher matcher = URL.matcher(url.trim());
		if (!matcher.matches())
			return "";
		if (index < 6)
			return matcher.group(index);
		String param = matcher.group(5);
		return param.lastIndexOf('.') < 0 ? "" : param.substring(param.lastIndexOf('.') + 1);
	}

	public String createProfile(String name, String dev, String user, String password, String param, String cont, int algExch, int algSign) {
		// The URL is built in the same shape that URL parses, so getDataFromUrl can split it
		// again. CRYPT_NEWKEYSET asks for a new key set rather than opening an existing one.
		Number hProv = TumarCspFunctions.cpAcquireContext(name + "://" + user + "@" + dev + "/" + cont + "?" + param,
				LibraryWrapper.CRYPT_NEWKEYSET, LibraryWrapper.PV_TABLE);
		try {
			TumarCspFunctions.cpSetProvParam(hProv, LibraryWrapper.PP_KEYEXCHANGE_PIN, password.getBytes(), 0);
			TumarCspFunctions.cpSetProvParam(hProv, LibraryWrapper.PP_ALG_EXCH, UtilCM.intToByte(algExch, 4), 0);
			TumarCspFunctions.cpSetProvParam(hProv, LibraryWrapper.PP_ALG_SIGN, UtilCM.intToByte(algSign, 4), 0);
		} finally {
			// The release sits in finally, so the context is freed even when a parameter is
			// rejected. The PIN bytes above use the platform default charset.
			TumarCspFunctions.cpReleaseContext(hProv, 0);
		}
		return PREFIX + name;
	}

	public String createProfile(String name, String dev, String password, String param) {
		// The user is empty, the container takes the profile name, and both algorithm codes are 0.
		return createProfile(name, dev, "", password, param, name, 0, 0);
	}

	public Boolean isProfileExists(String profile) throws UnsupportedEncodingException {
		for (String url : getProfiles())
			if (getProfileName(url, false).equals(getProfileName(profile, false)))
				return true;
		return false;
	}
}
