/*
 * Starts MainService for every broadcast it receives, whatever the intent's action or extras.
 */
package com.ralvinia.calculator.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvinia.calculator.service.MainService;

public final class MainReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, MainService.class));
    }
}
