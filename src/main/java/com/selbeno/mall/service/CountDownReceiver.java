/*
 * Passes the "order_count" long from each received broadcast to the callback given at
 * construction; the no-argument constructor sets no callback.
 */
package com.selbeno.mall.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class CountDownReceiver extends BroadcastReceiver {

    private ICountDownReceiverCallBack mCallback;

    public CountDownReceiver(ICountDownReceiverCallBack callback) {
        mCallback = callback;
    }

    public CountDownReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // getLong gives 0 when the key is absent.
        long count = bundle.getLong("order_count");
        mCallback.countDown(count);
    }
}
