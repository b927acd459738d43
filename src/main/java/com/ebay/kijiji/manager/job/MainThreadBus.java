package com.ebay.kijiji.manager.job;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * An otto Bus whose events always reach subscribers on the main thread: a post from another
 * thread is handed to a main-Looper Handler.
 */
public class MainThreadBus extends Bus {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MainThreadBus() {
        // ANY turns off otto's own thread check, because post below moves events to the main
        // thread itself.
        super(ThreadEnforcer.ANY);
    }

    @Override
    public void post(final Object event) {
        // On the main thread the event is delivered before post returns; from any other thread it
        // is queued and delivered later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MainThreadBus.super.post(event);
                }
            });
        }
    }
}
