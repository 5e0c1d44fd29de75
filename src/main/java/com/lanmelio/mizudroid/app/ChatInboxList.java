/*
 * Lists one row per chat peer found in the stored messages, the peer with the latest message
 * first, and opens Chat for the tapped row. onResume rebuilds peers and rows from Chat.load each
 * time the screen comes to the front, so messages stored meanwhile appear; onItemClick relies on
 * peers and rows being filled in the same order.
 */
package com.lanmelio.mizudroid.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lib.core.AppCore;

/**
 * The chat inbox: one row per conversation of the chat store (newest first, with its last message); a row opens Chat.
 */
public class ChatInboxList extends FragmentActivity implements AdapterView.OnItemClickListener {
    /** The peers of the rows, in row order. */
    public List<String> peers = new ArrayList<String>();
    public ArrayAdapter<String> rows = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AppCore.getInstance().initActivity(this, "chatinboxlist onCreate");
            setContentView(R.layout.chat_inbox);
            ListView list = (ListView) findViewById(R.id.inbox_list);
            rows = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
            list.setAdapter(rows);
            list.setEmptyView(findViewById(R.id.inbox_empty));
            list.setOnItemClickListener(this);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "chatinboxlist onCreate", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A LinkedHashMap keeps keys in insertion order, and this order becomes the row order.
            Map<String, String> last = new LinkedHashMap<String, String>();
            for (String[] message : Chat.load(this)) {
                // Putting a key that is already in the map keeps its old position, so the key is
                // removed first to move it to the end; for messages from a, b, a the order is b,
                // a.
                last.remove(message[0]);
                // A report line (direction "2") is shown as the not-delivered text instead of its
                // raw text.
                last.put(message[0], message[2].equals("2") ? getString(R.string.chat_not_delivered, message[3]) : message[3]);
            }
            peers = new ArrayList<String>(last.keySet());
            // Reversing turns oldest-last-message-first into newest first: b, a becomes a, b.
            Collections.reverse(peers);
            rows.clear();
            for (String peer : peers) rows.add(peer + "\n" + last.get(peer));
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "chatinboxlist onResume", e);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The position indexes peers because each row was added in peers' order.
            String peer = peers.get(position);
            Intent intent = new Intent(this, Chat.class);
            intent.putExtra("action", AppCore.getChatAction(peer));
            intent.putExtra("tofrom", peer);
            intent.putExtra("tofromname", peer);
            intent.putExtra("message", "");
            startActivity(intent);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "chatinboxlist onItemClick", e);
        }
    }
}
