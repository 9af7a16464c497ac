/*
 * Exposes SecureStore to the web layer as the BabySecureStore plugin, with get, set and remove
 * calls keyed by a string. Missing key or value arguments default to the empty string. Read and
 * write failures reject the call, while remove always resolves.
 */
package ru.cydazo.petdiary;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BabySecureStore")
public class SecureStorePlugin extends Plugin {
  @PluginMethod
  public void get(PluginCall call) {
    try {
      JSObject out = new JSObject();
      // A key with no stored entry resolves with value null.
      out.put("value", SecureStore.get(getContext(), call.getString("key", "")));
      call.resolve(out);
    } catch (Exception e) {
      call.reject("secure read failed", e);
    }
  }

  @PluginMethod
  public void set(PluginCall call) {
    try {
      SecureStore.put(getContext(), call.getString("key", ""), call.getString("value", ""));
      call.resolve();
    } catch (Exception e) {
      call.reject("secure write failed", e);
    }
  }

  @PluginMethod
  public void remove(PluginCall call) {
    SecureStore.remove(getContext(), call.getString("key", ""));
    call.resolve();
  }
}
