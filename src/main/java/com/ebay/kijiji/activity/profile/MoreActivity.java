package com.ebay.kijiji.activity.profile;

import android.os.Bundle;
import android.view.MenuItem;

import com.apptentive.android.sdk.Apptentive;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;

/**
 * Settings screen: hosts EBayMoreFragment under a toolbar.
 */
public class MoreActivity extends EBayActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_content);
        setStyle(Style.HAS_TOOLBAR);
        getSupportActionBar().setTitle(R.string.Settings);

        // The fragment manager restores the fragment on recreation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.toolbar_content, new EBayMoreFragment()).commit();
            // A feedback push opens the feedback service's message centre above the page.
            if ("message_centre".equals(getIntent().getStringExtra("open"))) {
                Apptentive.showMessageCenter(this);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
