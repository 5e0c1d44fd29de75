package com.lanmelio.mizudroid.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import lib.core.AppCore;

/**
 * The details of one call log entry: the name, number, date and type extras that CallLogList passes.
 */
public class CallLogDetails extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AppCore.getInstance().initActivity(this, "calllogdetails onCreate");
            setContentView(R.layout.call_log_details);
            Intent intent = getIntent();
            String type = intent.getStringExtra("type");
            ((TextView) findViewById(R.id.name)).setText(intent.getStringExtra("name"));
            ((TextView) findViewById(R.id.number)).setText(intent.getStringExtra("number"));
            ((TextView) findViewById(R.id.date)).setText(AppCore.formatDate(AppCore.toLong(intent.getStringExtra("date"), 0)));
            // "0" outgoing, "1" incoming, anything else missed, as in the call log's rows
            ((TextView) findViewById(R.id.call_type)).setText("0".equals(type) ? R.string.call_log_outgoing : "1".equals(type) ? R.string.call_log_incoming : R.string.call_log_missed);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "calllogdetails onCreate", e);
        }
    }
}
