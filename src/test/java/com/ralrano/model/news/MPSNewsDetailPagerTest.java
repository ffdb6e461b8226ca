/*
 * Robolectric tests of the news detail screen running against the stub server. openAndLike builds
 * the detail activity for a news id and waits until the title is filled. It then taps the like
 * button and waits until the activity's result code is RESULT_OK. tap and allowClick reset
 * GKUtils' static lastClickTime by reflection before a click, so the double-click guard does not
 * drop it. The helpers are static and package-visible so the feed tests can reuse them.
 */
package com.ralrano.model.news;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralrano.phone.crtc.R;
import com.ralrano.testing.StubServerTest;
import com.ralrano.utils.GKUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MPSNewsDetailPagerTest extends StubServerTest {

    /** Opens item 1, waits for it and likes it; the detail then answers RESULT_OK. */
    static MPSNewsDetailPager openAndLike(final int id) throws Exception {
        // setup() drives the activity through create, start and resume; the comment count extra is
        // passed as 0 together with the id.
        final MPSNewsDetailPager detail = Robolectric.buildActivity(MPSNewsDetailPager.class,
                new Intent().putExtra("news_id", id).putExtra("news_comment_count", 0)).setup().get();
        // The item loads asynchronously, so the like tap waits for a non-empty title; a tap before
        // the data arrives would have nothing to like.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(detail, R.id.news_detail_title).length() > 0;
            }
        });
        tap(detail.findViewById(R.id.news_detail_praise_btn));
        // The like is sent to the server asynchronously; RESULT_OK is what a caller such as the
        // feed fragment later receives.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(detail).getResultCode() == Activity.RESULT_OK;
            }
        });
        return detail;
    }

    /** Clears the double-click guard, which keeps the last click time across tests (each test's clock starts over). */
    static void allowClick() throws Exception {
        Field last = GKUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // The target is null because lastClickTime is a static field.
        last.setLong(null, -1);
    }

    static void tap(View v) throws Exception {
        allowClick();
        v.performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheItemAndItsCountsAndTakesALike() throws Exception {
        signIn("zhangwei");
        MPSNewsDetailPager detail = openAndLike(1);
        assertEquals("集团召开年度工作会议", text(detail, R.id.news_detail_title));
        assertTrue(text(detail, R.id.news_detail_content).contains("新闻中心"));
        // the read counts as a view: 3 seeded + 1
        assertEquals("4", text(detail, R.id.news_detail_browse_count));
        // The like button's text is the like count, and it turns selected once the current user
        // has liked the item.
        assertEquals("1", text(detail, R.id.news_detail_praise_btn));
        assertTrue(detail.findViewById(R.id.news_detail_praise_btn).isSelected());
    }
}
