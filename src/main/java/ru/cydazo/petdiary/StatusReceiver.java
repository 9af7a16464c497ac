/*
 * Handles the notification button broadcasts. Each one appends a pending event through WidgetData,
 * shows a short toast and redraws the notification. Walk start and end queue "sleep" and "wake"
 * and also flip the snapshot's walking state before redrawing, so the title and button change at
 * once. Unrecognized actions are ignored.
 */
package ru.cydazo.petdiary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/** Receives status-bar actions and queues the event for the app. */
public class StatusReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent intent) {
    String action = intent.getAction();
    if (WidgetData.ACTION_LOG.equals(action)) {
      String type = intent.getStringExtra(WidgetData.EXTRA_TYPE);
      // A log broadcast without a type is dropped with no event, toast or redraw.
      if (type == null) return;
      WidgetData.addPending(ctx, type);
      Toast.makeText(ctx, "Записано", Toast.LENGTH_SHORT).show();
      StatusNotification.show(ctx);
    } else if (WidgetData.ACTION_WALK_START.equals(action)) {
      WidgetData.addPending(ctx, "sleep");
      WidgetData.setWalking(ctx, true);
      Toast.makeText(ctx, "Прогулка начата", Toast.LENGTH_SHORT).show();
      StatusNotification.show(ctx);
    } else if (WidgetData.ACTION_WALK_END.equals(action)) {
      WidgetData.addPending(ctx, "wake");
      WidgetData.setWalking(ctx, false);
      Toast.makeText(ctx, "Питомец дома", Toast.LENGTH_SHORT).show();
      StatusNotification.show(ctx);
    }
  }
}
