/*
 * Tests the app's API client under Robolectric in three ways. The first sends a real request
 * through the app's ApiService to host.server, with a local HttpServer in between that records the
 * multipart body. The second calls the callback's completed(...) directly with literal reply text,
 * to check how each entity type is parsed. The third points ApiServiceImpl at a closed port or at
 * a local server with chosen statuses and bodies, and checks what reaches failed(...). Each test
 * builds a fresh Host in setUp, and tearDown stops it along with any server serve started. Capture
 * records the callback, and tests wait on its count before asserting.
 */
package com.selbeno.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.api.ApiService;
import com.selbeno.mall.api.ApiServiceImpl;
import com.selbeno.mall.entity.GoodsModel;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.OrderModel;
import com.selbeno.mall.entity.SlideModel;
import com.selbeno.mall.entity.SortModel;
import com.selbeno.mall.entity.TopicModel;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The API client: a request goes out as the one multipart field "Json" and its reply is parsed;
 * then AbstractApiCallBack's parsing per entity type and ApiServiceImpl's failures.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
	/**
	 * The messages the client hands on: OOPS goes to failed on a transport or status failure while
	 * a network is up, NO_NET goes to failed on the same failure with no active network, and BAD
	 * is the msg of a parse-error model whose code is "-1".
	 */
	private static final String OOPS = "宝贝日记出了一点小差~", NO_NET = "当前无网络，请检查您的网络设置",
			BAD = "解析错误~";

	/**
	 * Built anew for each test. It gives the application, whose getApiService() talks to
	 * host.server, and idleUntil, which the tests wait on.
	 */
	private Host host;
	/**
	 * Set by serve and stopped in tearDown. The field holds only the latest server, so each test
	 * here calls serve at most once.
	 */
	private HttpServer own;

	/** Keeps the one callback a call ends in. */
	abstract static class Capture<T> extends AbstractApiCallBack<T> {
		/**
		 * Set by loadDataCompleted and left null when the call ends in failed, which assertFailed
		 * checks.
		 */
		JsonModel<T> model;
		/**
		 * Boxed, so null means failed was never called.
		 */
		Integer code;
		String msg;
		/**
		 * Counts both callbacks together. Tests wait for it to pass 0, and parse requires exactly
		 * 1, so a second callback for one call is caught.
		 */
		int calls;

		/**
		 * Each callback records its values before it bumps calls, so a test that waits on calls
		 * finds the model or the code already set.
		 */
		@Override
		public void loadDataCompleted(JsonModel<T> jsonModel) {
			model = jsonModel;
			calls++;
		}

		@Override
		public void failed(int statusCode, String message) {
			code = statusCode;
			msg = message;
			calls++;
		}
	}

	@Before
	public void setUp() {
		host = new Host();
	}

	@After
	public void tearDown() {
		// Null when the test never called serve.
		if (own != null) {
			own.stop(0);
		}
		host.stop();
	}

	@Test
	public void topicGoodsRequestGoesAsOneJsonFieldAndItsPageIsParsed() throws Exception {
		// In front of the replacement: keeps what the app sent and hands it on.
		List<String> sent = new ArrayList<>();
		// The handler reads the whole body before it forwards anything. It records the
		// Content-Type and then the body, decoded as ISO-8859-1 so that each byte maps to one char
		// and the UTF-8 JSON can be recovered later. It relays host.server's status and reply
		// unchanged.
		String url = serve(ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			sent.add(type);
			sent.add(new String(body, StandardCharsets.ISO_8859_1));
			// A new connection per request to host.server.url(), sent with the same Content-Type,
			// keeps the multipart boundary matching the forwarded body.
			HttpURLConnection c = (HttpURLConnection) new URL(host.server.url()).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			c.getOutputStream().write(body);
			byte[] reply = c.getInputStream().readAllBytes();
			// The declared length is the exact reply size, and close ends the exchange so the
			// client sees the end of the body.
			ex.sendResponseHeaders(c.getResponseCode(), reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		// api_url in the Selbeno.Account preferences sends the app's requests to the recording
		// server. commit writes it synchronously, before the call below is made.
		host.app.getSharedPreferences("Selbeno.Account", Context.MODE_PRIVATE).edit().putString("api_url", url)
				.commit();
		// A device has an ANDROID_ID (Robolectric's has none): the uuid the request carries.
		Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");

		// The {} makes an anonymous subclass, so GoodsModel stays readable at runtime through its
		// generic superclass. Capture is abstract and has to be subclassed anyway.
		Capture<GoodsModel> cb = new Capture<GoodsModel>() {};
		// Topic 1, both filters empty, page 2 and page size 3, as the request assertions below
		// expect.
		host.app.getApiService().getTopicGoods("1", "", "", 2, 3, cb);
		host.idleUntil(() -> cb.calls > 0);

		assertEquals("0", cb.model.getCode());
		GoodsModel.Goods[] goods = cb.model.getT().getGoods();
		assertEquals(3, goods.length);
		assertEquals("204", goods[0].getGoodsId());
		assertEquals("针织开衫", goods[0].getGoodsTitle());
		assertEquals("206", goods[2].getGoodsId());

		// Keeps what follows boundary= up to a quote or a semicolon, quoted or not. For
		// multipart/form-data; boundary=abc it yields abc.
		String boundary = sent.get(0).replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		// Splitting on --boundary gives the preamble, the one part, and the closing -- with its
		// CRLF, which makes 3 pieces. A second field would make 4.
		String[] parts = sent.get(1).split(Pattern.quote("--" + boundary));
		assertEquals("one field between the boundaries", 3, parts.length);
		// The part headers end at the first blank line (CRLF CRLF). The JSON starts 4 chars after
		// them, which is why head.length() + 4 is used.
		String head = parts[1].substring(0, parts[1].indexOf("\r\n\r\n"));
		assertTrue(head, head.contains("name=\"Json\""));
		// The text was decoded as ISO-8859-1. Re-encoding it to the same bytes and decoding those
		// as UTF-8 restores any non-ASCII values.
		JSONObject req = new JSONObject(new String(parts[1].substring(head.length() + 4).trim()
				.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		assertEquals("GetTopicGoods", req.getString("Action"));
		assertEquals("BBRJ", req.getString("appcode"));
		assertEquals("5a1b2c3d4e5f6071", req.getString("uuid"));
		// resolution is the screen width in pixels, so the expected value is read from the same
		// display metrics.
		assertEquals(host.app.getResources().getDisplayMetrics().widthPixels, req.getInt("resolution"));
		assertEquals("1", req.getString("special_topic_id"));
		assertEquals(2, req.getInt("page"));
		assertEquals(3, req.getInt("page_size"));
		// Empty filter strings must not appear as keys at all, not even with empty values.
		assertFalse("empty filters are left out", req.has("filter_attr") || req.has("filter_cat"));
	}

	@Test
	public void listsAreParsedPerEntityType() {
		// For a slide, the nested target object fills targetId, targetGid and targetUrl. The
		// second slide has no target, so its id stays null.
		Capture<SlideModel> slides = parse(new Capture<SlideModel>() {}, "{'code':0,'msg':'成功','data':["
				+ "{'title':'新品','img_url':'http://h/1.png','target':{'tid':'1','gid':'201','url':'http://h/p'}},"
				+ "{'title':'无目标','img_url':'http://h/2.png'}]}");
		// The numeric code 0 in the JSON comes back as the string "0", and msg is kept as sent.
		assertEquals("0", slides.model.getCode());
		assertEquals("成功", slides.model.getMsg());
		SlideModel slide = slides.model.getList().get(0);
		assertEquals("新品", slide.getTitle());
		assertEquals("http://h/1.png", slide.getImageUrl());
		assertEquals("1", slide.getTargetId());
		assertEquals("201", slide.getTargetGid());
		assertEquals("http://h/p", slide.getTargetUrl());
		assertNull(slides.model.getList().get(1).getTargetId());

		// Sort letters come from the title: 童装 gives T, apple gives A, and 3岁以上 gives #.
		// topic_mode, topic_id and the target's id and url map to their own getters.
		Capture<SortModel> sorts = parse(new Capture<SortModel>() {}, "{'code':0,'data':["
				+ "{'title':'童装','topic_mode':'2','topic_id':'7','target':{'id':'9','url':'http://h/s'}},"
				+ "{'title':'apple'},{'title':'3岁以上'}]}");
		List<SortModel> sort = sorts.model.getList();
		assertEquals("童装", sort.get(0).getName());
		assertEquals("T", sort.get(0).getSortLetters());
		assertEquals("2", sort.get(0).getTopicMode());
		assertEquals("7", sort.get(0).getTopicid());
		assertEquals("9", sort.get(0).getTargetId());
		assertEquals("http://h/s", sort.get(0).getTargetUrl());
		assertEquals("A", sort.get(1).getSortLetters());
		assertEquals("#", sort.get(2).getSortLetters());

		Capture<TopicModel> topics = parse(new Capture<TopicModel>() {}, "{'code':0,'data':[{'topic_id':'3',"
				+ "'topic_img':'http://h/t.png','discount':'5.5','title':'洗护','remain_time':'3600',"
				+ "'show_time_type':'1','target':{'id':'3','url':''}}]}");
		TopicModel topic = topics.model.getList().get(0);
		assertEquals("3", topic.getTopicId());
		assertEquals("http://h/t.png", topic.getTopicImg());
		assertEquals("5.5", topic.getDiscount());
		assertEquals("洗护", topic.getTitle());
		assertEquals("3600", topic.getRemainTime());
		assertEquals("1", topic.getShowTimeType());

		// Some keys land under other names: order_img in getGoods, total_fee in getTotal, pay_name
		// in getPaymode and remain_time in getLefttime. order_status_id is parsed to an int.
		Capture<OrderModel> orders = parse(new Capture<OrderModel>() {}, "{'code':0,'data':[{'order_id':'12',"
				+ "'order_sn':'SN12','order_time':'2026-01-02','order_img':'http://h/o.png','total_fee':'69.00',"
				+ "'pay_name':'支付宝','remain_time':'600','order_status_id':'3','order_status':'已发货',"
				+ "'has_shipping_info':1,'shipping_no':'YT1','shipping_company':'圆通'},{'order_id':'13'}]}");
		OrderModel order = orders.model.getList().get(0);
		assertEquals("12", order.getOrderid());
		assertEquals("SN12", order.getOrdersn());
		assertEquals("2026-01-02", order.getOrdertime());
		assertEquals("http://h/o.png", order.getGoods());
		assertEquals("69.00", order.getTotal());
		assertEquals("支付宝", order.getPaymode());
		assertEquals("600", order.getLefttime());
		assertEquals(3, order.getOrderStatusId());
		assertEquals("已发货", order.getState());
		assertEquals("YT1", order.getShippingNo());
		assertEquals("圆通", order.getShippingCompany());
		// An order with only its id shows the defaults: status id 0, and a shipping number of ""
		// rather than null.
		OrderModel bare = orders.model.getList().get(1);
		assertEquals(0, bare.getOrderStatusId());
		assertEquals("", bare.getShippingNo());
	}

	@Test
	public void goodsPageAndPlainJsonAreParsed() throws Exception {
		// For GoodsModel, data is an object and not a list. Its filter_topic_goods array becomes
		// getGoods, the page fields sit beside it, and all of it comes back through getT rather
		// than getList.
		Capture<GoodsModel> page = parse(new Capture<GoodsModel>() {}, "{'code':0,'data':{'show_time_type':'2',"
				+ "'remain_time':'99','filter_topic_goods':[{'goods_id':'201','goods_title':'连体衣',"
				+ "'goods_price':'59.00','market_price':'99.00','goods_discount':'6.0','goods_thumb':'http://h/g.png'}]}}");
		GoodsModel model = page.model.getT();
		assertEquals("0", page.model.getCode());
		assertEquals("2", model.getShowTimeType());
		assertEquals("99", model.getRemainTime());
		GoodsModel.Goods g = model.getGoods()[0];
		assertEquals("201", g.getGoodsId());
		assertEquals("连体衣", g.getGoodsTitle());
		assertEquals("59.00", g.getGoodsPrice());
		assertEquals("99.00", g.getGoodsMarketPrice());
		assertEquals("6.0", g.getGoodsDiscount());
		assertEquals("http://h/g.png", g.getGoodsThumb());

		// No data: an empty page with the reply's code; data without its goods: a parse error.
		Capture<GoodsModel> none = parse(new Capture<GoodsModel>() {}, "{'code':0,'msg':'无'}");
		assertEquals("0", none.model.getCode());
		assertNull(none.model.getT().getGoods());
		Capture<GoodsModel> noGoods = parse(new Capture<GoodsModel>() {}, "{'code':0,'data':{'remain_time':'1'}}");
		// The parse error replaces the reply's code 0 with "-1".
		assertEquals("-1", noGoods.model.getCode());
		assertEquals(BAD, noGoods.model.getMsg());

		// With JSONObject as the type, the whole reply comes back through getT, data included, and
		// code is not read out, so getCode stays null.
		Capture<JSONObject> json = parse(new Capture<JSONObject>() {}, "{'code':0,'data':{'version':'1.2'}}");
		assertEquals("1.2", json.model.getT().getJSONObject("data").getString("version"));
		assertNull(json.model.getCode());
	}

	@Test
	public void badOrEmptyInputGivesOneParseErrorResult() {
		// Null, empty text, non-JSON and a top-level array each give one model with code -1, msg
		// BAD and no list. The input is passed as the assertion message, so a failure names the
		// input that caused it.
		for (String bad : new String[] { null, "", "<html>", "[1,2]" }) {
			Capture<SlideModel> cb = parse(new Capture<SlideModel>() {}, bad);
			assertEquals(bad, "-1", cb.model.getCode());
			assertEquals(bad, BAD, cb.model.getMsg());
			assertNull(cb.model.getList());
		}
		// data that is not a list: code and msg kept, no list
		Capture<TopicModel> notList = parse(new Capture<TopicModel>() {}, "{'code':0,'msg':'成功','data':{}}");
		assertEquals("0", notList.model.getCode());
		assertNull(notList.model.getList());
		// a type it has no parser for
		Capture<String> unknown = parse(new Capture<String>() {}, "{'code':0}");
		assertEquals("-1", unknown.model.getCode());
		assertEquals("找不到解析类~", unknown.model.getMsg());
	}

	@Test
	public void transportErrorsStatusesAndNonJsonReachFailed() throws Exception {
		// Port 0 lets the OS pick a free port. Closing the socket at once leaves a port nothing
		// listens on, so the connection fails, and failed gets -1 with OOPS.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int closed = socket.getLocalPort();
		socket.close();
		assertFailed(new ApiServiceImpl("http://127.0.0.1:" + closed + "/api.php", host.app), -1, OOPS);

		// One-element arrays let the handler lambda read values the test changes between calls.
		// Every request is answered with the current status and body.
		int[] status = { 404 };
		String[] body = { "not found" };
		ApiService api = new ApiServiceImpl(serve(ex -> {
			byte[] b = body[0].getBytes("GBK");
			ex.sendResponseHeaders(status[0], b.length);
			ex.getResponseBody().write(b);
			ex.close();
		}), host.app);
		// A 404 and a 500 reach failed with the HTTP status as the code.
		assertFailed(api, 404, OOPS);
		status[0] = 500;
		assertFailed(api, 500, OOPS);
		status[0] = 200;
		body[0] = "<html>出错了</html>";
		// A 200 whose body is not JSON fails too, with -1 rather than the status.
		assertFailed(api, -1, OOPS);
		// The same failure without a network tells the user to check it.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertFailed(api, -1, NO_NET);
	}

	@Test
	public void aReplyWithoutItsCodeOrWithAnotherStatusReachesFailed() throws Exception {
		int[] status = { 200 };
		ApiService api = new ApiServiceImpl(serve(ex -> {
			byte[] b = "{\"msg\":\"无\"}".getBytes("GBK");
			ex.sendResponseHeaders(status[0], b.length);
			ex.getResponseBody().write(b);
			ex.close();
		}), host.app);
		// A 200 reply that is JSON but has no code key reaches failed with -1, while a 502 passes
		// its status through as the code.
		assertFailed(api, -1, OOPS);
		status[0] = 502;
		assertFailed(api, 502, OOPS);
	}

	@Test
	public void codeAboveZeroReachesFailedWithItsMsg() {
		// Not logged in: the replacement answers 110 with its msg, and nothing is parsed.
		assertFailed(host.app.getApiService(), 110, "请先登录");
	}

	private void assertFailed(ApiService api, int code, String msg) {
		// A JSONObject capture, so any reply body would parse. This means a failure seen here
		// comes from the status, the transport or the code rules, not from parsing.
		Capture<JSONObject> cb = new Capture<JSONObject>() {};
		// Every case drives getPersonalCenter, and each one requires a failed callback with
		// exactly this code and msg, and no model.
		api.getPersonalCenter(cb);
		host.idleUntil(() -> cb.calls > 0);
		assertEquals(Integer.valueOf(code), cb.code);
		assertEquals(msg, cb.msg);
		assertNull(cb.model);
	}

	/** Hands the reply text (single quotes for double) to the callback as ApiServiceImpl does. */
	private static <C extends Capture<?>> C parse(C cb, String reply) {
		// Null is passed through as it is, so the null case reaches completed. Single quotes are
		// swapped for double quotes, so test values can't contain a single quote.
		cb.completed(reply == null ? null : reply.replace('\'', '"'));
		assertEquals(1, cb.calls);
		return cb;
	}

	/** A server of this test's own on 127.0.0.1; returns its API URL. */
	private String serve(HttpHandler handler) throws Exception {
		// Port 0 picks a free port, and backlog 0 takes the system default. The context at /
		// catches every path, /api.php included.
		own = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		own.createContext("/", handler);
		own.start();
		// getAddress gives the port that was actually bound.
		return "http://127.0.0.1:" + own.getAddress().getPort() + "/api.php";
	}
}
