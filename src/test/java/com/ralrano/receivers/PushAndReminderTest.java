/*
 * Drives the app's receivers under Robolectric against the stub server: a boot broadcast arms the
 * daily reminder, firing that alarm posts a notification, and opened push notifications either
 * start a screen directly or go through GikooJPushAlert. Each test signs in first so a token is
 * stored, sends broadcasts to the app's own package, and then idles the main looper so the
 * receivers, and the activities they start, have run before the shadows are inspected.
 */
package com.ralrano.receivers;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.main.MPSNewsPager;
import com.ralrano.testing.StubServerTest;
import com.ralrano.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Callable;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushAndReminderTest extends StubServerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Acts as the user opening a push: the opened-action broadcast carries the JSON payload in
     * EXTRA_EXTRA, and idling the main looper lets the receiver run, so any activity it starts is
     * already recorded when this returns.
     */
    private void openPush(String extra) {
        Intent push = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName());
        push.putExtra(JPushInterface.EXTRA_EXTRA, extra);
        app.sendBroadcast(push);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theDailyReminderPostsTheOngoingTasksAndRearms() throws Exception {
        signIn("zhangwei");
        // The assertions below read this value as minutes after midnight: 8 * 60 + 30 = 510 comes
        // back as a trigger at 08:30.
        Preferences.putInt("my_alarm_id", 8 * 60 + 30);
        // The boot broadcast is what arms the alarm here; without it, peekNextScheduledAlarm below
        // has nothing to return.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Only the hour and minute are compared, in the default time zone, because the date of the
        // next trigger depends on when the test runs.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // The notification may only be posted after more looper work, not during fireAlarm itself,
        // so waitFor keeps idling until one appears or 10 seconds pass.
        alarms.fireAlarm(alarm);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(nm).getAllNotifications().isEmpty();
            }
        });
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The ticker must hold a task title in book-title brackets and a task count of 3.
        assertTrue(String.valueOf(n.tickerText), String.valueOf(n.tickerText).matches("学习提醒：《.+》等3项任务待完成"));
        assertEquals(MPSMainPager.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // A new alarm must be scheduled after this one fires, so the reminder repeats.
        assertTrue(alarms.peekNextScheduledAlarm() != null);
    }

    @Test
    public void aPushOpensItsScreenOrAsksFirstWhenTheAppIsInFront() throws Exception {
        signIn("zhangwei");
        // With no running task set, the news push starts MPSNewsPager directly, and the payload's
        // id 3 arrives under OPEN_NEWS_ID.
        openPush("{\"type\":\"news\",\"id\":3,\"comment_count\":2}");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MPSNewsPager.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra(MPSNewsPager.OPEN_NEWS_ID, 0));

        // Making MPSMainPager the top activity of a running task switches the next push to the
        // alert path, and that class's simple name is passed on as running_name.
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = new ComponentName(app, MPSMainPager.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(front));
        openPush("{\"type\":\"user\"}");
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("MPSMainPager", ask.getStringExtra("running_name"));
        // Robolectric only records activity starts, so the alert is built by hand from the
        // captured intent.
        GikooJPushAlert alert = Robolectric.buildActivity(GikooJPushAlert.class, ask).setup().get();
        // Tapping the negative button on a user push must finish the alert, clear the stored token
        // and set do_token_expired.
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.mps_dialog_negative).performClick();
        assertTrue(alert.isFinishing());
        assertEquals("", Preferences.getString("token", ""));
        assertTrue(Preferences.getBoolean("do_token_expired", false));
    }

    @Test
    public void aBrokenPushClosesTheAlertWithoutADialog() {
        // A payload that is not valid JSON must finish the alert without ever showing a dialog.
        Intent broken = new Intent(app, GikooJPushAlert.class).putExtra("jpush_info", "{not json");
        GikooJPushAlert alert = Robolectric.buildActivity(GikooJPushAlert.class, broken).setup().get();
        assertTrue(alert.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
