/*
 * Boots the app under Robolectric against the local stub server and prints the consent dialog's
 * title, message and two button labels, giving a quick view of the first screen without a device.
 * It asserts nothing. It fails only if the launch throws, or if no dialog with those views was
 * shown.
 */
package com.ralvinia.calculator;

import android.app.Dialog;
import android.widget.TextView;

import com.ralvinia.calculator.activity.SplashActivity;

import stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android does, from its manifest (MainApplication, then the launcher
 * SplashActivity), with the stub services running, and prints what the first screen shows.
 * Run: mvn test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        // The stub runs for the whole launch and is stopped in finally, so its port is free for
        // the next test even if the launch throws.
        StubServer.start(StubServer.DEFAULT_PORT);
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            // The most recently shown dialog is taken to be the consent dialog that setup
            // displays.
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("== " + ((TextView) dialog.findViewById(com.ralvinia.commonlib.CommonIds.tvTitle)).getText());
            System.out.println(((TextView) dialog.findViewById(com.ralvinia.commonlib.CommonIds.tvContent)).getText());
            System.out.println("[" + ((TextView) dialog.findViewById(com.ralvinia.commonlib.CommonIds.btnNo)).getText() + "] ["
                    + ((TextView) dialog.findViewById(com.ralvinia.commonlib.CommonIds.btnYes)).getText() + "]");
        } finally {
            StubServer.stop();
        }
    }
}
