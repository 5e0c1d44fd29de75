/*
 * Uses the process-wide stack from SipStack.GetObj for list operations, and two stacks from
 * CallTest.registered for a call that is actually refused. Contact lookups ignore case in the name
 * and also accept the SIP URI. Each contact is kept as name, phone, SIP URI, speed dial and
 * status. API_GetContacts ends every record with a newline, while the saved "contacts" parameter
 * has no final newline.
 */
package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Through SipStack: the engine's contact list, its blacklist and whitelist. */
@RunWith(RobolectricTestRunner.class)
public class EngineContactsTest {
    @Test
    public void contactListKeepsContactsAndTheirStatus() {
        SipStack stack = SipStack.GetObj();
        assertTrue(stack.API_Init(RuntimeEnvironment.getApplication()));
        // The fields are name, phone, SIP URI and speed dial; a bare name is refused.
        assertTrue(stack.API_AddContact("Lee,1234,sip:lee@127.0.0.1,7"));
        assertFalse(stack.API_AddContact("lee"));
        assertEquals("Lee", stack.API_GetContactName("sip:lee@127.0.0.1"));
        assertEquals("7", stack.API_GetContactSpeedDial("LEE"));
        assertTrue(stack.API_SetContactStatus("lee", "5"));
        // Status "5" reads back as Online.
        assertEquals("Online", stack.API_GetContactPresenceStr("Lee"));
        assertTrue(stack.API_SetContactPhone("Lee", "999"));
        assertTrue(stack.API_SetContactName("Lee", "Leo"));
        assertEquals("Leo,999,sip:lee@127.0.0.1,7,5", stack.API_GetContact("leo"));
        // Lookups go by the current name only, and a miss returns an empty string.
        assertEquals("", stack.API_GetContact("Lee"));

        // Replaces the whole list with newline-separated records; missing fields stay empty, so
        // "B,2" becomes "B,2,,,".
        assertTrue(stack.API_SetContacts("A,1\nB,2"));
        // This form takes its own field separator.
        assertTrue(stack.API_SetContact("C|3|sip:c@127.0.0.1", "|"));
        assertTrue(stack.API_DelContact("a"));
        assertEquals("B,2,,,\nC,3,sip:c@127.0.0.1,,\n", stack.API_GetContacts());
        assertEquals("B,2,,,\nC,3,sip:c@127.0.0.1,,", stack.phone.common.parameters.get("contacts"));
        // After the push, the new URI is found by itself, and B keeps its phone.
        assertTrue(stack.API_PushContactlist("sip:d@127.0.0.1,B"));
        assertEquals("sip:d@127.0.0.1", stack.API_GetContactSIP("sip:d@127.0.0.1"));
        assertEquals("2", stack.API_GetContactPhone("b"));

        stack.API_SaveSettings();
        // A new stack reads back the saved list, so it must match the first stack's.
        SipStack restarted = new SipStack(); // as after the app's restart: it starts with the saved list
        assertTrue(restarted.API_Init(RuntimeEnvironment.getApplication()) && restarted.API_Start());
        assertEquals(stack.API_GetContacts(), restarted.API_GetContacts());
        restarted.API_Stop(true, false, 0);
    }

    @Test
    public void blacklistAndWhitelistDecideWhoIsRefused() {
        SipStack stack = SipStack.GetObj();
        assertTrue(stack.API_Init(RuntimeEnvironment.getApplication()));
        // SetBlacklist replaces the list; adding a number already there adds no duplicate, which
        // leaves "100,200".
        assertTrue(stack.API_SetBlacklist("100"));
        assertTrue(stack.API_AddToBlacklist("200"));
        assertTrue(stack.API_AddToBlacklist("100"));
        assertEquals("100,200", stack.API_GetBlacklist());
        assertTrue(stack.phone.isBlocked("200"));
        assertFalse(stack.phone.isBlocked("300"));
        // Once the whitelist has entries, any number not on it is blocked (400), and a whitelisted
        // number passes.
        assertTrue(stack.API_AddToWhitelist("300"));
        assertEquals("300", stack.API_GetWhitelist());
        assertFalse(stack.phone.isBlocked("300"));
        assertTrue(stack.phone.isBlocked("400"));
    }

    @Test
    public void blacklistedCallerIsRefused() throws Exception {
        // These stacks are not tracked by an After method, so the finally block stops both even
        // when an assertion fails.
        SipStack callee = CallTest.registered("1003"), caller = CallTest.registered("1002");
        try {
            assertTrue(callee.API_AddToBlacklist("1002"));
            // Drains earlier notifications, so only what follows the call is gathered.
            callee.API_GetNotifications();
            assertTrue(caller.API_Call(-1, "1003"));
            StringBuilder heard = new StringBuilder();
            // The callee reports BLOCK with the caller, the caller's call ends with 603 Decline,
            // and the callee never shows it as incoming.
            assertTrue(SipStackTest.waitUntil(() -> heard.append(callee.API_GetNotifications()).indexOf("BLOCK,-1,1002") >= 0));
            assertTrue(SipStackTest.waitUntil(() -> caller.API_GetNotifications().contains("CDR,1,1003,,0,")));
            assertTrue(caller.API_GetLastCallDetails().contains(",603 Decline,"));
            assertFalse(heard.toString().contains("Incoming"));
        } finally {
            callee.API_Stop(true, false, 0);
            caller.API_Stop(true, false, 0);
        }
    }
}
