package com.midator.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes a finished test's subscribers off the bus. They stay reachable, as the bus kept them:
 * a collected MidaTor's finalize clears MidaTor.currentMidaTor, whichever instance that is.
 */
public class Subscribers {

    /**
     * Never cleared, so every subscriber passed in stays strongly reachable for the life of the
     * test JVM.
     */
    private static final List<EVPublisherSubscriber.EVSubscriber> KEPT = new ArrayList<>();

    public static void remove(EVPublisherSubscriber.EVSubscriber... subscribers) {
        for (EVPublisherSubscriber.EVSubscriber subscriber : subscribers) {
            // Goes through getInstance, so it removes from whichever bus is current at that
            // moment.
            EVPublisherSubscriber.getInstance().removeSubscriber(subscriber);
            KEPT.add(subscriber);
        }
    }
}
