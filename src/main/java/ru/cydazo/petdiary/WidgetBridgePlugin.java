/*
 * Exposes the status notification controls to the web layer as the WidgetBridge plugin. refresh
 * redraws only while enabled, while enableStatus and disableStatus persist the flag and show or
 * cancel the notification. Every method resolves without data.
 */
package ru.cydazo.petdiary;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {

  @PluginMethod
  public void refresh(PluginCall call) {
    StatusNotification.refreshIfEnabled(getContext());
    call.resolve();
  }

  @PluginMethod
  public void enableStatus(PluginCall call) {
    StatusNotification.enable(getContext());
    call.resolve();
  }

  @PluginMethod
  public void disableStatus(PluginCall call) {
    StatusNotification.disable(getContext());
    call.resolve();
  }

  @PluginMethod
  public void openBatteryOptimization(PluginCall call) {
    try {
      // Tries the system battery-optimization list first. If no activity handles it, startActivity
      // throws and the app's own details screen is opened instead. A second failure is ignored and
      // the call still resolves, so the web side cannot tell which screen opened, if any.
      Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
    } catch (Exception e) {
      try {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
      } catch (Exception ignored) {}
    }
    call.resolve();
  }
}
