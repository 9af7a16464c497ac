/*
 * Keys made by Generator go into one static map that Store reads, so every provider instance in
 * the process shares them.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in for the device keystore, which Robolectric lacks: a JCA provider named "AndroidKeyStore"
 * with only what SecureStore calls. Keys are kept in memory under their alias for the life of the
 * process; the AES work is the JDK's own. Tests and the start example install it with
 * Security.addProvider, as the platform does on a phone. Compiled for tests only, never into the
 * app.
 */
public final class AndroidKeyStoreProvider extends Provider {
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Stand-in for the device keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** The keystore: looks keys up by alias. It takes no keys but those Generator makes. */
  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream in, char[] password) {}

    @Override public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
      SecretKey key = KEYS.get(alias);
      return key == null ? null : new KeyStore.SecretKeyEntry(key);
    }

    // Not called by the app: the rest of KeyStoreSpi, in its plainest form.
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
  }

  /** Makes an AES key of the spec's size (128 bits when unset) and keeps it under the spec's alias. */
  public static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    // Not called by the app: a key without a spec would have no alias.
    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
    @Override protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }

    /**
     * Only the spec's size and alias are used; its purposes, block modes and padding are ignored,
     * and the result is an ordinary JDK key whose bytes can be read out, unlike the device
     * keystore, which withholds the key material and limits the key to what its spec allows.
     */
    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator jdk = KeyGenerator.getInstance("AES", "SunJCE");
        jdk.init(spec.getKeySize() > 0 ? spec.getKeySize() : 128);
        SecretKey key = jdk.generateKey();
        KEYS.put(spec.getKeystoreAlias(), key);
        return key;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
