/*
 * Exercises the me tab and the shared feedback and ICP screens against a local stub server that
 * keeps what it receives. openMeTab opens the tab and waits for both list rows before a test
 * touches them. Each new screen is reached by reading the next started intent from the launching
 * activity's shadow and building that activity from it. Feedback is checked end to end: the submit
 * button follows the text, the stub sees the request body, and the success screen appears; the
 * failure path runs with the stub stopped.
 */
package com.ralvinia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvinia.calculator.activity.MainActivity;
import com.ralvinia.commonlib.FeedBackActivity;
import com.ralvinia.commonlib.FeedBackSuccessActivity;
import com.ralvinia.commonlib.ICPActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Jobs 11 and 12: the me tab's list and ICP entry, and the feedback form. */
@RunWith(RobolectricTestRunner.class)
public class MeFeedbackTest {
    @Before
    public void setUp() throws Exception {
        // The me tab and the feedback form both reach this stub on its default port, and consent
        // is recorded before any activity starts.
        StubServer.start(StubServer.DEFAULT_PORT);
        Support.giveConsent();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including the one that stops the stub.
        StubServer.start(StubServer.DEFAULT_PORT);
        Support.closeDatabases();
    }

    private static MainActivity openMeTab() throws Exception {
        MainActivity main = Support.openTab(R.id.tv_me);
        ListView list = main.findViewById(R.id.lv_list_common);
        // The rows may not be laid out at once, so the method waits for exactly two children;
        // otherwise getChildAt(0) or getChildAt(1) could return null in the tests.
        Support.await(() -> list.getChildCount() == 2);
        return main;
    }

    @Test
    public void meListShowsItemsAndIcpEntryOpensItsPage() throws Exception {
        MainActivity main = openMeTab();
        ListView list = main.findViewById(R.id.lv_list_common);
        View feedback = list.getChildAt(0);
        View version = list.getChildAt(1);
        assertEquals("意见反馈", ((TextView) feedback.findViewById(R.id.tv_title)).getText().toString());
        // The feedback row leads to another screen, so it shows the arrow and hides the
        // explanation text; the version row does the reverse and shows the version name.
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.iv_more).getVisibility());
        assertEquals(View.GONE, feedback.findViewById(R.id.tv_exp).getVisibility());
        assertEquals("版本号", ((TextView) version.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, version.findViewById(R.id.iv_more).getVisibility());
        assertEquals("1.0.0", ((TextView) version.findViewById(R.id.tv_exp)).getText().toString());

        main.findViewById(R.id.ll_icp).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ICPActivity.class.getName(), intent.getComponent().getClassName());
        ICPActivity icp = Robolectric.buildActivity(ICPActivity.class, intent).setup().get();
        assertEquals(main.getString(R.string.icp_value),
                ((TextView) icp.findViewById(com.ralvinia.commonlib.CommonIds.titleView)).getText().toString());
        WebView web = icp.findViewById(com.ralvinia.commonlib.CommonIds.webView);
        // The shadow records the last URL the WebView was asked to load, so the test needs no
        // network to check the page.
        assertEquals("https://beian.miit.gov.cn/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void feedbackIsSentAndSuccessScreenClosesItself() throws Exception {
        MainActivity main = openMeTab();
        ((ListView) main.findViewById(R.id.lv_list_common)).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedBackActivity.class.getName(), intent.getComponent().getClassName());
        FeedBackActivity form = Robolectric.buildActivity(FeedBackActivity.class, intent).setup().get();
        EditText text = form.findViewById(com.ralvinia.commonlib.R.id.et_content);
        Button submit = form.findViewById(com.ralvinia.commonlib.R.id.btn_submit);
        // Submit follows the text: it is disabled when the field is empty, enabled once there is
        // any text, and disabled again after the field is cleared.
        assertFalse(submit.isEnabled());
        text.setText("计算器很好用");
        assertTrue(submit.isEnabled());
        text.setText("");
        assertFalse(submit.isEnabled());

        text.setText("计算器很好用");
        submit.performClick();
        // Submit is disabled as soon as it is clicked, before the stub has answered.
        assertFalse(submit.isEnabled());
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still read it.
        Support.await(() -> shadowOf(form).peekNextStartedActivity() != null);
        // The feedback request is the first received entry that starts with "feedback ". It must
        // hold the typed text and a versionname field set to 1.0.0.
        String sent = StubServer.received().stream().filter(s -> s.startsWith("feedback ")).findFirst().get();
        assertTrue(sent, sent.contains("计算器很好用") && sent.contains("versionname") && sent.contains("1.0.0"));
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(FeedBackSuccessActivity.class.getName(), next.getComponent().getClassName());
        Activity success = Robolectric.buildActivity(FeedBackSuccessActivity.class, next).setup().get();
        long shown = System.currentTimeMillis();
        // Once the success screen is up, the form clears its text and enables submit again.
        Support.await(() -> text.getText().length() == 0 && submit.isEnabled());
        assertFalse(success.isFinishing());
        // The success screen closes on its own, and the 2900 ms lower bound shows it waited rather
        // than finishing at once.
        Support.await(success::isFinishing);
        assertTrue(System.currentTimeMillis() - shown >= 2900);
    }

    @Test
    public void failedSubmitToastsAndEnablesSubmitAgain() throws Exception {
        // Built without an intent because only the form's own handling is under test here.
        FeedBackActivity form = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        EditText text = form.findViewById(com.ralvinia.commonlib.R.id.et_content);
        Button submit = form.findViewById(com.ralvinia.commonlib.R.id.btn_submit);
        // With the stub stopped the submit fails, and the form must toast, enable submit again,
        // keep the typed text and start no activity.
        StubServer.stop();
        text.setText("离线反馈");
        submit.performClick();
        Support.await(submit::isEnabled);
        assertEquals(form.getString(com.ralvinia.commonlib.R.string.common_feedback_submit_error),
                ShadowToast.getTextOfLatestToast());
        assertEquals("离线反馈", text.getText().toString());
        assertEquals(null, shadowOf(form).getNextStartedActivity());
    }
}
