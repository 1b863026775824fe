// Stand-in for the TumarCSP provider (its Java binding), which can't be had here. Profiles are
// lines of the file "profiles" in the folder named by the property tumarcsp.home; each profile's
// container is a file of the stand-in's own format.
package kz.prilano.tumarcsp;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TumarCspFunctions {
	static final Pattern URL = Pattern.compile("^([^:/]+)://([^@]*)@([^/]*)/([^?]*)\\?(.+)$");
	static final String ALGORITHMS = "1;1;1.2.840.113549.1.1.1;RSA\n1;2;1.3.14.3.2.26;SHA-1\n1;3;1.2.840.113549.1.1.5;SHA-1 with RSA\n"
			+ "2;1;1.2.643.2.2.19;GOST R 34.10-2001\n2;2;1.2.643.2.2.9;GOST R 34.11-94\n2;3;1.2.643.2.2.3;GOST R 34.11-94 with GOST R 34.10-2001";
	private static final Map<Integer, String> contexts = new HashMap<Integer, String>();
	private static int lastContext = 0;

	public static synchronized Number cpAcquireContext(String container, int flags, int provType) {
		String url = null;
		if (flags == LibraryWrapper.CRYPT_NEWKEYSET) {
			Matcher matcher = URL.matcher(container);
			if (!matcher.matches() || !matcher.group(3).equals("file"))
				throw new RuntimeException("0x8009000A");
			if (findProfile(matcher.group(1)) != null)
				throw new RuntimeException("0x8009000F");
			List<String> profiles = readProfiles();
			profiles.add(container);
			writeProfiles(profiles);
			File file = new File(matcher.group(5));
			if (!file.exists())
				new ProfileKeyStore.Container().write(file);
			url = container;
		} else if (flags != LibraryWrapper.CRYPT_VERIFYCONTEXT) {
			url = findProfile(container);
			if (url == null)
				throw new RuntimeException("0x80090016");
		}
		contexts.put(++lastContext, url);
		return lastContext;
	}

	public static synchronized void cpSetProvParam(Number hProv, int param, byte[] data, int flags) {
		if (param == LibraryWrapper.PP_DELETE_PROFILE) {
			List<String> profiles = readProfiles();
			if (!profiles.remove(findProfile(new String(data))))
				throw new RuntimeException("0x80090016");
			writeProfiles(profiles);
			return;
		}
		File file = containerFile(contexts.get(hProv.intValue()));
		ProfileKeyStore.Container container = ProfileKeyStore.Container.read(file);
		switch (param) {
			case LibraryWrapper.PP_KEYEXCHANGE_PIN:
				container.password = ProfileKeyStore.hash(data);
				break;
			case LibraryWrapper.PP_ALG_EXCH:
				container.algExch = ByteBuffer.wrap(data).getInt();
				break;
			case LibraryWrapper.PP_ALG_SIGN:
				container.algSign = ByteBuffer.wrap(data).getInt();
				break;
			default:
				throw new IllegalArgumentException("Illegal argument: " + param);
		}
		container.write(file);
	}

	public static synchronized byte[] cpGetProvParam(Number hProv, int param, int flags) {
		String answer;
		switch (param) {
			case LibraryWrapper.PP_ENUM_PROFILES:
				answer = String.join("\n", readProfiles());
				break;
			case LibraryWrapper.PP_ENUM_STORAGES:
				answer = "file;Файловая система";
				break;
			case LibraryWrapper.PP_ENUMALGS:
				answer = ALGORITHMS;
				break;
			case LibraryWrapper.PP_VERSION:
				answer = "1.0 (stand-in)";
				break;
			case LibraryWrapper.PP_BUILD:
				answer = "1";
				break;
			case LibraryWrapper.PP_BIT:
				answer = System.getProperty("sun.arch.data.model");
				break;
			default:
				throw new IllegalArgumentException("Illegal argument: " + param);
		}
		try {
			return answer.getBytes("Cp1251");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized void cpReleaseContext(Number hProv, int flags) {
		contexts.remove(hProv.intValue());
	}

	// the URL of a profile named bare or as profile://NAME, null when there is none
	static synchronized String findProfile(String name) {
		name = name.trim().replaceFirst("^profile://", "");
		for (String url : readProfiles()) {
			Matcher matcher = URL.matcher(url);
			if (matcher.matches() && matcher.group(1).equals(name))
				return url;
		}
		return null;
	}

	static File containerFile(String url) {
		Matcher matcher = URL.matcher(url);
		matcher.matches();
		return new File(matcher.group(5));
	}

	private static File profilesFile() {
		return new File(System.getProperty("tumarcsp.home", System.getProperty("user.home") + File.separator + ".tumarcsp"), "profiles");
	}

	private static List<String> readProfiles() {
		List<String> profiles = new ArrayList<String>();
		try {
			if (profilesFile().exists())
				for (String line : Files.readAllLines(profilesFile().toPath(), StandardCharsets.UTF_8))
					if (!line.trim().isEmpty())
						profiles.add(line.trim());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return profiles;
	}

	private static void writeProfiles(List<String> profiles) {
		try {
			profilesFile().getParentFile().mkdirs();
			Files.write(profilesFile().toPath(), profiles, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
