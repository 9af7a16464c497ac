/*
 * Reads and writes, as JSON strings in the CapacitorStorage preferences file, the state behind the
 * status notification: a snapshot of the pet, a status config, an enabled flag and a queue of
 * pending events. Native code here appends to the queue and rewrites only the walking fields of
 * the snapshot; everything else is read-only. Timestamps are UTC strings with milliseconds and a
 * literal Z, which agoMinutes and duration turn into display text.
 */
package ru.cydazo.petdiary;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Shared data access between the status bar, the app and quick-log receivers. */
final class WidgetData {
  static final String PREFS = "CapacitorStorage";
  static final String SNAPSHOT_KEY = "pd_widget_snapshot";
  static final String PENDING_KEY = "pd_widget_pending";
  static final String STATUS_CONFIG_KEY = "pd_status_config";
  static final String STATUS_ENABLED_KEY = "pd_status_enabled";
  static final String ACTION_LOG = "ru.cydazo.petdiary.STATUS_LOG";
  static final String ACTION_WALK_START = "ru.cydazo.petdiary.WALK_START";
  static final String ACTION_WALK_END = "ru.cydazo.petdiary.WALK_END";
  static final String EXTRA_TYPE = "type";

  private WidgetData() {}

  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Missing or malformed JSON yields an empty object, so callers fall back to their optX defaults.
   */
  static JSONObject snapshot(Context ctx) {
    try {
      return new JSONObject(prefs(ctx).getString(SNAPSHOT_KEY, "{}"));
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  static JSONObject statusConfig(Context ctx) {
    try {
      return new JSONObject(prefs(ctx).getString(STATUS_CONFIG_KEY, "{}"));
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  static boolean statusEnabled(Context ctx) {
    // Stored as the string "1" or "0"; any other value counts as off.
    return "1".equals(prefs(ctx).getString(STATUS_ENABLED_KEY, "0"));
  }

  static void setStatusEnabled(Context ctx, boolean on) {
    prefs(ctx).edit().putString(STATUS_ENABLED_KEY, on ? "1" : "0").apply();
  }

  /**
   * Each call rereads the whole array, appends one {type, ts} object and writes the array back.
   * Any JSON error drops the event silently.
   */
  static void addPending(Context ctx, String type) {
    try {
      JSONArray arr = new JSONArray(prefs(ctx).getString(PENDING_KEY, "[]"));
      JSONObject ev = new JSONObject();
      ev.put("type", type);
      ev.put("ts", isoNow());
      arr.put(ev);
      prefs(ctx).edit().putString(PENDING_KEY, arr.toString()).apply();
    } catch (Exception ignored) {}
  }

  static void setWalking(Context ctx, boolean on) {
    try {
      JSONObject snap = snapshot(ctx);
      snap.put("sleeping", on);
      // Clearing stores an empty string, which agoMinutes maps to -1.
      snap.put("sleepingSinceUtc", on ? isoNow() : "");
      prefs(ctx).edit().putString(SNAPSHOT_KEY, snap.toString()).apply();
    } catch (Exception ignored) {}
  }

  static String isoNow() {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date());
  }

  /**
   * Input must match isoNow's format exactly; empty or unparsable input returns -1. A time 125.9
   * minutes ago gives 125 by integer division, and future times give negative values.
   */
  static int agoMinutes(String iso) {
    if (iso == null || iso.isEmpty()) return -1;
    try {
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      long then = f.parse(iso).getTime();
      return (int) ((System.currentTimeMillis() - then) / 60000L);
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Examples: 0 or less gives "только что", 45 gives "45 мин", 120 gives "2 ч" and 135 gives "2 ч
   * 15 мин".
   */
  static String duration(int min) {
    if (min < 1) return "только что";
    int h = min / 60, mm = min % 60;
    if (h == 0) return mm + " мин";
    if (mm == 0) return h + " ч";
    return h + " ч " + mm + " мин";
  }
}
