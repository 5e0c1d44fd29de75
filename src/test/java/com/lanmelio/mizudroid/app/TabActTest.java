package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job A1, first part: TabAct opens with its three tabs and starts PhoneService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class})
public class TabActTest {
    @Test
    public void tabsShowTheirViewsAndServiceStarts() {
        TabAct act = Robolectric.buildActivity(TabAct.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(act).getNextStartedService();
        assertNotNull(started);
        assertEquals(PhoneService.class.getName(), started.getComponent().getClassName());

        assertEquals(3, act.tabHost.getTabWidget().getTabCount());
        String[] tags = {"dialer", "contacts", "calllog"};
        Class<?>[] kinds = {Phone.class, ContactsList.class, CallLogList.class};
        int[] views = {R.id.btncall, R.id.searchcontacts, R.id.call_log_empty};
        for (int i = 0; i < tags.length; i++) {
            act.tabHost.setCurrentTabByTag(tags[i]);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment tab = act.getSupportFragmentManager().findFragmentByTag(tags[i]);
            assertTrue(tags[i], kinds[i].isInstance(tab));
            assertTrue(tags[i], tab.isResumed());
            View shown = tab.getView().findViewById(views[i]);
            assertNotNull(tags[i], shown);
            assertTrue(tags[i], shown.isShown());
        }
    }
}
