/*
 * Runnable that re-runs handleCaching on its owner; it is posted on a Handler one second after an
 * interstitial is dismissed.
 */
package com.caltavia.ttplugins.crosspromotion;

public final class CacheRetryRunnable implements Runnable {
    @Override
    public final void run() {
        owner.handleCaching();
    }

    public CacheRetryRunnable(TTPCrossPromotionImpl owner) {
        this.owner = owner;
    }

    public final TTPCrossPromotionImpl owner;
}
