/*
 * Robolectric tests of the settings screen. @Before resets the static click guard, signs in, seeds
 * the name and phone preferences and builds the activity. The first test checks the account
 * fields, the default 21:00 reminder alarm, the push switch, moving the reminder to 07:30 with the
 * wheels, and logout through the confirm dialog. The second creates a downloaded media file and a
 * cached image on external storage and checks that clearing downloads and clearing cache each
 * delete only their own file, then that back returns to the first page without finishing.
 */
package com.ralrano.model.settings;

import android.app.AlarmManager;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.phone.crtc.R;
import com.ralrano.testing.StubServerTest;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.views.wheelview.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MPSSettingPagerTest extends StubServerTest {

    private MPSSettingPager pager;

    @Before
    public void open() throws Exception {
        // lastClickTime is static and outlives each test, so it is reset before the activity is
        // built.
        Field last = GKUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, -1);
        signIn("zhangwei");
        Preferences.putString("name", "张伟");
        Preferences.putString("phone", "13800001001");
        pager = Robolectric.buildActivity(MPSSettingPager.class).setup().get();
    }

    private void tap(int id) {
        // Each tap moves the shadow clock on by a second so consecutive taps are not taken for a
        // double click.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        pager.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) pager.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        // The positive button of the most recently shown dialog confirms it.
        Dialog d = ShadowDialog.getLatestDialog();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        d.findViewById(R.id.mps_dialog_positive).performClick();
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm(AlarmManager am) {
        ShadowAlarmManager.ScheduledAlarm a = shadowOf(am).getNextScheduledAlarm();
        // Checking the PendingIntent's action ensures the alarm found is the app's reminder and
        // not some other scheduled alarm.
        assertEquals("com.ralrano.phone.crtc.action.alarm.receiver", shadowOf(a.operation).getSavedIntent().getAction());
        return a;
    }

    @Test
    public void mainPageShowsTheAccountSwitchesPushSetsTheReminderAndLogsOut() throws Exception {
        assertEquals("张伟", text(R.id.setting_account));
        assertEquals("13800001001", text(R.id.setting_mobile));
        assertTrue(text(R.id.version_code).matches("V.*\\(4\\.9\\.0\\)"));
        AlarmManager am = (AlarmManager) pager.getSystemService(android.content.Context.ALARM_SERVICE);
        // The alarm's trigger time is loaded into a Calendar so its hour and minute can be read.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm(am).triggerAtTime);
        assertEquals("21:00", text(R.id.setting_alarm_time));
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));

        // Turning the push switch off stops push delivery and stores can_push as false.
        tap(R.id.setting_push_switch);
        assertTrue(JPushInterface.isPushStopped(pager));
        assertFalse(Preferences.getBoolean("can_push", true));

        tap(R.id.setting_alarm_btn);
        ((WheelView) pager.findViewById(R.id.wv_alarmsetting_hour)).setCurrentItem(7);
        ((WheelView) pager.findViewById(R.id.wv_alarmsetting_min)).setCurrentItem(30);
        tap(R.id.setting_alarm_ok);
        assertEquals(View.GONE, pager.findViewById(R.id.ll_alarmsetting_select_time).getVisibility());
        assertEquals("07:30", text(R.id.setting_alarm_time));
        // The stored alarm id is the minute of the day: 7 * 60 + 30 = 450.
        assertEquals(450, Preferences.getInt("my_alarm_id", -1));
        at.setTimeInMillis(alarm(am).triggerAtTime);
        assertEquals(7 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

        tap(R.id.setting_logout_btn);
        confirm();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.isFinishing();
            }
        });
        assertEquals(BaseLoginPager.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
        // Logout clears the stored token and opens the login screen.
        assertEquals("", Preferences.getString("token", ""));
    }

    @Test
    public void morePageSwitchesMobileDownloadsAndClearsDownloadsAndCache() throws Exception {
        // The media file sits under the app's external files/media folder and the image under
        // gikoo/img, the two folders the clear actions are expected to empty.
        File media = new File(Environment.getExternalStorageDirectory(), "Android/data/com.ralrano.phone.crtc/files/media/a.mp4");
        File cached = new File(Environment.getExternalStorageDirectory(), "gikoo/img/b.jpg");
        assertTrue(media.getParentFile().mkdirs() && media.createNewFile());
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        ViewFlipper flipper = (ViewFlipper) pager.findViewById(R.id.view_flipper);

        tap(R.id.setting_more_layout);
        // The more page is child 2 of the flipper.
        assertEquals(2, flipper.getDisplayedChild());
        tap(R.id.setting_2g3g_download_switch);
        assertTrue(Preferences.getBoolean("can_download", false));

        tap(R.id.setting_clear_download_layout);
        confirm();
        // Clearing downloads removes the media file but leaves the cached image for the separate
        // cache action.
        assertFalse(media.exists());
        assertTrue(cached.exists());
        tap(R.id.setting_clear_cache_layout);
        confirm();
        assertFalse(cached.exists());

        // Back on the more page returns to child 0 instead of finishing the activity.
        pager.onBackPressed();
        assertEquals(0, flipper.getDisplayedChild());
        assertFalse(pager.isFinishing());
    }
}
