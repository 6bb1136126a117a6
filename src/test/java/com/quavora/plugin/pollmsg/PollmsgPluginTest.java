/*
 * Drives the Pollmsg plugin of a launched JiaXiaoTong the way its page does: each call goes
 * through the WebView's CordovaBridge with the prompt protocol, and answers are read back from its
 * queue with gap_poll. Setup starts a JxtServer offering versionCode 1, launches the app against
 * it, lets the launch's update check finish and turns the screen off so the app does not count as
 * in front. Poll tests post texts to the server and watch the shadow NotificationManager, where
 * the plugin's notices use id 1.
 */
package com.quavora.plugin.pollmsg;

import static com.valdafen.ypjxt.JiaXiaoTongTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.PowerManager;

import com.valdafen.ypjxt.JiaXiaoTong;
import com.valdafen.ypjxt.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.JxtServer;

/** The page's calls, made through the launched app's Cordova bridge as cordova.js makes them. */
@RunWith(RobolectricTestRunner.class)
public class PollmsgPluginTest {
    private JxtServer server;
    private String base;
    private JiaXiaoTong activity;
    private NotificationManager notices;

    @Before
    public void launchInTheBackground() throws Exception {
        server = server(1);
        base = "http://127.0.0.1:" + server.port();
        activity = launch(base + "/update");
        // Lets the launch's update check end here, so its result cannot show up inside a later
        // test.
        waitForUpdateManager();
        shadowOf(activity.getSystemService(PowerManager.class)).setIsInteractive(false);
        notices = activity.getSystemService(NotificationManager.class);
    }

    @After
    public void stopServer() throws Exception {
        // Polling stops before the server does, so no loop is still requesting when the port
        // closes.
        stop();
        server.stop();
    }

    /** Stops polling and waits out the loop's last 100 ms sleep. */
    private void stop() throws Exception {
        call("stop", "[]");
        Thread.sleep(300);
    }

    private String bridge(String message, String prompt) throws Exception {
        Field field = CordovaWebView.class.getDeclaredField("bridge");
        field.setAccessible(true);
        // The CordovaWebView is the view with id 100; its bridge field is private, hence
        // reflection.
        CordovaBridge bridge = (CordovaBridge) field.get(activity.findViewById(100));
        String page = "file:///android_asset/www/login.html";
        // gap_init from the loaded page returns the bridge secret, which fills the %s of prompt;
        // every gap: and gap_poll: prompt must carry it.
        return bridge.promptOnJsPrompt(page, message, String.format(prompt, bridge.promptOnJsPrompt(page, "", "gap_init:0")));
    }

    /** Calls action with the JSON args; the answer's callback id is the action. */
    private String call(String action, String args) throws Exception {
        // Answers use Cordova's queue encoding: S or F, a keep-callback digit, the status, the
        // callback id, then the payload with s for a string. So "S01 nativeAction ssuccess" is OK
        // with "success", F09 is ERROR, F07 INVALID_ACTION and F08 JSON_EXCEPTION.
        return bridge(args, "gap:[%s,\"Pollmsg\",\"" + action + "\",\"" + action + "\"]");
    }

    /** The answers queued for the page, collected until one holds text. */
    private String awaitAnswer(String text) throws Exception {
        StringBuilder answers = new StringBuilder();
        // At most 200 polls 50 ms apart, about 10 s; what arrived is returned even if text never
        // came.
        for (int i = 0; i < 200 && answers.indexOf(text) < 0; i++) {
            Thread.sleep(50);
            answers.append(bridge("", "gap_poll:%s"));
        }
        return answers.toString();
    }

    private PollmsgPlugin plugin() {
        return (PollmsgPlugin) ((CordovaWebView) activity.findViewById(100)).pluginManager.getPlugin("Pollmsg");
    }

