// Stand-in for the TumarCSP provider's JCE provider, which can't be had here: Bouncy Castle's
// algorithms under the provider's name, and the key store of its profiles.
package kz.prilano.jce.provider;

import java.security.Provider;

import kz.prilano.tumarcsp.ProfileKeyStore;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class GammaTechProvider extends Provider {
	private static final long serialVersionUID = 1L;
	public static final String PROVIDER_NAME = "GAMMA";

	public GammaTechProvider() {
		super(PROVIDER_NAME, 1.0, "Stand-in for the TumarCSP provider");
		putAll(new BouncyCastleProvider());
		put("Alg.Alias.KeyPairGenerator.1.2.643.2.2.19", "ECGOST3410");
		put("KeyStore.PROFILE", ProfileKeyStore.class.getName());
	}
}
