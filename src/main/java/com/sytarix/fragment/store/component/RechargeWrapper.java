/*
 * Holds three callbacks and, on each execute call, opens a new RechargeBalancePopup with them.
 */
package com.sytarix.fragment.store.component;

import android.content.Context;

public class RechargeWrapper {
    Context mContext;
    Runnable okHandler;
    Runnable failHandler;
    Runnable cancelHandler;

    public RechargeWrapper(Context contenxt) {
        mContext = contenxt;
    }

    public void setHandler(Runnable _okHandler, Runnable _failHandler, Runnable _cancelHandler) {
        okHandler = _okHandler;
        failHandler = _failHandler;
        cancelHandler = _cancelHandler;
    }

    /**
     * Callbacks never set through setHandler are passed as null, and the popup skips them.
     */
    public void execute() {
        RechargeBalancePopup popup = new RechargeBalancePopup(mContext);
        popup.openRecharge(okHandler, failHandler, cancelHandler);
    }
}
