/*
 * Relays cross-promotion show, show-failure and close events to the owner's PopupMgr as
 * interstitial events, while click, cache and generic ad events are ignored. popupMgr and location
 * are read from the owner when each event fires rather than captured at construction, and each
 * relay is skipped when the owner has no PopupMgr.
 */
package com.caltavia.ttplugins.crosspromotion;

import com.caltavia.ttplugins.core.enums.TTPsourceType;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;

public final class PopupForwardListener implements CrossPromotionEventListener {
    @Override
    public final void onShown() {
        PopupMgr popupMgr = owner.popupMgr;
        if (popupMgr != null) {
            // owner.location is the value most recently passed to show, so the shown ad is
            // reported under the location that requested it.
            popupMgr.onShow(TTPsourceType.TTP_INTERSTITIAL, owner.location, "admob-unknown");
        }
    }

    @Override
    public final void onShowFailed() {
        PopupMgr popupMgr = owner.popupMgr;
        if (popupMgr != null) {
            popupMgr.onShowFailed(TTPsourceType.TTP_INTERSTITIAL);
        }
    }

    @Override
    public final void onClosed() {
        PopupMgr popupMgr = owner.popupMgr;
        if (popupMgr != null) {
            popupMgr.onClose(TTPsourceType.TTP_INTERSTITIAL);
        }
    }

    @Override
    public final void onClicked() {
    }

    @Override
    public final void onCached() {
    }

    @Override
    public final void onAdEvent(String event) {
    }

    public PopupForwardListener(TTPCrossPromotionImpl owner) {
        this.owner = owner;
    }

    public final TTPCrossPromotionImpl owner;
}
