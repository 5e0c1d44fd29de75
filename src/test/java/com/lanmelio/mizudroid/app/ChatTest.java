/*
 * Robolectric tests of how the app shows messaging and presence: the chat and inbox screens, file
 * transfer, presence and BLF lamps, and the dialer's chat button. PhoneService runs as 1001, and a
 * MessagingTest stack runs as 1002 ("bob"), whose notifications gather in bobSeen for the asserts.
 * start() seeds the account settings and the static call history and recents with one Bob row on
 * 1002. It resets static TabAct and PhoneService flags, registers Bob, creates the service, waits
 * for its registration and logs every notification of the service's stack. stop() destroys the
 * service, stops Bob and empties the static lists, so the next test starts clean. The StartApp tab
 * host shadows let tabs be switched by tag, as pickFirst and the presence test do.
 */
package com.lanmelio.mizudroid.app;

import static com.lanmelio.mizudroid.sipstack.SipStackTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.MessagingTest;
import com.lanmelio.mizudroid.sipstack.SIPNotification;
import com.lanmelio.mizudroid.sipstack.SIPNotificationListener;
import com.lanmelio.mizudroid.sipstack.SipStack;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lib.core.AppCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

/** The app's part of messaging and presence: the chat screens, the inbox, file transfer, presence and BLF, with PhoneService as 1001 and a second stack as 1002. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class})
public class ChatTest {
    ServiceController<PhoneService> service;
    SipStack bob;
    StringBuilder bobSeen = new StringBuilder();

    @Before
    public void start() throws Exception {
        AppCore.getInstance().context = RuntimeEnvironment.getApplication();
        AppCore.getInstance().saveSetting("serveraddress_user", "127.0.0.1");
        AppCore.getInstance().saveSetting("sipusername", "1001");
        AppCore.getInstance().saveSetting("password", "secret1001");
        // One ten-field history row and one recents row, both for Bob on 1002; the presence test
        // expects this single recents row on the dialer.
        PhoneService.callHistory = new ArrayList(List.of(Arrays.asList("Bob", "1002", "1", "0", "00:00:10", "", "", "", "", "")));
        PhoneService.recents = new ArrayList(List.of(Arrays.asList("Bob", "1002")));
        // These flags are static and survive between tests, so each test sets them again before
        // any activity reads them.
        TabAct.accountCheckState = 2;
        PhoneService.pickMode = false;
        bob = MessagingTest.registered("1002", bobSeen);
        service = Robolectric.buildService(PhoneService.class).create();
        assertTrue(waitUntil(() -> service.get().sipStack.API_IsRegistered()));
        final StringBuilder seen = new StringBuilder();
        // Appends every notification of the service's own stack to seen, one per line.
        service.get().sipStack.API_SetNotificationListener(new SIPNotificationListener() {
            public void onAll(SIPNotification notification) {
                seen.append(notification).append('\n');
            }
        });
        MessagingTest.onlyBinding(service.get().sipStack, seen);
    }

    @After
    public void stop() {
        service.destroy();
        bob.API_Stop(true, false, 0);
        PhoneService.recents.clear();
        PhoneService.callHistory.clear();
    }

    // Polls until any row of the given list contains text. It idles the main looper first on each
    // pass, and it reads the list again each time, because rows arrive from posted work.
    boolean shows(final Activity activity, final int listId, final String text) throws Exception {
        return waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = (ListView) activity.findViewById(listId);
            for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i).toString().contains(text)) return true;
            return false;
        });
    }

    /** Presses the chat's pick button, picks the first contact in the contacts tab of the TabAct it opens, and hands the result back. */
    TabAct pickFirst(Chat chat, int button) {
        // The button starts TabAct for a result; its intent is taken back, because Robolectric
        // does not launch it.
        chat.findViewById(button).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        TabAct act = Robolectric.buildActivity(TabAct.class, pick).setup().get();
        act.tabHost.setCurrentTabByTag("contacts");
        shadowOf(Looper.getMainLooper()).idle();
        ContactsList list = (ContactsList) act.getSupportFragmentManager().findFragmentByTag("contacts");
        // Without measure and layout the ListView has no child views, and getChildAt(0) would give
        // null to the click.
        list.getListView().measure(0, 0);
        list.getListView().layout(0, 0, 480, 800);
        list.onListItemClick(list.getListView(), list.getListView().getChildAt(0), 0, 0);
        // Passes TabAct's result code and intent to the chat as the result of its pick request.
        shadowOf(chat).receiveResult(pick, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
        return act;
    }

    @Test
    public void chatSendsTypedTextShowsReplyAndInsertsPickedContacts() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Chat.class).putExtra("action", "voipchat").putExtra("tofrom", "1002").putExtra("tofromname", "Bob").putExtra("message", "");
        Chat chat = Robolectric.buildActivity(Chat.class, intent).setup().get();
        // Sending with an empty input stores nothing, so the saved chat still has no messages.
        chat.findViewById(R.id.chat_send).performClick();
        assertEquals(0, Chat.load(chat).size());
        chat.textInput.setText("hi bob");
        chat.findViewById(R.id.chat_send).performClick();
        // Bob's notification log shows the message from 1001 on line -1.
        assertTrue(waitUntil(() -> bobSeen.indexOf("CHAT,-1,1001,hi bob") >= 0));
        assertTrue(bob.API_SendChat(-1, "1001", "hi alice"));
        // The reply is labelled with the tofromname extra, and the user's own line is labelled
        // "Me".
        assertTrue(shows(chat, R.id.chat_list, "Bob: hi alice"));
        assertTrue(shows(chat, R.id.chat_list, "Me: hi bob"));

        // Carol is the only contact, so the first row picked is hers.
        ContactsTest.setUpContacts(true);
        ContactsTest.addContact("Carol", "1003");
        pickFirst(chat, R.id.chat_send_contact);
        // Sending a contact puts "name: number" into the text input rather than sending it.
        assertEquals("Carol: 1003", chat.textInput.getText().toString());
        pickFirst(chat, R.id.chat_add_member);
        // Adding a member appends the picked name to the chat title.
        assertEquals("Bob, Carol", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());

        ChatInboxList inbox = Robolectric.buildActivity(ChatInboxList.class).setup().get();
        // The inbox row shows the peer's number and the last message on two lines; clicking it
        // must reopen the chat for 1002.
        assertTrue(shows(inbox, R.id.inbox_list, "1002\nhi alice"));
        ((ListView) inbox.findViewById(R.id.inbox_list)).performItemClick(null, 0, 0);
        Intent opened = shadowOf(inbox).getNextStartedActivity();
        assertEquals("1002", opened.getStringExtra("tofrom"));
        assertEquals("voipchat", opened.getStringExtra("action"));
    }

    @Test
    public void failedDeliveryIsShownInTheChat() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Chat.class).putExtra("action", "voipchat").putExtra("tofrom", "1003");
        Chat chat = Robolectric.buildActivity(Chat.class, intent).setup().get();
        chat.textInput.setText("anyone?");
        chat.findViewById(R.id.chat_send).performClick();
        // 1003 is not registered, so the send fails. The failure text with its SIP status is shown
        // in the chat and becomes the inbox's last message.
        assertTrue(shows(chat, R.id.chat_list, "Not delivered: 404 Not Found"));
        assertTrue(shows(Robolectric.buildActivity(ChatInboxList.class).setup().get(), R.id.inbox_list, "1003\nNot delivered: 404 Not Found"));
    }

    @Test
    public void fileTransferSendsTheChosenFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.txt");
        try (FileWriter out = new FileWriter(file)) {
            out.write("file content");
        }
        // Chat's file button, then Bob in the contacts pick, opens FileTransfer for his number
        ContactsTest.setUpContacts(true);
        ContactsTest.addContact("Bob", "1002");
        // The chat has no peer extras; the file target comes only from the contact pick.
        Chat chat = Robolectric.buildActivity(Chat.class, new Intent(RuntimeEnvironment.getApplication(), Chat.class)).setup().get();
        // pickFirst returns the TabAct, and FileTransfer is started from it rather than from the
        // chat.
        Intent intent = shadowOf(pickFirst(chat, R.id.chat_send_file)).getNextStartedActivity();
        FileTransfer transfer = Robolectric.buildActivity(FileTransfer.class, intent).setup().get();
        // The destination is Bob's number from the picked contact.
        assertEquals("1002", transfer.destination);
        transfer.findViewById(R.id.ft_choose).performClick();
        shadowOf(transfer).receiveResult(shadowOf(transfer).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The file's text reaches Bob as a chat message from 1001.
        assertTrue(waitUntil(() -> bobSeen.indexOf("CHAT,-1,1001,file content") >= 0));
        TextView status = (TextView) transfer.findViewById(R.id.ft_status);
        // The status line is polled with main-looper idling, because the delivery report arrives
        // later.
        assertTrue(waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return status.getText().toString().equals("Delivered");
        }));
    }

    @Test
    public void presenceAndBlfOfTheRecentsReachTheDialer() throws Exception {
        // The service keeps each peer's presence as a string such as "5_#_Online"; Bob's change to
        // Busy makes it "3_#_Busy".
        assertTrue(waitUntil(() -> "5_#_Online".equals(PhoneService.presences.get("1002"))));
        assertTrue(bob.API_SetPresenceStatus("Busy"));
        assertTrue(waitUntil(() -> "3_#_Busy".equals(PhoneService.presences.get("1002"))));
        // AppCore.blfStates maps a number to a list whose first item is the dialog state,
        // "terminated" while Bob is not in a call.
        assertTrue(waitUntil(() -> AppCore.getInstance().blfStates.containsKey("1002")));
        assertEquals("terminated", ((List) AppCore.getInstance().blfStates.get("1002")).get(0));
        Robolectric.buildActivity(TabAct.class).setup();
        assertTrue(waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            // The dialer sets Phone.activeInstance once its tab is shown, and it builds one row
            // from the seeded recents.
            return Phone.activeInstance != null && Phone.activeInstance.recentItems.size() == 1;
        }));
        Map<String, Object> row = Phone.activeInstance.recentItems.get(0);
        // Busy presence gives the orange icon, and an idle BLF state gives the green lamp with the
        // hint "Idle".
        assertEquals(R.drawable.presence_orange, row.get("presence"));
        assertEquals(R.drawable.presence_green, row.get("blfimg"));
        assertEquals("Idle", row.get("blfhint"));

        // Bob calls Carol: his busy lamp turns to "in a call"
        StringBuilder carolSeen = new StringBuilder();
        SipStack carol = MessagingTest.registered("1003", carolSeen);
        try {
            assertTrue(bob.API_Call(-1, "1003"));
            assertTrue(MessagingTest.saw(carolSeen, "STATUS,1,Incoming"));
            assertTrue(carol.API_Accept());
            // Carol's accept moves Bob's BLF state to "confirmed".
            assertTrue(waitUntil(() -> "confirmed".equals(((List) AppCore.getInstance().blfStates.get("1002")).get(0))));
            // repopulate rebuilds the rows from the new BLF state; the poll below then waits for
            // the red lamp.
            Phone.activeInstance.repopulate();
            assertTrue(waitUntil(() -> {
                shadowOf(Looper.getMainLooper()).idle();
                return Integer.valueOf(R.drawable.presence_red).equals(Phone.activeInstance.recentItems.get(0).get("blfimg"));
            }));
            assertEquals("In a call", Phone.activeInstance.recentItems.get(0).get("blfhint"));
            assertTrue(bob.API_Hangup());
            assertTrue(waitUntil(() -> "terminated".equals(((List) AppCore.getInstance().blfStates.get("1002")).get(0))));
        } finally {
            // Carol is stopped in finally, so a failed assert does not leave her stack registered.
            carol.API_Stop(true, false, 0);
        }
    }

    @Test
    public void dialerChatButtonOpensTheChat() {
        TabAct act = Robolectric.buildActivity(TabAct.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Phone.activeInstance.numberInput.setText("1002");
        act.findViewById(R.id.btnchat).performClick();
        // The dialer starts the chat through the application, so the intent is read from the
        // application's shadow.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Chat.class.getName(), opened.getComponent().getClassName());
        assertEquals("voipchat", opened.getStringExtra("action"));
        assertEquals("1002", opened.getStringExtra("tofrom"));
    }
}
