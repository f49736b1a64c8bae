/*
 * Keeps a running total of queued order counts and keeps the stored user signed in. The total is
 * the sum of the count column over OrderEntity rows whose status is true; it is recomputed at
 * creation, on each start command and through the AIDL stub, held in a static field and sent as a
 * "com.selbeno.mall.Broadcast.CountDownTimer" broadcast with the "order_count" extra that
 * CountDownReceiver reads. Separately, a Timer and a connectivity receiver call operateLogin,
 * which logs in again with the saved account and copies the returned profile back into it.
 * onCreate has to run first, since the stub and firstInitial broadcast through the application it
 * stores.
 */
package com.selbeno.mall.service;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.selbeno.mall.MyApplication;
import com.selbeno.mall.aidl.service.ICountDownRemoteService;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.db.DatabaseHelper;
import com.selbeno.mall.entity.Consignee;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.OrderEntity;
import com.selbeno.mall.entity.UserModel;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * @Desc CountDownService Countdown service
 */
public class CountDownService extends Service {

    /**
     * Set in onCreate; every broadcast here is sent through it.
     */
    private static Application mApplication;
    /**
     * Last computed total; static, so every instance of the service shares it.
     */
    private static long count;
    /**
     * 20 * 60 * 1000 = 1,200,000 ms, so re-login repeats every 20 minutes after a first run 1000
     * ms (logindelay) after creation.
     */
    private static long loginperiod = 20 * 60 * 1000;
    private static long logindelay = 1000;
    private ConnectivityManager connectivityManager;
    private NetworkInfo info;
    private Timer timer;

    /**
     * Registered in onCreate and unregistered in onDestroy; once the active network is available
     * it logs in at once instead of waiting for the timer.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 判断网络是否连接
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // 获得网络连接服务
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                info = connectivityManager.getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                    operateLogin();
                }
            }
        }
    };

    /**
     * @Desc remote process communication AIDL
     */
    ICountDownRemoteService.Stub mStub = new ICountDownRemoteService.Stub() {

        // Adds one unit to an order: a row matching goodsId, topicGoodsId and attr has its count
        // raised by one and is marked active again, otherwise the passed order is inserted as is.
        // The total is then recomputed over all active rows and broadcast; active rows with counts
        // 2 and 3 give an extra of 5. A SQLException is reported to analytics and skips the
        // broadcast.
        @Override
        public void reset(OrderEntity order) throws RemoteException {

            DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
            try {
                Dao<OrderEntity, Integer> dao = databaseHelper.getOrderDao();
                OrderEntity orderEntity = dao.queryBuilder().where().eq("goodsId", order.getGoodsId()).and()
                        .eq("topicGoodsId", order.getTopicGoodsId()).and().eq("attr", order.getAttr()).queryForFirst();
                if (orderEntity != null) {
                    UpdateBuilder<OrderEntity, Integer> updateBuilder = dao.updateBuilder();
                    // The new value comes from the row just read, so it is the stored count plus
                    // one, not the passed order's count.
                    updateBuilder.updateColumnValue("count", orderEntity.getCount() + 1);
                    updateBuilder.updateColumnValue("status", true);
                    // The update is filtered by the same three columns as the lookup, so only the
                    // matching rows change.
                    updateBuilder.where().eq("goodsId", order.getGoodsId()).and().eq("topicGoodsId", order.getTopicGoodsId()).and()
                            .eq("attr", order.getAttr());
                    updateBuilder.update();
                } else {
                    dao.create(order);
                }
                List<OrderEntity> orderEntities = dao.queryBuilder().where().eq("status", true).query();
                int tempCount = 0;
                for (int i = 0; i < orderEntities.size(); i++) {
                    tempCount += orderEntities.get(i).getCount();
                }
                count = tempCount;
                Intent intent = new Intent();
                intent.setAction("com.selbeno.mall.Broadcast.CountDownTimer");
                intent.putExtra("order_count", count);
                mApplication.sendBroadcast(intent);
            } catch (SQLException e) {
                MobclickAgent.reportError(getApplicationContext(), e);
            }
            // A helper is opened per call and closed here, after the catch, so it is closed on
            // success and on SQL failure alike.
            databaseHelper.close();
        }

        /*
         * refresh countdown
		 */
        @Override
        public void refreshCountDown() throws RemoteException {
            // Unlike reset, the broadcast below comes after the catch, so a failed query still
            // broadcasts the previous total.
            DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
            try {
                Dao<OrderEntity, Integer> dao = databaseHelper.getOrderDao();
                List<OrderEntity> orderEntities = dao.queryBuilder().where().eq("status", true).query();
                int tempCount = 0;
                for (int i = 0; i < orderEntities.size(); i++) {
                    tempCount += orderEntities.get(i).getCount();
                }
                count = tempCount;
            } catch (SQLException e) {
                MobclickAgent.reportError(getApplicationContext(), e);
            }
            databaseHelper.close();
            Intent intent = new Intent();
            intent.setAction("com.selbeno.mall.Broadcast.CountDownTimer");
            intent.putExtra("order_count", count);
            mApplication.sendBroadcast(intent);
        }

        /*
         * mark all orders in database as inactive
		 */
        @Override
        public void clear() throws RemoteException {
            // With no where clause every row is set inactive; rows stay in the table, and a later
            // reset for the same goods turns one back on. Nothing is broadcast, so listeners keep
            // the old total until the next refresh.
            DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
            try {
                Dao<OrderEntity, Integer> dao = databaseHelper.getOrderDao();
                UpdateBuilder<OrderEntity, Integer> updateBuilder = dao.updateBuilder();
                updateBuilder.updateColumnValue("status", false);
                updateBuilder.update();
                count = 0;
            } catch (SQLException e) {
                MobclickAgent.reportError(getApplicationContext(), e);
            }

            databaseHelper.close();
        }
    };

