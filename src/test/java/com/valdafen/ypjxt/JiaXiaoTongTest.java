/*
 * Robolectric tests of JiaXiaoTong's launch, update download, cache clearing and foreground check,
 * plus helpers the plugin tests import statically. server builds a JxtServer with a temporary
 * download file, launch starts the activity with an update URL, waitFor polls a condition and
 * waitForUpdateManager waits out UpdateManager's background work. A test that makes a server keeps
 * it in the server field, so @After stops it.
 */
package com.valdafen.ypjxt;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PowerManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.JxtServer;

@RunWith(RobolectricTestRunner.class)
public class JiaXiaoTongTest {
    /**
     * Served as the download and compared with what the installer gets; being not JSON, it also
     * makes a poll of /app.apk fail at parsing.
     */
    public static final byte[] APK = "not json".getBytes();
    private JxtServer server;

    /** The stand-in, with a poll interval of 100 ms, offering versionCode and an "APK" that is not JSON. */
    public static JxtServer server(int versionCode) throws Exception {
        File apk = File.createTempFile("ypjxt", ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), APK);
        // Port 0 takes any free port and 100 is the timeout the server reports in polls;
        // versionName is "1.2" for versionCode 2.
        return new JxtServer(0, 100, versionCode, "1." + versionCode, "新功能", apk.getPath());
    }

    /** Starts the app as the launcher does, its update check pointed at updateUrl. */
    public static JiaXiaoTong launch(String updateUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JiaXiaoTong.class);
        // setup() runs the activity through create, start and resume, so the launch's update check
        // has already begun when this returns.
        return Robolectric.buildActivity(JiaXiaoTong.class, intent.putExtra("UpdateUrl", updateUrl)).setup().get();
    }

    /** Waits, at most 10 s, until done holds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms; a timeout does not fail here, the caller's next assertion does.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    /** Waits until UpdateManager's threads have ended, then runs what they posted to the main thread. */
    public static void waitForUpdateManager() throws InterruptedException {
        // Both UpdateManager threads carry that name, so none being alive means the request or
        // download is over.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("UpdateManager")));
        // Their results come through runOnUiThread, and Robolectric's main looper holds them until
        // idled, so dialogs, toasts and the installer intent appear only after this.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void launchLoadsThePageAndOffersOnlyANewerVersion() throws Exception {
        CookieManager.getInstance().setCookie("http://127.0.0.1", "session=1");
        // session=1 has no expiry and kept=2 has one; after launch only kept=2 is left.
        CookieManager.getInstance().setCookie("http://127.0.0.1", "kept=2; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
        server = server(1);
        JiaXiaoTong activity = launch("http://127.0.0.1:" + server.port() + "/update");
        assertEquals("kept=2", CookieManager.getInstance().getCookie("http://127.0.0.1"));
        WebView page = activity.findViewById(100);
        assertEquals("file:///android_asset/www/login.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(activity.getFilesDir() + "/webcache", page.getSettings().getDatabasePath());
        activity.getAssets().open("www/login.html").close();
        activity.getAssets().open("www/cordova.js").close();
        waitForUpdateManager();
        // versionCode 1 is not newer than the app's, so no dialog; with 2, below, one shows.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        server.stop();

        server = server(2);
        launch("http://127.0.0.1:" + server.port() + "/update");
        waitForUpdateManager();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("新功能", shadowOf(dialog).getMessage());
    }

    @Test
    public void downloadEndsInTheInstallerWithTheServedFile() throws Exception {
        server = server(2);
        JiaXiaoTong activity = launch("http://127.0.0.1:" + server.port() + "/update");
        waitForUpdateManager();
        // The positive button starts downloadApk; the second wait covers the download thread and
        // its posted install.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForUpdateManager();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(APK, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void clearWebViewCacheDeletesBothCacheFoldersWithAllTheyHold() throws Exception {
        JiaXiaoTong activity = launch("http://127.0.0.1:1/update");
        File webcache = new File(activity.getFilesDir(), "webcache/sub");
        File webviewCache = new File(activity.getCacheDir(), "webviewCache/sub");
        for (File dir : new File[] {webcache, webviewCache}) {
            dir.mkdirs();
            new File(dir, "a").createNewFile();
            // Files at both depths, so the deletion has to recurse into subfolders.
            new File(dir.getParentFile(), "b").createNewFile();
        }
        activity.clearWebViewCache();
        assertFalse(webcache.getParentFile().exists());
        assertFalse(webviewCache.getParentFile().exists());
    }

    @Test
    public void inFrontOnlyWithTheScreenOnAndItsActivityOnTop() {
        JiaXiaoTong activity = launch("http://127.0.0.1:1/update");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, JiaXiaoTong.class);
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        // In front takes both an interactive screen, the default here, and JiaXiaoTong as the top
        // task's activity; each case below drops one.
        assertTrue(activity.isRunningForeground());
        shadowOf(activity.getSystemService(PowerManager.class)).setIsInteractive(false);
        assertFalse(activity.isRunningForeground());
        shadowOf(activity.getSystemService(PowerManager.class)).setIsInteractive(true);
        task.topActivity = new ComponentName("com.other", "com.other.Main");
        assertFalse(activity.isRunningForeground());
    }
}
