package com.ebay.kijiji.activity.message;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.event.BusSendMessageEvent;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.job.EBayJobManager;
import com.ebay.kijiji.manager.job.SendMessageJob;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.message.EBayConversation;
import com.ebay.kijiji.model.message.EBayMessage;
import com.ebay.kijiji.network.error.manager.EBayResponseManager;
import com.squareup.otto.Subscribe;

/**
 * Writes the first message to the seller of the ad in the "AD" extra, which starts a new
 * conversation; closes once the message is sent.
 */
public class VIPMessageActivity extends EBayActivity {
    private EBayAd ad;
    private EditText input;
    private View sendButton;
    private EBayMessage message;
    private EBayAPIRequestManager requestManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_message);
        setStyle(Style.HAS_TOOLBAR);
        ad = (EBayAd) getIntent().getSerializableExtra("AD");
        getSupportActionBar().setTitle(R.string.Reply);
        ((TextView) findViewById(R.id.vip_message_title)).setText(ad.getTitle());
        requestManager = new EBayAPIRequestManager(this);

        input = (EditText) findViewById(R.id.vip_message_input);
        sendButton = findViewById(R.id.vip_message_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            input.setError(getString(R.string.PleaseInputMessage));
            return;
        }
        EBayConversation conversation = new EBayConversation();
        conversation.setAdId(ad.getId());
        message = new EBayMessage();
        message.setMsgContent(text);
        message.setDirection(EBayMessage.Direction.TO_OWNER);
        message.setSenderName(EBayProfileManager.getInstance().getLoggedProfile().getNickname());
        sendButton.setEnabled(false);
        Toast.makeText(this, getString(R.string.MessageSending), Toast.LENGTH_SHORT).show();
        EBayJobManager.getInstance().addJobInBackground(new SendMessageJob(conversation, message, requestManager, "POSTMESSAGE" + ad.getId()));
        GA.trackEvent("VIP", "R2SChatAttempt", this);
    }

    @Subscribe
    public void onBusSendMessage(BusSendMessageEvent event) {
        if (event.message != message) {
            return;
        }
        if (event.exception != null) {
            sendButton.setEnabled(true);
            EBayResponseManager.getInstance().handleErrorExceptionWithMessage(event.exception, this);
        } else {
            Toast.makeText(this, getString(R.string.MessageSent), Toast.LENGTH_SHORT).show();
            GA.trackEvent("VIP", "R2SChatSuccess", this);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusManager.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusManager.getInstance().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestManager.removeAllRequest();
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
