package com.ralrano.model.task;

import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralrano.model.home.MPSHomeAllTaskPager;
import com.ralrano.phone.crtc.R;
import com.ralrano.testing.StubServerTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class TaskListTest extends StubServerTest {

    private ExpandableListView list;

    private MPSHomeAllTaskPager openList() throws Exception {
        signIn("zhangwei");
        MPSHomeAllTaskPager activity = Robolectric.buildActivity(MPSHomeAllTaskPager.class).setup().get();
        list = (ExpandableListView) activity.findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getExpandableListAdapter().getGroupCount() > 0;
            }
        });
        return activity;
    }

    @Test
    public void showsTheOngoingPlansWithTheirItems() throws Exception {
        openList();
        // the finished plan (703) and the other user's plan are not listed
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        JSONObject first = (JSONObject) list.getExpandableListAdapter().getGroup(0);
        assertEquals("供电段技能提升计划", first.getString("name"));
        assertEquals(7, list.getExpandableListAdapter().getChildrenCount(0));
        TextView title = (TextView) list.getExpandableListAdapter().getChildView(1, 0, false, null, list)
                .findViewById(R.id.task_child_title);
        assertEquals("安全规程概述", title.getText().toString());
    }
}
