/*
 * Keeps one process-wide Bus, a MainThreadBus, returned by getInstance; the private constructor
 * blocks instances.
 */
package com.ebay.kijiji.manager.job;

import com.squareup.otto.Bus;

@SuppressWarnings("unused")
public final class BusManager {

    private static final Bus bus = new MainThreadBus();

    public static Bus getInstance() {
        return bus;
    }

    private BusManager() {
        // No instances.
    }

}