    // oncreate
    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before firstInitial, which broadcasts through it.
        mApplication = CountDownService.this.getApplication();
        firstInitial();
        loginRepeat();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, mFilter);
    }

    // countdown first initial
    private void firstInitial() {
        // Sums the same way as refreshCountDown, but catches any Exception, not just SQLException,
        // and broadcasts only on success.
        DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
        try {
            Dao<OrderEntity, Integer> dao = databaseHelper.getOrderDao();
            List<OrderEntity> orderEntities = dao.queryBuilder().where().eq("status", true).query();
            int tempCount = 0;
            for (int i = 0; i < orderEntities.size(); i++) {
                tempCount += orderEntities.get(i).getCount();
            }
            count = tempCount;
            Intent intent = new Intent();
            intent.setAction("com.selbeno.mall.Broadcast.CountDownTimer");
            intent.putExtra("order_count", count);
            mApplication.sendBroadcast(intent);
        } catch (Exception e) {
            MobclickAgent.reportError(getApplicationContext(), e);
        }
        databaseHelper.close();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mStub;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start recomputes and rebroadcasts the total, so starting an already running service
        // refreshes listeners.
        firstInitial();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @Desc operate userLogin
     */
    public void operateLogin() {
        try {
            final MyApplication myApplication = (MyApplication) mApplication;
            // With no saved account there is nothing to log in with.
            if (myApplication.getAccount() == null) {
                return;
            }
            final String username = myApplication.getAccount().getUsername();
            final String pwd = myApplication.getAccount().getPwd();
            String sex = myApplication.getAccount().getBabySex();
            myApplication.getApiService().login(username, pwd, sex, null, null, new AbstractApiCallBack<JSONObject>() {
                @Override
                public void failed(int code, String message) {
                    // Any failed login signs the user out of the app.
                    myApplication.logout();
                }

                @Override
                public void loadDataCompleted(JsonModel<JSONObject> result) {
                    JSONObject jsonObject = result.getT();
                    JSONObject dataObj = jsonObject.optJSONObject("data");
                    // Without a data object the account is left unchanged.
                    if (dataObj != null) {
                        UserModel userModel = myApplication.getAccount();
                        userModel.setUserid(dataObj.optString("userid"));
                        // The password is the one sent in the request, not one read from the
                        // response.
                        userModel.setPwd(pwd);
                        userModel.setMobile(dataObj.optString("mobile"));
                        userModel.setUsername(dataObj.optString("username"));
                        userModel.setEmail(dataObj.optString("email"));
                        userModel.setLocationProvince(dataObj.optString("location_province_name"));
                        userModel.setLocationCity(dataObj.optString("location_city_name"));
                        userModel.setLocationProvinceId(dataObj.optString("location_province_id"));
                        userModel.setLocationCityId(dataObj.optString("location_city_id"));

                        JSONObject consigneeObj = dataObj.optJSONObject("consignee");
                        // The consignee is replaced only when the response carries one; otherwise
                        // the old value stays.
                        if (consigneeObj != null) {
                            Consignee consignee = new Consignee(consigneeObj.optString("consignee"), consigneeObj.optString("mobile"),
                                    consigneeObj.optString("province_name"), consigneeObj.optString("city_name"),
                                    consigneeObj.optString("district_name"), consigneeObj.optString("address"),
                                    consigneeObj.optString("province"), consigneeObj.optString("city"),
                                    consigneeObj.optString("district"), consigneeObj.optString("address_id"),
                                    consigneeObj.optString("zipcode"), consigneeObj.optString("email"));

                            userModel.setConsignee(consignee);
                        }
                        // The cached account object was changed in place above; this persists it.
                        myApplication.saveAccount(userModel);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @Desc operate userLogin repeat
     */
    private void loginRepeat() {
        final MyApplication myApplication = (MyApplication) getApplication();
        timer = new Timer();
        // Runs on the Timer's own background thread, and only while the application reports a
        // login.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (myApplication.hasLogin()) {
                    operateLogin();
                }
            }
        };

        timer.schedule(task, logindelay, loginperiod);
    }

    @Override
    public void onDestroy() {
        // Both the timer and the receiver were set up in onCreate; cancel stops further runs of
        // the task.
        timer.cancel();
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
