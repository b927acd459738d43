/*
 * Shows one conversation's messages oldest first and sends replies from the box below the list.
 * The conversation from the intent is shown right away, then replaced by a server fetch. A sent
 * message appears at once in both `messages` and `pending`, and a background job posts it. That
 * job's bus event then either reloads the conversation or takes the message back out and returns
 * its text to the box. Because `showMessages` always re-appends `pending` after the server's list,
 * a reload that lands before a send finishes keeps the unsent message on screen.
 */
package com.ebay.kijiji.activity.message;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.event.BusSendMessageEvent;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.job.EBayJobManager;
import com.ebay.kijiji.manager.job.SendMessageJob;
import com.ebay.kijiji.manager.message.EBayMessageManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.message.EBayConversation;
import com.ebay.kijiji.model.message.EBayMessage;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.network.error.manager.EBayResponseManager;
import com.ebay.kijiji.utils.DateUtils;
import com.ebay.kijiji.view.EBayMessageItem;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;

/**
 * One conversation (the "CONVERSATION" extra): its messages, oldest first, and a reply box that
 * sends through SendMessageJob.
 */
public class MessageDetailActivity extends EBayActivity {
    /**
     * Tag passed with every conversation fetch made through `requestManager`.
     */
    private static final String TAG_CONVERSATION = "GETCONVERSATION";

