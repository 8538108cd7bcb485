/*
 * Shows a static screen from its layout, wires the close button to finish the activity, and
 * records one show event in Stats each time the activity is created. Views are fetched through a
 * per-activity cache, so repeat lookups skip findViewById.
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

public final class HouseInterestActivity extends AppCompatActivity {
    private final void trackShow() {
        Stats.Companion.track(Stats.Category.Actshow, "houseinterest");
    }

    private final void setupCloseButton() {
        ((ImageView) findCachedView(ViewIds.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                HouseInterestActivity.this.finish();
            }
        });
    }

    private final void initViews() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupCloseButton, because the cached lookup reads views
        // from the inflated layout.
        this.setContentView(R.layout.activity_house_interest);
        this.initViews();
        this.setupCloseButton();
        this.trackShow();
    }

    /**
     * Creates the cache on first use, then returns the stored view for the id, or looks it up and
     * stores it on a miss.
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
