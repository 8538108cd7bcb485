/*
 * Runs the privacy and permission gate at launch and then forwards to MainActivity. onCreate
 * builds a chain of callbacks: LaunchWhenReady is wrapped in a ProceedCallback, which is wrapped
 * in a PermissionCallback and passed to PrivacyPolicy.checkPrivacy together with FinishOnDenied.
 * When the outer callback runs, services start first, and the splash then opens MainActivity only
 * if privacy is accepted at that moment.
 */
package com.ralvinia.calculator.activity;

import com.ralvinia.calculator.ViewIds;
import app.common.AppUtils;
import app.common.Json;
import app.common.ViewUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.ralvinia.calculator.R;
import com.ralvinia.calculator.logic.HelperHolder;
import com.ralvinia.commonlib.PrivacyPolicy;

import java.util.HashMap;

public final class SplashActivity extends Activity {
    private final void checkPermissions(final Function1<? super Json, Unit> callback) {
        Context appContext = AppUtils.helpers.getAppContext();
        if (appContext == null) {
            // Throws a NullPointerException when no app context has been attached, instead of
            // failing later on getResources.
            Intrinsics.throwNpe();
        }

        // The permission names come from a string array resource and are passed unchanged to the
        // privacy check.
        String[] permissions = appContext.getResources().getStringArray(R.array.permisions);

        // Closes the splash screen when the permissions are refused
        final class FinishOnDenied extends Lambda implements Function0 {
            FinishOnDenied() {
                super(0);
            }

            @Override
            public Object invoke() {
                this.finishSplash();
                return Unit.INSTANCE;
            }

            public final void finishSplash() {
                SplashActivity.this.finish();
            }
        }

        // When checkPrivacy invokes the PermissionCallback, it runs the given one-argument
        // callback with a new Json.
        PrivacyPolicy.helper.checkPrivacy(this, HelperHolder.Companion.buildParams(), permissions, new PermissionCallback(callback), new FinishOnDenied());
    }

    private final void requestPermissions(final Function0<Unit> callback) {
        // Wraps the plain callback so that services are started before it runs.
        this.checkPermissions(new ProceedCallback(callback));
    }

    private final void launchMain() {
        Intent intent = new Intent(this, MainActivity.class);
        this.startActivity(intent);
        // Finishing after starting MainActivity removes the splash from the back stack, so
        // pressing back from the main screen does not return here.
        this.finish();
    }

    private final void launchIfReady() {
        // Acceptance is checked again at launch time; if it is not accepted, the splash stays open
        // and nothing is started.
        boolean accepted = PrivacyPolicy.helper.isPrivacyAccepted();
        if (accepted) {
            this.launchMain();
        }

    }

    private final void setupStatusBar() {
        ViewUtils.Companion viewUtils = ViewUtils.instance;
        LinearLayout mainLayout = (LinearLayout) this.findCachedView(ViewIds.mainLayout);
        // Mask 8 leaves the last parameter at its default value
        ViewUtils.Companion.applyStatusBarPaddingDefault(viewUtils, this, mainLayout, AppUtils.helpers.getColor(R.color.white), false, 8, null);
    }

    public static final void proceed(SplashActivity activity) {
        // Static entry point, so the local LaunchWhenReady class can run the launch check on the
        // given activity.
        activity.launchIfReady();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash);
        // Runs after setContentView so that the main layout exists when the padding is applied.
        this.setupStatusBar();

        final class LaunchWhenReady extends Lambda implements Function0 {
            LaunchWhenReady() {
                super(0);
            }

            @Override
            public Object invoke() {
                this.launch();
                return Unit.INSTANCE;
            }

            public final void launch() {
                proceed(SplashActivity.this);
            }
        }

        this.requestPermissions(new LaunchWhenReady());
    }

    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    private HashMap viewCache;
}