    /**
     * Starts as the intent extra and is swapped for the server's copy after each successful fetch,
     * so `myDirection` and `send` use whatever ad owner and id the server last gave.
     */
    private EBayConversation conversation;
    /**
     * The adapter's backing list, oldest first: the server's messages, then any still-pending
     * local ones.
     */
    private final ArrayList<EBayMessage> messages = new ArrayList<EBayMessage>();
    /**
     * Messages sent from this screen whose `SendMessageJob` has not reported back yet; each is
     * also in `messages` and is removed from here by `onBusSendMessage` whatever the outcome.
     */
    private final ArrayList<EBayMessage> pending = new ArrayList<EBayMessage>();
    private BaseAdapter adapter;
    private EditText input;
    private EBayAPIRequestManager requestManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);
        setStyle(Style.HAS_TOOLBAR);
        // The extra must be present, since its subject is read on the next line.
        conversation = (EBayConversation) getIntent().getSerializableExtra("CONVERSATION");
        getSupportActionBar().setTitle(conversation.getSubject());
        // One request manager serves both the fetches and the send jobs, and `onDestroy` cancels
        // all of its requests.
        requestManager = new EBayAPIRequestManager(this);

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return messages.size();
            }

            @Override
            public Object getItem(int position) {
                return messages.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as they are, so every field below is set again for each
                // position.
                EBayMessageItem item = convertView != null ? (EBayMessageItem) convertView : new EBayMessageItem(MessageDetailActivity.this);
                EBayMessage message = messages.get(position);
                // A message is the user's own when it travels in the user's writing direction; for
                // example, when the user owns the ad, TO_BUYER messages are drawn as theirs and
                // TO_OWNER ones as the other side's.
                boolean isUser = message.getDirection() == myDirection();
                item.setIsUser(isUser);
                item.setName(message.getSenderName());
                item.setMessage(message.getMsgContent());
                // A message with no post date shows an empty date.
                item.setDate(message.getPostDatetime() != null ? DateUtils.pretty(message.getPostDatetime()) : "");
                // A profile picture is set only for the other side's messages that carry a sender
                // id.
                if (!isUser && message.getSenderId() != null) {
                    item.setThumbnail("https://profile.classifieds.example/api/users/" + message.getSenderId() + "/files/profilePic/small");
                }
                item.wrapAgain();
                return item;
            }
        };
        ((ListView) findViewById(R.id.message_detail_list)).setAdapter(adapter);
        // Fills the list from the extra at once; the `loadConversation` result later replaces it.
        showMessages(conversation);

        input = (EditText) findViewById(R.id.message_detail_input);
        findViewById(R.id.message_detail_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        // The fetch starts only after the adapter and input exist, because its callback redraws
        // the list.
        loadConversation();
    }

    /**
     * The logged-in user writes to the buyer when owning the ad, to the owner otherwise.
     */
    private EBayMessage.Direction myDirection() {
        // Compares the signed-in profile's id with the conversation's ad owner id.
        return EBayProfileManager.getInstance().getLoggedProfile().getId().equals(conversation.getAdOwnerId())
                ? EBayMessage.Direction.TO_BUYER : EBayMessage.Direction.TO_OWNER;
    }

    /**
     * The server lists the newest message first.
     */
    private void showMessages(EBayConversation result) {
        // Rebuilt from scratch on every call, so repeated loads never duplicate entries.
        messages.clear();
        if (result.getMessageList() != null) {
            for (EBayMessage message : result.getMessageList()) {
                // Inserting each item at index 0 reverses the server's order. For example, the
                // server list [m3, m2, m1] becomes [m1, m2, m3].
                messages.add(0, message);
            }
        }
        // Unsent local messages stay below the server's ones until their job reports.
        messages.addAll(pending);
        adapter.notifyDataSetChanged();
    }

    private void loadConversation() {
        EBayMessageManager.getInstance().getConversation(conversation.getId(), new ObjectResponseHandler<EBayConversation>() {
            @Override
            public void onSuccess(final EBayConversation result) {
                // Both callbacks move their work onto the UI thread because they change views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result leaves the current list and title untouched.
                        if (result != null) {
                            // A conversation opened by its id alone (from a push) learns its ad
                            // owner and subject here.
                            conversation = result;
                            getSupportActionBar().setTitle(result.getSubject());
                            showMessages(result);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final EBayResponseException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed fetch keeps the messages already shown and lets the shared
                        // error handler tell the user.
                        EBayResponseManager.getInstance().handleErrorExceptionWithMessage(e, MessageDetailActivity.this);
                    }
                });
            }
        }, requestManager, TAG_CONVERSATION);
    }

    private void send() {
        // Trimmed, so text made only of whitespace counts as empty and is refused.
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            input.setError(getString(R.string.PleaseInputMessage));
            return;
        }
        // A local copy stamped with the user's id, name, direction and the current time, so it can
        // be drawn before the server has it.
        EBayMessage message = new EBayMessage();
        message.setMsgContent(text);
        message.setDirection(myDirection());
        message.setSenderId(EBayProfileManager.getInstance().getLoggedProfile().getId());
        message.setSenderName(EBayProfileManager.getInstance().getLoggedProfile().getNickname());
        message.setPostDatetime(new Date());
        // Shown at once and tracked as pending until `onBusSendMessage` hears about it.
        messages.add(message);
        pending.add(message);
        adapter.notifyDataSetChanged();
        // Cleared here; a failed send puts the text back.
        input.setText("");
        // The job tag includes the conversation id.
        EBayJobManager.getInstance().addJobInBackground(new SendMessageJob(conversation, message, requestManager, "SENDMESSAGE" + conversation.getId()));
    }

    @Subscribe
    public void onBusSendMessage(BusSendMessageEvent event) {
        // Events for messages not in this screen's list, such as ones sent from another screen,
        // are ignored.
        if (!messages.contains(event.message)) {
            return;
        }
        // The message is no longer pending whether it was sent or refused.
        pending.remove(event.message);
        if (event.exception != null) {
            // The message was not sent: it leaves the list and goes back into the box.
            messages.remove(event.message);
            adapter.notifyDataSetChanged();
            input.setText(event.message.getMsgContent());
            EBayResponseManager.getInstance().handleErrorExceptionWithMessage(event.exception, this);
        } else {
            // On success the conversation is fetched again. Since the message is no longer
            // pending, only the server's copy of it remains after `showMessages`.
            loadConversation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bus events reach this screen only between `onResume` and `onPause`.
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
        // Cancels every fetch and send request still held by this screen's request manager.
        requestManager.removeAllRequest();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
