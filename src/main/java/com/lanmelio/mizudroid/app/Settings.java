package com.lanmelio.mizudroid.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lib.core.AppCore;

/**
 * The settings screen: the saved settings, one row each (name and value); tapping a row edits its
 * value, which is saved through AppCore. It also holds the last sign-up reply text.
 */
public class Settings extends ListActivity {
    /** The rows shown: each a map of "key" and "value". */
    public final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            instance = this;
            AppCore.getInstance().registerActivity(this);
            AppCore.getInstance().initActivity(this, "");
            AppCore.setupWindow(this);
            setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, new String[]{"key", "value"}, new int[]{android.R.id.text1, android.R.id.text2}));
            refresh();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "settings create", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
    }

    /** Tapping a row asks for the setting's new value; OK saves it. */
    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        try {
            final String key = rows.get(position).get("key");
            final EditText value = new EditText(this);
            value.setText(rows.get(position).get("value"));
            new AlertDialog.Builder(this).setTitle(key).setView(value).setNegativeButton(R.string.btn_cancel, null)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppCore.getInstance().saveSetting(key, value.getText().toString());
                            updateValue(key, value.getText().toString());
                        }
                    }).show();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "settings edit", e);
        }
    }
    /** Writes the active account record (AppCore.accounts) into the single-account settings; notify also shows them here. */
    public static void applyAccounts(Activity caller, boolean notify) {
        List rec = AppCore.getInstance().getCurrentAccount();
        if (rec == null) return;
        String[] keys = {"username", null, null, null, "password", "serveraddress_user", null, null, "registerinterval", "proxyaddress", "realm", "sipusername"};
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == null || i == 5 && !AppCore.getInstance().isExtendedMode()) continue;
            AppCore.getInstance().saveSetting(keys[i], (String) rec.get(i));
            if (notify) updateValue(keys[i], (String) rec.get(i));
        }
    }

    /** Shows a new value of one setting on the open settings screen. */
    public static void updateValue(String key, String value) {
        Settings screen = instance;
        if (screen == null) return;
        for (Map<String, String> row : screen.rows) {
            if (row.get("key").equals(key)) {
                row.put("value", value);
                ((SimpleAdapter) screen.getListAdapter()).notifyDataSetChanged();
                return;
            }
        }
        screen.refresh();
    }
    public static Settings instance;
    public static boolean newAccountReady = false;
    public static String httpAnswer = "";

    /** Reloads the settings screen's values (after the accounts or the sign-up changed them). */
    public void refresh() {
        rows.clear();
        Map<String, ?> saved = getSharedPreferences("settings", MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(saved).entrySet()) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("key", entry.getKey());
            row.put("value", String.valueOf(entry.getValue()));
            rows.add(row);
        }
        ((SimpleAdapter) getListAdapter()).notifyDataSetChanged();
    }
}
