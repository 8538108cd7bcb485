/*
 * Drives the splash screen's consent dialog and the two policy pages through Robolectric. The
 * tests check the dialog's text, permission list and link spans, and that declining stores nothing
 * and closes the splash. They check that accepting stores consent and starts MainActivity and then
 * MainService. They also check that the pages load their addresses, switch to the offline panel on
 * a main-frame error and reload on retry. Consent lives in the "base" shared preferences under
 * privacydialog and is read from there directly.
 */
package com.ralvinia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralvinia.calculator.activity.MainActivity;
import com.ralvinia.calculator.activity.SplashActivity;
import com.ralvinia.calculator.logic.HelperHolder;
import com.ralvinia.calculator.service.MainService;
import com.ralvinia.commonlib.AgreementActivity;
import com.ralvinia.commonlib.PrivacyActivity;
import com.ralvinia.commonlib.PrivacyPolicy;
import com.ralvinia.commonlib.device.ParamMap;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2 and 3: the splash's consent dialog and the policy / agreement pages its links open. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Closes the databases the app opened so that the next test opens them afresh.
        Support.closeDatabases();
    }

    private static SplashActivity startSplash() {
        // setup runs create, start and resume, after which the splash has shown its dialog if
        // consent is missing.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** The link span laid exactly over the title in the dialog's text. */
    private static ClickableSpan span(TextView content, String title) {
        Spanned text = (Spanned) content.getText();
        int start = text.toString().indexOf(title);
        // getSpans over the empty range at start returns every span touching that point, including
        // spans that only end there, so the bounds are then compared exactly.
        for (ClickableSpan span : text.getSpans(start, start, ClickableSpan.class)) {
            if (text.getSpanStart(span) == start && text.getSpanEnd(span) == start + title.length()) {
                return span;
            }
        }
        throw new AssertionError("no span over " + title + " in " + text);
    }

    private String consent() {
        // Empty until consent is given; accepting stores "1".
        return app.getSharedPreferences("base", Context.MODE_PRIVATE).getString("privacydialog", "");
    }

    @Test
    public void dialogShowsConsentAndCancelClosesSplash() {
        SplashActivity splash = startSplash();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.privacy_title), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        TextView content = dialog.findViewById(R.id.tv_content);
        String text = content.getText().toString();
        assertTrue(text, text.startsWith("感谢您使用计算器！"));
        for (String permission : app.getResources().getStringArray(R.array.permisions)) {
            // Every entry of the permission array appears in the text, prefixed with the ・ mark.
            assertTrue(text, text.contains("・" + permission));
        }
        // Both link titles must carry a span over exactly their text, or span throws.
        span(content, "《计算器隐私政策》");
        span(content, "《计算器服务协议》");

        // Declining finishes the splash, closes the dialog, leaves the preference empty and starts
        // no activity.
        dialog.findViewById(R.id.btn_no).performClick();
        assertTrue(splash.isFinishing());
        assertFalse(dialog.isShowing());
        assertEquals("", consent());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void acceptStoresConsentAndLaterStartsSkipTheDialog() {
        startSplash();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_yes).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("1", consent());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The service start is posted to the main thread, so the looper is run before looking for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        SplashActivity again = startSplash();
        // There is still only one shown dialog: with consent stored, the second splash goes
        // straight on to MainActivity.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksOpenPagesThatShowOfflineViewAndRetry() {
        startSplash();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tv_content);
        // Clicking the span starts the page activity, which is then built from that very intent.
        span(content, "《计算器隐私政策》").onClick(content);
        Intent intent = shadowOf(app).getNextStartedActivity();
        WebView web = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get().findViewById(R.id.web_view);
        assertEquals("https://apk.vendor.example/com.ralvinia.calculator/privacy.html", shadowOf(web).getLastLoadedUrl());

        span(content, "《计算器服务协议》").onClick(content);
        intent = shadowOf(app).getNextStartedActivity();
        AgreementActivity page = Robolectric.buildActivity(AgreementActivity.class, intent).setup().get();
        web = page.findViewById(R.id.web_view);
        View offline = page.findViewById(R.id.ll_no_wifi);
        assertEquals("https://apk.vendor.example/com.ralvinia.calculator/agreement.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, offline.getVisibility());

        // The client that the page installed is fetched and called directly to fake a load
        // failure.
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // A sub-resource error leaves the page on screen. Only the main-frame error switches to
        // the offline panel.
        client.onReceivedError(web, request(false), error);
        assertEquals(View.VISIBLE, web.getVisibility());
        client.onReceivedError(web, request(true), error);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, offline.getVisibility());

        web.loadUrl("about:blank"); // so the page address seen below comes from the retry
        // Retry must show the page, hide the panel and load the agreement address again.
        page.findViewById(R.id.tv_retry).performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals("https://apk.vendor.example/com.ralvinia.calculator/agreement.html", shadowOf(web).getLastLoadedUrl());

        // A config with a version and a developer id gives the pages their suffixes.
        ParamMap config = HelperHolder.Companion.buildParams();
        // versionid 2 and developerid 5 give each page the _v2_5 suffix before .html.
        config.put("versionid", 2);
        config.put("developerid", 5);
        PrivacyPolicy.helper.openPrivacyPage(config);
        web = Robolectric.buildActivity(PrivacyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get().findViewById(R.id.web_view);
        assertEquals("https://apk.vendor.example/com.ralvinia.calculator/privacy_v2_5.html", shadowOf(web).getLastLoadedUrl());
        PrivacyPolicy.helper.openAgreementPage(config);
        web = Robolectric.buildActivity(AgreementActivity.class, shadowOf(app).getNextStartedActivity()).setup().get().findViewById(R.id.web_view);
        assertEquals("https://apk.vendor.example/com.ralvinia.calculator/agreement_v2_5.html", shadowOf(web).getLastLoadedUrl());
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // Every method call on the proxy returns the flag. That is enough for an isForMainFrame
        // check, but a call expecting another type would fail.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }
}
