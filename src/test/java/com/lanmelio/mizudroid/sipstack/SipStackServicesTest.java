/*
 * Runs the SDK's service calls through SipStack under Robolectric: file storage and logging,
 * remote files and sign-up at the provider HTTP server, TLS registration and HTTPS, capability
 * requests, network loss and return, push tokens, account queries and the rating prompt. Each test
 * first calls registered(), which starts the stack and optionally registers one account, and the
 * @After method stops whatever a test created. Asynchronous results arrive as comma-separated
 * notification lines. Tests drain old lines with API_GetNotifications and then poll for the
 * expected line with SipStackTest.waitUntil. The TLS test brings up its own registrar and HTTPS
 * server from testContext() instead of using the shared servers.
 */
package com.lanmelio.mizudroid.sipstack;

import static com.lanmelio.mizudroid.sipstack.SipStackTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import lib.core.AppCore;
import shared.voip.SipMessage;
import shared.voip.WebPhone;

/**
 * The SDK's services through SipStack: files and logs, keep-alive, capability request,
 * network watch, push, checks and queries; against the test SIP server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class SipStackServicesTest {
    /**
     * Set by registered() and stopped after each test. It is assigned before the start-up asserts,
     * so a stack that fails to start is still stopped.
     */
    SipStack stack;
    /**
     * Only the capability test creates this second phone; it stays null elsewhere.
     */
    WebPhone peer;

    SipStack registered(String user) throws Exception {
        // The application context goes into AppCore before the stack is obtained and initialised,
        // so engine code reading AppCore sees Robolectric's application.
        AppCore.getInstance().context = RuntimeEnvironment.getApplication();
        stack = SipStack.GetObj();
        assertTrue(stack.API_Init(RuntimeEnvironment.getApplication()));
        assertTrue(stack.API_Start());
        if (user != null) assertTrue(stack.API_Register("127.0.0.1", user, "", "secret" + user, "", true));
        return stack;
    }

    /**
     * The peer is stopped before the stack, and both are null-checked because most tests never
     * create a peer.
     */
    @After
    public void stop() {
        if (peer != null) peer.stopEngine(0, true);
        if (stack != null) stack.API_Stop(true, false, 0);
    }

    @Test
    public void fileIsSavedAndLoadedAndTheLogIsWritten() throws Exception {
        registered(null);
        // A relative name is saved under the stack's work directory, which the isFile check on the
        // next lines confirms.
        assertTrue(stack.API_SaveFile("first line\nsecond", "notes/a.txt"));
        assertEquals("first line\nsecond", stack.API_LoadFile("notes/a.txt"));
        assertTrue(new File(stack.API_GetWorkdir() + "notes/a.txt").isFile());
        // API_SaveFileRaw takes the name first and the content second, the reverse of
        // API_SaveFile.
        assertTrue(stack.API_SaveFileRaw("raw.txt", "raw"));
        // API_LoadFile also accepts a full path, here the work directory joined with the name.
        assertEquals("raw", stack.API_LoadFile(stack.API_GetWorkdir() + "raw.txt"));
        // A file that does not exist loads as an empty string rather than null or an exception.
        assertEquals("", stack.API_LoadFile("missing.txt"));
        assertTrue(stack.API_AddLog(1, "a line for the log file"));
        assertTrue(stack.API_LoadFile(stack.API_GetLogPath()).contains("a line for the log file"));
    }

    @Test
    public void remoteFileIsStoredAndReadBackThroughTheProviderStandIn() throws Exception {
        registered("1003");
        // The stack is pointed at the provider's /file service, which keeps files by user and name
        // for as long as the server runs.
        assertTrue(stack.API_SetParameter("remotefileurl", SipStackTest.providerUrl("/file")));
        // The content has leading and trailing spaces and a final newline, so the round trip shows
        // that nothing is trimmed.
        assertTrue(stack.API_SaveFileRemote("contacts.csv", " Ann,1001\nBob,1002 \n"));
        assertEquals(" Ann,1001\nBob,1002 \n", stack.API_LoadFileRemoteSync("contacts.csv"));
        // Notifications are drained first, so the wait below can only match a line produced by
        // this load.
        stack.API_GetNotifications();
        // The asynchronous load returns true at once and reports OK later as an APIRESULT line. It
        // also leaves a local copy, which API_LoadFile reads back.
        assertTrue(stack.API_LoadFileRemote("contacts.csv"));
        assertTrue(waitUntil(() -> stack.API_GetNotifications().contains("APIRESULT,-1,loadfileremote,contacts.csv,OK")));
        assertEquals(" Ann,1001\nBob,1002 \n", stack.API_LoadFile("contacts.csv"));

        // When the provider answers 404, the synchronous load gives an empty string, while the
        // asynchronous one still returns true and reports ERROR.
        assertEquals("", stack.API_LoadFileRemoteSync("missing.csv"));
        assertTrue(stack.API_LoadFileRemote("missing.csv"));
        assertTrue(waitUntil(() -> stack.API_GetNotifications().contains("APIRESULT,-1,loadfileremote,missing.csv,ERROR")));
    }

    @Test
    public void newUserSignsUpAtTheProviderStandIn() throws Exception {
        registered(null);
        // The provider keeps users across runs while it is up, so the name gets up to five digits
        // from nanoTime to avoid a "taken" reply from an earlier run.
        String user = "newbie" + System.nanoTime() % 100000;
        assertTrue(stack.API_SetParameter("new_user_reg_uri", SipStackTest.providerUrl("/signup?username=USERNAME")));
        assertTrue(stack.API_NewUser("username=" + user + "&password=secret99&email=new@example.com"));
        // The NEWUSER line carries the provider's text: "OK message:account <user> created".
        assertTrue(stack.API_GetNotifications().contains("NEWUSER,-1,OK message:account " + user + " created"));
        // A second sign-up with the same name fails, and the provider's "is taken" reason appears
        // in the notification.
        assertFalse(stack.API_NewUser("username=" + user + "&password=secret99"));
        assertTrue(stack.API_GetNotifications().contains("NEWUSER,-1,ERROR message:username " + user + " is taken"));
        // API_NumExists checks the user of the current credentials: true for the account just
        // signed up, false for one never created.
        assertTrue(stack.API_SetCredentials(user, "secret99", "127.0.0.1", "", ""));
        assertTrue(stack.API_NumExists());
        assertTrue(stack.API_SetCredentials("nobody", "secret99", "127.0.0.1", "", ""));
        assertFalse(stack.API_NumExists());
    }

    /** A TLS context with the test certificate of src/test/resources/tls-test.p12 (CN and address 127.0.0.1), trusting only it. */
    static SSLContext testContext() throws Exception {
        // A single PKCS12 key store feeds both the key manager and the trust manager, and its
        // store password is also used as the key password. With a null SecureRandom, the context
        // uses the platform default.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = SipStackServicesTest.class.getResourceAsStream("/tls-test.p12")) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    @Test
    public void tlsTransportAndHttpsUseTheAppsContextAndRefuseAnUntrustedServer() throws Exception {
        SSLContext trusted = testContext();
        // Port 0 lets the system pick a free port, which is read back with getLocalPort; the
        // backlog is 5.
        final SSLServerSocket registrar = (SSLServerSocket) trusted.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        final List<String> received = new CopyOnWriteArrayList<String>();
        new Thread(() -> {
            // The accept loop runs until the finally block closes the socket. A handshake or read
            // failure is recorded as "refused: ..." and the loop accepts again.
            while (!registrar.isClosed()) {
                try (Socket connection = registrar.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    StringBuilder head = new StringBuilder();
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        head.append(line).append("\r\n");
                        // Header lines accumulate until the blank line that ends a SIP head. Only
                        // then is the head stored and answered with a 200 OK built from the parsed
                        // request.
                        if (line.length() > 0) continue;
                        received.add(head.toString());
                        connection.getOutputStream().write(SipMessage.parse(head.toString()).createResponse(200, "OK").toString().getBytes("UTF-8"));
                        head.setLength(0);
                    }
                } catch (Exception e) {
                    received.add("refused: " + e);
                }
            }
        }).start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The HTTPS server shares the same context. Its handler declares exactly 6 bytes, the
        // length of "OK,tls".
        https.setHttpsConfigurator(new HttpsConfigurator(trusted));
        https.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("OK,tls".getBytes());
            exchange.close();
        });
        https.start();
        try {
            registered(null);
            stack.API_SetParameter("transport", "tls");
            String server = "127.0.0.1:" + registrar.getLocalPort(), page = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
            assertFalse(stack.API_Register(server, "1001", "", "secret1001", "", true));
            // The untrusted TLS attempt surfaces as the reason "503 Service Unavailable", not as a
            // certificate error.
            assertEquals("503 Service Unavailable", stack.API_GetRegFailReason(true));
            assertEquals("", stack.API_HTTPGet(page));

            assertTrue(stack.API_SetSSLContext(trusted));
            assertTrue(stack.API_Register(server, "1001", "", "secret1001", "", true));
            // The last head received is the successful REGISTER. Its Via line must name TLS, and
            // its Contact must carry transport=tls.
            assertTrue(received.get(received.size() - 1).startsWith("REGISTER sip:" + server + " SIP/2.0\r\nVia: SIP/2.0/TLS "));
            assertTrue(received.get(received.size() - 1).contains(";transport=tls>"));
            assertEquals(1, stack.API_IsEncrypted());
            assertEquals("OK,tls", stack.API_HTTPGet(page));
        } finally {
            // Closing the registrar makes accept() throw, which ends its thread. Stopping the
            // HTTPS server with delay 0 frees its port.
            registrar.close();
            https.stop(0);
        }
    }

    @Test
    public void capabilityRequestIsAnsweredByARegisteredPeer() throws Exception {
        // Both accounts register at the local SIP server: 1001 through the stack and 1002 through
        // a separate WebPhone engine, which answers the request.
        registered("1001");
        peer = new WebPhone(RuntimeEnvironment.getApplication(), null);
        assertTrue(peer.register("127.0.0.1", "1002", "", "secret1002", "", true));
        stack.API_GetNotifications();
        assertTrue(stack.API_CapabilityRequest("1002", "application/sdp"));
        // The capability reply arrives asynchronously as an APIRESULT line ending with the peer's
        // "200 OK".
        assertTrue(waitUntil(() -> stack.API_GetNotifications().contains("APIRESULT,-1,capabilityrequest,1002,200 OK")));
        // 1003 is not registered in this test, so the echo test returns text that begins with "404
        // Not Found, ".
        assertTrue(stack.API_TestEcho("1003").startsWith("404 Not Found, "));
        assertTrue(stack.API_Test());
        // The keep-alive is accepted both with an empty method and with "OPTIONS".
        assertTrue(stack.API_NATKeepAlive(""));
        assertTrue(stack.API_NATKeepAlive("OPTIONS"));
    }

    @Test
    public void networkLossAndReturnAreSeenAndTheAccountRegistersAgain() throws Exception {
        registered("1001");
        final WebPhone phone = stack.GetPhone();
        // The wait for network state 2 lets the phone settle before the network is taken away;
        // notifications are drained after it.
        assertTrue(waitUntil(() -> phone.networkState == 2));
        stack.API_GetNotifications();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original active network is saved so it can be restored later.
        NetworkInfo wifi = manager.getActiveNetworkInfo();
        // Robolectric's shadow replaces the active network with a disconnected Wi-Fi one, and
        // API_CheckConnection makes the stack notice the change.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        stack.API_CheckConnection();
        assertTrue(waitUntil(() -> stack.API_GetNotifications().contains("STATUS,-1,No network.")));
        assertFalse(stack.API_IsOnline());
        // Without a network, the stack reports itself offline, a speed of 0 and no registration.
        assertEquals(0, stack.API_GetNetworkSpeed());

        assertFalse(stack.API_IsRegistered());
        shadowOf(manager).setActiveNetworkInfo(wifi);
        // With the Wi-Fi network back, setting an SSID leads the account to register again, which
        // the REGISTER state 2 line confirms.
        assertTrue(stack.API_SetSSID("office"));
        assertTrue(waitUntil(() -> stack.API_GetNotifications().contains("REGISTER,-1,2,Registered")));
        assertTrue(stack.API_IsOnline());
        assertEquals(0, stack.API_ShouldReset());
        assertFalse(stack.API_ShouldResetBeforeCall());
    }

    @Test
    public void pushTokenGoesIntoTheRegisterContact() throws Exception {
        registered(null);
        // Log collection is turned on so API_GetLogs holds the REGISTER that was sent and the
        // Contact line can be checked.
        stack.API_SetParameter("logcollect", 1);
        assertEquals(0, stack.API_GetPushNotifications());
        assertTrue(stack.API_SetPushNotifications(1, "token42", "", ""));
        // With a token set, the extended push state reads 12. After a successful register it reads
        // 2, and after a register with a wrong password the extended call with true gives 23.
        assertEquals(12, stack.API_GetPushNotificationsEx(false));
        assertTrue(stack.API_Register("127.0.0.1", "1001", "", "secret1001", "", true));
        // The token is added to the Contact header as pn-provider=fcm;pn-prid=<token>, just before
        // the line end.
        assertTrue(stack.API_GetLogs().contains(">;pn-provider=fcm;pn-prid=token42\r\n"));
        assertEquals(2, stack.API_GetPushNotifications());
        assertEquals("push registered", SipSettings.pushStateToString(13));
        assertFalse(stack.API_Register("127.0.0.1", "1001", "", "wrong", "", true));
        assertEquals(23, stack.API_GetPushNotificationsEx(true));
    }

    @Test
    public void queriesDescribeTheEngineAndItsAccount() throws Exception {
        registered("1001");
        assertEquals("sip:1001@127.0.0.1", stack.API_GetMySIPURI(true));
        assertTrue(stack.API_GetAddress().startsWith("127.0.0.1:"));
        assertFalse(stack.API_ServerIsMizu());
        // Two calls return the same device ID, so the value stays stable within a run.
        assertEquals(stack.API_GetUDeviceID(), stack.API_GetUDeviceID());
        String hash = stack.API_GetConfigHash();
        // Changing registerinterval changes the configuration hash, so the hash tracks settings.
        stack.API_SetParameter("registerinterval", 120);
        assertFalse(hash.equals(stack.API_GetConfigHash()));
        assertEquals(0, stack.API_CanShowLicKeyUserInputEx());
    }

    @Test
    public void ratingIsAskedOnceAfterTenStarts() throws Exception {
        // registered() counts as the first start. The nine restarts bring the count to ten: no
        // prompt after one start, a prompt after ten, and none on the next call.
        registered(null);
        assertFalse(stack.API_NeedRatingRequest());
        for (int i = 0; i < 9; i++) stack.GetPhone().restart();
        assertTrue(stack.API_NeedRatingRequest());
        assertFalse(stack.API_NeedRatingRequest());
    }
}
