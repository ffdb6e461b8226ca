/*
 * Robolectric tests of the news feed screen (MPSNewsPager and its fragment) against seeded
 * stub-server news. Each test signs in through @Before and opens the feed with openFeed, which
 * waits until the all-news list holds more than its two fixed rows. The tests cover the headline
 * carousel, paging on scroll, switching to a category list through the title dropdown, the empty
 * category view, rows that open the detail, a refresh after a detail result, opening an item from
 * intent extras, and search. Clicks go through the static helpers of MPSNewsDetailPagerTest so the
 * shared double-click guard is reset first.
 */
package com.ralrano.model.news;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.main.MPSNewsPager;
import com.ralrano.phone.crtc.R;
import com.ralrano.testing.StubServerTest;
import com.ralrano.views.TaskCategoryView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MPSNewsFragmentTest extends StubServerTest {

    private MPSNewsPager pager;

    @Before
    public void signInFirst() {
        signIn("zhangwei");
    }

    private void openFeed(Intent intent) throws Exception {
        pager = Robolectric.buildActivity(MPSNewsPager.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter always counts the carousel header and the loading footer, so a count
                // above 2 means at least one news row has arrived.
                return list(R.id.news_all_listview).getAdapter().getCount() > 2;
            }
        });
    }

    private ListView list(int id) {
        // The id names the pull-to-refresh wrapper; the list the adapter sits on is its
        // refreshable view.
        return ((PullToRefreshListView) pager.findViewById(id)).getRefreshableView();
    }

    private String text(int id) {
        return ((TextView) pager.findViewById(id)).getText().toString();
    }

    private void pickCategory(final String name) throws Exception {
        MPSNewsDetailPagerTest.tap(pager.findViewById(R.id.news_title_dropdown_btn));
        // Walks container, then its first TaskCategoryView, then that view's first child, which
        // these tests treat as the category ListView.
        ListView categories = (ListView) ((TaskCategoryView) ((ViewGroup) pager.findViewById(R.id.news_category_container)).getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, categories.getVisibility());
        // Category items are JSONObjects matched by their name field; there is no break, so every
        // matching row is clicked, and if none matches the title assertion below fails.
        for (int i = 0; i < categories.getCount(); i++) {
            if (((JSONObject) categories.getAdapter().getItem(i)).optString("name").equals(name)) {
                categories.performItemClick(null, i, i);
            }
        }
        assertEquals(name, text(R.id.news_title_dropdown_btn));
        assertEquals(View.VISIBLE, pager.findViewById(R.id.news_category_listview).getVisibility());
    }

    @Test
    public void feedShowsHeadlinesPagesAndFiltersByCategory() throws Exception {
        openFeed(new Intent());
        assertEquals("发现", text(R.id.news_title_dropdown_btn));
        assertEquals(View.VISIBLE, pager.findViewById(R.id.tab_find_search_btn).getVisibility());
        // the carousel's first headline and its counts
        assertEquals("集团召开年度工作会议", text(R.id.header_title));
        assertEquals("公司要闻", text(R.id.header_label));
        assertEquals("3", text(R.id.header_broswer_count));
        // first page: 10 newest less the two headlines among them, plus carousel header and footer
        final ListView all = list(R.id.news_all_listview);
        assertEquals(8, all.getAdapter().getCount() - 2);
        // The header wrapper is unwrapped to reach NewsListAdapter, whose item 0 is the newest
        // news item that is not a headline.
        assertEquals("安全标准化班组评选结果", ((NewsListAdapter) ((HeaderViewListAdapter) all.getAdapter()).getWrappedAdapter()).getItem(0).getName());

        // scrolling to the end loads the next page
        PullToRefreshListView ptr = (PullToRefreshListView) pager.findViewById(R.id.news_all_listview);
        // Reporting first visible row 0 with every row visible tells the list it has reached its
        // end; the idle state change that follows triggers the next-page load.
        ptr.onScroll(all, 0, all.getCount(), all.getCount());
        ptr.onScrollStateChanged(all, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 8 rows from the first page plus the next page's rows make 10 news rows once the
                // header and footer are subtracted.
                return all.getAdapter().getCount() - 2 == 10;
            }
        });

        pickCategory("安全生产");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The category list adds a single non-news row to its count, so 7 means seven news
                // items in the chosen category.
                return list(R.id.news_category_listview).getAdapter().getCount() - 1 == 7;
            }
        });
        assertEquals(View.GONE, pager.findViewById(R.id.news_all_listview).getVisibility());
    }

    @Test
    public void emptyCategoryShowsItsEmptyView() throws Exception {
        openFeed(new Intent());
        pickCategory("通知公告");
        final ListView category = list(R.id.news_category_listview);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The empty view's text is set only after the category request answers, so the
                // test waits for it before asserting.
                return ((TextView) category.getEmptyView().findViewById(R.id.emptyViewDes)).getText().length() > 0;
            }
        });
        assertEquals("该分类下暂无新闻", ((TextView) category.getEmptyView().findViewById(R.id.emptyViewDes)).getText().toString());
        assertEquals(View.VISIBLE, category.getEmptyView().getVisibility());
    }

    @Test
    public void rowOpensTheDetailAndALikeThereRefreshesTheFeed() throws Exception {
        openFeed(new Intent());
        ListView all = list(R.id.news_all_listview);
        // the carousel header and the loading footer rows open nothing
        for (int row : new int[] { 0, all.getCount() - 1, 1 }) {
            // Clicks follow each other at once, so the guard is reset before each one.
            MPSNewsDetailPagerTest.allowClick();
            all.performItemClick(null, row, row);
        }
        Intent open = shadowOf(pager).getNextStartedActivity();
        assertEquals(MPSNewsDetailPager.class.getName(), open.getComponent().getClassName());
        // Row 1 is the first news row after the header; in the seeded data that is item 14.
        assertEquals(14, open.getIntExtra("news_id", 0));

        // Liking headline item 1 in a separate detail activity changes its like count on the
        // server.
        MPSNewsDetailPagerTest.openAndLike(1);

        // the feed refreshes on that result and shows the new like count of the headline
        pager.getSupportFragmentManager().getFragments().get(0).onActivityResult(MPSNewsFragment.NEWS_DETAIL_BACK, Activity.RESULT_OK, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".equals(text(R.id.header_praise_count));
            }
        });
    }

    @Test
    public void aRefreshWithFewerHeadlinesShowsTheLastOneLeft() throws Exception {
        openFeed(new Intent());
        ((android.support.v4.view.ViewPager) pager.findViewById(R.id.header_view_pager)).setCurrentItem(3, false);
        // Every seeded item except one headline loses its headline flag on the server, so the
        // refreshed carousel holds one page.
        for (com.google.gson.JsonElement n : server.data("news").getAsJsonArray("news")) {
            if (!"集团召开年度工作会议".equals(n.getAsJsonObject().get("name").getAsString())) {
                n.getAsJsonObject().addProperty("is_headliner", 0);
            }
        }
        pager.getSupportFragmentManager().getFragments().get(0).onActivityResult(MPSNewsFragment.NEWS_DETAIL_BACK, Activity.RESULT_OK, null);
        // networkIdle waits until every pending stub request has been answered.
        waitFor(() -> networkIdle());
        assertEquals("集团召开年度工作会议", text(R.id.header_title));
    }

    @Test
    public void newsPagerOpensTheGivenItem() throws Exception {
        // With OPEN_DETAIL set, the pager starts the detail at once and forwards the id and
        // comment count extras under the detail's own keys.
        openFeed(new Intent().putExtra(MPSNewsPager.OPEN_DETAIL, true)
                .putExtra(MPSNewsPager.OPEN_NEWS_ID, 9).putExtra(MPSNewsPager.OPEN_NEWS_COMMENT_COUNT, 1));
        Intent open = shadowOf(pager).getNextStartedActivity();
        assertEquals(MPSNewsDetailPager.class.getName(), open.getComponent().getClassName());
        assertEquals(9, open.getIntExtra("news_id", 0));
        assertEquals(1, open.getIntExtra("news_comment_count", 0));
    }

    @Test
    public void searchButtonOpensSearch() throws Exception {
        openFeed(new Intent());
        MPSNewsDetailPagerTest.tap(pager.findViewById(R.id.tab_find_search_btn));
        assertEquals(MPSHomeSearchPager.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
    }
}
