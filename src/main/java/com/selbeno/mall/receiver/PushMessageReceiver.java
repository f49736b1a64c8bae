/*
 * Handles broadcasts from the JPush SDK, branching on the intent action. Every action is first
 * logged through printBundle, which also stores the payload's custom extras string in a field;
 * only the notification-opened branch does more than log. When a notification is opened it reports
 * the open to JPush, starts PortalActivity in a new task if the app package is not the top
 * activity, and, when the extras JSON has a non-blank "type", hands the extras both to that
 * activity and to a local broadcast.
 */
package com.selbeno.mall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.trinea.android.common.util.JSONUtils;
import cn.trinea.android.common.util.PackageUtils;
import cn.trinea.android.common.util.StringUtils;

import com.selbeno.mall.activity.PortalActivity;
import com.selbeno.utils.LogUtils;

public class PushMessageReceiver extends BroadcastReceiver {
    private static final String TAG = "JPush";
    /**
     * Filled by printBundle at the start of each onReceive and read later in the same call, so it
     * holds the current intent's extras.
     */
    private String extras;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // printBundle has to run before the branches below, because it is what fills extras for
        // the notification-opened case.
        LogUtils.e(TAG, "[PushMessageReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            // 极光推送获取RegistrationId
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            LogUtils.e(TAG, "[PushMessageReceiver] 接收Registration Id : " + regId);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            LogUtils.e(TAG, "[PushMessageReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            LogUtils.e(TAG, "[PushMessageReceiver] 接收到推送下来的通知");
            int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            LogUtils.e(TAG, "[PushMessageReceiver] 接收到推送下来的通知的ID: " + notificationId);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            LogUtils.e(TAG, "[PushMessageReceiver] 用户点击打开了通知");
            // Tells JPush which message was opened, by its message id.
            JPushInterface.reportNotificationOpened(context, bundle.getString(JPushInterface.EXTRA_MSG_ID));
            String type = JSONUtils.getString(extras, "type", null);
            // Null extras or a missing or blank "type" leave isBackState false, so the app is
            // opened without a payload and no local broadcast is sent.
            boolean isBackState = !StringUtils.isBlank(type);

            //判断应用是否在前台
            if (!PackageUtils.isTopActivity(context, "cn.com.selbeno.app")) {
                Intent i = new Intent(context, PortalActivity.class);

                //解析消息中的内容并传递下去
                if (isBackState) {
                    Bundle extrasBundle = new Bundle();
                    extrasBundle.putString("extras", extras);
                    i.putExtras(extrasBundle);
                }

                // A receiver's context is not an activity, so starting one from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }

            // Runs whether or not the activity was just started, so an app already in front also
            // gets the extras through the local broadcast.
            if (isBackState) processCustomMessage(context, extras);
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            LogUtils.e(TAG, "[PushMessageReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            Log.e(TAG, "[PushMessageReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            LogUtils.e(TAG, "[PushMessageReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    // 打印所有的 intent extra 数据
    private String printBundle(Bundle bundle) {

        StringBuilder sb = new StringBuilder();
        // Side effect: stores the custom extras string for onReceive, so this method does more
        // than build log text.
        extras = bundle.getString(JPushInterface.EXTRA_EXTRA);

        for (String key : bundle.keySet()) {
            // The notification id is stored as an int and read with getInt; every other key is
            // read as a string.
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ",EXTRA value:" + bundle.getInt(key));
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }

        return sb.toString();
    }

    private void processCustomMessage(Context context, String extras) {
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // for PortalActivity.MESSAGE_RECEIVED_ACTION get it.
        Intent msgIntent = new Intent(PortalActivity.MESSAGE_RECEIVED_ACTION);
        msgIntent.putExtra("extras", extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
    }

}
