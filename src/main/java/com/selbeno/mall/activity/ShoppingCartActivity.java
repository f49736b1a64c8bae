/*
 * Shows the shopping cart from one of two sources. When logged in, the cart comes from the server:
 * getCart, editCart and deleteCartGoods replies are all drawn by showServerCart. When logged out,
 * the cart is a local ORMLite table of OrderEntity rows. notifyCart checks those rows against
 * server stock, and refreshCart then reloads them and computes the totals on the device. The list
 * adapter reports row actions back through the CartCallback methods. orderList is shared with the
 * adapter and is refilled in place. The action field records the last local operation, and
 * refreshCart reads it to decide whether to ask the bound countdown service to refresh.
 */
package com.selbeno.mall.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseActivity;
import com.selbeno.mall.adapter.CartListAdapter;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.db.DatabaseHelper;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.LocalCart;
import com.selbeno.mall.entity.OrderEntity;
import com.selbeno.mall.helper.SelbenoUtils;
import com.selbeno.mall.service.CountDownService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCartActivity extends BaseActivity implements CartListAdapter.CartCallback {

    /**
     * Request code for startActivityForResult when the confirm button sends a logged-out user to
     * LoginActivity from the cart.
     */
    private static final int CART_TO_LOGIN_REQUEST = 33;
    private TextView back, totalTv, confirm, discountTv;
    private ListView validList;
    private CartListAdapter validListAdapter;
    /**
     * This same list instance is handed to the adapter in onCreate, so every reload clears it and
     * refills it instead of assigning a new list; assigning a new list would leave the adapter
     * showing stale rows.
     */
    private List<OrderEntity> orderList;
    /**
     * Index of the first unavailable row. Rows are ordered with available ones first, so every row
     * before this index is available.
     */
    private int invalidPos = 0;
    private int action = 0;             //最近一次本地操作: 0.默认 -1.删除 1.移除 2.重新加入 3.更新数量
    /**
     * Both money fields hold already formatted strings; the confirm flow passes them to
     * ConfirmOrderActivity as extras.
     */
    private String discountMoney = "0";//折扣
    private String payTotalMoney = "0";//总支付已经优惠完成的

    private CheckBox allCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_cart);

        TextView titleTextView = (TextView) findViewById(R.id.topbar_title);
        titleTextView.setText("购物车");
        back = (TextView) findViewById(R.id.topbar_back);
        confirm = (TextView) findViewById(R.id.confirm);
        validList = (ListView) findViewById(R.id.valid_list);

        totalTv = (TextView) findViewById(R.id.total);
        discountTv = (TextView) findViewById(R.id.discount);

        // 全选
        allCheck = (CheckBox) findViewById(R.id.all_check);

        back.setOnClickListener(clickListener);
        confirm.setOnClickListener(clickListener);
        orderList = new ArrayList<OrderEntity>();
        // The adapter draws orderList and calls this activity back through the CartCallback
        // methods for delete, soft delete, rejoin, count and check changes.
        validListAdapter = new CartListAdapter(orderList, this.getLayoutInflater(), this, this);
        validList.setAdapter(validListAdapter);


        allCheck.setOnClickListener(clickListener);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen returns to the foreground, including after the login screen
        // and the order screen, so the cart is always re-read: from the server when logged in,
        // otherwise by checking local rows against server stock.
        if (getMyApplication().hasLogin()) {
            getServerCart(false);
        } else {
            notifyCart();
        }
    }

    @Override
    protected void onStart() {
        // Started on every onStart. Calling startService on a service that is already running
        // delivers another start request to it and does not create a second instance.
        startService(new Intent(this, CountDownService.class));
        super.onStart();
    }

    /**
     * isOpen is true only from the confirm button. In that case showServerCart goes on to
     * ConfirmOrderActivity after drawing the fresh cart. Every other refresh passes false.
     */
    public void getServerCart(final boolean isOpen) {
        final ProgressDialog progressDialog = SelbenoUtils.createLoadingDialog(this, "正在获取...");
        getApiService().getCart(progressDialog, new AbstractApiCallBack<JSONObject>() {
            @Override
            public void failed(int status, String errMsg) {
                progressDialog.cancel();
                CountDownService countDownService = new CountDownService();
                countDownService.operateLogin();
                // Every failure except status 110 shows the server's message; status 110 only
                // cancels the dialog and runs operateLogin.
                if (status != 110) {
                    SelbenoUtils.showCustomToast(ShoppingCartActivity.this, errMsg);
                }
            }

            @Override
            public void loadDataCompleted(JsonModel<JSONObject> result) {
                try {
                    progressDialog.cancel();

                    // The reply's data object carries goods, removed, subtotal_fee and discount.
                    // Any exception here, including a missing data object, is reported to
                    // analytics instead of crashing the callback.
                    JSONObject dataJsonObject = result.getT().getJSONObject("data");
                    showServerCart(dataJsonObject, isOpen);
                } catch (Exception e) {
                    MobclickAgent.reportError(ShoppingCartActivity.this, e);
                }
            }
        });
    }

    /**
     * Draws any server cart object. getCart passes its data object, while the delete, count and
     * check replies pass data.cart_goods, so all of these replies must share the same shape.
     */
    private void showServerCart(JSONObject dataJsonObject, boolean isOpen) {
        try {
            orderList.clear();
            JSONArray goodsArray = dataJsonObject.optJSONArray("goods");
            JSONArray removedArray = dataJsonObject.optJSONArray("removed");

            if (goodsArray != null) {
                for (int i = 0; i < goodsArray.length(); i++) {
                    JSONObject jsonObject = goodsArray.getJSONObject(i);
                    // Every server row is added with status true, so updateInvalidPos returns the
                    // list size and no server row is shown in the unavailable section.
                    addToOrderList(jsonObject, true);
                }
            }
            if (orderList == null || orderList.size() == 0) {
                findViewById(R.id.empty_container_id).setVisibility(View.VISIBLE);
                findViewById(R.id.list_container_id).setVisibility(View.GONE);
            } else {
                findViewById(R.id.empty_container_id).setVisibility(View.GONE);
                findViewById(R.id.list_container_id).setVisibility(View.VISIBLE);
                findViewById(R.id.cart_caculate).setVisibility(View.VISIBLE);
            }

            updateInvalidPos();
            validListAdapter.notifyDataSetChanged();

            // The total always comes from subtotal_fee. The discount field is replaced only when
            // the server sends a discount object. Otherwise the label below shows the value from
            // the previous update.
            String fpayTotalMoney = dataJsonObject.optString("subtotal_fee");
            payTotalMoney = SelbenoUtils.getFormatPrice(fpayTotalMoney);
            JSONObject discountJsonObject = dataJsonObject.optJSONObject("discount");
            if (discountJsonObject != null) {
                String fdiscountMoney = discountJsonObject.optString("discount");

                discountMoney = SelbenoUtils.getFormatPrice(fdiscountMoney);
            }

            discountTv.setText("活动优惠:￥" + discountMoney);
            // The gray span covers characters 0 to 3 of "总计:￥…", which is "总计:". The "￥" sign and
            // the amount keep the default color.
            SpannableStringBuilder builder = new SpannableStringBuilder("总计:￥" + payTotalMoney);
            ForegroundColorSpan graySpan = new ForegroundColorSpan(getResources().getColor(R.color.gray));
            builder.setSpan(graySpan, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            totalTv.setText(builder);

            // Counts rows whose checked flag is "1". With none, the toast is shown and the method
            // returns early, which also skips showAllCheck.
            if (isOpen) {
                int checkedNum = 0;
                for (int i = 0; i < orderList.size(); i++) {
                    if (orderList.get(i).getChecked().equals("1")) {
                        checkedNum = checkedNum + 1;
                    }
                }

                if (checkedNum == 0) {
                    SelbenoUtils.showCustomToast(ShoppingCartActivity.this, "请至少勾选一件商品");
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(this, ConfirmOrderActivity.class);
                intent.putExtra("payTotalMoney", payTotalMoney);
                intent.putExtra("discountMoney", discountMoney);
                startActivity(intent);
            }

            // Reached after the navigation too, so the check box matches the rows when the user
            // comes back.
            showAllCheck();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps one server goods object to an OrderEntity and appends it to orderList. isAvailable
     * becomes the entity's status.
     */
    private void addToOrderList(JSONObject jsonObject, boolean isAvailable) {
        OrderEntity orderEntity = new OrderEntity();
        String topicid = jsonObject.optString("topic_goods_id");
        String goodsid = jsonObject.optString("goods_id");
        String goodsName = jsonObject.optString("goods_name");
        String goodsimg = jsonObject.optString("goods_img");
        String goodsDiscount = jsonObject.optString("goods_discount");
        // optInt yields 0 when goods_number is missing or not numeric.
        int goodsNumber = jsonObject.optInt("goods_number");
        String price = jsonObject.optString("market_price");
        String salePrice = jsonObject.optString("price");
        String attrids = jsonObject.optString("attr_id");
        // is_selected is kept as a string; the rest of the class compares it with "1" and "0".
        String isSelected = jsonObject.optString("is_selected");
        String isValid = jsonObject.optString("is_valid");
        String rec_id = jsonObject.optString("rec_id");
        String needNotice = jsonObject.optString("need_notice");
        String noticeStatus = jsonObject.optString("notice_status");
        // Strips two characters from each end of attr_id. For example `["12"]` (6 characters)
        // becomes "12". A 4-character value becomes "", and anything shorter is kept as it is.
        if (attrids.length() >= 4) {
            attrids = attrids.substring(2, attrids.length() - 2);
        }
        orderEntity.setTopicGoodsId(topicid);
        orderEntity.setGoodsId(goodsid);
        orderEntity.setName(goodsName);
        orderEntity.setImage(goodsimg);
        orderEntity.setDiscount(goodsDiscount);
        orderEntity.setCount(goodsNumber);
        orderEntity.setPrice(price);
        orderEntity.setSalePrice(salePrice);
        orderEntity.setStatus(isAvailable);
        orderEntity.setAttr(attrids);
        orderEntity.setChecked(isSelected);
        orderEntity.setValid(isValid);
        orderEntity.setRecid(rec_id);
        orderEntity.setNeedNotice(needNotice);
        orderEntity.setNoticeStatus(noticeStatus);
        orderList.add(orderEntity);
    }

    /**
     * Logged-out sync. It reads the available local rows, sends them to the server, applies the
     * server's sale and stock answer to the table, and then reloads through refreshCart. It runs
     * on resume, after a rejoin and after a count change.
     */
    public void notifyCart() {

        // Dismissed in both callbacks, so it stays up until the server answers.
        final ProgressDialog progressDialog = SelbenoUtils.createLoadingDialog(this, null);

        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        List<OrderEntity> orderEntities = new ArrayList<OrderEntity>();
        try {
            Dao<OrderEntity, Integer> dao = databaseHelper.getOrderDao();
            // Only rows with status true are sent; removed rows are not checked against stock. A
            // SQL failure leaves the list empty and still sends the request.
            orderEntities.addAll(dao.queryBuilder().where().eq("status", true).query());
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        // The read is synchronous and the helper is closed before the async call. The callback
        // opens its own helper for each reply entry.
        databaseHelper.close();

        // One LocalCart per available row. An empty cart sends an empty array and still gets a
        // reply that leads to refreshCart.
        LocalCart[] localCarts = new LocalCart[orderEntities.size()];
        for (int i = 0; i < orderEntities.size(); i++) {
            LocalCart localCart = new LocalCart();
            localCart.setGoodsId(orderEntities.get(i).getGoodsId() + "");
            localCart.setTopicGoodsId(orderEntities.get(i).getTopicGoodsId());
            // The stored attribute string is sent as a single-element array.
            localCart.setGoodsAttr(new String[]{orderEntities.get(i).getAttr()});
            localCarts[i] = localCart;
        }

        getApiService().updateLocalCart(localCarts, new AbstractApiCallBack<JSONObject>() {

            @Override
            public void loadDataCompleted(JsonModel<JSONObject> result) {
                progressDialog.dismiss();
                if (ShoppingCartActivity.this != null) {
                    JSONArray dataArray = result.getT().optJSONArray("data");
                    if (dataArray != null) {
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataObj = dataArray.optJSONObject(i);
                            String storeStr = dataObj.optString("store");
                            // An empty store value falls back to "0" so Integer.valueOf does not
                            // throw. is_on_sale gets no such fallback, so the server must send it
                            // as a number.
                            if (TextUtils.isEmpty(storeStr)) {
                                storeStr = "0";
                            }
                            int store = Integer.valueOf(storeStr);
                            int isOnSale = Integer.valueOf(dataObj.optString("is_on_sale"));
                            String goodsId = dataObj.optString("goods_id");
                            String topicGoodsId = dataObj.optString("topic_goods_id");
                            String goodsImg = dataObj.optString("goods_img");
                            String marketPrice = dataObj.optString("market_price");
                            String price = dataObj.optString("price");
                            String goodsDiscount = dataObj.optString("goods_discount");
                            String goodsName = dataObj.optString("goods_name");
                            // A helper is opened for each reply entry and closed after that
                            // entry's matching loop, including after a SQLException.
                            DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
                            try {
                                Dao<OrderEntity, Integer> dao = databaseHelper.getOrderDao();
                                // The reply is matched against the available rows just sent, as
                                // they were read from the database before the request, so rows
                                // rejoined or recounted since the last refresh are adjusted too.
                                for (int j = 0; j < orderEntities.size(); j++) {
                                    // Rows match on the goodsId and topicGoodsId pair, so the same
                                    // goods under two topics are separate rows, and each is
                                    // checked on its own.
                                    if (orderEntities.get(j).getGoodsId().equals(goodsId) && orderEntities.get(j).getTopicGoodsId().equals(topicGoodsId)) {
                                        // The branch order decides the outcome. An item off sale
                                        // is deleted. Otherwise, if the count exceeds stock and is
                                        // not 1, the count is clamped to stock, so count 5 with
                                        // store 3 becomes 3, count 3 with store 1 becomes 1, and
                                        // count 5 with store 0 becomes 0. Otherwise, stock below 1
                                        // moves the item to unavailable, so count 1 with store 0
                                        // gets status false.
                                        if (isOnSale != 1) {
                                            // Deletes only the matched row, by its database id.
                                            dao.deleteById(orderEntities.get(j).getId());
                                            SelbenoUtils.showCustomToast(ShoppingCartActivity.this, "商品" + orderEntities.get(j).getName() + "已下架");
                                        } else if (orderEntities.get(j).getCount() > store && orderEntities.get(j).getCount() != 1) {
                                            UpdateBuilder<OrderEntity, Integer> updateBuilder = dao.updateBuilder();
                                            updateBuilder.updateColumnValue("name", goodsName);
                                            updateBuilder.updateColumnValue("image", goodsImg);
                                            updateBuilder.updateColumnValue("price", marketPrice);
                                            updateBuilder.updateColumnValue("salePrice", price);
                                            updateBuilder.updateColumnValue("discount", goodsDiscount);
                                            // The where clause matches on goodsId and
                                            // topicGoodsId, not on the id, so every local row with
                                            // that pair gets the new count and the refreshed name,
                                            // image and prices, including rows already removed.
                                            updateBuilder.updateColumnValue("count", store).where().eq("goodsId", orderEntities.get(j).getGoodsId()).and().eq("topicGoodsId", orderEntities.get(j).getTopicGoodsId());
                                            updateBuilder.update();
                                            SelbenoUtils.showCustomToast(ShoppingCartActivity.this, "商品" + orderEntities.get(j).getName() + "库存不足");
                                        } else if (store < 1) {
                                            UpdateBuilder<OrderEntity, Integer> updateBuilder = dao.updateBuilder();
                                            updateBuilder.updateColumnValue("name", goodsName);
                                            updateBuilder.updateColumnValue("image", goodsImg);
                                            updateBuilder.updateColumnValue("price", marketPrice);
                                            updateBuilder.updateColumnValue("salePrice", price);
                                            updateBuilder.updateColumnValue("discount", goodsDiscount);
                                            // Setting status false moves the row below invalidPos
                                            // after refreshCart reloads it, into the removed
                                            // section, where it can be rejoined or deleted.
                                            updateBuilder.updateColumnValue("status", false).where().eq("goodsId", orderEntities.get(j).getGoodsId()).and().eq("topicGoodsId", orderEntities.get(j).getTopicGoodsId());
                                            updateBuilder.update();
                                            SelbenoUtils.showCustomToast(ShoppingCartActivity.this, "商品" + orderEntities.get(j).getName() + "库存不足");
                                        }
                                    }
                                }
                            } catch (SQLException e) {
                                MobclickAgent.reportError(ShoppingCartActivity.this, e);
                            }
                            databaseHelper.close();
                        }
                    }
                    // Called after all reply entries are applied, and also when the reply has no
                    // data array, so the screen always shows the table's current state.
                    refreshCart();
                }
            }

            @Override
            public void failed(int errCode, String errMsg) {
                SelbenoUtils.showCustomToast(ShoppingCartActivity.this, errMsg);
                progressDialog.dismiss();
                // On failure the local rows are reloaded unchanged, so the cart still shows, with
                // no stock check applied.
                refreshCart();
            }
        });

    }

    /**
     * Reloads every local row, the available ones first and the removed ones (status false) after
     * them to rejoin or delete for ever, then switches between the empty view and the list and
     * recomputes the totals locally.
     */
    private void refreshCart() {
        try {
            orderList.clear();
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            Dao<OrderEntity, Integer> dao = databaseHelper.getOrderDao();
            orderList.addAll(dao.queryBuilder().orderBy("status", false).query());

            if (orderList == null || orderList.size() == 0) {
                findViewById(R.id.empty_container_id).setVisibility(View.VISIBLE);
                findViewById(R.id.list_container_id).setVisibility(View.GONE);
            }
            if (orderList == null || orderList.size() == 0) {
                findViewById(R.id.empty_container_id).setVisibility(View.VISIBLE);
                findViewById(R.id.list_container_id).setVisibility(View.GONE);
            } else if (orderList != null && orderList.size() > 0) {
                // Must run before notifyDataSetChanged, because the adapter needs the new split
                // point before it redraws.
                updateInvalidPos();
                if (invalidPos == 0 && orderList.size() == 0) {
                    findViewById(R.id.cart_caculate).setVisibility(View.GONE);
                    if (mBound && action == 1) {
                        try {
                            mCountDownRemoteService.refreshCountDown();
                        } catch (RemoteException e) {
                            MobclickAgent.reportError(this, e);
                        }
                    }
                } else {
                    // Logged-out totals and the select-all box are computed from the reloaded
                    // rows, not taken from the server.
                    findViewById(R.id.cart_caculate).setVisibility(View.VISIBLE);
                    showTotal();
                    showAllCheck();
                }
                findViewById(R.id.empty_container_id).setVisibility(View.GONE);
                findViewById(R.id.list_container_id).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.empty_container_id).setVisibility(View.VISIBLE);
                findViewById(R.id.list_container_id).setVisibility(View.GONE);
            }
            validListAdapter.notifyDataSetChanged();
            databaseHelper.close();
            // action keeps its value until the next local operation. While it is 2, every later
            // refreshCart call, for example one from onResume, asks the countdown service to
            // refresh again.
            if (mBound && action == 2) {
                try {
                    mCountDownRemoteService.refreshCountDown();
                } catch (RemoteException e) {
                    MobclickAgent.reportError(this, e);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the index of the first item whose status is false. If no such item exists,
     * invalidPos is the list size, so every row counts as available. The result is also pushed to
     * the adapter, so it must run before notifyDataSetChanged.
     */
    private void updateInvalidPos() {
        invalidPos = orderList.size();
        for (int i = 0; i < orderList.size(); i++) {
            if (!orderList.get(i).isStatus()) {//已下架
                invalidPos = i;
                break;
            }
        }
        validListAdapter.setInvalidPos(invalidPos);
    }


    /**
     * Sets the select-all box. A row is selectable when its status is true and its valid flag is
     * "1", or when its status is true and it has no valid flag. The box is checked only if no
     * selectable row has checked "0" and at least one row is selectable. Example: row A available
     * and checked "1", row B with status false: inVcount is 1 of 2, checkFlag stays false, and the
     * box is checked. An empty list gives 0 == 0, so the box is unchecked.
     */
    private void showAllCheck() {
        boolean checkFlag = false;
        boolean selectable;
        int inVcount = 0;
        for (int i = 0; i < orderList.size(); i++) {
            String valid = orderList.get(i).getValid();
            if (valid != null) {
                selectable = orderList.get(i).isStatus() && valid.equals("1");
            } else {
                selectable = orderList.get(i).isStatus();
            }

            if (selectable) {
                // Only the exact value "0" counts as unchecked; any other value leaves checkFlag
                // unchanged.
                if (orderList.get(i).getChecked().equals("0")) {
                    checkFlag = true;
                }
            } else {
                inVcount++;
            }

        }

        if (inVcount == orderList.size()) {    //全部下架
            checkFlag = true;
        }

        if (checkFlag) {
            allCheck.setChecked(false);
        } else {
            allCheck.setChecked(true);
        }
    }

    /**
     * Logged-out totals over available rows whose checked flag is "1". Total is count times sale
     * price, and the saving is count times (market price minus sale price). Example: price "10",
     * salePrice "8", count 3 gives a total of 24 and a saving of 6. The prices must parse as
     * floats, or parseFloat throws.
     */
    private void showTotal() {
        float fpayTotalMoney = 0;
        float fdiscountMoney = 0;
        for (int i = 0; i < orderList.size(); i++) {
            if (orderList.get(i).isStatus() && orderList.get(i).getChecked().equals("1")) {
                float price = Float.parseFloat(orderList.get(i).getPrice());
                float salePrice = Float.parseFloat(orderList.get(i).getSalePrice());
                int goodsNum = orderList.get(i).getCount();
                fpayTotalMoney = fpayTotalMoney + goodsNum * salePrice;
                fdiscountMoney = fdiscountMoney + ((price - salePrice) * goodsNum);
            }
        }
        // A float concatenated with "" gives text such as "24.0", which is then passed to the
        // price formatter.
        payTotalMoney = SelbenoUtils.getFormatPrice(fpayTotalMoney + "");
        discountMoney = SelbenoUtils.getFormatPrice(fdiscountMoney + "");

        // The logged-out label differs from the "活动优惠" label the server path uses for its
        // discount.
        discountTv.setText("为您节省:￥" + discountMoney);
        SpannableStringBuilder builder = new SpannableStringBuilder("总计:￥" + payTotalMoney);
        ForegroundColorSpan graySpan = new ForegroundColorSpan(getResources().getColor(R.color.gray));
        builder.setSpan(graySpan, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        totalTv.setText(builder);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.topbar_back: {
                    finish();
                    MobclickAgent.onEvent(ShoppingCartActivity.this, "Trade_Back_click");
                }
                break;
                case R.id.confirm: {
                    MobclickAgent.onEvent(ShoppingCartActivity.this, "Trade_Confirm_click");
                    // The two login checks are separate. A logged-out user is sent to login and
                    // nothing else happens; once logged in, the cart is fetched fresh with isOpen
                    // true, so the order screen opens from server data.
                    if (!getMyApplication().hasLogin()) {
                        Intent intent = new Intent();
                        intent.setClass(ShoppingCartActivity.this, LoginActivity.class);
                        intent.putExtra("flag", "fromCart");
                        startActivityForResult(intent, CART_TO_LOGIN_REQUEST);
                    }
                    if (getMyApplication().hasLogin()) {
                        getServerCart(true);
                    }
                }
                break;
                case R.id.all_check: {
                    // A CheckBox changes its checked state before its click listener runs, so
                    // isChecked is already the new state. Only available rows are changed in
                    // memory before the change is saved.
                    if (allCheck.isChecked()) {
                        for (int i = 0; i < orderList.size(); i++) {
                            if (orderList.get(i).isStatus()) {
                                orderList.get(i).setChecked("1");
                            }
                        }
                        updateAllCheck("1");
                    } else {
                        for (int i = 0; i < orderList.size(); i++) {
                            if (orderList.get(i).isStatus()) {
                                orderList.get(i).setChecked("0");
                            }
                        }
                        updateAllCheck("0");
                    }
                }
                break;
            }
        }
    };

    /**
     * Saves the select-all change. Logged in, it builds a map from rec_id to value for every
     * available row and sends it through operateCheck. Logged out, the update has no where clause,
     * so every row in the table is changed, removed rows included, and the list is then reloaded.
     */
    private void updateAllCheck(String value) {
        try {
            if (getMyApplication().hasLogin()) {
                JSONObject jsonObject = new JSONObject();
                for (int i = 0; i < orderList.size(); i++) {
                    if (orderList.get(i).isStatus()) {
                        jsonObject.put(orderList.get(i).getRecid(), value);
                    }
                }
                operateCheck(jsonObject);
            } else {
                DatabaseHelper databaseHelper = new DatabaseHelper(this);
                Dao<OrderEntity, Integer> dao;
                dao = databaseHelper.getOrderDao();
                UpdateBuilder<OrderEntity, Integer> updateBuilder = dao.updateBuilder();
                updateBuilder.updateColumnValue("checked", value);
                updateBuilder.update();

                refreshCart();

                // Closed after refreshCart, which opens and closes a helper of its own.
                databaseHelper.close();
            }
        } catch (Exception e) {
            MobclickAgent.reportError(this, e);
        }
    }

    @Override
    public void deleteCartItem(int pos, int id) {
        action = -1;
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        Dao<OrderEntity, Integer> dao;
        try {
            dao = databaseHelper.getOrderDao();
            dao.deleteById(id);
            refreshCart();
        } catch (Exception e) {
            MobclickAgent.reportError(this, e);
        }
        databaseHelper.close();
    }


    @Override
    public void softDeleteCartItem(int pos, int id) {
        if (getMyApplication().hasLogin()) {
            final ProgressDialog progressDialog = SelbenoUtils.createLoadingDialog(this, null);
            getApiService().deleteCartGoods(orderList.get(pos).getRecid(), progressDialog, new AbstractApiCallBack<JSONObject>() {
                @Override
                public void failed(int status, String errMsg) {
                    SelbenoUtils.showCustomToast(ShoppingCartActivity.this, errMsg);
                    progressDialog.cancel();
                    getServerCart(false);
                }

                @Override
                public void loadDataCompleted(JsonModel<JSONObject> result) {
                    progressDialog.cancel();
                    JSONObject cartJsonObject = result.getT().optJSONObject("data").optJSONObject("cart_goods");
                    showServerCart(cartJsonObject, false);
                }
            });
        } else {
            action = 1;
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            Dao<OrderEntity, Integer> dao;
            try {
                dao = databaseHelper.getOrderDao();
                UpdateBuilder<OrderEntity, Integer> updateBuilder = dao.updateBuilder();
                updateBuilder.updateColumnValue("status", false).where().idEq(id);
                updateBuilder.updateColumnValue("checked", 0).where().idEq(id);
                updateBuilder.update();

                refreshCart();
            } catch (Exception e) {
                MobclickAgent.reportError(this, e);
            }
            databaseHelper.close();
        }
    }

    @Override
    public void rejoinCartItem(int id) {
        action = 2;
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        Dao<OrderEntity, Integer> dao;
        try {
            dao = databaseHelper.getOrderDao();
            UpdateBuilder<OrderEntity, Integer> updateBuilder = dao.updateBuilder();
            updateBuilder.updateColumnValue("status", true).where().idEq(id);
            updateBuilder.update();

            notifyCart();
        } catch (Exception e) {
            MobclickAgent.reportError(this, e);
        }
        databaseHelper.close();
    }

    @Override
    public void updateCartItemCount(int pos, int id, int num) {
        if (getMyApplication().hasLogin()) {
            final ProgressDialog progressDialog = SelbenoUtils.createLoadingDialog(this, null);
            getApiService().editCart("2", null, orderList.get(pos).getRecid(), String.valueOf(num), orderList.get(pos).getAttr(), orderList.get(pos).getGoodsId(), orderList.get(pos).getTopicGoodsId(), progressDialog, new AbstractApiCallBack<JSONObject>() {
                @Override
                public void failed(int status, String errMsg) {
                    SelbenoUtils.showCustomToast(ShoppingCartActivity.this, errMsg);
                    progressDialog.cancel();
                }

                @Override
                public void loadDataCompleted(JsonModel<JSONObject> result) {
                    progressDialog.cancel();
                    JSONObject dataJsonObject = result.getT().optJSONObject("data");
                    String need_notice = dataJsonObject.optString("need_notice");
                    int notice_status = dataJsonObject.optInt("notice_status");

                    // When need_notice is "1", the toast text is chosen from notice_status by
                    // SelbenoUtils.getToastStr before the cart is redrawn.
                    if (need_notice.equals("1")) {
                        SelbenoUtils.showCustomToast(ShoppingCartActivity.this, SelbenoUtils.getToastStr(notice_status));
                    }

                    JSONObject cartJsonObject = dataJsonObject.optJSONObject("cart_goods");
                    showServerCart(cartJsonObject, false);
                }
            });
        } else {
            action = 3;
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            Dao<OrderEntity, Integer> dao;
            try {
                dao = databaseHelper.getOrderDao();
                UpdateBuilder<OrderEntity, Integer> updateBuilder = dao.updateBuilder();
                updateBuilder.updateColumnValue("count", num);
                updateBuilder.where().idEq(id);
                updateBuilder.update();

                notifyCart();//同步到服务端
            } catch (Exception e) {
                MobclickAgent.reportError(this, e);
            }
            databaseHelper.close();
        }
    }

    @Override
    public void updateItemCheck(int pos, int id, String value) {
        try {

            if (getMyApplication().hasLogin()) {
                JSONObject jsonObject = new JSONObject();
                for (int i = 0; i < orderList.size(); i++) {
                    if (orderList.get(i).isStatus()) {
                        if (i == pos) {
                            jsonObject.put(orderList.get(i).getRecid(), value);
                        } else {
                            jsonObject.put(orderList.get(i).getRecid(), orderList.get(i).getChecked());
                        }
                    }
                }
                operateCheck(jsonObject);
            } else {
                DatabaseHelper databaseHelper = new DatabaseHelper(this);
                Dao<OrderEntity, Integer> dao;

                dao = databaseHelper.getOrderDao();
                UpdateBuilder<OrderEntity, Integer> updateBuilder = dao.updateBuilder();
                updateBuilder.updateColumnValue("checked", value).where().idEq(id);
                updateBuilder.update();

                refreshCart();

                databaseHelper.close();
            }
        } catch (Exception e) {
            MobclickAgent.reportError(this, e);
        }
    }

    /**
     * Sends editCart operation "1" with a map from rec_id to checked value, then draws the
     * returned cart_goods. On failure it re-fetches the cart so the boxes show the server's state
     * again.
     */
    private void operateCheck(JSONObject jsonObject) {
        final ProgressDialog progressDialog = SelbenoUtils.createLoadingDialog(this, null);
        getApiService().editCart("1", jsonObject, null, null, null, null, null, progressDialog, new AbstractApiCallBack<JSONObject>() {
            @Override
            public void failed(int status, String errMsg) {
                SelbenoUtils.showCustomToast(ShoppingCartActivity.this, errMsg);
                progressDialog.cancel();
                getServerCart(false);
            }

            @Override
            public void loadDataCompleted(JsonModel<JSONObject> result) {
                try {
                    progressDialog.cancel();
                    JSONObject dataJsonObject = result.getT().optJSONObject("data");
                    JSONArray jsonArray = dataJsonObject.optJSONArray("notice_goods");

                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        JSONObject itemObj = jsonArray.getJSONObject(i);
                        itemObj.optString("need_notice").equals("1");
                    }

                    JSONObject cartJsonObject = dataJsonObject.optJSONObject("cart_goods");
                    showServerCart(cartJsonObject, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
