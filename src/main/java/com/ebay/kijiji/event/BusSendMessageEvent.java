package com.ebay.kijiji.event;

import com.ebay.kijiji.model.message.EBayMessage;
import com.ebay.kijiji.network.error.EBayResponseException;

/**
 * Result of sending message: the server's response, or the exception when sending failed.
 */
public class BusSendMessageEvent {
    public final Object response;
    /**
     * Exactly one of response and exception is set; which one depends on the constructor.
     */
    public final EBayResponseException exception;
    public final EBayMessage message;

    public BusSendMessageEvent(Object response, EBayMessage message) {
        this.response = response;
        this.exception = null;
        this.message = message;
    }

    /**
     * On failure, message is still given, so subscribers can tell which message failed.
     */
    public BusSendMessageEvent(EBayResponseException exception, EBayMessage message) {
        this.response = null;
        this.exception = exception;
        this.message = message;
    }
}
