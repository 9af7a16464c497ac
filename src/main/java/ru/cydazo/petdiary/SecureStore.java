/*
 * Encrypts string values with an AES-GCM key kept in the Android Keystore under a fixed alias, and
 * stores the result Base64-encoded in a private SharedPreferences file. The key is created the
 * first time it is needed. Each stored value is a 4-byte IV length, then the IV, then the
 * ciphertext with its tag, and get reads that same layout back. put and get are synchronized on
 * the class, so key creation and cipher use never overlap between them.
 */
package ru.cydazo.petdiary;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureStore {
  private static final String PREFS = "PetDiarySecure";
  private static final String ALIAS = "petdiary_sync_v1";

  private SecureStore() {}

  /**
   * Returns the existing keystore entry when the alias is present, otherwise generates it.
   * Randomized encryption is required, so callers must let the cipher pick the IV rather than
   * supply one.
   */
  private static SecretKey key() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (ks.containsAlias(ALIAS)) {
      return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
    }
    KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    gen.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build());
    return gen.generateKey();
  }

  static synchronized void put(Context ctx, String key, String value) throws Exception {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, key());
    byte[] iv = c.getIV();
    byte[] enc = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
    // With a 12-byte IV and a 5-byte value, the buffer is 4 + 12 + (5 + 16-byte tag) = 37 bytes,
    // assuming the 128-bit tag that get expects.
    ByteBuffer b = ByteBuffer.allocate(Integer.BYTES + iv.length + enc.length);
    b.putInt(iv.length).put(iv).put(enc);
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString(key, Base64.encodeToString(b.array(), Base64.NO_WRAP)).apply();
  }

  static synchronized String get(Context ctx, String key) throws Exception {
    String encoded = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    // A key that was never stored gives null rather than an exception.
    if (encoded == null) return null;
    ByteBuffer b = ByteBuffer.wrap(Base64.decode(encoded, Base64.NO_WRAP));
    int ivLen = b.getInt();
    // A length outside 12–32, or no bytes after the IV, means the data is corrupt. It throws
    // before decryption, and a tag mismatch in doFinal also throws.
    if (ivLen < 12 || ivLen > 32 || b.remaining() <= ivLen) throw new IllegalStateException("bad secure value");
    byte[] iv = new byte[ivLen];
    b.get(iv);
    byte[] enc = new byte[b.remaining()];
    b.get(enc);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
    return new String(c.doFinal(enc), StandardCharsets.UTF_8);
  }

  /**
   * No key or cipher is needed here, so this is not synchronized.
   */
  static void remove(Context ctx, String key) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(key).apply();
  }
}
