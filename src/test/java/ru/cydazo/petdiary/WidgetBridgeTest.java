/*
 * Drives WidgetBridge through the bridge and checks the status notification it builds from the
 * snapshot and config that the tests write straight into WidgetData's preferences. enableStatus
 * and disableStatus set the enabled flag, and refresh reposts only while it is on. The title
 * follows the last feed time, the body the name and counts, and the buttons the walk state and
 * config. openBatteryOptimization is checked against what the package manager can resolve.
 */
package ru.cydazo.petdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cydazo.petdiary.AppExample.buttons;
import static ru.cydazo.petdiary.AppExample.text;
import static ru.cydazo.petdiary.AppExample.title;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** WidgetBridge's methods, called through MainActivity's bridge as the web layer calls them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetBridgeTest {
  private MainActivity activity;

  @Before
  public void launch() {
    activity = AppExample.launch();
  }

  /**
   * commit writes synchronously, so the plugin sees the new values on its next call.
   */
  private void state(String snapshot, String config) {
    WidgetData.prefs(activity).edit().putString(WidgetData.SNAPSHOT_KEY, snapshot)
        .putString(WidgetData.STATUS_CONFIG_KEY, config).commit();
  }

  private String call(String method) throws Exception {
    String reply = AppExample.call(activity, "WidgetBridge", method, "{}");
    // Success is found by matching the serialized reply, which relies on methodName coming just
    // before success; the whole reply is the failure message.
    assertTrue(reply, reply.contains("\"methodName\":\"" + method + "\",\"success\":true"));
    return reply;
  }

  private static String ago(int minutes) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    // One extra second keeps the elapsed time just over the whole minutes, so ago(125) reads as
    // 125 minutes and shows as 2 ч 5 мин.
    return f.format(new Date(System.currentTimeMillis() - minutes * 60000L - 1000));
  }

  @Test
  public void startRegistersBothPlugins() {
    assertNotNull(activity.getBridge().getPlugin("BabySecureStore"));
    assertNotNull(activity.getBridge().getPlugin("WidgetBridge"));
  }

  @Test
  public void enableStatusPostsTheSnapshot() throws Exception {
    state("{\"babyName\":\"Барсик\",\"lastFeedAtUtc\":\"" + ago(125) + "\",\"feed\":2,\"pee\":1,\"poop\":3}",
        "{\"showCounts\":true}");
    call("enableStatus");
    // The flag is stored as the string "1", and as "0" after disableStatus.
    assertEquals("1", WidgetData.prefs(activity).getString(WidgetData.STATUS_ENABLED_KEY, null));
    Notification n = AppExample.status(activity);
    assertEquals("Кормили 2 ч 5 мин назад", title(n));
    // With showCounts the body joins the name and the feed, pee and poop counts with middle dots.
    assertEquals("Барсик · 🍽 2 · 💧 1 · 💩 3", text(n));
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // A pet that can walk and is not out gets Гуляет first, then feed and pee; Туалет falls
    // outside the limit of three.
    assertEquals(List.of("Гуляет", "Покормили", "Пи-пи"), buttons(n));
  }

  @Test
  public void titleAndBodyFollowFeedTimeAndCounts() throws Exception {
    state("{}", "{}");
    call("enableStatus");
    Notification n = AppExample.status(activity);
    // An empty snapshot gives the no-feed title and the default name Питомец.
    assertEquals("Кормление ещё не отмечено", title(n));
    assertEquals("Питомец", text(n));
    state("{\"lastFeedAtUtc\":\"" + ago(45) + "\"}", "{}");
    call("refresh");
    assertEquals("Кормили 45 мин назад", title(AppExample.status(activity)));
    state("{\"lastFeedAtUtc\":\"" + ago(120) + "\"}", "{}");
    call("refresh");
    // Whole hours drop the minute part, so 120 minutes shows as 2 ч; under an hour only minutes
    // show, as in 45 мин.
    assertEquals("Кормили 2 ч назад", title(AppExample.status(activity)));
    // A time without milliseconds cannot be parsed and counts as no feed.
    state("{\"lastFeedAtUtc\":\"2026-01-01T10:00:00Z\"}", "{}");
    call("refresh");
    assertEquals("Кормление ещё не отмечено", title(AppExample.status(activity)));
  }

  @Test
  public void buttonsKeepPriorityAndLimit() throws Exception {
    state("{\"walksSupported\":false}", "{}");
    call("enableStatus");
    assertEquals(List.of("Покормили", "Пи-пи", "Туалет"), buttons(AppExample.status(activity)));
    state("{\"sleeping\":true}", "{}");
    call("refresh");
    // While sleeping is true the walk button reads Домой and still comes first.
    assertEquals(List.of("Домой", "Покормили", "Пи-пи"), buttons(AppExample.status(activity)));
    state("{\"sleeping\":true,\"walksSupported\":false}", "{}");
    call("refresh");
    // Without walk support no walk button is shown, whatever sleeping says, and Туалет takes the
    // freed place.
    assertEquals(List.of("Покормили", "Пи-пи", "Туалет"), buttons(AppExample.status(activity)));
    state("{}", "{\"btnWake\":false,\"btnFeed\":false}");
    call("refresh");
    // btnWake and btnFeed set to false remove those buttons, leaving only two.
    assertEquals(List.of("Пи-пи", "Туалет"), buttons(AppExample.status(activity)));
  }

  @Test
  public void refreshRepostsOnlyWhenEnabled() throws Exception {
    call("refresh");
    assertNull(AppExample.status(activity));
    call("enableStatus");
    state("{\"babyName\":\"Мурка\"}", "{}");
    // Once enabled, refresh rebuilds from the current snapshot, so the new name shows.
    call("refresh");
    assertEquals("Мурка", text(AppExample.status(activity)));
  }

  @Test
  public void disableStatusCancelsTheNotification() throws Exception {
    call("enableStatus");
    call("disableStatus");
    assertEquals("0", WidgetData.prefs(activity).getString(WidgetData.STATUS_ENABLED_KEY, null));
    assertNull(AppExample.status(activity));
    call("refresh");
    // Once disabled, refresh does not bring the notification back.
    assertNull(AppExample.status(activity));
  }

  @Test
  public void openBatteryOptimizationStartsSettings() throws Exception {
    ShadowApplication app = shadowOf(activity.getApplication());
    call("openBatteryOptimization");
    // By default Robolectric records every started intent without checking that anything resolves
    // it, so the first choice is started.
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, app.getNextStartedActivity().getAction());
  }

  @Test
  public void openBatteryOptimizationFallsBackToAppDetails() throws Exception {
    ShadowApplication app = shadowOf(activity.getApplication());
    // With activity checking on, starting an intent that nothing resolves fails; the call still
    // succeeds but starts nothing while neither settings screen resolves.
    app.checkActivities(true);
    call("openBatteryOptimization");
    assertNull(app.getNextStartedActivity());
    Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:ru.cydazo.petdiary"));
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.android.settings";
    info.activityInfo.name = "Details";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, info);
    call("openBatteryOptimization");
    // Once the app-details intent resolves, the plugin falls back to it and opens the details for
    // this package.
    assertEquals(details.getData(), app.getNextStartedActivity().getData());
  }

  @Test
  public void tappingTheNotificationOpensMainActivity() throws Exception {
    call("enableStatus");
    // Tapping fires the notification's content intent, which starts MainActivity.
    AppExample.status(activity).contentIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
  }
}
