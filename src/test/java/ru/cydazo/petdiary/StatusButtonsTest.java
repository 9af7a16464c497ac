/*
 * Presses the status notification's buttons by firing their PendingIntents and checks what the
 * receiver does: the entries added to WidgetData's pending queue, the toast shown and the redrawn
 * notification. The status is enabled in @Before, so a notification exists to press.
 */
package ru.cydazo.petdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The status notification's buttons, pressed through their PendingIntents. */
@RunWith(RobolectricTestRunner.class)
public class StatusButtonsTest {
  private MainActivity activity;

  @Before
  public void enable() throws Exception {
    activity = AppExample.launch();
    AppExample.call(activity, "WidgetBridge", "enableStatus", "{}");
  }

  private void press(String title) throws Exception {
    Notification n = AppExample.status(activity);
    // The notification is read again for each press because every press reposts it with possibly
    // different buttons; a title that is not shown is skipped without error.
    for (Notification.Action a : n.actions) if (a.title.toString().equals(title)) a.actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private JSONArray pending() throws Exception {
    return new JSONArray(WidgetData.prefs(activity).getString(WidgetData.PENDING_KEY, "[]"));
  }

  @Test
  public void logButtonsQueueTheirTypeAndRedraw() throws Exception {
    // With walks unsupported the buttons are Покормили, Пи-пи, Туалет, so all three log buttons
    // can be pressed.
    WidgetData.prefs(activity).edit().putString(WidgetData.SNAPSHOT_KEY,
        "{\"walksSupported\":false,\"babyName\":\"Барсик\"}").commit();
    press("Покормили");
    press("Пи-пи");
    press("Туалет");
    JSONArray queued = pending();
    assertEquals(3, queued.length());
    String[] types = {"feed", "pee", "poop"};
    for (int i = 0; i < 3; i++) {
      assertEquals(types[i], queued.getJSONObject(i).getString("type"));
      // Each entry's ts is taken at the press, so it is zero minutes old here.
      assertEquals(0, WidgetData.agoMinutes(queued.getJSONObject(i).getString("ts")));
    }
    assertEquals("Записано", ShadowToast.getTextOfLatestToast());
    // With no counts config the body is the baby's name alone.
    assertEquals("Барсик", AppExample.text(AppExample.status(activity)));
  }

  @Test
  public void walkButtonsToggleTheWalk() throws Exception {
    press("Гуляет");
    // Starting a walk is queued as a sleep entry, and stopping it as wake.
    assertEquals("sleep", pending().getJSONObject(0).getString("type"));
    assertEquals("Прогулка начата", ShadowToast.getTextOfLatestToast());
    Notification n = AppExample.status(activity);
    assertEquals("На прогулке · только что", AppExample.title(n));
    assertEquals(List.of("Домой", "Покормили", "Пи-пи"), AppExample.buttons(n));
    press("Домой");
    assertEquals("wake", pending().getJSONObject(1).getString("type"));
    assertEquals("Питомец дома", ShadowToast.getTextOfLatestToast());
    // The receiver updates the snapshot itself, clearing the walk without waiting for the web
    // layer.
    JSONObject snap = WidgetData.snapshot(activity);
    assertFalse(snap.getBoolean("sleeping"));
    assertEquals("", snap.getString("sleepingSinceUtc"));
    assertEquals("Гуляет", AppExample.buttons(AppExample.status(activity)).get(0));
  }

  @Test
  public void logWithoutTypeIsDropped() throws Exception {
    // The intent carries the log action but no type extra.
    activity.sendBroadcast(new Intent(activity, StatusReceiver.class).setAction(WidgetData.ACTION_LOG));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, pending().length());
    assertEquals(0, ShadowToast.shownToastCount());
  }
}
