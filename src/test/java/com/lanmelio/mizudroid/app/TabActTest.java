package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The start, first part: TabAct opens with its three tabs, and the service it asks for runs (the host's part as the start plays it). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class})
public class TabActTest {
    @Test
    public void tabsShowTheirViewsAndServiceStarts() throws Exception {
        TabAct act = Robolectric.buildActivity(TabAct.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        List<ServiceController<? extends Service>> services = StartApp.startRequestedServices();
        assertEquals(1, services.size());
        assertTrue(services.get(0).get() instanceof PhoneService);
        assertSame(PhoneService.instance, services.get(0).get());
        assertTrue(PhoneService.instance.sipStack.GetPhone().stackState >= 1);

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
        for (ServiceController<? extends Service> controller : services) controller.destroy();
    }
}
