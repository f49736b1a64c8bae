package com.selbeno.mall.api;

import android.app.ProgressDialog;

import com.selbeno.mall.entity.LocalCart;

import org.json.JSONObject;

/**
 * Every method returns void, so results come back only through the ApiCallBack argument, via
 * completed() with the JSON string or failed() with a status code and message. The one-argument
 * cancelOrder overload takes no callback, so its outcome is never reported to the caller. Paged
 * calls take page and page_size as ints, while most identifiers and flags are passed as
 * strings.
 */
public interface ApiService {
	// 滑动广告
	void getSlide(ApiCallBack apiCallback);

	// 版本更新
	void getVersion(ApiCallBack apiCallback);

	// 品牌分类信息列表
	void getTopicList(String cat_id, String topic_belong, ApiCallBack apiCallback);

	// 专题商品
	void getTopicGoods(String special_topic_id, String filter_attr, String filter_cat,
			int page, int page_size, ApiCallBack apiCallback);

	// 商品离线信息
	void getGoodsInfo(String special_topic_id, String goods_id, ApiCallBack apiCallback);

	// 专享信息列表（以及倒计时）
	void getFlashPage(ApiCallBack apiCallback);

	// 欢迎页
	void getWelcomePage(ApiCallBack apiCallback);

	// 验证码
	void getCaptcha(String username, String getCaptchaUse, ApiCallBack apiCallback);

	// 手机验证
	void verifyCode(String mobile, String vcode, ProgressDialog progressDialog,
			ApiCallBack apiCallback);

	// 用户个人信息
	void getPersonalCenter(ApiCallBack apiCallback);

	// 快递列表
	void getPersonalShippingAddress(ProgressDialog progressDialog, ApiCallBack apiCallback);

	// 编辑用户信息
	void updatePersonalInfo(String mobile_phone, String email, String alias,
			Integer location_province, Integer location_city, JSONObject avatar, ApiCallBack apiCallback);

	// 注册
	void register(String username, String password, String baby_sex, String baby_birthday,
			String reg_type, String m_captcha, ProgressDialog progressDialog, ApiCallBack apiCallback);

	// 登陆
	void login(String userName, String passWord, String baby_sex, String baby_birthday,
			ProgressDialog progressDialog, ApiCallBack apiCallback);

	// 第三方登陆
	void oathLogin(String oath_type, String oath_userid, ApiCallBack apiCallback);

	// 退出登录
	void logout(ApiCallBack apiCallback);

	// 加入购物车
	void addToCart(LocalCart[] validcarts, LocalCart[] invalidCarts,
			ApiCallBack apiCallback);

	// 获取购物车信息
	void getCart(ProgressDialog progressDialog, ApiCallBack apiCallback);

	// 获取购物车选中商品
	void getSelectedCartGoods(ApiCallBack apiCallback);

	// 加载离线清单到服务器
	void updateLocalCart(LocalCart[] carts, ApiCallBack apiCallback);

	// 更新购物车信息
	void updateCartGoods(String recid, String goods_number, String goods_attr,
			String goods_id, String topic_goods_id, ApiCallBack apiCallback);

	// 添加购物车信息(单个)
	void editCart(String edit_object, JSONObject selected_status, String recid,
			String goods_number, String goods_attr, String goods_id, String topic_goods_id,
			ProgressDialog progressDialog, ApiCallBack apiCallback);

	// 清空购物车
	void clearCart(ApiCallBack apiCallback);

	// 删除购物车中的商品
	void deleteCartGoods(String rec_id, ProgressDialog progressDialog, ApiCallBack apiCallback);

	// 我的订单列表
	void getOrderList(String order_type, int page, int page_size,
			ApiCallBack apiCallback);

	// 我的订单详情
	void getOrderDetail(String order_id, ProgressDialog progressDialog,
			ApiCallBack apiCallback);

	// 订单物流信息（跟踪物流）
	void getOrderShipping(String shipping_no, String shipping_company, ProgressDialog progressDialog,
			ApiCallBack apiCallback);

	// 修改用户密码
	void modifyPwd(String code, String m_type, String uid, String new_password,
			ProgressDialog progressDialog, ApiCallBack apiCallback);

	// 我的收货信息
	void getAddress(ApiCallBack apiCallback);

	// 新增收货信息
	void addConsignee(ProgressDialog progressDialog, JSONObject address_info,
			ApiCallBack apiCallback);

	// 更新收货信息
	void editConsignee(ProgressDialog progressDialog, JSONObject address_info,
			int isdefault, ApiCallBack apiCallback);

	// 删除收货信息
	void deleteConsignee(ProgressDialog progressDialog, String address_id,
			ApiCallBack apiCallback);
	
	// 选择收缓地址
	void confirmConsignee(String province_id, String city_id,
			String district_id, ApiCallBack apiCallback);

	// 获取购物车商品数量
	void getCartNumber(ApiCallBack apiCallback);

	// 保存订单信息
	void doneOrder(String consignee, String addressId, String province,
			String city, String district, String address, String mobile,
			String bonus_id, ApiCallBack apiCallback);
	
	//更换红包
	void changeBonus(String bonusid, ApiCallBack apiCallback);

	// 我的优惠券
	void getBonusList(ProgressDialog progressDialog, ApiCallBack apiCallback);

	// 删除订单
	void deleteOrder(String order_id, ProgressDialog progressDialog, ApiCallBack apiCallback);

	// 取消订单
	void cancelOrder(String order_id, ProgressDialog progressDialog, ApiCallBack apiCallback);

	// 取消订单（无回调）
	void cancelOrder(String order_id);

	// 专题过滤条件
	void getTopicFilter(String special_topic_id, ApiCallBack apiCallback);

}
