/*
 * Turns a JSON response string into a typed JsonModel and passes it to the subclass's
 * loadDataCompleted. completed reads the class the concrete subclass gave for T and uses it to
 * pick a hand-written parser. That parser fills the model's code and message, plus either its list
 * or its single value. Empty input, an unmatched type or a JSONException each produce a model with
 * code "-1" instead of throwing. A subclass serves as the ApiCallBack handed to ApiService
 * methods, and failed is left for that subclass to implement.
 */
package com.selbeno.mall.api;

import android.text.TextUtils;

import com.selbeno.mall.entity.GoodsModel;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.OrderModel;
import com.selbeno.mall.entity.SlideModel;
import com.selbeno.mall.entity.SortModel;
import com.selbeno.mall.entity.TopicModel;
import com.selbeno.mall.view.sortlistview.CharacterParser;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be extended with a concrete type argument, for example new
 * AbstractApiCallBack<SlideModel>() { ... }, because T is recovered at run time from the generic
 * superclass. If the direct superclass of the runtime class is not a parameterized type, the cast
 * to ParameterizedType throws a ClassCastException, and that exception is not caught here.
 */
public abstract class AbstractApiCallBack<T> implements ApiCallBack {

	/**
	 * Receives the parsed model once for each completed call that does not throw; code and msg
	 * come from the response's top-level fields, or are "-1" with a message on failure.
	 */
	public abstract void loadDataCompleted(JsonModel<T> jsonModel);

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void completed(String result) {

		JsonModel<T> model = new JsonModel<T>();

		if (!TextUtils.isEmpty(result)) {
			try {
				// The branches below use isAssignableFrom, so T matches a branch when it is that
				// model class or one of its supertypes, and the first match in the written order
				// wins. The type argument must be a plain class, since a parameterized one such as
				// List<X> fails the cast to Class.
				Type genType = getClass().getGenericSuperclass();
				Class entityClass = (Class) ((ParameterizedType) genType)
						.getActualTypeArguments()[0];

				// 此处开始扩展~~~
				if (entityClass.isAssignableFrom(SlideModel.class)) {
					// Each list branch reads code and msg from the top level and builds one model
					// per element of the data array; when data is missing or not an array, setList
					// is not called.
					JSONObject jsonObject = new JSONObject(result);
					model.setCode(jsonObject.optString("code"));
					model.setMsg(jsonObject.optString("msg"));

					JSONArray jsonArray = jsonObject.optJSONArray("data");

					if (jsonArray != null) {
						List<SlideModel> slideModels = new ArrayList<SlideModel>();

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject dataObj = jsonArray.optJSONObject(i);

							SlideModel slideModel = new SlideModel();
							slideModel.setTitle(dataObj.optString("title"));
							slideModel.setImageUrl(dataObj.optString("img_url"));
							JSONObject targetObj = dataObj
									.optJSONObject("target");
							if (targetObj != null) {
								// Slide targets read "tid" and "gid", while sort and topic targets
								// read "id".
								slideModel.setTargetId(targetObj
										.optString("tid"));
								slideModel.setTargetGid(targetObj
										.optString("gid"));
								slideModel.setTargetUrl(targetObj
										.optString("url"));
							}

							slideModels.add(slideModel);
						}
						model.setList((List<T>) slideModels);
					}
				} else if (entityClass.isAssignableFrom(SortModel.class)) {
					JSONObject jsonObject = new JSONObject(result);
					model.setCode(jsonObject.optString("code"));
					model.setMsg(jsonObject.optString("msg"));

					JSONArray jsonArray = jsonObject.optJSONArray("data");

					if (jsonArray != null) {
						List<SortModel> sortModels = new ArrayList<SortModel>();

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject dataObj = jsonArray.optJSONObject(i);

							SortModel sortModel = new SortModel();
							sortModel.setName(dataObj.optString("title"));

							// 根据diplayname将name的前面字符转换为拼音
							String pinyin = CharacterParser.getInstance()
									.getSpelling(sortModel.getName());
							// The first character of the spelling, upper-cased, becomes the index
							// letter: a spelling starting with "m" gives "M", and one starting
							// with "9" fails the [A-Z] test and gives "#".
							String sortString = pinyin.substring(0, 1)
									.toUpperCase();

							// 正则表达式，判断首字母是否是英文字母
							if (sortString.matches("[A-Z]")) {
								sortModel.setSortLetters(sortString
										.toUpperCase());
							} else {
								sortModel.setSortLetters("#");
							}

							sortModel.setTopicMode(dataObj
									.optString("topic_mode"));
							sortModel.setTopicid(dataObj.optString("topic_id"));

							JSONObject targetObj = dataObj
									.optJSONObject("target");
							if (targetObj != null) {
								sortModel.setTargetId(targetObj.optString("id"));
								sortModel.setTargetUrl(targetObj
										.optString("url"));
							}

							sortModels.add(sortModel);
						}
						model.setList((List<T>) sortModels);
					}
				} else if (entityClass.isAssignableFrom(TopicModel.class)) {
					JSONObject jsonObject = new JSONObject(result);
					model.setCode(jsonObject.optString("code"));
					model.setMsg(jsonObject.optString("msg"));

					JSONArray jsonArray = jsonObject.optJSONArray("data");

					if (jsonArray != null) {
						List<TopicModel> topicModels = new ArrayList<TopicModel>();

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject dataObj = jsonArray.optJSONObject(i);

							TopicModel topicModel = new TopicModel();
							topicModel.setTopicId(dataObj.optString("topic_id"));
							topicModel
									.setTopicImg(dataObj.optString("topic_img"));
							topicModel.setBrief(dataObj.optString("brief"));
							topicModel.setDiscount(dataObj
									.optString("discount"));

							JSONObject targetObj = dataObj
									.optJSONObject("target");
							if (targetObj != null) {
								topicModel.setTargetId(targetObj
										.optString("id"));
								topicModel.setTargetUrl(targetObj
										.optString("url"));
							}
							topicModel.setTitle(dataObj.optString("title"));
							topicModel.setRemainTime(dataObj
									.optString("remain_time"));
							topicModel.setShowTimeType(dataObj
									.optString("show_time_type"));
							topicModel.setTopicMode(dataObj
									.optString("topic_mode"));

							topicModels.add(topicModel);
						}
						model.setList((List<T>) topicModels);
					}
				} else if (entityClass.isAssignableFrom(GoodsModel.class)) {
					JSONObject jsonObject = new JSONObject(result);
					model.setCode(jsonObject.optString("code"));
					model.setMsg(jsonObject.optString("msg"));

					GoodsModel goodsModel = new GoodsModel();

					// Goods responses carry an object rather than an array under data, and the
					// result is stored as the single value through setT. setT runs even when data
					// is absent, which leaves an unfilled GoodsModel.
					JSONObject dataObj = jsonObject.optJSONObject("data");

					if (dataObj != null) {
						goodsModel.setShowTimeType(dataObj
								.optString("show_time_type"));
						goodsModel
								.setRemainTime(dataObj.optString("remain_time"));
						// getJSONArray throws a JSONException when filter_topic_goods is missing
						// or not an array, so the catch below overwrites the code and msg already
						// read with "-1".
						JSONArray jsonArray = dataObj
								.getJSONArray("filter_topic_goods");
						if (jsonArray != null) {
							// The array is sized to the JSON array, so goods[i] lines up with
							// element i.
							GoodsModel.Goods[] goods = new GoodsModel.Goods[jsonArray.length()];

							for (int i = 0; i < jsonArray.length(); i++) {
								GoodsModel.Goods g = new GoodsModel.Goods();
								g.setGoodsId(jsonArray.getJSONObject(i)
										.optString("goods_id"));
								g.setGoodsTitle(jsonArray.getJSONObject(i)
										.optString("goods_title"));
								g.setGoodsPrice(jsonArray.getJSONObject(i)
										.optString("goods_price"));
								g.setGoodsMarketPrice(jsonArray
										.getJSONObject(i).optString("market_price"));
								g.setGoodsDiscount(jsonArray
										.getJSONObject(i).optString("goods_discount"));
								g.setGoodsThumb(jsonArray.getJSONObject(i)
										.optString("goods_thumb"));

								goods[i] = g;
							}
							goodsModel.setGoods(goods);
						}
					}
					model.setT((T) goodsModel);
				} else if (entityClass.isAssignableFrom(OrderModel.class)) {
					JSONObject jsonObject = new JSONObject(result);
					model.setCode(jsonObject.optString("code"));
					model.setMsg(jsonObject.optString("msg"));

					JSONArray jsonArray = jsonObject.optJSONArray("data");

					if (jsonArray != null) {
						List<OrderModel> orderModels = new ArrayList<OrderModel>();

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject dataObj = jsonArray.optJSONObject(i);
							OrderModel orderModel = new OrderModel();
							orderModel.setOrderid(dataObj
									.optString("order_id"));
							orderModel.setOrdersn(dataObj.optString("order_sn"));
							orderModel.setOrdertime(dataObj
									.optString("order_time"));
							orderModel
									.setGoods(dataObj.optString("order_img"));
							orderModel.setTotal(dataObj.optString("total_fee"));
							orderModel.setPaymode(dataObj.optString("pay_name"));
							orderModel.setLefttime(dataObj
									.optString("remain_time"));
							// optInt yields 0 when order_status_id or has_shipping_info is absent
							// or not numeric.
							orderModel.setOrderStatusId(dataObj
									.optInt("order_status_id"));
							orderModel.setState(dataObj
									.optString("order_status"));
							orderModel
									.setHasShippingInfo(dataObj
											.optInt("has_shipping_info"));
							orderModel
									.setShippingNo(dataObj
											.optString("shipping_no"));
							orderModel.setShippingCompany(dataObj
									.optString("shipping_company"));

							orderModels.add(orderModel);
						}
						model.setList((List<T>) orderModels);
					}

				} else if (entityClass.isAssignableFrom(JSONObject.class)) {
					// The whole response is passed through as the single value, and code and msg
					// are not set in this branch.
					model.setT((T) new JSONObject(result));
				} else {
					// Reached when T matches none of the supported classes.
					model.setCode("-1");
					model.setMsg("找不到解析类~");
				}
			}

			catch (JSONException e) {
				// Malformed JSON, or the goods array failure above, ends here and replaces any
				// code and msg read earlier.
				model.setCode("-1");
				model.setMsg("解析错误~");
			}

		} else {
			// TextUtils.isEmpty treats both null and "" as empty.
			model.setCode("-1");
			model.setMsg("解析错误~");
		}
		// Runs after every branch, failures included, so the subclass always receives a model and
		// must check its code itself.
		loadDataCompleted(model);
	}

}
