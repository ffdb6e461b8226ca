/*
 * Tests two dialogs under Robolectric. The first is the share dialog opened from
 * SuperCreateHtmlSeePager: its Weixin choice must reach the Umeng listener and store a share
 * report on the stub server. The second is DatePickDialog, which must report today's date when it
 * is confirmed with no change. Every tap goes through tap, which moves the clock forward first,
 * and the setup resets GKUtils.lastClickTime before each test.
 */
package com.ralrano.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.testing.StubServerTest;
import com.ralrano.utils.GKUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.listener.SocializeListeners;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ShareAndDatePickTest extends StubServerTest {

    private Activity activity;

    @Before
    public void open() throws Exception {
        // lastClickTime is a static field and keeps its value from one test to the next, so it is
        // set to -1 through reflection before each test.
        Field last = GKUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, -1);
        // A plain Activity is all DatePickDialog needs as its context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void tap(Dialog d, int id) {
        // Advancing the clock by one second gives each click a later time than the one before, so
        // two taps in a row never share the same moment.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        d.findViewById(id).performClick();
    }

    @Test
    public void sharingToWeixinGoesToUmengAndIsReportedToTheServer() throws Exception {
        signIn("zhangwei");
        final List<String> shares = new ArrayList<String>();
        // Each completed post is recorded as its media and code, and the list is compared below
        // with [WEIXIN 200].
        UMServiceFactory.getUMSocialService("com.gikoo.share.coo").registerListener(new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(SHARE_MEDIA media, int eCode, SocializeEntity entity) {
                shares.add(media + " " + eCode);
            }
        });
        // The extras give the page its title, address and share flag; the report id 42 is expected
        // back as the stored report's object_id.
        Intent page = new Intent().putExtra("html_title", "我在全国零售训练营毕业啦!").putExtra("html_url", "http://training.example/share/certificate.html")
                .putExtra("html_shareable", true).putExtra("html_share_report_id", "42");
        SuperCreateHtmlSeePager pager = Robolectric.buildActivity(SuperCreateHtmlSeePager.class, page).setup().get();
        pager.findViewById(com.ralrano.phone.crtc.R.id.html_see_share_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SharedDialog);

        tap(dialog, ralrano.core.R.id.shareToWeixin);
        // The test polls the stub server's share_reports array itself, so waitFor ends once the
        // app's report request has been handled.
        final JsonArray reports = server.data("settings").getAsJsonArray("share_reports");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reports.size() == 1;
            }
        });
        JsonObject report = reports.get(0).getAsJsonObject();
        // The fields are joined into one string so that a mismatch shows all of them at once:
        // object id 42, content type lightapp, platform 6 and the signed-in account's ue_id 1001.
        assertEquals("42 lightapp 6 1001", report.get("object_id").getAsString() + " " + report.get("content_type").getAsString()
                + " " + report.get("platform").getAsInt() + " " + report.get("ue_id").getAsString());
        assertEquals("[WEIXIN 200]", shares.toString());
        // After the share, the dialog must have closed itself.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void datePickConfirmsTodayByDefault() {
        final List<String> picked = new ArrayList<String>();
        // The listener records either cancel or year-month-day. The month arrives 1-based, so the
        // expected string adds 1 to Calendar.MONTH (March is 3, not 2).
        DatePickDialog dialog = new DatePickDialog(activity, new DatePickDialog.DatePickDialogListener() {
            @Override
            public void cancel() {
                picked.add("cancel");
            }

            @Override
            public void confirm(int year, int month, int day) {
                picked.add(year + "-" + month + "-" + day);
            }
        });
        dialog.show();
        // Confirming without changing the picker must report today's date exactly once and close
        // the dialog.
        tap(dialog, com.ralrano.phone.crtc.R.id.confirm_tv);
        Calendar c = Calendar.getInstance();
        assertEquals("[" + c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH) + "]", picked.toString());
        assertFalse(dialog.isShowing());
    }
}
