/*
 * Receives the order total that CountDownReceiver passes on.
 */
package com.selbeno.mall.service;

public interface ICountDownReceiverCallBack {
    public void countDown(long count);
}
