/*
 * Runs the app once with no UpdateUrl extra, so its update check goes to config.xml's address, and
 * prints the loaded page and any update dialog that was offered.
 */
package com.valdafen.ypjxt;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: runs the app in Robolectric, its Android host here, with config.xml's UpdateUrl (the
 * stand-in on port 8088). Not in the default test run: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        JiaXiaoTong activity = Robolectric.buildActivity(JiaXiaoTong.class).setup().get();
        System.out.println("Page: " + shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
        // The check's thread must end and its posted result run before the dialog can be read.
        JiaXiaoTongTest.waitForUpdateManager();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(dialog == null ? "Update check: no dialog"
                : "Update dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
    }
}
