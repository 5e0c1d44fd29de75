package com.lanmelio.mizudroid.app;

import static com.lanmelio.mizudroid.sipstack.SipStackTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanmelio.mizudroid.sipstack.SipSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import lib.core.AccountInfo;
import lib.core.AppCore;

/** The contacts' phonebook upload from the contacts tab's menu to FTP and SFTP test servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class})
public class ContactsUploadTest {
    File dir;
    TabAct act;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("upload").toFile();
        ContactsTest.setUpContacts(true);
        ContactsTest.addContact("Jo Ann", "111", "sip:jo@127.0.0.1");
        ContactsTest.addContact("Kim", "222");
        AppCore.getInstance().saveSetting("sipusername", "1001"); // AccountInfo.username when TabAct starts
    }

    /** Uploads through the menu and returns the file the server received. */
    String upload(String url) throws Exception {
        SipSettings.contactSyncUrl = url; // mixed case user and password, as the server has them
        act = Robolectric.buildActivity(TabAct.class).setup().get();
        act.tabHost.setCurrentTabByTag("contacts");
        ContactsTest.idle();
        shadowOf(act).clickMenuItem(R.id.menu_contacts_sync);
        return received("1001.dat");
    }

    String received(String name) throws Exception {
        File file = new File(dir, name);
        assertTrue(waitUntil(() -> file.length() > 0));
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    static final String CSV = "Jo Ann,111,sip:jo@127.0.0.1,,,,,,\r\nKim,222,,,,,,,";

    @Test
    public void uploadsThePhonebookOverFtp() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("Sync");
        user.setPassword("PassWord");
        user.setHomeDirectory(dir.getPath());
        user.setAuthorities(List.of(new WritePermission()));
        userManager.save(user);
        factory.setUserManager(userManager);
        AtomicBoolean hold = new AtomicBoolean(false);
        CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
        factory.setFtplets(new HashMap<>(Map.of("hold", new DefaultFtplet() {
            @Override
            public FtpletResult onUploadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
                if (hold.getAndSet(false)) {
                    started.countDown();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                return super.onUploadStart(session, request);
            }
        })));
        FtpServer server = factory.createServer();
        server.start();
        try {
            int port = ((DefaultFtpServer) server).getListener("default").getPort();
            assertEquals(CSV, upload("ftp://Sync:PassWord@127.0.0.1:" + port + "/"));
            // an upload pressed while another runs (held by the server) is sent after it
            hold.set(true);
            shadowOf(act).clickMenuItem(R.id.menu_contacts_sync);
            assertTrue(started.await(10, TimeUnit.SECONDS));
            AccountInfo.username = "1002";
            shadowOf(act).clickMenuItem(R.id.menu_contacts_sync);
            release.countDown();
            assertEquals(CSV, received("1002.dat"));
        } finally {
            server.stop();
        }
    }

    /** An SFTP server on 127.0.0.1 for user Sync, password PassWord, with its files in dir. */
    public static SshServer sftpServer(File dir) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(dir, "hostkey").toPath()));
        server.setPasswordAuthenticator((name, password, session) -> name.equals("Sync") && password.equals("PassWord"));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(dir.toPath()));
        server.start();
        return server;
    }

    @Test
    public void uploadsThePhonebookOverSftp() throws Exception {
        SshServer server = sftpServer(dir);
        try {
            assertEquals(CSV, upload("sftp://Sync:PassWord@127.0.0.1:" + server.getPort() + "/"));
        } finally {
            server.stop();
        }
    }
}
