/*
 * Checks that the light-app page takes its title and address from intent extras and loads that
 * address in its WebView. It also checks that the share button opens a showing SharedDialog. A
 * second launch with html_shareable false hides the button instead.
 */
package com.ralrano.model.admin.create;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralrano.phone.crtc.R;
import com.ralrano.testing.StubServerTest;
import com.ralrano.views.SharedDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SuperCreateHtmlSeePagerTest extends StubServerTest {

    @Test
    public void showsTheLightAppPageAndSharesIt() throws Exception {
        signIn("zhangwei");
        Intent intent = new Intent();
        intent.putExtra("html_title", "安全知识闯关");
        intent.putExtra("html_url", server.baseUrl() + "lightapp/1501/");
        intent.putExtra("html_shareable", true);
        intent.putExtra("html_share_report_id", "1501");
        // setup() takes the activity through create, start and resume, so the views and the
        // WebView load exist before the assertions read them.
        SuperCreateHtmlSeePager page = Robolectric.buildActivity(SuperCreateHtmlSeePager.class, intent).setup().get();
        assertEquals("安全知识闯关", ((TextView) page.findViewById(R.id.html_see_title)).getText().toString());
        assertEquals(server.baseUrl() + "lightapp/1501/", shadowOf((WebView) page.findViewById(R.id.html_see_webview)).getLastLoadedUrl());

        page.findViewById(R.id.html_see_share_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SharedDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The same intent is reused with only the shareable flag flipped, so the hidden button can
        // only come from that extra.
        intent.putExtra("html_shareable", false);
        page = Robolectric.buildActivity(SuperCreateHtmlSeePager.class, intent).setup().get();
        assertEquals(View.GONE, page.findViewById(R.id.html_see_share_btn).getVisibility());
    }
}
