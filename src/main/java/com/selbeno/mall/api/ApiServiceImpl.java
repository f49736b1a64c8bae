/*
 * Builds JSON request objects for a mall backend and posts each one to a single base URL through
 * Ion, as a multipart field named "Json". Each public call starts from getDeviceJsonInfo, which
 * adds the action name and device details. It then adds its own fields and passes the string to
 * executeApi. executeApi runs asynchronously and routes the reply to the ApiCallBack: completed
 * gets the raw body when the server's code is zero or less, and failed gets the code otherwise.
 * checkError supplies the failure text for transport, HTTP and parse failures, choosing its
 * message by whether the device is online.
 */
package com.selbeno.mall.api;

import android.app.ProgressDialog;
import android.content.Context;

import com.selbeno.mall.entity.LocalCart;
import com.selbeno.mall.helper.SystemUtils;
import com.selbeno.utils.NetUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServiceImpl implements ApiService {
	/**
	 * Every request goes to this one URL; the server tells calls apart by the "Action" field in
	 * the JSON, not by path.
	 */
	private String baseUrl;
	/**
	 * Used by Ion, the device id lookup, the display width read and the network check, so it must
	 * stay valid for as long as requests can complete.
	 */
	private Context context;

	public ApiServiceImpl(String baseUrl, Context context) {
		this.baseUrl = baseUrl;
		this.context = context;
	}

	/**
	 * Posts the JSON data to the API URL and passes the result to the callback
	 * 
	 * @param params
	 *            JSON data
	 */
	private void executeApi(String params, ProgressDialog progressDialog,
			final ApiCallBack apiCallBack) {

		// Ion is given the caller's progress dialog, which is null for the calls that pass no
		// dialog.
		Builders.Any.B ion = Ion.with(context).load("POST", baseUrl);
		if (ion != null) {
			ion.progressDialog(progressDialog);
		}

		// The reply is read as raw bytes together with its headers, so the status code and the
		// text encoding can be handled below. The callback runs once the request ends; the calling
		// method returns at once.
		ion.setMultipartParameter("Json", params).asByteArray().withResponse()

		.setCallback(new FutureCallback<Response<byte[]>>() {

			@Override
			public void onCompleted(Exception e, Response<byte[]> result) {
				try {
					// An exception from Ion means no usable response arrived; it is reported with
					// code -1.
					if (e != null && apiCallBack != null) {
						checkError(-1, apiCallBack);
					} else {
						if (result != null && result.getHeaders() != null) {
							// 200 and 201 carry a reply. Any other status is reported as a failure
							// with that status as its code.
							switch (result.getHeaders().code()) {
							case HttpURLConnection.HTTP_OK:
							case HttpURLConnection.HTTP_CREATED:
								// The body is decoded as GBK, not UTF-8, before parsing; this
								// decoded string is what completed() receives.
								String rs = new String(result.getResult(),
										"gbk");
								try {
									JSONObject jsonObject = new JSONObject(rs);
									// optString gives the code as text whether the server sent a
									// number or a string. A missing code gives an empty string,
									// which parseInt rejects, and the catch below turns that into
									// -1. Example: {"code":2,"msg":"m"} calls failed(2, "m"),
									// while {"code":0,...} passes the whole body to completed().
									int code = Integer.parseInt(jsonObject
											.optString("code"));
									// code=0 表示返回正常
									if (code > 0) {
										apiCallBack.failed(code,
												jsonObject.optString("msg"));
									} else {
										if (apiCallBack != null) {
											apiCallBack.completed(rs);
										}
									}
								} catch (JSONException | NumberFormatException e1) {
									// A body that is not valid JSON, or whose "code" is not a
									// number, is reported like a transport failure, with code -1.
									checkError(-1, apiCallBack);
								}
								break;
							case HttpURLConnection.HTTP_NOT_FOUND:
								if (apiCallBack != null) {
									checkError(HttpURLConnection.HTTP_NOT_FOUND,
											apiCallBack);
								}
								break;
							case HttpURLConnection.HTTP_INTERNAL_ERROR:
								if (apiCallBack != null) {
									checkError(
											HttpURLConnection.HTTP_INTERNAL_ERROR,
											apiCallBack);
								}
								break;
							default:
								if (apiCallBack != null) {
									checkError(result.getHeaders().code(), apiCallBack);
								}
								break;
							}
						} else {
							// A missing response object or missing headers is treated like a
							// transport failure.
							checkError(-1, apiCallBack);
						}
					}
				} catch (UnsupportedEncodingException e1) {
					// Only thrown if the GBK charset is not available; reported with code -1.
					checkError(-1, apiCallBack);
				}
			}
		});
	}

	/**
	 * Passes httpcode through unchanged: -1 for transport and parse failures, otherwise the HTTP
	 * status. It only picks the message: one fixed text when NetUtils reports no network, another
	 * when the network is up.
	 */
	private void checkError(int httpcode, ApiCallBack apiCallBack) {
		if (!NetUtils.CheckNetwork(context)) {
			apiCallBack.failed(httpcode,
					"\u5f53\u524d\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\u8bbe\u7f6e");
		} else {
			apiCallBack.failed(httpcode,
					"\u5b9d\u8d1d\u65e5\u8bb0\u51fa\u4e86\u4e00\u70b9\u5c0f\u5dee~");
		}
	}

	@Override
	public void login(String userName, String passWord, String baby_sex,
			String baby_birthday, ProgressDialog progressDialog,
			ApiCallBack apiCallBack) {
		// The optional baby fields are left out when null or empty. If a put throws, the request
		// is never sent and the callback is never called.
		JSONObject jsonObject = getDeviceJsonInfo("UserLogin");
		try {
			jsonObject.put("username", userName);
			jsonObject.put("password", passWord);
			if (baby_sex != null && !baby_sex.equals("")) {
				jsonObject.put("baby_sex", baby_sex);
			}
			if (baby_birthday != null && !baby_birthday.equals("")) {
				jsonObject.put("baby_birthday", baby_birthday);
			}
			executeApi(jsonObject.toString(), progressDialog, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void logout(ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("UserLogout");
		// Sends only the base fields from getDeviceJsonInfo, with no dialog.
		executeApi(jsonObject.toString(), null, apiCallBack);
	}

	@Override
	public void register(String username, String password, String baby_sex,
			String baby_birthday, String reg_type, String m_captcha,
			ProgressDialog progressDialog, ApiCallBack apiCallBack) {
		// username, password, reg_type and m_captcha are put unconditionally; org.json drops a key
		// whose value is null.
		JSONObject jsonObject = getDeviceJsonInfo("UserRegister");
		try {
			jsonObject.put("username", username);
			jsonObject.put("password", password);
			jsonObject.put("reg_type", reg_type);
			jsonObject.put("m_captcha", m_captcha);
			if (baby_sex != null && !baby_sex.equals("")) {
				jsonObject.put("baby_sex", baby_sex);
			}
			if (baby_birthday != null && !baby_birthday.equals("")) {
				jsonObject.put("baby_birthday", baby_birthday);
			}
			executeApi(jsonObject.toString(), progressDialog, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getCaptcha(String username, String getCaptchaUse,
			ApiCallBack apiCallBack) {
		// Sent without a progress dialog.
		JSONObject jsonObject = getDeviceJsonInfo("GetCaptcha");
		try {
			jsonObject.put("username", username);
			jsonObject.put("get_captcha_use", getCaptchaUse);
			executeApi(jsonObject.toString(), null, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getPersonalShippingAddress(ProgressDialog progressDialog,
			ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("GetConsignee");
		executeApi(jsonObject.toString(), progressDialog, apiCallBack);
	}

	@Override
	public void getSlide(ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("GetSlide");
		executeApi(jsonObject.toString(), null, apiCallBack);
	}

	@Override
	public void getTopicList(String cat_id, String topic_belong,
			ApiCallBack apiCallBack) {
		// Both ids are sent as given; a null one is dropped from the object by org.json.
		JSONObject jsonObject = getDeviceJsonInfo("GetTopicList");
		try {
			jsonObject.put("cat_id", cat_id);
			jsonObject.put("topic_belong", topic_belong);
			executeApi(jsonObject.toString(), null, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getTopicGoods(String special_topic_id, String filter_attr,
			String filter_cat, int page, int page_size, ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("GetTopicGoods");
		try {
			jsonObject.put("special_topic_id", special_topic_id);
			// filter_attr and filter_cat must be non-null; an empty string leaves that filter out
			// of the request.
			if (!filter_attr.equals("")) {
				jsonObject.put("filter_attr", filter_attr);
			}
			if (!filter_cat.equals("")) {
				jsonObject.put("filter_cat", filter_cat);
			}
			// page and page_size go out as JSON numbers, not strings.
			jsonObject.put("page", page);
			jsonObject.put("page_size", page_size);
			executeApi(jsonObject.toString(), null, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getAddress(ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("GetAddress");
		executeApi(jsonObject.toString(), null, apiCallBack);
	}

	@Override
	public void getVersion(ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("GetVersion");
		try {
			// The request is sent even if this put throws, because executeApi sits outside the
			// try.
			jsonObject.put("source", "2");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		executeApi(jsonObject.toString(), null, apiCallBack);
	}

	/**
	 * Builds the base object for every request: the action name, a fixed app code, the device id
	 * from SystemUtils and the screen width in pixels. It always returns an object, even if a put
	 * throws, so callers can add their own fields to it.
	 */
	private JSONObject getDeviceJsonInfo(String action) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("Action", action);
			jsonObject.put("appcode", "BBRJ");
			jsonObject.put("uuid", SystemUtils.getDeviceId(context));
			jsonObject.put("resolution",
					context.getResources().getDisplayMetrics().widthPixels);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public void deleteConsignee(ProgressDialog progressDialog,
			String address_id, ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("DeleteConsignee");
		try {
			// A failed put skips the request and the callback.
			jsonObject.put("address_id", address_id);
			executeApi(jsonObject.toString(), progressDialog, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getPersonalCenter(ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("GetPersonalCenter");
		executeApi(jsonObject.toString(), null, apiCallBack);
	}

	@Override
	public void addConsignee(ProgressDialog progressDialog,
			JSONObject address_info, ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("AddConsignee");
		try {
			// address_info is nested as a JSON object, not as a string.
			jsonObject.put("address_info", address_info);
			executeApi(jsonObject.toString(), progressDialog, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void editConsignee(ProgressDialog progressDialog,
			JSONObject address_info, int isdefault, ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("EditConsignee");
		try {
			jsonObject.put("address_info", address_info);
			// isdefault is sent as a number under the key "default".
			jsonObject.put("default", isdefault);
			executeApi(jsonObject.toString(), progressDialog, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getGoodsInfo(String special_topic_id, String goods_id,
			ApiCallBack apiCallBack) {
		// Sent without a dialog; both ids go out as strings.
		JSONObject jsonObject = getDeviceJsonInfo("GetGoodsInfo");
		try {
			jsonObject.put("special_topic_id", special_topic_id);
			jsonObject.put("goods_id", goods_id);
			executeApi(jsonObject.toString(), null, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updatePersonalInfo(String mobile_phone, String email,
			String alias, Integer location_province, Integer location_city,
			JSONObject avatar, ApiCallBack apiCallBack) {
		// Only non-null arguments are sent, so a caller can change one field by passing null for
		// the rest.
		JSONObject jsonObject = getDeviceJsonInfo("ModifyPersonalInfo");
		try {
			if (mobile_phone != null) {
				jsonObject.put("mobile_phone", mobile_phone);
			}
			if (email != null) {
				jsonObject.put("email", email);
			}
			if (alias != null) {
				jsonObject.put("alias", alias);
			}
			if (location_province != null) {
				jsonObject.put("location_province", location_province);
			}
			if (location_city != null) {
				jsonObject.put("location_city", location_city);
			}
			if (avatar != null) {
				jsonObject.put("avatar", avatar);
			}
			executeApi(jsonObject.toString(), null, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateLocalCart(LocalCart[] carts, ApiCallBack apiCallBack) {
		// carts is read without a null check, so it must be an array. Each entry sends goods_id,
		// topic_goods_id and, when non-empty, goods_attr. It does not send the quantity, selection
		// or validity that parseToJSONArray adds.
		JSONObject jsonObject = getDeviceJsonInfo("UpdateLocalCart");
		try {
			JSONArray cartArray = new JSONArray();
			for (int i = 0; i < carts.length; i++) {
				JSONObject cartObj = new JSONObject();
				cartObj.put("goods_id", carts[i].getGoodsId());
				cartObj.put("topic_goods_id",
						carts[i].getTopicGoodsId());
				if (carts[i].getGoodsAttr() != null) {
					if (carts[i].getGoodsAttr().length > 0) {
						JSONArray cartAttrArray = new JSONArray();
						for (int j = 0; j < carts[i].getGoodsAttr().length; j++) {
							cartAttrArray.put(carts[i].getGoodsAttr()[j]);
						}
						cartObj.put("goods_attr", cartAttrArray);
					}
				}
				cartArray.put(cartObj);
			}
			// An empty carts array still sends "goods" as an empty JSON array.
			jsonObject.put("goods", cartArray);
			executeApi(jsonObject.toString(), null, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getTopicFilter(String special_topic_id,
			ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("GetTopicFilter");
		try {
			jsonObject.put("special_topic_id", special_topic_id);
			executeApi(jsonObject.toString(), null, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addToCart(LocalCart[] validcarts, LocalCart[] invalidCarts,
			ApiCallBack apiCallBack) {
		// parseToJSONArray returns null for a null or empty array. org.json's put with a null
		// value removes the key, so "goods" or "removed_goods" is missing when that list is empty.
		JSONObject jsonObject = getDeviceJsonInfo("AddToCart");
		try {
			JSONArray goodsCartArray = parseToJSONArray(validcarts);
			JSONArray removeCartArray = parseToJSONArray(invalidCarts);
			jsonObject.put("goods", goodsCartArray);
			jsonObject.put("removed_goods", removeCartArray);
			executeApi(jsonObject.toString(), null, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns cart entries into a JSON array holding ids, optional attributes, quantity, and
	 * selected and valid flags. Returns null, not an empty array, for null or zero-length input.
	 * If a put throws partway, the entries built so far are returned.
	 */
	private JSONArray parseToJSONArray(LocalCart[] carts) {
		JSONArray cartArray = null;
		if (carts != null && carts.length != 0) {
			cartArray = new JSONArray();
			try {
				for (int i = 0; i < carts.length; i++) {
					JSONObject cartObj = new JSONObject();
					cartObj.put("goods_id", carts[i].getGoodsId());
					cartObj.put("topic_goods_id",
							carts[i].getTopicGoodsId());
					// goods_attr appears only when the attribute array is non-null and non-empty,
					// one element per attribute in order.
					if (carts[i].getGoodsAttr() != null) {
						if (carts[i].getGoodsAttr().length > 0) {
							JSONArray cartAttrArray = new JSONArray();
							for (int j = 0; j < carts[i].getGoodsAttr().length; j++) {
								cartAttrArray.put(carts[i].getGoodsAttr()[j]);
							}
							cartObj.put("goods_attr", cartAttrArray);
						}
					}
					// Quantity and flags are sent exactly as LocalCart returns them.
					cartObj.put("goods_number",
							carts[i].getNumber());
					cartObj.put("is_selected",
							carts[i].getSelected());
					cartObj.put("is_valid", carts[i].getValid());
					cartArray.put(cartObj);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return cartArray;
	}

	@Override
	public void getCart(ProgressDialog progressDialog, ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("GetCart");
		executeApi(jsonObject.toString(), progressDialog, apiCallBack);
	}

	/**
	 * @Title: deleteCartGoods
	 * @Description: delete cart goods
	 * 
	 * @param @param rec_id 购物车项ID
	 * 
	 * @param @param progressDialog
	 * 
	 * @param @param apiCallBack
	 * 
	 * @return void
	 */
	@Override
	public void deleteCartGoods(String rec_id, ProgressDialog progressDialog,
			ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("DeleteCartGoods");
		try {
			// rec_id identifies the cart line; a failed put skips the request.
			jsonObject.put("rec_id", rec_id);
			executeApi(jsonObject.toString(), progressDialog, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateCartGoods(String recid, String goods_number,
			String goods_attr, String goods_id, String topic_goods_id,
			ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("UpdateCartGoods");
		try {
			jsonObject.put("rec_id", recid);
			jsonObject.put("goods_number", goods_number);
			// The attribute is sent under goods_attr_id as a plain string here, whereas editCart
			// wraps it in a one-element array.
			jsonObject.put("goods_attr_id", goods_attr);
			jsonObject.put("goods_id", goods_id);
			jsonObject.put("topic_goods_id", topic_goods_id);
			executeApi(jsonObject.toString(), null, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void clearCart(ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("ClearCart");
		executeApi(jsonObject.toString(), null, apiCallBack);
	}

	@Override
	public void confirmConsignee(String province_id, String city_id,
			String district_id, ApiCallBack apiCallBack) {
		final JSONObject jsonObject = getDeviceJsonInfo("ConfirmConsignee");
		try {
			// The three region ids are sent as strings.
			jsonObject.put("province_id", province_id);
			jsonObject.put("city_id", city_id);
			jsonObject.put("district_id", district_id);
			executeApi(jsonObject.toString(), null, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void doneOrder(String consignee, String addressId, String province,
			String city, String district, String address, String mobile,String bonus_id,
			ApiCallBack apiCallBack) {
		final JSONObject jsonObject = getDeviceJsonInfo("DoneOrder");
		try {
			jsonObject.put("consignee", consignee);
			// A saved address is referenced by address_id alone; without one, the province, city
			// and district ids are sent instead. consignee, address, mobile and bonus are sent in
			// both cases.
			if(addressId!=null){
				jsonObject.put("address_id", addressId);
			}else {
				jsonObject.put("province_id", province);
				jsonObject.put("city_id", city);
				jsonObject.put("district_id", district);
			}
			jsonObject.put("address", address);
			jsonObject.put("mobile", mobile);
			// shipping and payment are the same fixed numbers on every order.
			jsonObject.put("shipping", 4);
			jsonObject.put("payment", 14);
			jsonObject.put("bonus", bonus_id);

			executeApi(jsonObject.toString(), null, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void getOrderList(String order_type, int page, int page_size,
			ApiCallBack apiCallBack) {
		final JSONObject jsonObject = getDeviceJsonInfo("GetOrderList");
		try {
			// order_type is a string while page and page_size are numbers.
			jsonObject.put("order_type", order_type);
			jsonObject.put("page", page);
			jsonObject.put("page_size", page_size);
			executeApi(jsonObject.toString(), null, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void getOrderDetail(String order_id, ProgressDialog progressDialog,
			ApiCallBack apiCallBack) {
		final JSONObject jsonObject = getDeviceJsonInfo("GetOrderDetail");
		try {
			jsonObject.put("order_id", order_id);
			executeApi(jsonObject.toString(), progressDialog, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void cancelOrder(String order_id) {
		try {
			final JSONObject jsonObject = getDeviceJsonInfo("CancelOrder");
			jsonObject.put("order_id", order_id);

			// Bypasses executeApi: there is no dialog, no status or code check and no callback.
			// get() blocks the calling thread until the request ends, and the reply is discarded.
			// Any exception, including a failed put, is only printed.
			Builders.Any.B ion = Ion.with(context).load("POST", baseUrl);
			ion.setMultipartParameter("Json", jsonObject.toString());
			ion.asByteArray().get();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deleteOrder(String order_id, ProgressDialog progressDialog,
			ApiCallBack apiCallBack) {
		final JSONObject jsonObject = getDeviceJsonInfo("DeleteOrder");
		try {
			jsonObject.put("order_id", order_id);
			executeApi(jsonObject.toString(), progressDialog, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void getOrderShipping(String shipping_no, String shipping_company,
			ProgressDialog progressDialog, ApiCallBack apiCallBack) {
		final JSONObject jsonObject = getDeviceJsonInfo("GetOrderShipping");
		try {
			// Both shipping fields are sent as given, with the caller's dialog.
			jsonObject.put("shipping_no", shipping_no);
			jsonObject.put("shipping_company", shipping_company);
			executeApi(jsonObject.toString(), progressDialog, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void cancelOrder(String order_id, ProgressDialog progressDialog,
			ApiCallBack apiCallBack) {
		// Same action as the one-argument cancelOrder, but asynchronous, with the result reported
		// through the callback.
		final JSONObject jsonObject = getDeviceJsonInfo("CancelOrder");
		try {
			jsonObject.put("order_id", order_id);
			executeApi(jsonObject.toString(), progressDialog, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void getFlashPage(ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("GetFlashPage");
		executeApi(jsonObject.toString(), null, apiCallBack);
	}

	@Override
	public void getWelcomePage(ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("GetWelcomePage");
		executeApi(jsonObject.toString(), null, apiCallBack);
	}

	@Override
	public void oathLogin(String oath_type, String oath_userid,
			ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("OathLogin");
		try {
			// oath_type and oath_userid are sent as given; null values are dropped by org.json.
			jsonObject.put("oath_type", oath_type);
			jsonObject.put("oath_userid", oath_userid);
			executeApi(jsonObject.toString(), null, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void verifyCode(String mobile, String vcode,
			ProgressDialog progressDialog, ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("VerifyCode");
		try {
			jsonObject.put("mobile", mobile);
			jsonObject.put("vcode", vcode);
			executeApi(jsonObject.toString(), progressDialog, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void modifyPwd(String code, String m_type, String uid,
			String new_password, ProgressDialog progressDialog,
			ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("ModifyPassword");
		try {
			// uid, new_password, code and m_type all go out as strings.
			jsonObject.put("uid", uid);
			jsonObject.put("new_password", new_password);
			jsonObject.put("code", code);
			jsonObject.put("m_type", m_type);
			executeApi(jsonObject.toString(), progressDialog, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void editCart(String edit_object, JSONObject selected_status,
			String recid, String goods_number, String goods_attr,
			String goods_id, String topic_goods_id,
			ProgressDialog progressDialog, ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("EditCart");
		try {
			jsonObject.put("edit_object", edit_object);
			// edit_object chooses which fields are sent. "2" sends the item's quantity and ids,
			// with its attribute wrapped in a one-element array. "1" sends selected_status. Any
			// other value sends only edit_object. edit_object must be non-null.
			if (edit_object.equals("2")) {
				jsonObject.put("goods_number", goods_number);
				jsonObject.put("rec_id", recid);
				jsonObject.put("goods_id", goods_id);
				jsonObject.put("topic_goods_id", topic_goods_id);
				jsonObject.put("goods_attr_id",
						new JSONArray().put(goods_attr));
			}
			if (edit_object.equals("1")) {
				jsonObject.put("selected_status", selected_status);
			}
			executeApi(jsonObject.toString(), progressDialog, apiCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getCartNumber(ApiCallBack apiCallBack) {
		// The action sent is GetCartGoodsNumber, which differs from the method name.
		JSONObject jsonObject = getDeviceJsonInfo("GetCartGoodsNumber");
		executeApi(jsonObject.toString(), null, apiCallBack);
	}
	
	@Override
	public void getBonusList(ProgressDialog progressDialog,
			ApiCallBack apiCallBack) {
		JSONObject jsonObject = getDeviceJsonInfo("GetBonusList");
		executeApi(jsonObject.toString(), progressDialog, apiCallBack);
	}

	@Override
	public void getSelectedCartGoods(ApiCallBack apiCallBack) {
		// Sends only the base fields, with no dialog.
		JSONObject jsonObject = getDeviceJsonInfo("GetSelectedCartGoods");
		executeApi(jsonObject.toString(), null, apiCallBack);
		
	}

	@Override
	public void changeBonus(String bonusid, ApiCallBack apiCallBack) {
		final JSONObject jsonObject = getDeviceJsonInfo("ChangeBonus");
		try {
			jsonObject.put("bonus_id", bonusid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The request is sent even if adding bonus_id throws, since this call is outside the try.
		executeApi(jsonObject.toString(), null, apiCallBack);
	}
}
