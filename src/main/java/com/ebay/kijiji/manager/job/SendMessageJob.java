/*
 * Sends one chat message as a background job that needs network and waits 200 ms after being
 * added. onRun reads the signed-in profile's nickname and email and passes them, with the
 * conversation's ad and id and the message text and direction, to EBayMessageManager.postMessage.
 * The outcome is neither returned nor thrown but posted on the shared bus as a BusSendMessageEvent
 * that carries the sent message, so a failed post does not make the job retry.
 */
package com.ebay.kijiji.manager.job;

import com.ebay.kijiji.event.BusSendMessageEvent;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.message.EBayMessageManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.message.EBayConversation;
import com.ebay.kijiji.model.message.EBayMessage;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

public class SendMessageJob extends Job {

    public static final int PRIORITY = 1;
    private EBayMessage message;
    private EBayConversation conversation;
    private final EBayAPIRequestManager requestManager;
    private final String currentTag;

    public SendMessageJob(EBayConversation conversation, EBayMessage message,
                          EBayAPIRequestManager requestManager, String currentTag) {
        // Without persist() the job is held only in memory.
        super(new Params(PRIORITY).requireNetwork().delayInMs(200));
        this.message = message;
        this.conversation = conversation;
        this.requestManager = requestManager;
        this.currentTag = currentTag;
    }

    @Override
    public void onAdded() {
        // Do nothing
    }

    @Override
    public void onRun() throws Throwable {

        // If getLoggedProfile returns null, this dereference throws, and only exceptions thrown
        // from onRun itself reach shouldReRunOnThrowable.
        String nickName = EBayProfileManager.getInstance().getLoggedProfile().getNickname();

        EBayMessageManager.getInstance().postMessage(conversation.getAdId(), EBayProfileManager.getInstance().getLoggedProfile().getEmail(),
                null, message.getMsgContent(), conversation.getId(), nickName, message.getDirection(), new ObjectResponseHandler<Object>() {
                    @Override
                    public void onSuccess(Object o) {
                        // The event pairs the response with the message so subscribers can tell
                        // which send finished.
                        BusManager.getInstance().post(new BusSendMessageEvent(o, message));
                    }

                    @Override
                    public void onFailure(EBayResponseException eBayResponseException) {
                        BusManager.getInstance().post(new BusSendMessageEvent(eBayResponseException, message));
                    }
                }, requestManager, currentTag);

    }

    /**
     * called when job failed, you can add extra logic here for reRun.
     *
     * @param throwable - The exception that cause onRun to fail.
     * @param i         - The current run count.
     * @param i2        - maximum number of runs.
     * @return retry constraint - exponential backoff
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i2) {
        // Exponential backoff from a base of 0 ms, so retries follow each other without waiting.
        return RetryConstraint.createExponentialBackoff(i, 0);
    }

    /**
     * called when the Job is cancelled.
     */
    @Override
    protected void onCancel() {

    }
}