    private void post(String path, String text) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
    }

    private Notification latest() {
        // Every notice uses id 1, so this is the one posted last.
        return shadowOf(notices).getNotification(1);
    }

    private String latestText() {
        return latest().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void answersNativeActionAndRefusesWhatItDoesNotKnow() throws Exception {
        assertTrue(call("nativeAction", "[\"success\"]").endsWith("S01 nativeAction ssuccess"));
        assertTrue(call("nativeAction", "[\"other\"]").endsWith("F09 nativeAction sInvalid parameter"));
        assertTrue(call("unknown", "[]").contains("F07 unknown"));
        assertTrue(call("user", "[{\"name\":\"x\"}]").contains("F08 user"));
    }

    @Test
    public void pollsInTheBackgroundForNewMaxIdsUntilStopped() throws Exception {
        String poll = base + "/poll?t=1";
        post("/message?authId=7", "明天开家长会");
        call("user", "[{\"id\":7}]");
        // The assert right after shows startPoll polls on this thread: the server answers flag 1,
        // maxid 1 and this text, so the notice is there at once.
        plugin().startPoll("7", poll);
        assertEquals("明天开家长会", latestText());
        notices.cancelAll();
        // The same maxid 1 a second time raises no notice.
        plugin().startPoll("7", poll);
        assertEquals(0, shadowOf(notices).size());

        call("user", "[{\"id\":-1}]");
        call("start", "[\"" + base + "/none?t=1\"]");
        call("user", "[{\"id\":7}]");
        call("start", "[\"" + poll + "\"]");
        // Only maxPartyId changes, from 0 to 1, and content becomes this text, which the notice
        // then shows.
        post("/party?authId=7", "运动会通知");
        waitFor(() -> shadowOf(notices).size() > 0);
        assertEquals("运动会通知", latestText());

        call("stop", "[]");
        // After stop, the new loop polls /none, which the server answers with 404, so the message
        // posted below is never fetched; the 300 ms lets the old loop end first.
        call("start", "[\"" + base + "/none?t=1\"]");
        Thread.sleep(300);
        notices.cancelAll();
        post("/message?authId=7", "新消息");
        Thread.sleep(500);
        assertEquals(0, shadowOf(notices).size());
    }

    @Test
    public void pollErrorsReachTheStartCallback() throws Exception {
        call("user", "[{\"id\":7}]");
        plugin().startPoll("7", base + "/poll?t=1");
        // Nothing listens on port 1, so the connection fails and the plugin's error text reaches
        // the start callback later, from its loop, hence awaitAnswer.
        call("start", "[\"http://127.0.0.1:1/poll?t=1\"]");
        assertTrue(awaitAnswer("Excetpin").contains("F09 start sExcetpin httpParams"));
        stop();
        // /app.apk serves the not-JSON bytes, so this poll fails at parsing instead.
        call("start", "[\"" + base + "/app.apk?t=1\"]");
        assertTrue(awaitAnswer("Excetpin").contains("F09 start sExcetpin reader.closenot json"));
    }

    @Test
    public void eachPollClosesItsConnection() throws Exception {
        PollmsgPlugin plugin = plugin();
        try (ServerSocket listener = new ServerSocket(0)) {
            new Thread(() -> plugin.startPoll("7", "http://127.0.0.1:" + listener.getLocalPort() + "/poll?t=1")).start();
            Socket socket = listener.accept();
            socket.setSoTimeout(3000);
            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Skips the request line and headers up to the blank line.
            while (!request.readLine().isEmpty()) {
            }
            // flag and partyFlag 0 leave nothing to notify.
            String body = "{\"flag\":0,\"partyFlag\":0,\"timeout\":0}";
            socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
            // null means the plugin closed the socket; had it kept it open, readLine would wait
            // the 3 s and throw SocketTimeoutException.
            assertNull(request.readLine());
        }
    }

    @Test
    public void notifyFlagSetsTheNextNotices() throws Exception {
        // 3 gives sound, vibration and lights; 0 leaves lights alone, as the asserts below show.
        call("notifyflag", "[3]");
        activity.notifyEvent("a");
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS,
                latest().defaults);
        assertEquals(R.drawable.icon, latest().icon);
        assertEquals(JiaXiaoTong.class.getName(),
                shadowOf(latest().contentIntent).getSavedIntent().getComponent().getClassName());
        call("notifyflag", "[0]");
        activity.notifyEvent("b");
        assertEquals(Notification.DEFAULT_LIGHTS, latest().defaults);
    }

    @Test
    public void updateTellsTheUserUpToDateOrFailed() throws Exception {
        call("update", "[]");
        waitForUpdateManager();
        // The server offers versionCode 1, no newer than the app, and a check asked for through
        // the page shows the up-to-date toast.
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        server.stop();
        call("update", "[]");
        waitForUpdateManager();
        // With the server stopped, the request fails and the failure toast shows.
        assertEquals("检查更新失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitFinishesTheActivity() throws Exception {
        call("exit", "[]");
        assertTrue(activity.isFinishing());
    }
}
