/*
 * Shows the app's privacy page in a WebView. The page address is built from the intent extras
 * developerid, package, versionid and country. WebPageLoader receives the WebView together with a
 * wifi-off layout and a retry view, and loads the address. The close button finishes the activity,
 * and views are fetched through a lazily filled cache.
 */
package com.ralvinia.commonlib;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.internal.Intrinsics;

import com.ralvinia.commonlib.web.WebPageLoader;

import java.util.HashMap;

public final class PrivacyActivity extends AppCompatActivity {
    private final String buildPrivacyUrl() {
        // A missing long extra reads as 0, which adds no version or developer suffix below.
        long developerId = this.getIntent().getLongExtra("developerid", 0L);
        String pkgName = this.getIntent().getStringExtra("package");
        long versionId = this.getIntent().getLongExtra("versionid", 0L);
        String countryStr = this.getIntent().getStringExtra("country");
        String postfixStr = "";
        // The default country "cn" gets no suffix
        if (!Intrinsics.areEqual(countryStr, "") && !Intrinsics.areEqual(countryStr, "cn")) {
            // For example, country "de" with no other suffixes gives q/privacy_de.html after the
            // host prefix.
            postfixStr = "_" + countryStr;
        }

        if (versionId > 0) {
            // For example, country "cn" with versionid 5 gives q/privacy_v5.html, because the
            // country adds nothing.
            postfixStr = postfixStr + "_v" + versionId;
        }

        StringBuilder urlBuilder = (new StringBuilder()).append("https://apk.vendor.example/").append(pkgName).append("/privacy");
        // Only ids above 1 add a suffix. For example, package q with an empty country, versionid 0
        // and developerid 2 gives q/privacy_2.html.
        if (developerId > 1) {
            postfixStr = postfixStr + "_" + developerId;
        }

        return urlBuilder.append(postfixStr).append(".html").toString();
    }

    private final void setupViews() {
        this.setupCloseButton();
        this.loadPage();
    }

    private final void loadPage() {
        WebView webView = (WebView) this.findCachedView(CommonIds.webView);
        LinearLayout wifiOffLayout = (LinearLayout) this.findCachedView(CommonIds.wifiOffLayout);
        TextView retryView = (TextView) this.findCachedView(CommonIds.retryView);
        WebPageLoader loader = new WebPageLoader(webView, wifiOffLayout, retryView);
        String url = this.buildPrivacyUrl();
        loader.load(url);
    }

    private final void setupCloseButton() {
        ((ImageButton) this.findCachedView(CommonIds.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                PrivacyActivity.this.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews, since every cached lookup reads the inflated
        // views.
        this.setContentView(CommonLayouts.privacy);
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
