/*
 * The application entry point. onCreate attaches the app to shared helpers, and initialize then
 * stores the static instance, runs schema sync and migration, and starts services only if privacy
 * was already accepted. startServices sends a start broadcast, starts MainService, and subscribes
 * the logger and statistics tasks by service type. ProceedCallback also calls startServices from
 * the splash flow.
 */
package com.ralvinia.calculator.logic;

import app.common.AppUtils;
import app.common.SchemaSync;

import android.app.Application;
import android.content.Intent;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.ralvinia.calculator.service.MainService;
import com.ralvinia.calculator.service.ServiceType;
import com.ralvinia.commonlib.PrivacyPolicy;
import com.ralvinia.commonlib.device.DeviceInfo;
import com.ralvinia.commonlib.device.SchemaMigrator;

public final class MainApplication extends Application {
    private final void initialize() {
        // The instance is set first, so getInstance returns this application to any code that runs
        // during the steps below.
        instance = this;
        SchemaSync.Companion.sync();
        SchemaMigrator.migrator.migrate();
        boolean accepted = PrivacyPolicy.helper.isPrivacyAccepted();
        if (accepted) {
            this.startServices();
            this.afterInit();
        }

    }

    private final void afterInit() {
    }

    public final void startServices() {
        this.sendBroadcast(new Intent("com.ralvinia.calculator.start"));
        (new MainService()).mainStart();
        MainService.Companion.subscribe(ServiceType.LoggerSubmit, LoggerSubmitTask.instance, null);
        MainService.Companion.subscribe(ServiceType.StatisticsSubmit, StatisticsSubmitTask.instance, null);
    }

    @Override
    public void onCreate() {
        // Runs before initialize, so the helpers already hold this application when sync,
        // migration and services start.
        AppUtils.helpers.attachApplication(this);
        DeviceInfo.helper.setContext(this);
        this.initialize();
        super.onCreate();
    }

    public static final MainApplication getInstance() {
        return instance;
    }

    private static MainApplication instance;

    public static final class Companion {
        public final MainApplication getInstance() {
            return MainApplication.getInstance();
        }

        private Companion() {
        }

        /**
         * The marker argument is ignored; this constructor only lets the static field reach the
         * private one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final MainApplication.Companion Companion = new MainApplication.Companion(null);
}
