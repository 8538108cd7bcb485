/*
 * Shows a feedback-success screen whose close button finishes the activity. It also hands
 * DelayedDismissAction and a Handler to DeviceInfo.postCallbackToHandler. When that Handler
 * receives a message, it clicks the close button in code, so the screen closes by the same path as
 * a tap.
 */
package com.ralvinia.commonlib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvinia.commonlib.device.DeviceInfo;

import java.util.HashMap;

public final class FeedBackSuccessActivity extends AppCompatActivity {
    private final void initViews() {
        // The close listener is set first, so it is already in place when the handler calls
        // callOnClick.
        this.setupCloseButton();
        this.setupFeedbackHandler();
    }

    private final void setupFeedbackHandler() {
        // Presses the close button when the delayed message arrives
        DeviceInfo.helper.postCallbackToHandler(DelayedDismissAction.instance, new Handler(new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message it) {
                // callOnClick returns true when a listener ran, which reports the message as
                // handled.
                return ((ImageButton) FeedBackSuccessActivity.this.findCachedView(CommonIds.closeButton)).callOnClick();
            }
        }));
    }

    private final void setupCloseButton() {
        ((ImageButton) this.findCachedView(CommonIds.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                FeedBackSuccessActivity.this.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(CommonLayouts.feedbackSuccess);
        this.initViews();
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
