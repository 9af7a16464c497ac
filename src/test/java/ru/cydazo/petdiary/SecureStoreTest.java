/*
 * Checks BabySecureStore through the bridge: set writes an encrypted record into the
 * PetDiarySecure preferences, get decrypts it, remove deletes the entry, and a record altered in
 * storage makes get fail. Each test launches a fresh activity, sends calls through AppExample.call
 * and inspects the raw stored string directly.
 */
package ru.cydazo.petdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/** BabySecureStore's methods, called through MainActivity's bridge as the web layer calls them. */
@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
  private MainActivity activity;

  @Before
  public void launch() {
    activity = AppExample.launch();
  }

  /** Calls the plugin and returns the reply that the web layer gets. */
  private JSONObject call(String method, String options) throws Exception {
    String reply = AppExample.call(activity, "BabySecureStore", method, options);
    // The reply is a script that passes the result object in parentheses, so the text between the
    // first '(' and the last ')' is that JSON.
    return new JSONObject(reply.substring(reply.indexOf('(') + 1, reply.lastIndexOf(')')));
  }

  private SharedPreferences stored() {
    return activity.getSharedPreferences("PetDiarySecure", Context.MODE_PRIVATE);
  }

  @Test
  public void setStoresCiphertextThatGetReads() throws Exception {
    assertTrue(call("set", "{\"key\":\"token\",\"value\":\"секрет\"}").getBoolean("success"));
    // The stored value is unwrapped Base64 of a 4-byte big-endian IV length, the IV, then a
    // ciphertext that must not be empty.
    ByteBuffer record = ByteBuffer.wrap(Base64.decode(stored().getString("token", null), Base64.NO_WRAP));
    int ivLength = record.getInt();
    assertTrue(ivLength >= 12 && ivLength <= 32 && record.remaining() > ivLength);
    assertFalse(new String(record.array(), "UTF-8").contains("секрет"));
    assertEquals("секрет", call("get", "{\"key\":\"token\"}").getJSONObject("data").getString("value"));
  }

  @Test
  public void missingValueStoresEmptyString() throws Exception {
    call("set", "{\"key\":\"token\"}");
    assertEquals("", call("get", "{\"key\":\"token\"}").getJSONObject("data").getString("value"));
  }

  @Test
  public void neverStoredOrRemovedKeyResolvesWithNoValue() throws Exception {
    JSONObject never = call("get", "{\"key\":\"never\"}");
    assertTrue(never.getBoolean("success"));
    // A key that was never stored is not an error: the call succeeds with a data object that
    // simply has no value field.
    assertFalse(never.optJSONObject("data").has("value"));
    call("set", "{\"key\":\"token\",\"value\":\"x\"}");
    assertTrue(call("remove", "{\"key\":\"token\"}").getBoolean("success"));
    // remove deletes the preference entry rather than storing an empty record.
    assertFalse(stored().contains("token"));
    assertFalse(call("get", "{\"key\":\"token\"}").getJSONObject("data").has("value"));
  }

  @Test
  public void alteredRecordsRejectTheRead() throws Exception {
    call("set", "{\"key\":\"token\",\"value\":\"секрет\"}");
    byte[] good = Base64.decode(stored().getString("token", null), Base64.NO_WRAP);
    // A flipped ciphertext byte, then IV lengths just outside 12-32.
    for (int change = 0; change < 3; change++) {
      // Each case alters a fresh copy of the good record, so only one change is tested at a time;
      // putInt at offset 0 overwrites the length prefix in place.
      byte[] record = good.clone();
      if (change == 0) record[record.length - 1] ^= 1;
      else ByteBuffer.wrap(record).putInt(0, change == 1 ? 11 : 33);
      stored().edit().putString("token", Base64.encodeToString(record, Base64.NO_WRAP)).commit();
      JSONObject reply = call("get", "{\"key\":\"token\"}");
      assertFalse(reply.getBoolean("success"));
      // All three alterations give the same message, so the reply does not tell which check
      // failed.
      assertEquals("secure read failed", reply.getJSONObject("error").getString("message"));
    }
  }
}
