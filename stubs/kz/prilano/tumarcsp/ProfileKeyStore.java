// Stand-in for the TumarCSP provider's key store of a profile, which can't be had here. The
// container file holds a SHA-256 of its password and the keys as PKCS#8, in Java serialization.
package kz.prilano.tumarcsp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Scanner;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tumarcsp.params.StoreObjectParam;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

public class ProfileKeyStore extends KeyStoreSpi {

	static class Container implements Serializable {
		private static final long serialVersionUID = 1L;
		byte[] password = hash(new byte[0]);
		int algExch;
		int algSign;
		LinkedHashMap<String, StoreObjectParam> keys = new LinkedHashMap<String, StoreObjectParam>();

		static Container read(File file) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				return (Container) in.readObject();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		void write(File file) {
			file.getAbsoluteFile().getParentFile().mkdirs();
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
				out.writeObject(this);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private File file;
	private Container container;
	private char[] loadPassword;

	static byte[] hash(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// the password given, else the one given to load, else the empty one or the one the user types
	private char[] password(char[] password) {
		if (password == null)
			password = loadPassword;
		if (password == null && !Arrays.equals(container.password, hash(new byte[0]))) {
			JPasswordField field = new JPasswordField();
			if (JOptionPane.showConfirmDialog(null, field, "Пароль контейнера", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
				throw new RuntimeException("0x8010006B");
			password = field.getPassword();
		}
		if (password == null)
			password = new char[0];
		if (!Arrays.equals(container.password, hash(new String(password).getBytes())))
			throw new RuntimeException("0x8010006B");
		return password;
	}

	private StoreObjectParam entry(String alias) {
		StoreObjectParam entry = container.keys.get(alias);
		if (entry == null)
			throw new RuntimeException("0x8009000D");
		return entry;
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) {
		String url = TumarCspFunctions.findProfile(new Scanner(stream, "UTF-8").useDelimiter("\\A").next());
		if (url == null)
			throw new RuntimeException("0x80090016");
		file = TumarCspFunctions.containerFile(url);
		container = Container.read(file);
		if (password != null)
			loadPassword = password(password);
	}

	/**
	 * An alias missing from the container throws a RuntimeException here, whereas KeyStore.getKey
	 * returns null for it.
	 */
	@Override
	public Key engineGetKey(String alias, char[] password) {
		StoreObjectParam entry = entry(alias);
		password(password);
		try {
			return KeyFactory.getInstance(entry.getOid(), GammaTechProvider.PROVIDER_NAME).generatePrivate(new PKCS8EncodedKeySpec(entry.getKey()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The array has at least two slots, left null where no certificate was stored, so a
	 * one-certificate chain ends with a null. KeyStore.getCertificateChain returns the chain
	 * stored with the alias, and null for an unknown alias, which throws here instead.
	 */
	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		byte[][] chain = entry(alias).getChain();
		Certificate[] certificates = new Certificate[Math.max(2, chain.length)];
		try {
			for (int i = 0; i < chain.length; i++)
				if (chain[i] != null)
					certificates[i] = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(chain[i]));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return certificates;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return engineGetCertificateChain(alias)[0];
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
		password(password);
		StoreObjectParam old = container.keys.get(alias);
		String oid = PrivateKeyInfo.getInstance(key.getEncoded()).getAlgorithmId().getObjectId().getId();
		Integer keyAlg = null;
		for (String row : TumarCspFunctions.ALGORITHMS.split("\n"))
			if (row.split(";")[2].equals(oid))
				keyAlg = Integer.valueOf(row.split(";")[0]);
		byte[][] encoded = new byte[chain == null ? 0 : chain.length][];
		try {
			for (int i = 0; i < encoded.length; i++)
				encoded[i] = chain[i] == null ? null : chain[i].getEncoded();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		String dn = encoded.length > 0 && chain[0] != null ? ((X509Certificate) chain[0]).getSubjectX500Principal().getName() : null;
		container.keys.put(alias, new StoreObjectParam(alias, old == null ? new Date() : old.getTimeCreate(),
				old == null ? 1 : old.getKeyState(), oid, keyAlg, dn, key.getEncoded(), encoded));
		container.write(file);
	}

	@Override
	public void engineDeleteEntry(String alias) {
		entry(alias);
		container.keys.remove(alias);
		container.write(file);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Enumeration<String> engineAliases() {
		return (Enumeration) Collections.enumeration(container.keys.values());
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return container.keys.containsKey(alias);
	}

	@Override
	public int engineSize() {
		return container.keys.size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return engineContainsAlias(alias);
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return entry(alias).getTimeCreate();
	}

	/**
	 * Always null in this stub, whereas KeyStore.getCertificateAlias gives the alias of an entry
	 * whose certificate matches.
	 */
	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return null;
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The stream is ignored and the container is written back to its own file, whereas
	 * KeyStore.store writes to the stream it is given.
	 */
	@Override
	public void engineStore(OutputStream stream, char[] password) {
		password(password);
		container.write(file);
	}
}
