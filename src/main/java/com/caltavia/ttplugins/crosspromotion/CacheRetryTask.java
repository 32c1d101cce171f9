/*
 * TimerTask that calls handleCaching on its owner; it is scheduled 30 seconds after a failed
 * interstitial load and runs on the Timer's background thread.
 */
package com.caltavia.ttplugins.crosspromotion;

import java.util.TimerTask;

public final class CacheRetryTask extends TimerTask {
    @Override
    public final void run() {
        owner.handleCaching();
    }

    public CacheRetryTask(TTPCrossPromotionImpl owner) {
        this.owner = owner;
    }

    public final TTPCrossPromotionImpl owner;
}
