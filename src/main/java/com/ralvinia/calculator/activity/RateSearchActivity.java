/*
 * Shows a static screen, wires its close button to finish the activity, and records a show event
 * in Stats on every create. Views are fetched through a lazily built id-to-view cache.
 */
package com.ralvinia.calculator.activity;

import com.ralvinia.calculator.ViewIds;
import app.common.Stats;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvinia.calculator.R;

import java.util.HashMap;

public final class RateSearchActivity extends AppCompatActivity {
    private final void setupCloseButton() {
        ((ImageView) findCachedView(ViewIds.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                RateSearchActivity.this.finish();
            }
        });
    }

    private final void initViews() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes first, because the close-button lookup below relies on the inflated
        // views.
        this.setContentView(R.layout.activity_rate_search);
        this.initViews();
        this.setupCloseButton();
        Stats.Companion.track(Stats.Category.Actshow, "ratesearch");
    }

    /**
     * Returns the cached view for the id, and calls findViewById and stores the result only on a
     * cache miss.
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
