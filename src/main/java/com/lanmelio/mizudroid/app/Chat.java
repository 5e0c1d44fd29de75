package com.lanmelio.mizudroid.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanmelio.mizudroid.sipstack.SipStack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import lib.core.AppCore;

/**
 * The chat screen with one peer (extras action, tofrom, tofromname, message), or with several: tofrom is then
 * a comma list. Messages are kept in the app's files (chat.txt) so that ChatInboxList can list them.
 */
public class Chat extends FragmentActivity {
    /** The chat on screen, which PhoneService's listener tells of new messages. */
    public static Chat instance = null;
    /** voipchat / chat send SIP chat; sms, apisms, voipsms an SMS through the engine; nativesms the phone's SMS app. */
    public String action = "";
    public String tofrom = "";
    public String tofromname = "";
    public EditText textInput = null;
    public ArrayAdapter<String> messages = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            instance = this;
            AppCore.getInstance().initActivity(this, "chat onCreate");
            setContentView(R.layout.chat);
            Intent intent = getIntent();
            tofrom = intent.getStringExtra("tofrom") != null ? intent.getStringExtra("tofrom") : "";
            action = intent.getStringExtra("action") != null ? intent.getStringExtra("action") : AppCore.getChatAction(tofrom);
            tofromname = intent.getStringExtra("tofromname") != null && intent.getStringExtra("tofromname").length() > 0 ? intent.getStringExtra("tofromname") : tofrom;
            textInput = (EditText) findViewById(R.id.chat_text);
            if (intent.getStringExtra("message") != null) textInput.setText(intent.getStringExtra("message"));
            messages = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
            ((ListView) findViewById(R.id.chat_list)).setAdapter(messages);
            reload();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "chat onCreate", e);
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** Shows the title and the stored messages of this chat. */
    public void reload() {
        ((TextView) findViewById(R.id.chat_title)).setText(tofromname);
        messages.clear();
        for (String[] message : load(this)) {
            if (!message[0].equals(tofrom)) continue;
            if (message[2].equals("2")) messages.add(getString(R.string.chat_not_delivered, message[3]));
            else messages.add((message[2].equals("0") ? getString(R.string.chat_me) : tofromname) + ": " + message[3]);
        }
    }

    /** Sends the typed text to each number of the chat (an empty text is not sent) and stores it. */
    public void onSend(View view) {
        try {
            String text = textInput.getText().toString().trim();
            if (text.length() == 0) return;
            if (action.equals("nativesms")) {
                AppCore.getInstance().sendNativeSms(this, "chat", tofrom, false);
                return;
            }
            SipStack stack = PhoneService.instance != null ? PhoneService.instance.sipStack : null;
            store(this, tofrom, 0, text);
            for (String number : tofrom.split(",")) {
                boolean sent = stack != null && (action.contains("sms") ? stack.API_SendSMS(-1, number, text) : stack.API_SendChat(-1, number, text));
                if (!sent) store(this, tofrom, 2, getString(R.string.chat_not_sent) + " " + number);
            }
            textInput.setText("");
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "chat onSend", e);
        }
    }

    public void onSendContact(View view) {
        pickContact("chatsms_sendcontact");
    }

    public void onAddMember(View view) {
        pickContact("group_chatsms");
    }

    /** Picks a contact to send a file to: the pick opens FileTransfer for the picked number. */
    public void onSendFile(View view) {
        pickContact("filetransfer");
    }

    /** Opens the contacts tab to pick a number for this chat; onActivityResult inserts the picked contact. */
    public void pickContact(String pickAction) {
        PhoneService.startPick(this, pickAction);
    }

    /** ct_number/ct_name go into the text as "name: number"; groupchat_number/groupchat_name join the chat. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (resultCode != RESULT_OK || data == null) return;
            if (data.getStringExtra("ct_number") != null) {
                textInput.append((textInput.length() > 0 ? " " : "") + data.getStringExtra("ct_name") + ": " + data.getStringExtra("ct_number"));
            }
            if (data.getStringExtra("groupchat_number") != null) {
                tofrom = tofrom + "," + data.getStringExtra("groupchat_number");
                tofromname = tofromname + ", " + data.getStringExtra("groupchat_name");
                reload();
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "chat onActivityResult", e);
        }
    }

    /** Adds a message to files/chat.txt (a line each: peer, time, direction 0 sent / 1 received / 2 report, text) and shows it if its chat is open. */
    public static synchronized void store(Context ctx, String peer, int direction, String text) {
        try (FileWriter out = new FileWriter(new File(ctx.getFilesDir(), "chat.txt"), true)) {
            out.write(peer + "\t" + System.currentTimeMillis() + "\t" + direction + "\t" + text.replace("\t", " ").replace("\n", "\\n") + "\n");
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "chat store", e);
        }
        final Chat chat = instance;
        if (chat != null && chat.tofrom.equals(peer)) {
            chat.runOnUiThread(new Runnable() {
                public void run() {
                    chat.reload();
                }
            });
        }
    }

    /** The stored messages, oldest first: each peer, time, direction, text. */
    public static synchronized List<String[]> load(Context ctx) {
        List<String[]> all = new ArrayList<String[]>();
        File file = new File(ctx.getFilesDir(), "chat.txt");
        if (!file.exists()) return all;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] message = line.split("\t", 4);
                if (message.length < 4) continue;
                message[3] = message[3].replace("\\n", "\n");
                all.add(message);
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "chat load", e);
        }
        return all;
    }
}
