/*
 * Robolectric tests of the course collection screen against the stub server. The first test loads
 * three collected courses, enters edit mode, checks one and removes it, then confirms the server's
 * stored list shrank and that course rows, but not the footer, open the course detail. The second
 * test lets one user load the list, switches to another user and stops the server, then expects an
 * empty list, which shows no cached courses carry over between users.
 */
package com.ralrano.model.openclass;

import android.widget.ListView;
import android.widget.TextView;

import com.ralrano.phone.crtc.R;
import com.ralrano.testing.StubServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SBCollectionPagerTest extends StubServerTest {

    @Test
    public void listsTheCollectedCoursesAndRemovesTheChecked() throws Exception {
        signIn("zhangwei");
        final SBCollectionPager pager = Robolectric.buildActivity(SBCollectionPager.class).setup().get();
        final ListView list = ((gikoomlp.core.pulltorefresh.library.PullToRefreshListView)
                pager.findViewById(R.id.refresh_listview)).getRefreshableView();
        // header + 3 courses + footer
        waitFor(() -> list.getAdapter().getCount() == 5);
        // Robolectric's list creates no row views on its own; populateItems builds them so
        // performItemClick can reach a row.
        shadowOf(list).populateItems();

        pager.findViewById(R.id.tv_edit).performClick();
        // In edit mode, clicking row 1 (the first course after the header) checks it, and the
        // remove button shows the checked count.
        shadowOf(list).performItemClick(1);
        TextView check = (TextView) pager.findViewById(R.id.tv_check);
        assertEquals("取消收藏(1)", check.getText().toString());
        check.performClick();
        waitFor(() -> list.getAdapter().getCount() == 4);
        // The server's collection list under key 1001 keeps only [2,3] after the removal.
        assertEquals("[2,3]", server.data("core").getAsJsonObject("collections").get("1001").toString());

        // The adapter changed after the removal, so the row views are built again.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        assertEquals(SBCourseDetailPager.class.getName(),
                shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
        // the footer row after the last course opens nothing
        shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
        assertNull(shadowOf(pager).getNextStartedActivity());
    }

    @Test
    public void theNextUserSeesNoneOfTheLastUsersCachedCourses() throws Exception {
        signIn("zhangwei");
        org.robolectric.android.controller.ActivityController<SBCollectionPager> first =
                Robolectric.buildActivity(SBCollectionPager.class).setup();
        waitFor(() -> list(first.get()).getAdapter().getCount() == 5);
        // The first screen is taken through pause, stop and destroy before the user changes, as
        // leaving it would in the app.
        first.pause().stop().destroy();
        signIn("lina");
        // With the server stopped, the next screen can show only what it finds cached.
        server.stop();
        SBCollectionPager next = Robolectric.buildActivity(SBCollectionPager.class).setup().get();
        waitFor(StubServerTest::networkIdle);
        // offline, lina has nothing cached: header and footer only
        assertEquals(2, list(next).getAdapter().getCount());
    }

    private static ListView list(SBCollectionPager pager) {
        return ((gikoomlp.core.pulltorefresh.library.PullToRefreshListView)
                pager.findViewById(R.id.refresh_listview)).getRefreshableView();
    }
}
