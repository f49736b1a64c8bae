package com.selbeno.mall.api;

import android.app.ProgressDialog;

import com.selbeno.mall.entity.LocalCart;

import org.json.JSONObject;

/**
 * Every method returns void, so results come back only through the ApiCallBack argument, via
 * completed() with the JSON string or failed() with a status code and message. The one-argument
 * cancelOrder overload takes no callback, so its outcome is never reported to the caller. Paged
 * calls take current_page and size as ints, while most identifiers and flags are passed as
 * strings.
 */
public interface ApiService {
	// 滑动广告
	void getSlide(ApiCallBack apiCallback);

	// 版本更新
	void getVersion(ApiCallBack apiCallback);

	// 品牌分类信息列表
	void getTopicList(String cid, String keywords, ApiCallBack apiCallback);

	// 专题商品
	void getTopicGoods(String topic_id, String filter, String price,
			int current_page, int size, ApiCallBack apiCallback);

	// 商品离线信息
	void getGoodsInfo(String topic_id, String gidStr, ApiCallBack apiCallback);

	// 专享信息列表（以及倒计时）
	void getFlashPage(ApiCallBack apiCallback);

	// 欢迎页
	void getWelcomePage(ApiCallBack apiCallback);

	// 验证码
	void getCaptcha(String mb, String type, ApiCallBack apiCallback);

	// 手机验证
	void verifyCode(String uname, String code, ProgressDialog p,
			ApiCallBack apiCallback);

	// 用户个人信息
	void getPersonalCenter(ApiCallBack apiCallback);

	// 快递列表
	void getPersonalShippingAddress(ProgressDialog p, ApiCallBack apiCallback);

	// 编辑用户信息
	void updatePersonalInfo(String name, String str, String birthday,
			Integer sex, Integer icon, JSONObject json, ApiCallBack apiCallback);

	// 注册
	void register(String uname, String pwd, String extra, String code,
			String token, String type, ProgressDialog p, ApiCallBack apiCallback);

	// 登陆
	void login(String uname, String pwd, String extra, String token,
			ProgressDialog p, ApiCallBack apiCallback);

	// 第三方登陆
	void oathLogin(String openid, String type, ApiCallBack apiCallback);

	// 退出登录
	void logout(ApiCallBack apiCallback);

	// 加入购物车
	void addToCart(LocalCart[] carts, LocalCart[] itemnum,
			ApiCallBack apiCallback);

	// 获取购物车信息
	void getCart(ProgressDialog p, ApiCallBack apiCallback);

	// 获取购物车选中商品
	void getSelectedCartGoods(ApiCallBack apiCallback);

	// 加载离线清单到服务器
	void updateLocalCart(LocalCart[] carts, ApiCallBack apiCallback);

	// 更新购物车信息
	// * orderid string 替换的商品信息 同添加购物车
	void updateCartGoods(String cartid, String goodid, String orderid,
			String number, String extra, ApiCallBack apiCallback);

	// 添加购物车信息(单个)
	// * orderid string 替换的商品信息 同添加购物车
	void editCart(String orderid, JSONObject extra, String cart_id,
			String cart_num, String uname, String pwd, String cid, ProgressDialog p,
			ApiCallBack apiCallback);

	// 清空购物车
	void clearCart(ApiCallBack apiCallback);

	// 删除购物车中的商品
	void deleteCartGoods(String ids, ProgressDialog p, ApiCallBack apiCallback);

	// 我的订单列表
	void getOrderList(String type, int current_page, int size,
			ApiCallBack apiCallback);

	// 我的订单详情
	void getOrderDetail(String orderid, ProgressDialog p,
			ApiCallBack apiCallback);

	// 订单物流信息（跟踪物流）
	void getOrderShipping(String orderid, String key, ProgressDialog p,
			ApiCallBack apiCallback);

	// 修改用户密码
	void modifyPwd(String uname, String pwd, String cid, String extra,
			ProgressDialog p, ApiCallBack apiCallback);

	// 我的收货信息
	void getAddress(ApiCallBack apiCallback);

	// 新增收货信息
	void addConsignee(ProgressDialog p, JSONObject extra,
			ApiCallBack apiCallback);

	// 更新收货信息
	void editConsignee(ProgressDialog p, JSONObject extra,
			int current_id, ApiCallBack apiCallback);

	// 删除收货信息
	void deleteConsignee(ProgressDialog p, String cid,
			ApiCallBack apiCallback);
	
	// 选择收缓地址
	void confirmConsignee(String udivi_id, String shipping_id,
			String pay_id, ApiCallBack apiCallback);

	// 获取购物车商品数量
	void getCartNumber(ApiCallBack apiCallback);

	// 保存订单信息
	void doneOrder(String extra, String udivi_id, String shipping_id,
			String pay_id, String card, String pack, String bouns_id,
			String remark, ApiCallBack apiCallback);
	
	//更换红包
	void changeBonus(String bouns_id, ApiCallBack apiCallback);

	// 我的优惠券
	void getBonusList(ProgressDialog p, ApiCallBack apiCallback);

	// 删除订单
	void deleteOrder(String extra, ProgressDialog p, ApiCallBack apiCallback);

	// 取消订单
	void cancelOrder(String orderid, ProgressDialog p, ApiCallBack apiCallback);

	// 取消订单（无回调）
	void cancelOrder(String orderid);

	// 专题过滤条件
	void getTopicFilter(String current_id, ApiCallBack apiCallback);

}
