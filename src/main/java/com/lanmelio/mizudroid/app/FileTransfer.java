package com.lanmelio.mizudroid.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanmelio.mizudroid.sipstack.SipStack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import lib.core.AppCore;

/**
 * The file transfer screen: sends a chosen file to the extra destination (the picked number) as a SIP MESSAGE with
 * the file's mime type (text as is, other files in base64) and shows the delivery report.
 */
public class FileTransfer extends FragmentActivity {
    /** The screen on screen, which PhoneService's listener hands the delivery reports to. */
    public static FileTransfer instance = null;
    public String destination = "";
    /** True from the sending of a file until its report. */
    public boolean waiting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            instance = this;
            AppCore.getInstance().initActivity(this, "filetransfer onCreate");
            setContentView(R.layout.file_transfer);
            destination = getIntent().getStringExtra("destination") != null ? getIntent().getStringExtra("destination") : "";
            ((TextView) findViewById(R.id.ft_destination)).setText(destination);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "filetransfer onCreate", e);
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    public void onChooseFile(View view) {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) send(data.getData());
    }

    /** Reads the file and sends it; the status shows "Sending", then the report, or "Failed" when it can't be sent. */
    public void send(Uri uri) {
        TextView status = (TextView) findViewById(R.id.ft_status);
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) bytes.write(buffer, 0, n);
            String name = uri.getLastPathSegment();
            String mime = getContentResolver().getType(uri);
            if (mime == null) mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            if (mime == null) mime = "application/octet-stream";
            boolean text = mime.startsWith("text/");
            String body = text ? new String(bytes.toByteArray(), StandardCharsets.UTF_8) : Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            String extra = "Content-Disposition: attachment; filename=\"" + name + "\"" + (text ? "" : "\nContent-Transfer-Encoding: base64");
            SipStack stack = PhoneService.instance != null ? PhoneService.instance.sipStack : null;
            waiting = true;
            boolean sent = stack != null && stack.API_SendSIPMessage(-1, destination, mime, body, extra);
            if (!sent) waiting = false;
            status.setText(sent ? getString(R.string.ft_sending, name) : getString(R.string.ft_failed, name));
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "filetransfer send", e);
            status.setText(getString(R.string.ft_failed, e.toString()));
        }
    }

    /** The delivery report of the file sent (CHATREPORT). */
    public void showReport(final boolean delivered, final String reason) {
        if (!waiting) return;
        waiting = false;
        runOnUiThread(new Runnable() {
            public void run() {
                ((TextView) findViewById(R.id.ft_status)).setText(delivered ? getString(R.string.ft_sent) : getString(R.string.ft_failed, reason));
            }
        });
    }
}
