/*
 * Holds the helpers the other tests share: launch installs the keystore provider and builds the
 * activity, call sends one message through the androidBridge interface and returns the reply
 * script, and status, title, text and buttons read back the posted notification. call needs an
 * activity from launch and blocks the test thread until the bridge's task thread has handled the
 * message. In run, the snapshot is written before enableStatus so the first notification already
 * shows it.
 */
package ru.cydazo.petdiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import keystore.AndroidKeyStoreProvider;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the host's part. It launches MainActivity under Robolectric, then acts as the
 * web layer, posting Capacitor messages to the bridge and printing each reply, the status
 * notification and what one press of its buttons does. Run: mvn -B -ntp test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
  /**
   * Incremented before each use, so callback ids run c1, c2 and so on; being static, the count
   * carries on across calls in one class.
   */
  private static int callbackId;

  /** Installs the keystore stand-in, as the platform would, and launches the app. */
  static MainActivity launch() {
    // addProvider returns -1 and changes nothing when a provider of that name is already
    // installed, so launching again in one process keeps the first instance.
    Security.addProvider(new AndroidKeyStoreProvider());
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Posts one message as the web layer does and returns the bridge's reply script. */
  static String call(MainActivity activity, String pluginId, String method, String options) throws Exception {
    Bridge bridge = activity.getBridge();
    WebView webView = bridge.getWebView();
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    handler.postMessage(new JSONObject().put("type", "message").put("callbackId", "c" + ++callbackId)
        .put("pluginId", pluginId).put("methodName", method).put("options", new JSONObject(options)).toString());
    // Waits for the plugin thread, then runs the reply that it posted to the main thread.
    CountDownLatch done = new CountDownLatch(1);
    // Plugin calls run in order on the bridge's task thread, so this runnable counts down only
    // after the message just posted has been handled; the wait gives up after ten seconds.
    bridge.execute(done::countDown);
    done.await(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  static Notification status(MainActivity activity) {
    // Gives null when no notification with this id is posted, which the tests use to check that
    // the status is off.
    return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(5201);
  }

  static String title(Notification n) {
    return n.extras.getString(Notification.EXTRA_TITLE);
  }

  static String text(Notification n) {
    return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  static List<String> buttons(Notification n) {
    List<String> out = new ArrayList<>();
    // A notification without buttons has null actions, which gives an empty list here.
    if (n.actions != null) for (Notification.Action a : n.actions) out.add(a.title.toString());
    return out;
  }

  static void print(Notification n) {
    System.out.println("notification: " + title(n) + " | " + text(n));
    for (String b : buttons(n)) System.out.println("  button: " + b);
  }

  @Test
  public void run() throws Exception {
    MainActivity activity = launch();
    System.out.println(call(activity, "BabySecureStore", "set", "{\"key\":\"token\",\"value\":\"секрет\"}"));
    System.out.println(call(activity, "BabySecureStore", "get", "{\"key\":\"token\"}"));
    WidgetData.prefs(activity).edit().putString(WidgetData.SNAPSHOT_KEY,
        "{\"babyName\":\"Барсик\",\"feed\":2,\"pee\":1,\"poop\":0}")
        .putString(WidgetData.STATUS_CONFIG_KEY, "{\"showCounts\":true}").apply();
    System.out.println(call(activity, "WidgetBridge", "enableStatus", "{}"));
    Notification n = status(activity);
    print(n);
    // With this snapshot the buttons are Гуляет, Покормили, Пи-пи, so index 1 is the feed button.
    n.actions[1].actionIntent.send();
    // The button's broadcast is delivered on the main looper, so the looper must be drained before
    // the toast and the queue are read.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    System.out.println("queued: " + WidgetData.prefs(activity).getString(WidgetData.PENDING_KEY, "[]"));
    print(status(activity));
  }
}
