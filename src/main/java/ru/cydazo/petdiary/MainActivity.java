/*
 * Registers the two custom plugins before the bridge starts up, so the web layer can call them.
 */
package ru.cydazo.petdiary;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(SecureStorePlugin.class);
    registerPlugin(WidgetBridgePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
