package com.selbeno.mall.service;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * @Desc 倒计时器，按指定的间隔触发onTick回调，当计时完毕时，调用onFinish回调
 */
public abstract class MyCountDownTimer {


    /**
     * Total countdown duration in millis.
     */
    private long mMillisInFuture; // 总时间

    /**
     * The interval in millis that the user receives callbacks
     */
    private long mCountdownInterval; // 回调的间隔时间

    private long mStopTimeInFuture;

    private static final int MSG = 1;

    public MyCountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    public void setMillisInFuture(long value) {
        mMillisInFuture = value;
    }

    public void setCountdownInterval(long value) {
        mCountdownInterval = value;
    }

    /**
     * Cancel the countdown.
     */
    public final void cancel() {
        mHandler.removeMessages(MSG);
    }

    /**
     * Start the countdown.
     */
    public synchronized final MyCountDownTimer start() {
        if (mMillisInFuture <= 0) {
            onFinish();
        } else {
            mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;

            mHandler.sendMessage(mHandler.obtainMessage(MSG));
        }
        return this;
    }

    /**
     * Callback fired on regular interval.
     *
     * @param millisUntilFinished
     *            The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            synchronized (MyCountDownTimer.this) {
                // 得到剩余的时间
                final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

                if (millisLeft <= 0) {
                    onFinish();
                } else if (millisLeft < mCountdownInterval) {
                    // 当剩余时间小于间隔时间时执行的操作

                    // no tick, just delay until done
                    // 剩下多长时间就延迟多长时间，发送一个消息
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                    // 剩余的时间大于间隔时间时执行的操作
                    long lastTickStart = SystemClock.elapsedRealtime(); // 得到当前时间
                    onTick(millisLeft); // 连续显示数据

                    // take into account user's onTick taking time to execute
                    // 开始发消息，间隔时间是多少，但要减去onTick执行的时间
                    long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval

                    // 若onTick耗时超过间隔时间，跳到下一个间隔
                    while (delay < 0) {

                        delay += mCountdownInterval;
                    }
                    // 开始发指定时间延时的消息
                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };
}
