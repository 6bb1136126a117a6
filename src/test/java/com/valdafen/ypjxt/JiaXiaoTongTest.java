package com.valdafen.ypjxt;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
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
    private JxtServer server;

    /** The stand-in, offering version code versionCode of the app with apk's bytes. */
    public static JxtServer server(int versionCode, byte[] apk) throws Exception {
        File file = File.createTempFile("ypjxt", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), apk);
        return new JxtServer(0, 100, versionCode, "1." + versionCode, "新功能", file.getPath());
    }

    /** Starts the app as the launcher does, its update check pointed at updateUrl. */
    public static JiaXiaoTong launch(String updateUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JiaXiaoTong.class);
        return Robolectric.buildActivity(JiaXiaoTong.class, intent.putExtra("UpdateUrl", updateUrl)).setup().get();
    }

    /** Waits, at most 10 s, until done holds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    /** Waits until another thread posts to the main thread, then runs what was posted. */
    public static void waitForMain() throws InterruptedException {
        waitFor(() -> !shadowOf(getMainLooper()).isIdle());
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launchLoadsThePageAndOffersOnlyANewerVersion() throws Exception {
        server = server(1, new byte[0]);
        JiaXiaoTong activity = launch("http://127.0.0.1:" + server.port() + "/update");
        WebView page = activity.findViewById(100);
        assertEquals("file:///android_asset/www/login.html", shadowOf(page).getLastLoadedUrl());
        activity.getAssets().open("www/login.html").close();
        activity.getAssets().open("www/cordova.js").close();
        waitForMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        server.stop();

        server = server(2, new byte[0]);
        launch("http://127.0.0.1:" + server.port() + "/update");
        waitForMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("新功能", shadowOf(dialog).getMessage());
    }

    @Test
    public void downloadEndsInTheInstallerWithTheServedFile() throws Exception {
        byte[] apk = new byte[50000];
        apk[49999] = 7;
        server = server(2, apk);
        JiaXiaoTong activity = launch("http://127.0.0.1:" + server.port() + "/update");
        waitForMain();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = null;
        for (int i = 0; i < 50 && install == null; i++) {
            waitForMain();
            install = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }
}
