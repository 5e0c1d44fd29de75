package lib.core;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.lanmelio.mizudroid.app.PhoneService;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
        setDaemon(true);
    }

    /** Waits for startRequested and does the transfer, again and again while keepRunning. */
    @Override
    public void run() {
        running = true;
        try {
            do {
                while (!startRequested) Thread.sleep(100);
                try {
                    transfer();
                } catch (Throwable e) {
                    AppCore.getInstance().logException(2, "ftpuploader " + taskType + " (" + caller + ") " + host + ":" + port, e);
                }
            } while (keepRunning);
        } catch (InterruptedException e) {
            AppCore.getInstance().log(3, "EVENT, ftpuploader stopped");
        }
        running = false;
    }

    /**
     * Uploads content as remotePath (or downloads it to localPath) over the protocol of the url's scheme. It takes the
     * request's fields and clears startRequested first, so a request made while it runs is kept for the next transfer.
     */
    public void transfer() throws Exception {
        String url = FtpUploader.url, host = FtpUploader.host, username = FtpUploader.username, password = FtpUploader.password, remotePath = FtpUploader.remotePath;
        String localPath = FtpUploader.localPath, content = FtpUploader.content, taskType = FtpUploader.taskType;
        int port = FtpUploader.port;
        boolean isDownload = FtpUploader.isDownload;
        startRequested = false;
        String scheme = url.substring(0, url.indexOf("://")).toLowerCase();
        AppCore.getInstance().log(3, "EVENT, ftpuploader " + taskType + " " + scheme + " " + (isDownload ? "download " : "upload ") + remotePath);
        if (scheme.equals("sftp")) {
            Session session = new JSch().getSession(username, host, port);
            session.setPassword(password);
            session.setConfig("StrictHostKeyChecking", "no"); // no known_hosts file on the device
            session.connect(20000);
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(20000);
            if (isDownload) sftp.get(remotePath, localPath);
            else sftp.put(source(localPath, content), remotePath);
            sftp.disconnect();
            session.disconnect();
            return;
        }
        FTPClient ftp = scheme.equals("ftps") ? new FTPSClient() : new FTPClient();
        ftp.setConnectTimeout(20000);
        ftp.connect(host, port);
        try {
            if (!ftp.login(username, password)) throw new IOException("login refused: " + ftp.getReplyString());
            if (ftp instanceof FTPSClient) {
                ((FTPSClient) ftp).execPBSZ(0);
                ((FTPSClient) ftp).execPROT("P");
            }
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            boolean done;
            if (isDownload) {
                try (OutputStream out = new FileOutputStream(localPath)) {
                    done = ftp.retrieveFile(remotePath, out);
                }
            } else done = ftp.storeFile(remotePath, source(localPath, content));
            if (!done) throw new IOException("transfer refused: " + ftp.getReplyString());
            ftp.logout();
        } finally {
            ftp.disconnect();
        }
    }

    /** What an upload sends: the file localPath when set (a call recording), else content. */
    public InputStream source(String localPath, String content) throws IOException {
        return localPath.length() > 0 ? new FileInputStream(localPath) : new ByteArrayInputStream(content.getBytes("UTF-8"));
    }
}
