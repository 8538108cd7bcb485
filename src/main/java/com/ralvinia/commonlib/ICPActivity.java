/*
 * Shows an ICP record screen. The number passed in the icpnum extra becomes the title text, and a
 * fixed page is loaded into a WebView through WebPageLoader, which also receives a wifi-off layout
 * and a retry view. The close button finishes the activity, and views come from a lazily filled
 * id-to-view cache.
 */
package com.ralvinia.commonlib;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvinia.commonlib.web.WebPageLoader;

import java.util.HashMap;

public final class ICPActivity extends AppCompatActivity {
    private final String getIcpUrl() {
        // A constant address: unlike the agreement and privacy screens, no intent extra changes
        // it.
        return "https://beian.miit.gov.cn/";
    }

    private final void setupViews() {
        this.showIcpNumber();
        this.setupCloseButton();
        this.loadPage();
    }

    private final void loadPage() {
        WebView webView = (WebView) this.findCachedView(CommonIds.webView);
        LinearLayout wifiOffLayout = (LinearLayout) this.findCachedView(CommonIds.wifiOffLayout);
        TextView retryView = (TextView) this.findCachedView(CommonIds.retryView);
        WebPageLoader loader = new WebPageLoader(webView, wifiOffLayout, retryView);
        String url = this.getIcpUrl();
        loader.load(url);
    }

    private final void showIcpNumber() {
        String icpNumber = this.getIntent().getStringExtra("icpnum");
        TextView titleView = (TextView) this.findCachedView(CommonIds.titleView);
        titleView.setText(icpNumber);
    }

    private final void setupCloseButton() {
        ((ImageButton) this.findCachedView(CommonIds.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ICPActivity.this.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes first, because every cached lookup in setupViews reads the inflated
        // views.
        this.setContentView(CommonLayouts.icp);
        this.setupViews();
    }

    /**
     * A miss calls findViewById and stores the result; later calls with the same id return the
     * stored view.
     */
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
