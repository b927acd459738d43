package com.ebay.kijiji.activity.message;

import android.os.Bundle;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;

/**
 * The message center as a screen of its own: hosts EBayMessageListFragment, which opens a
 * conversation in MessageDetailActivity.
 */
public class MessageListActivity extends EBayActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list_host);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.message_list_host_content, new EBayMessageListFragment())
                    .commit();
        }
    }

    /**
     * The list's close button closes the message drawer; here there is no drawer, so it closes
     * the screen.
     */
    @Override
    public void closeMessageDrawer() {
        finish();
    }
}
