/*
 * Builds and posts one ongoing, silent notification that shows the pet's state from WidgetData's
 * stored snapshot and config. It offers up to three buttons that broadcast to StatusReceiver. show
 * rebuilds everything under a fixed id, so each call replaces the previous notification. enable
 * and disable persist the flag and then show or cancel the notification, and refreshIfEnabled
 * shows it only while the flag is on.
 */
package ru.cydazo.petdiary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

/** Ongoing notification: pet status + quick action buttons. */
final class StatusNotification {
  private static final String CHANNEL_ID = "pd_status";
  private static final int NOTIFICATION_ID = 5201;

  private StatusNotification() {}

  /**
   * Called on every show. Channels only exist from API 26, and re-creating one with the same id
   * keeps any importance the user already set.
   */
  private static void ensureChannel(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    NotificationChannel ch = new NotificationChannel(
        CHANNEL_ID, "Статус питомца", NotificationManager.IMPORTANCE_LOW);
    ch.setDescription("Уход за питомцем и быстрые действия");
    ch.setShowBadge(false);
    ch.setSound(null, null);
    ch.enableVibration(false);
    nm.createNotificationChannel(ch);
  }

  /**
   * The request codes 21–25 keep the buttons apart. Feed, pee and poop share ACTION_LOG and differ
   * only in the extra, and extras do not make PendingIntents distinct, so without separate codes
   * FLAG_UPDATE_CURRENT would overwrite one type with another.
   */
  private static PendingIntent action(Context ctx, String action, String type, int reqCode) {
    Intent i = new Intent(ctx, StatusReceiver.class);
    i.setAction(action);
    if (type != null) i.putExtra(WidgetData.EXTRA_TYPE, type);
    return PendingIntent.getBroadcast(ctx, reqCode, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static PendingIntent openApp(Context ctx) {
    Intent i = new Intent(ctx, MainActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getActivity(ctx, 100, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void show(Context ctx) {
    ensureChannel(ctx);
    JSONObject snap = WidgetData.snapshot(ctx);
    JSONObject cfg = WidgetData.statusConfig(ctx);
    String babyName = snap.optString("babyName", "Питомец");
    // The snapshot's "sleeping" field is read as the walking state; setWalking writes the same
    // field.
    boolean walking = snap.optBoolean("sleeping", false);
    boolean walksOk = snap.optBoolean("walksSupported", true);
    int min = WidgetData.agoMinutes(snap.optString("lastFeedAtUtc", ""));

    // If the walk started 95 minutes ago, the title is "На прогулке · 1 ч 35 мин". A missing start
    // time gives -1, which is clamped to 0 and shown as "только что". If no feed time is stored,
    // min is -1 and the "not yet marked" title is used.
    String title = walking
        ? "На прогулке · " + WidgetData.duration(Math.max(0, WidgetData.agoMinutes(snap.optString("sleepingSinceUtc", ""))))
        : (min < 0 ? "Кормление ещё не отмечено" : "Кормили " + WidgetData.duration(min) + " назад");
    StringBuilder body = new StringBuilder(babyName);
    // Counts are hidden unless the config explicitly sets showCounts.
    if (cfg.optBoolean("showCounts", false)) {
      body.append(" · 🍽 ").append(snap.optInt("feed", 0));
      body.append(" · 💧 ").append(snap.optInt("pee", 0));
      body.append(" · 💩 ").append(snap.optInt("poop", 0));
    }

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(title)
        .setContentText(body.toString())
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body.toString()))
        .setContentIntent(openApp(ctx))
        .setOngoing(true)
        .setSilent(true)
        .setShowWhen(false)
        .setOnlyAlertOnce(true)
        .setPriority(NotificationCompat.PRIORITY_LOW);

    // used caps the buttons at three. The walk button needs walksSupported: btnSleep controls
    // "Домой" while walking and btnWake controls "Гуляет" otherwise. For example, walk + feed +
    // pee uses all three slots, so poop is dropped.
    int used = 0;
    if (walksOk && walking && cfg.optBoolean("btnSleep", true)) {
      b.addAction(0, "Домой", action(ctx, WidgetData.ACTION_WALK_END, null, 21)); used++;
    } else if (walksOk && !walking && cfg.optBoolean("btnWake", true)) {
      b.addAction(0, "Гуляет", action(ctx, WidgetData.ACTION_WALK_START, null, 22)); used++;
    }
    if (cfg.optBoolean("btnFeed", true)) {
      b.addAction(0, "Покормили", action(ctx, WidgetData.ACTION_LOG, "feed", 23)); used++;
    }
    if (cfg.optBoolean("btnPee", true) && used < 3) {
      b.addAction(0, "Пи-пи", action(ctx, WidgetData.ACTION_LOG, "pee", 24)); used++;
    }
    if (cfg.optBoolean("btnPoop", true) && used < 3) {
      b.addAction(0, "Туалет", action(ctx, WidgetData.ACTION_LOG, "poop", 25));
    }

    // notify throws SecurityException without notification permission. Swallowing it keeps the
    // receiver and plugin callers from failing.
    try {
      NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, b.build());
    } catch (SecurityException ignored) {
      // Notification permission not granted.
    }
  }

  /** Refreshes the status notification if it is enabled. */
  static void refreshIfEnabled(Context ctx) {
    if (WidgetData.statusEnabled(ctx)) show(ctx);
  }

  static void enable(Context ctx) {
    WidgetData.setStatusEnabled(ctx, true);
    show(ctx);
  }

  /**
   * The flag is cleared before the cancel, so a later refreshIfEnabled will not bring the
   * notification back.
   */
  static void disable(Context ctx) {
    WidgetData.setStatusEnabled(ctx, false);
    NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID);
  }
}
