package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lanmelio.mizudroid.sipstack.SipStackTest.waitUntil;

import lib.core.AppCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The start, second part: PhoneService starts the SIP stack, registers the saved main account and stops the stack. */
@RunWith(RobolectricTestRunner.class)
public class PhoneServiceTest {
    @Test
    public void registersTheSavedMainAccountAndStopsOnDestroy() throws Exception {
        AppCore.getInstance().context = RuntimeEnvironment.getApplication();
        AppCore.getInstance().saveSetting("serveraddress_user", "127.0.0.1");
        AppCore.getInstance().saveSetting("sipusername", "1003");
        AppCore.getInstance().saveSetting("password", "secret1003");
        ServiceController<PhoneService> controller = Robolectric.buildService(PhoneService.class).create();
        final PhoneService service = controller.get();
        // Registration happens in the background after create(), so this polls until the stack
        // reports it.
        assertTrue(waitUntil(() -> service.sipStack.API_IsRegistered()));

        controller.destroy();
        // destroy() returns before the stack has shut down, so the test waits for stackState to
        // reach 9 before checking the flags.
        assertTrue(waitUntil(() -> service.sipStack.GetPhone().stackState >= 9));
        assertFalse(service.sipStack.API_IsRegistered());
        assertTrue(service.sipStack.API_IsTerminated());
    }
}
