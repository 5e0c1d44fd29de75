package lib.core;

import com.lanmelio.mizudroid.app.PhoneService;

/**
 * The worker thread of the contact sync: once startRequested is set, it uploads content as
 * remotePath to host:port over FTP, FTPS or SFTP (after the url's scheme).
 */
public class FtpUploader extends Thread {
    public static volatile boolean running = false;
    public static volatile String host = "";
    public static volatile int port = 0;
    public static volatile String username = "";
    public static volatile String password = "";
    public static volatile String remotePath = "";
    public static volatile String content = "";
    public static volatile String taskType = "";
    public static volatile String localPath = "";
    public static volatile String url = "";
    public static volatile boolean isDownload = false;
    public static volatile boolean startRequested = false;

    public PhoneService service;
    public boolean keepRunning;
    public int caller;

    public FtpUploader(PhoneService service, boolean keepRunning, int caller) {
        this.service = service;
        this.keepRunning = keepRunning;
        this.caller = caller;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("not written yet");
    }
}
