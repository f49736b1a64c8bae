// Stands in for the shop's API server (the api.php behind MyApplication's base URL), which can't be had here.
// A small working replacement written from the app's callers: it answers every action ApiServiceImpl sends
// (one multipart field "Json" whose "Action" names the operation) from the request and an in-memory shop
// seeded from shop-data.json, replies {"code", "msg", "data"} as GBK-encoded JSON, keeps the session in a
// cookie, prints captchas to System.out (no SMS can be sent) and serves tiny generated images and pages.
package shopstub;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class ShopApiServer {

	public static final String API_PATH = "/shop/api/client-vip/api.php";
	private static final Charset GBK = Charset.forName("GBK");
	private static final String COOKIE = "SHOPSESSID";
	/** 待付款订单的支付时限（分钟） */
	private static final int PAY_MINUTES = 30;
	/** 订单满此金额包邮，否则收运费 */
	private static final double FREE_SHIPPING = 99, SHIPPING_FEE = 10;
	private static final long HOUR = 3600_000L, DAY = 24 * HOUR;
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	private static final String[] ORDER_STATUS = { "已取消", "待付款", "待发货", "已发货", "已完成" };
	private static final Set<String> NEED_LOGIN = new HashSet<>(Arrays.asList("GetPersonalCenter",
			"ModifyPersonalInfo", "AddToCart", "GetCart", "GetSelectedCartGoods", "GetCartGoodsNumber", "EditCart",
			"UpdateCartGoods", "DeleteCartGoods", "ClearCart", "GetConsignee", "AddConsignee", "EditConsignee",
			"DeleteConsignee", "ConfirmConsignee", "GetBonusList", "ChangeBonus", "DoneOrder", "GetOrderList",
			"GetOrderDetail", "CancelOrder", "DeleteOrder", "GetOrderShipping"));
	private static final Gson GSON = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).disableHtmlEscaping().create();

	// ---- the shop's data, as the seed file spells it ----

	static class Seed {
		List<Slide> slides;
		List<String> welcome;
		Version version;
		Map<String, String> payments;
		Bonus loginBonus;
		List<Category> categories;
		List<Topic> topics;
		List<Goods> goods;
		List<Region> regions;
		Map<String, List<Step>> shipping;
		List<User> users;
		List<Order> orders;
	}

	static class Slide { String title, imgUrl; JsonObject target; }
	static class Version { String version, versionId; List<String> updateContent; }
	static class Category { String catId, catName; }
	static class Region { String regionId, regionName; List<Region> items; }
	static class Step { double hoursAgo; String location, context; }
	static class Attr { String name; List<String> values; }
	static class Sku { String vid, value; double vprice; }

	static class Topic {
		String topicId, title, brief, img, logo;
		double startsInHours, endsInHours;
		transient long start, end;
	}

	static class Goods {
		String goodsId, topicGoodsId, topicId, catId, goodsName, thumb, skuName, favourable, intro;
		double price, marketPrice;
		int stock, isOnSale;
		List<String> gallery = new ArrayList<>();
		List<Attr> attrs = new ArrayList<>();
		List<Sku> skus = new ArrayList<>();
	}

	static class User {
		String userid, username, mobile, password, email = "", alias = "", avatar = "", locationProvince = "",
				locationCity = "", babySex = "", babyBirthday = "", oathType, oathUserid;
		boolean loginBonusSent;
		List<Address> addresses = new ArrayList<>();
		List<Bonus> bonuses = new ArrayList<>();
		transient List<CartItem> cart = new ArrayList<>(), removed = new ArrayList<>();
		transient String chosenBonus = "";
	}

	static class Address {
		String addressId = "", consignee, mobile, province, city, district, address, zipcode = "", email = "";
		boolean isDefault;
	}

	static class Bonus {
		String bonusId, bonusName;
		double bonusMoney, minGoodsAmount, validDays;
		boolean used;
		transient long endTime;
	}

	static class CartItem {
		String recId, goodsId, topicGoodsId, attr;
		int number;
		boolean selected = true;
	}

	static class Order {
		String orderId, orderSn, userid, payment, payName, shippingNo = "",
				shippingCompany = "", bonusId = "";
		double minutesAgo, goodsAmount, shippingFee, bonusMoney;
		int status;
		Address consignee;
		List<OrderGoods> goods = new ArrayList<>();
		transient long time;
	}

	static class OrderGoods {
		String goodsId, topicGoodsId, goodsName, goodsImg, attrId = "", attrInfo = "";
		double price, marketPrice;
		int goodsNumber;
	}

	/** A failure answered as {"code": code, "msg": msg}. */
	static class Fail extends RuntimeException {
		final int code;

		private static final long serialVersionUID = 1L;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	// ---- state ----

	private final HttpServer http;
	private final ExecutorService pool;
	private final String base;
	private final Seed seed;
	private final Map<String, Topic> topics = new LinkedHashMap<>();
	private final Map<String, Goods> goodsById = new LinkedHashMap<>(), goodsByTopicGoodsId = new HashMap<>();
	private final Map<String, Region> regions = new HashMap<>();
	private final Map<String, String> regionParent = new HashMap<>();
	private final Map<String, User> users = new LinkedHashMap<>();
	private final List<Order> orders = new ArrayList<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, String> captchas = new HashMap<>(), lastCaptcha = new HashMap<>(),
			resetTokens = new HashMap<>();
	private final Map<String, byte[]> pngs = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int seq = 1000;

	private ShopApiServer(int port) throws IOException {
		long now = System.currentTimeMillis();
		try (InputStream in = ShopApiServer.class.getResourceAsStream("/shopstub/shop-data.json")) {
			if (in == null) {
				throw new IOException("shopstub/shop-data.json is not on the class path");
			}
			seed = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
		}
		for (Topic t : seed.topics) {
			t.start = now + (long) (t.startsInHours * HOUR);
			t.end = now + (long) (t.endsInHours * HOUR);
			topics.put(t.topicId, t);
		}
		for (Goods g : seed.goods) {
			goodsById.put(g.goodsId, g);
			goodsByTopicGoodsId.put(g.topicGoodsId, g);
		}
		indexRegions(seed.regions, null);
		for (User u : seed.users) {
			u.bonuses.forEach(b -> b.endTime = now + (long) (b.validDays * DAY));
			users.put(u.userid, u);
		}
		for (Order o : seed.orders) {
			o.time = now - (long) (o.minutesAgo * 60_000);
			for (OrderGoods og : o.goods) {
				fillOrderGoods(og, find(og.goodsId, og.topicGoodsId), og.attrId, og.goodsNumber);
			}
			priceOrder(o);
			orders.add(o);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "shopstub");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Starts the server on 127.0.0.1 (port 0 picks a free port). */
	public static ShopApiServer start(int port) {
		try {
			ShopApiServer server = new ShopApiServer(port);
			server.http.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String url() {
		return base + API_PATH;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		ShopApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Shop API replacement at " + server.url());
	}

	// ---- read-only views for tests (same shapes as the replies) ----

	/** The last captcha sent to this mobile number, or null. */
	public synchronized String captcha(String mobile) {
		return lastCaptcha.get(mobile);
	}

	/** Whether a session of this user is open. */
	public synchronized boolean signedIn(String name) {
		return sessions.containsValue(byName(name).userid);
	}

	/** The account of this user name or mobile (profile fields plus its password), or null. */
	public synchronized JsonObject user(String name) {
		User u = byName(name);
		if (u == null) {
			return null;
		}
		JsonObject o = profile(u);
		o.addProperty("password", u.password);
		return o;
	}

	/** The user's cart entries, as GetCart's data.goods. */
	public synchronized JsonArray cart(String name) {
		return (JsonArray) cartJson(byName(name)).get("goods");
	}

	/** The user's consignees, as GetConsignee's data.list. */
	public synchronized JsonArray consignees(String name) {
		JsonArray a = new JsonArray();
		byName(name).addresses.forEach(ad -> a.add(addressJson(ad)));
		return a;
	}

	/** Every order of the user (any state), newest first, as GetOrderDetail's data. */
	public synchronized JsonArray orders(String name) {
		User u = byName(name);
		JsonArray a = new JsonArray();
		ordersOf(u).forEach(o -> a.add(orderDetail(o)));
		return a;
	}

	/** The stock left of a goods (by goods_id or topic_goods_id). */
	public synchronized int stock(String goodsId) {
		return find(goodsId, goodsId).stock;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
			if ("POST".equals(method) && API_PATH.equals(path)) {
				api(ex);
			} else if ("GET".equals(method) && path.startsWith("/img/")) {
				send(ex, 200, "image/png", pngs.computeIfAbsent(path, ShopApiServer::png));
			} else if ("GET".equals(method)) {
				send(ex, 200, "text/html;charset=utf-8", page(path).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}

	private void api(HttpExchange ex) throws IOException {
		String json = jsonField(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
		JsonObject reply;
		if (json == null) {
			reply = reply(1, "缺少Json参数", null);
		} else {
			JsonObject req;
			try {
				req = JsonParser.parseString(json).getAsJsonObject();
			} catch (RuntimeException e) {
				req = null;
			}
			if (req == null) {
				reply = reply(1, "Json格式错误", null);
			} else {
				synchronized (this) {
					Ctx c = new Ctx(req, ex);
					try {
						if (NEED_LOGIN.contains(c.s("Action")) && c.user == null) {
							throw new Fail(110, "请先登录");
						}
						reply = dispatch(c.s("Action"), c);
					} catch (Fail f) {
						reply = reply(f.code, f.getMessage(), null);
					}
				}
			}
		}
		send(ex, 200, "application/json;charset=gbk", GSON.toJson(reply).getBytes(GBK));
	}

	/** The value of the multipart field "Json" (boundary from the Content-Type), or null. */
	static String jsonField(String contentType, byte[] body) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
		if (!m.find()) {
			return null;
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote("--" + m.group(1)))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0 || !Pattern.compile("name=\"Json\"", Pattern.CASE_INSENSITIVE)
					.matcher(part.substring(0, headEnd)).find()) {
				continue;
			}
			String value = part.substring(headEnd + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			Matcher cs = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE).matcher(part.substring(0, headEnd));
			return new String(value.getBytes(StandardCharsets.ISO_8859_1),
					cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8);
		}
		return null;
	}

	/** One API call: the request, its session user and the reply's cookie. */
	private final class Ctx {
		final JsonObject req;
		final Headers out;
		String sid;
		User user;

		Ctx(JsonObject req, HttpExchange ex) {
			this.req = req;
			this.out = ex.getResponseHeaders();
			Matcher m = Pattern.compile(COOKIE + "=([^;\\s]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
			if (m.find() && sessions.containsKey(m.group(1))) {
				sid = m.group(1);
				user = users.get(sessions.get(sid));
			}
		}

		String s(String key) {
			return str(req, key);
		}

		int i(String key, int dflt) {
			return toInt(s(key), dflt);
		}

		void login(User u) {
			// The same user signing in again (the app's periodic re-login) keeps the session.
			if (sid != null && u.userid.equals(sessions.get(sid))) {
				user = u;
				return;
			}
			sessions.remove(sid);
			sid = UUID.randomUUID().toString().replace("-", "");
			sessions.put(sid, u.userid);
			user = u;
			out.add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
		}
	}

	private JsonObject dispatch(String action, Ctx c) {
		User u = c.user;
		switch (action) {
		case "GetSlide": return ok(slides());
		case "GetVersion": return ok(version());
		case "GetTopicList": return ok(topicList(c.s("cat_id"), c.s("topic_belong")));
		case "GetTopicGoods": return ok(topicGoods(c));
		case "GetTopicFilter": return ok(topicFilter(c.s("special_topic_id")));
		case "GetGoodsInfo": return ok(goodsInfo(c.s("goods_id")));
		case "GetFlashPage": return ok(flashPage());
		case "GetWelcomePage": return ok(welcome());
		case "GetCaptcha": return getCaptcha(c.s("username"), c.s("get_captcha_use"));
		case "VerifyCode": return verifyCode(c.s("mobile"), c.s("vcode"));
		case "ModifyPassword": return modifyPassword(c);
		case "UserRegister": return register(c);
		case "UserLogin": return login(c);
		case "OathLogin": return oathLogin(c);
		case "UserLogout": return logout(c);
		case "GetPersonalCenter": return ok(personalCenter(u));
		case "ModifyPersonalInfo": return modifyPersonalInfo(c);
		case "AddToCart": return addToCart(c);
		case "UpdateLocalCart": return ok(updateLocalCart(arr(c.req, "goods")));
		case "GetCart": return ok(cartJson(u));
		case "GetSelectedCartGoods": return ok(checkout(u));
		case "GetCartGoodsNumber": return ok(obj("cart_goods_number", cartNumber(u)));
		case "EditCart": return editCart(c);
		case "UpdateCartGoods": return reply(0, "修改成功", editCartItem(u, c.s("rec_id"), c.s("goods_number"), c.req.get("goods_attr_id")));
		case "DeleteCartGoods": return deleteCartGoods(u, c.s("rec_id"));
		case "ClearCart": return clearCart(u);
		case "GetConsignee": return ok(consigneeList(u));
		case "AddConsignee": return addConsignee(u, child(c.req, "address_info"));
		case "EditConsignee": return editConsignee(u, child(c.req, "address_info"), c.i("default", 0));
		case "DeleteConsignee": return deleteConsignee(u, c.s("address_id"));
		case "ConfirmConsignee": return confirmConsignee(c);
		case "GetAddress": return ok(obj("items", regionsJson(seed.regions)));
		case "GetBonusList": return ok(bonusList(u));
		case "ChangeBonus": return changeBonus(u, c.s("bonus_id"));
		case "DoneOrder": return doneOrder(c);
		case "GetOrderList": return ok(orderList(u, c.s("order_type"), c.i("page", 1), c.i("page_size", 12)));
		case "GetOrderDetail": return ok(orderDetail(order(u, c.s("order_id"))));
		case "CancelOrder": return cancelOrder(u, c.s("order_id"));
		case "DeleteOrder": return deleteOrder(u, c.s("order_id"));
		case "GetOrderShipping": return ok(orderShipping(u, c.s("shipping_no")));
		default: throw new Fail(1, "未知的操作: " + action);
		}
	}

	// ---- catalogue: slides, version, topics, goods ----

	private JsonArray slides() {
		JsonArray a = new JsonArray();
		for (Slide s : seed.slides) {
			JsonObject target = s.target.deepCopy();
			target.addProperty("url", abs(str(target, "url")));
			a.add(obj("title", s.title, "img_url", abs(s.imgUrl), "target", target));
		}
		return a;
	}

	private JsonObject version() {
		Version v = seed.version;
		return obj("version", v.version, "version_id", v.versionId, "update_content", GSON.toJsonTree(v.updateContent));
	}

	/** 1 = 未开始, 2 = 进行中, 3 = 已结束 */
	private static int showType(Topic t) {
		long now = System.currentTimeMillis();
		return now < t.start ? 1 : now < t.end ? 2 : 3;
	}

	/** Seconds to the start (not started) or to the end (on sale); 0 once ended. */
	private static long remain(Topic t) {
		long now = System.currentTimeMillis();
		return Math.max(0, ((now < t.start ? t.start : t.end) - now) / 1000);
	}

	/** The portal tab a topic shows in: list (即将开始), end (24小时内结束), top (24小时内开始), yester (更早开始). */
	private static String tab(Topic t) {
		long now = System.currentTimeMillis();
		switch (showType(t)) {
		case 1: return "list";
		case 2: return t.end - now < DAY ? "end" : now - t.start < DAY ? "top" : "yester";
		default: return null;
		}
	}

	private List<Goods> goodsOf(Topic t) {
		return goodsById.values().stream().filter(g -> g.topicId.equals(t.topicId)).collect(Collectors.toList());
	}

	private Topic topic(String id) {
		Topic t = topics.get(id);
		if (t == null) {
			throw new Fail(1, "专题不存在");
		}
		return t;
	}

	private JsonObject topicJson(Topic t) {
		double discount = goodsOf(t).stream().mapToDouble(g -> g.price / g.marketPrice * 10).min().orElse(10);
		return obj("topic_id", t.topicId, "title", t.title, "brief", t.brief, "topic_img", abs(t.img),
				"discount", String.format(Locale.ROOT, "%.1f", discount), "remain_time", String.valueOf(remain(t)),
				"show_time_type", String.valueOf(showType(t)), "topic_mode", "1",
				"target", obj("id", t.topicId, "url", ""));
	}

	/** topic_belong: top, yester, end, list (the portal's tabs) or all (every topic not ended, for the category menu). */
	private JsonArray topicList(String catId, String belong) {
		JsonArray a = new JsonArray();
		for (Topic t : topics.values()) {
			boolean shown = "all".equals(belong) ? showType(t) != 3 : belong.equals(tab(t));
			boolean inCat = catId.isEmpty() || "0".equals(catId) || goodsOf(t).stream().anyMatch(g -> catId.equals(g.catId));
			if (shown && inCat) {
				a.add(topicJson(t));
			}
		}
		return a;
	}

	private JsonArray flashPage() {
		JsonArray a = new JsonArray();
		topics.values().stream().filter(t -> showType(t) == 2).sorted(Comparator.comparingLong(t -> t.end))
				.forEach(t -> a.add(topicJson(t)));
		return a;
	}

	private JsonArray welcome() {
		JsonArray a = new JsonArray();
		seed.welcome.forEach(img -> a.add(obj("img_url", abs(img))));
		return a;
	}

	private JsonObject topicGoods(Ctx c) {
		Topic t = topic(c.s("special_topic_id"));
		String cat = c.s("filter_cat"), attr = c.s("filter_attr");
		List<Goods> list = goodsOf(t).stream()
				.filter(g -> cat.isEmpty() || "0".equals(cat) || cat.equals(g.catId))
				.filter(g -> attr.isEmpty() || "0".equals(attr) || sku(g, attr) != null)
				.collect(Collectors.toList());
		int size = Math.max(1, c.i("page_size", 12)), from = (Math.max(1, c.i("page", 1)) - 1) * size;
		JsonArray a = new JsonArray();
		for (Goods g : list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()))) {
			a.add(obj("goods_id", g.topicGoodsId, "goods_title", g.goodsName, "goods_price", money(g.price),
					"market_price", money(g.marketPrice), "goods_discount", discount(g), "goods_thumb", abs(g.thumb)));
		}
		return obj("show_time_type", String.valueOf(showType(t)), "remain_time", String.valueOf(remain(t)),
				"filter_topic_goods", a);
	}

	private JsonObject topicFilter(String topicId) {
		Set<String> cats = goodsOf(topic(topicId)).stream().map(g -> g.catId).collect(Collectors.toSet());
		JsonArray list = new JsonArray();
		list.add(obj("cat_id", "0", "cat_value", "全部"));
		seed.categories.stream().filter(k -> cats.contains(k.catId))
				.forEach(k -> list.add(obj("cat_id", k.catId, "cat_value", k.catName)));
		JsonArray groups = new JsonArray();
		groups.add(obj("filter_cat_name", "分类", "cat_list", list));
		return obj("filter_cat_list", groups);
	}

	private JsonObject goodsInfo(String id) {
		Goods g = find(id, id);
		if (g == null) {
			throw new Fail(1, "商品不存在");
		}
		Topic t = topics.get(g.topicId);
		JsonArray only = new JsonArray(), gallery = new JsonArray(), radio = new JsonArray();
		for (Attr at : g.attrs) {
			JsonArray props = new JsonArray();
			at.values.forEach(v -> props.add(obj("value", v)));
			only.add(obj("name", at.name, "only_props", props));
		}
		g.gallery.forEach(img -> gallery.add(obj("img_original", abs(img))));
		if (!g.skus.isEmpty()) {
			JsonArray props = new JsonArray();
			g.skus.forEach(s -> props.add(obj("value", s.value, "vid", s.vid, "vprice", money(s.vprice))));
			radio.add(obj("name", g.skuName, "radio_props", props));
		}
		String intro = base + "/goods/" + g.goodsId + ".html";
		return obj("goods_id", g.goodsId, "goods_name", g.goodsName,
				"logo_img", abs(t.logo), "goods_price", money(g.price), "market_price", money(g.marketPrice),
				"goods_discount", discount(g), "goods_favourable", g.favourable, "remain_time", String.valueOf(remain(t)),
				"show_time_type", String.valueOf(showType(t)), "wifi_intro", intro, "no_wifi_intro", intro + "?lite=1",
				"only", only,
				"gallery", gallery, "radio", radio);
	}

	private Goods find(String goodsId, String topicGoodsId) {
		Goods g = goodsByTopicGoodsId.get(topicGoodsId);
		return g != null ? g : goodsById.get(goodsId);
	}

	private static Sku sku(Goods g, String vid) {
		return g.skus.stream().filter(s -> s.vid.equals(vid)).findFirst().orElse(null);
	}

	private static double price(Goods g, String vid) {
		Sku s = sku(g, vid);
		return g.price + (s == null ? 0 : s.vprice);
	}

	/** The market price with the SKU's surcharge, so the saving stays the goods' own. */
	private static double marketPrice(Goods g, String vid) {
		return g.marketPrice + price(g, vid) - g.price;
	}

	private static String attrInfo(Goods g, String vid) {
		Sku s = sku(g, vid);
		return s == null ? "" : g.skuName + ":" + s.value;
	}

	private static String discount(Goods g) {
		return String.format(Locale.ROOT, "%.1f", g.marketPrice > 0 ? g.price / g.marketPrice * 10 : 10);
	}

	// ---- captcha, register, login ----

	private JsonObject getCaptcha(String mobile, String use) {
		check(MOBILE.matcher(mobile).matches(), "请输入正确的手机号码");
		if ("register".equals(use)) {
			check(byName(mobile) == null, "该手机号已注册");
		} else if ("forget_password".equals(use)) {
			check(byName(mobile) != null, "该手机号尚未注册");
		}
		String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
		captchas.put(mobile + "/" + use, code);
		lastCaptcha.put(mobile, code);
		System.out.println("[shopstub] captcha " + code + " sent to " + mobile + " (" + use + ")");
		return reply(0, "验证码已发送", obj("mobile", mobile));
	}

	private JsonObject verifyCode(String mobile, String vcode) {
		User u = byName(mobile);
		check(u != null, "该手机号尚未注册");
		check(!vcode.isEmpty() && vcode.equals(captchas.get(mobile + "/forget_password")), "验证码错误");
		captchas.remove(mobile + "/forget_password");
		String token = Long.toHexString(random.nextLong());
		resetTokens.put(u.userid, token);
		return reply(0, "验证成功", obj("user_id", u.userid, "code", token));
	}

	private JsonObject modifyPassword(Ctx c) {
		check("2".equals(c.s("m_type")), "不支持的修改方式");
		User u = users.get(c.s("uid"));
		check(u != null && c.s("code").equals(resetTokens.get(u.userid)), "验证已失效，请重新获取验证码");
		checkPassword(c.s("new_password"));
		u.password = c.s("new_password");
		resetTokens.remove(u.userid);
		return reply(0, "密码修改成功", obj("user_id", u.userid));
	}

	private static void checkPassword(String pwd) {
		check(!pwd.contains(" "), "密码中不能包含空格");
		check(pwd.length() >= 6 && pwd.length() <= 20, "密码长度6-20个字符,可以是数字,字母");
	}

	private JsonObject register(Ctx c) {
		String mobile = c.s("username");
		check(MOBILE.matcher(mobile).matches(), "请输入正确的手机号码");
		check(byName(mobile) == null, "该手机号已注册");
		check(!c.s("m_captcha").isEmpty() && c.s("m_captcha").equals(captchas.get(mobile + "/register")), "验证码错误");
		checkPassword(c.s("password"));
		captchas.remove(mobile + "/register");
		User u = new User();
		u.userid = nextId();
		u.username = u.mobile = mobile;
		u.password = c.s("password");
		setBaby(u, c);
		users.put(u.userid, u);
		c.login(u);
		return reply(0, "注册成功", obj("userid", u.userid, "mobile", u.mobile, "username", u.username));
	}

	private JsonObject login(Ctx c) {
		User u = byName(c.s("username"));
		check(u != null && !c.s("username").isEmpty() && u.password.equals(c.s("password")), "用户名或密码错误");
		setBaby(u, c);
		c.login(u);
		return reply(0, "登录成功", loginData(u));
	}

	private JsonObject oathLogin(Ctx c) {
		String type = c.s("oath_type"), id = c.s("oath_userid");
		check(!type.isEmpty() && !id.isEmpty(), "授权信息不完整");
		User u = users.values().stream().filter(x -> type.equals(x.oathType) && id.equals(x.oathUserid)).findFirst().orElse(null);
		if (u == null) {
			u = new User();
			u.userid = nextId();
			u.username = type + "_" + u.userid;
			u.mobile = "";
			u.password = Long.toHexString(random.nextLong());
			u.oathType = type;
			u.oathUserid = id;
			users.put(u.userid, u);
		}
		c.login(u);
		return reply(0, "登录成功", loginData(u));
	}

	private JsonObject logout(Ctx c) {
		if (c.sid != null) {
			sessions.remove(c.sid);
			c.out.add("Set-Cookie", COOKIE + "=; Max-Age=0; Path=/");
		}
		return reply(0, "已退出登录", new JsonObject());
	}

	private static void setBaby(User u, Ctx c) {
		if (!c.s("baby_sex").isEmpty()) {
			u.babySex = c.s("baby_sex");
		}
		if (!c.s("baby_birthday").isEmpty()) {
			u.babyBirthday = c.s("baby_birthday");
		}
	}

	private User byName(String name) {
		return name == null || name.isEmpty() ? null : users.values().stream()
				.filter(u -> name.equals(u.username) || name.equals(u.mobile)).findFirst().orElse(null);
	}

	private JsonObject profile(User u) {
		return obj("userid", u.userid, "username", u.username, "mobile", u.mobile, "email", u.email, "alias", u.alias,
				"avatar", abs(u.avatar), "location_province_id", u.locationProvince,
				"location_province_name", regionName(u.locationProvince), "location_city_id", u.locationCity,
				"location_city_name", regionName(u.locationCity), "baby_sex", u.babySex, "baby_birthday", u.babyBirthday);
	}

	/** UserLogin's and OathLogin's data: the profile, the default consignee and the login bonus (sent once; later logins carry none). */
	private JsonObject loginData(User u) {
		JsonObject d = profile(u);
		Address a = u.addresses.stream().filter(x -> x.isDefault).findFirst().orElse(null);
		if (a != null) {
			JsonObject ca = obj("consignee", a.consignee, "mobile", a.mobile, "province", a.province, "city", a.city,
					"district", a.district, "province_name", regionName(a.province), "city_name", regionName(a.city),
					"district_name", regionName(a.district), "address", a.address, "address_id", a.addressId,
					"zipcode", a.zipcode, "email", a.email);
			d.add("consignee", ca);
		}
		if (!u.loginBonusSent && seed.loginBonus != null) {
			Bonus b = GSON.fromJson(GSON.toJson(seed.loginBonus), Bonus.class);
			b.bonusId = nextId();
			b.endTime = System.currentTimeMillis() + (long) (b.validDays * DAY);
			u.bonuses.add(b);
			u.loginBonusSent = true;
			d.add("login_send_bonus", obj("send_status", 1, "bonus_name", b.bonusName, "bonus_money", num(b.bonusMoney)));
		}
		return d;
	}

	// ---- personal centre ----

	private JsonObject personalCenter(User u) {
		JsonObject d = profile(u);
		d.addProperty("unpay_order_count", String.valueOf(ordersOf(u).stream().filter(o -> o.status == 1).count()));
		d.addProperty("unreceived_order_count",
				String.valueOf(ordersOf(u).stream().filter(o -> o.status == 2 || o.status == 3).count()));
		JsonArray baby = new JsonArray();
		try {
			if (!u.babyBirthday.isEmpty()) {
				LocalDate birth = LocalDate.parse(u.babyBirthday);
				baby.add(obj("baby_sex", u.babySex, "baby_birthday", u.babyBirthday, "baby_age", babyAge(birth),
						"baby_constellation", constellation(birth)));
			}
		} catch (RuntimeException e) {
			// 生日格式不对时不返回宝宝信息
		}
		d.add("baby", baby);
		return d;
	}

	private static String babyAge(LocalDate birth) {
		Period p = Period.between(birth, LocalDate.now());
		if (p.isNegative()) {
			return "孕期中";
		}
		if (p.getYears() > 0) {
			return p.getYears() + "岁" + (p.getMonths() > 0 ? p.getMonths() + "个月" : "");
		}
		return p.getMonths() > 0 ? p.getMonths() + "个月" : p.getDays() + "天";
	}

	private static String constellation(LocalDate d) {
		int[] firstDay = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };
		String[] names = { "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座",
				"天蝎座", "射手座", "摩羯座" };
		int m = d.getMonthValue();
		return d.getDayOfMonth() < firstDay[m - 1] ? names[m - 1] : names[m];
	}

	private JsonObject modifyPersonalInfo(Ctx c) {
		User u = c.user;
		if (c.req.has("mobile_phone")) {
			String mobile = c.s("mobile_phone");
			check(MOBILE.matcher(mobile).matches(), "请输入正确的手机号码");
			User other = byName(mobile);
			check(other == null || other == u, "该手机号已被使用");
		}
		if (c.req.has("email")) {
			check(c.s("email").isEmpty() || EMAIL.matcher(c.s("email")).matches(), "请输入合法的邮箱地址");
		}
		String province = c.req.has("location_province") ? c.s("location_province") : u.locationProvince;
		if (c.req.has("location_province")) {
			check(regions.containsKey(province) && regionParent.get(province) == null, "省份不存在");
		}
		if (c.req.has("location_city")) {
			check(province.equals(regionParent.get(c.s("location_city"))), "城市不存在");
		}
		if (c.req.has("mobile_phone")) {
			u.mobile = c.s("mobile_phone");
		}
		if (c.req.has("email")) {
			u.email = c.s("email");
		}
		if (c.req.has("alias")) {
			u.alias = c.s("alias");
		}
		if (c.req.has("location_province")) {
			u.locationProvince = province;
			u.locationCity = c.req.has("location_city") ? c.s("location_city") : "";
		} else if (c.req.has("location_city")) {
			u.locationCity = c.s("location_city");
		}
		return reply(0, "修改成功", profile(u));
	}

	// ---- cart ----

	/** 0 正常, 1 库存不足(少于所购数量), 2 已售完, 3 已下架或活动已结束 */
	private int noticeStatus(Goods g, int number) {
		if (g == null || g.isOnSale != 1 || showType(topics.get(g.topicId)) == 3) {
			return 3;
		}
		return g.stock < 1 ? 2 : g.stock < number ? 1 : 0;
	}

	private boolean valid(CartItem ci) {
		return noticeStatus(find(ci.goodsId, ci.topicGoodsId), ci.number) <= 1;
	}

	private JsonObject cartGoods(CartItem ci) {
		Goods g = find(ci.goodsId, ci.topicGoodsId);
		int status = noticeStatus(g, ci.number);
		JsonElement attrId = ci.attr.isEmpty() ? GSON.toJsonTree("") : GSON.toJsonTree(new String[] { ci.attr });
		return obj("rec_id", ci.recId, "goods_id", g.goodsId, "topic_goods_id", g.topicGoodsId, "goods_name", g.goodsName,
				"goods_img", abs(g.thumb), "goods_discount", discount(g), "goods_number", ci.number,
				"market_price", money(marketPrice(g, ci.attr)), "price", money(price(g, ci.attr)), "attr_id", attrId,
				"is_selected", ci.selected ? "1" : "0",
				"is_valid", status <= 1 ? "1" : "0", "need_notice", status > 0 ? "1" : "0", "notice_status", String.valueOf(status));
	}

	/** GetCart's data: goods, removed, and the discount {name, discount} and subtotal_fee of the selected valid goods. */
	private JsonObject cartJson(User u) {
		JsonArray goods = new JsonArray(), removed = new JsonArray();
		u.cart.forEach(ci -> goods.add(cartGoods(ci)));
		u.removed.forEach(ci -> removed.add(cartGoods(ci)));
		double[] t = totals(selected(u));
		return obj("goods", goods, "removed", removed, "discount", obj("name", "限时折扣", "discount", money(t[1] - t[0])),
				"subtotal_fee", money(t[0]));
	}

	private List<CartItem> selected(User u) {
		return u.cart.stream().filter(ci -> ci.selected && valid(ci)).collect(Collectors.toList());
	}

	/** {sale amount, market amount} of some cart entries. */
	private double[] totals(List<CartItem> items) {
		double[] t = new double[2];
		for (CartItem ci : items) {
			Goods g = find(ci.goodsId, ci.topicGoodsId);
			t[0] += price(g, ci.attr) * ci.number;
			t[1] += marketPrice(g, ci.attr) * ci.number;
		}
		return t;
	}

	private int cartNumber(User u) {
		return u.cart.stream().mapToInt(ci -> ci.number).sum();
	}

	/** The goods' SKU named by a goods_attr array (or "" when it has none or names none of its SKUs). */
	private static String attrOf(Goods g, JsonElement attrs) {
		String vid = attrs == null ? "" : attrs.isJsonArray() ? (attrs.getAsJsonArray().size() > 0
				? asString(attrs.getAsJsonArray().get(0)) : "") : asString(attrs);
		return sku(g, vid) != null ? vid : "";
	}

	private static CartItem same(List<CartItem> list, Goods g, String attr) {
		return list.stream().filter(ci -> ci.topicGoodsId.equals(g.topicGoodsId) && ci.attr.equals(attr)).findFirst().orElse(null);
	}

	private JsonObject addToCart(Ctx c) {
		User u = c.user;
		JsonArray errors = new JsonArray();
		for (JsonElement e : arr(c.req, "goods")) {
			JsonObject o = e.getAsJsonObject();
			Goods g = find(str(o, "goods_id"), str(o, "topic_goods_id"));
			String attr = g == null ? "" : attrOf(g, o.get("goods_attr"));
			CartItem ci = g == null ? null : same(u.cart, g, attr);
			int want = Math.max(1, toInt(str(o, "goods_number"), 1)), have = ci == null ? 0 : ci.number;
			String err = g == null ? "不存在" : g.isOnSale != 1 ? "已下架"
					: showType(topics.get(g.topicId)) == 1 ? "活动尚未开始" : showType(topics.get(g.topicId)) == 3 ? "活动已结束"
					: g.stock < have + want ? "库存不足" : null;
			int add = g == null || err != null && !"库存不足".equals(err) ? 0 : Math.min(want, g.stock - have);
			if (add > 0) {
				if (ci == null) {
					ci = newCartItem(g, attr);
					u.cart.add(ci);
				}
				ci.number += add;
				ci.selected = !"0".equals(str(o, "is_selected"));
				CartItem gone = same(u.removed, g, attr);
				u.removed.remove(gone);
			}
			if (err != null) {
				errors.add(obj("goods_id", str(o, "goods_id"), "topic_goods_id", str(o, "topic_goods_id"),
						"message", "商品" + (g == null ? "" : g.goodsName) + err));
			}
		}
		for (JsonElement e : arr(c.req, "removed_goods")) {
			JsonObject o = e.getAsJsonObject();
			Goods g = find(str(o, "goods_id"), str(o, "topic_goods_id"));
			String attr = g == null ? "" : attrOf(g, o.get("goods_attr"));
			if (g != null && same(u.cart, g, attr) == null && same(u.removed, g, attr) == null) {
				CartItem ci = newCartItem(g, attr);
				ci.number = Math.max(1, toInt(str(o, "goods_number"), 1));
				ci.selected = false;
				u.removed.add(ci);
			}
		}
		return reply(0, errors.size() == 0 ? "成功加入购物车" : "部分商品未能加入购物车",
				obj("error_goods", errors, "cart_goods_number", cartNumber(u)));
	}

	private CartItem newCartItem(Goods g, String attr) {
		CartItem ci = new CartItem();
		ci.recId = nextId();
		ci.goodsId = g.goodsId;
		ci.topicGoodsId = g.topicGoodsId;
		ci.attr = attr;
		return ci;
	}

	/** UpdateLocalCart: the stock, sale state and current prices of each goods of a logged-out cart. */
	private JsonArray updateLocalCart(JsonArray goods) {
		JsonArray a = new JsonArray();
		for (JsonElement e : goods) {
			JsonObject o = e.getAsJsonObject();
			Goods g = find(str(o, "goods_id"), str(o, "topic_goods_id"));
			if (g == null) {
				a.add(obj("goods_id", str(o, "goods_id"), "topic_goods_id", str(o, "topic_goods_id"), "store", "0",
						"is_on_sale", "0", "attr_id", new JsonArray()));
				continue;
			}
			String attr = attrOf(g, o.get("goods_attr"));
			JsonArray attrId = new JsonArray();
			if (!attr.isEmpty()) {
				attrId.add(attr);
			}
			boolean onSale = g.isOnSale == 1 && showType(topics.get(g.topicId)) != 3;
			a.add(obj("goods_id", g.goodsId, "topic_goods_id", g.topicGoodsId, "goods_name", g.goodsName,
					"goods_img", abs(g.thumb), "market_price", money(marketPrice(g, attr)), "price", money(price(g, attr)),
					"goods_discount", discount(g), "store", String.valueOf(g.stock), "is_on_sale", onSale ? "1" : "0",
					"attr_info", attrInfo(g, attr), "attr_id", attrId));
		}
		return a;
	}

	private CartItem cartItem(User u, String recId) {
		CartItem ci = u.cart.stream().filter(x -> x.recId.equals(recId)).findFirst().orElse(null);
		check(ci != null, "购物车中没有该商品");
		return ci;
	}

	/** EditCart edit_object 2 and UpdateCartGoods: a new count (clamped to the stock) and SKU for one entry. */
	private JsonObject editCartItem(User u, String recId, String number, JsonElement attrs) {
		CartItem ci = cartItem(u, recId);
		Goods g = find(ci.goodsId, ci.topicGoodsId);
		int n = toInt(number, -1);
		check(n >= 1, "商品数量不能小于1");
		String attr = attrOf(g, attrs);
		if (!attr.isEmpty()) {
			ci.attr = attr;
		}
		int status = noticeStatus(g, n);
		ci.number = status == 1 ? g.stock : n;
		return obj("rec_id", ci.recId, "is_valid", status <= 1 ? "1" : "0",
				"need_notice", status > 0 ? "1" : "0", "notice_status", String.valueOf(status), "cart_goods", cartJson(u));
	}

	private JsonObject editCart(Ctx c) {
		User u = c.user;
		if ("2".equals(c.s("edit_object"))) {
			return reply(0, "修改成功", editCartItem(u, c.s("rec_id"), c.s("goods_number"), c.req.get("goods_attr_id")));
		}
		check("1".equals(c.s("edit_object")), "不支持的修改方式");
		JsonObject status = child(c.req, "selected_status");
		JsonArray notice = new JsonArray();
		for (String recId : status.keySet()) {
			CartItem ci = cartItem(u, recId);
			ci.selected = "1".equals(str(status, recId));
			int st = noticeStatus(find(ci.goodsId, ci.topicGoodsId), ci.number);
			if (ci.selected && st > 0) {
				notice.add(obj("rec_id", recId, "need_notice", "1", "notice_status", String.valueOf(st)));
			}
		}
		return reply(0, "修改成功", obj("notice_goods", notice, "cart_goods", cartJson(u)));
	}

	/** Moves the entries (rec_id, or several joined by commas) to the cart's removed list. */
	private JsonObject deleteCartGoods(User u, String recIds) {
		for (String recId : recIds.split(",")) {
			CartItem ci = cartItem(u, recId.trim());
			u.cart.remove(ci);
			ci.selected = false;
			u.removed.removeIf(x -> x.topicGoodsId.equals(ci.topicGoodsId) && x.attr.equals(ci.attr));
			u.removed.add(ci);
		}
		return reply(0, "删除成功", obj("cart_goods", cartJson(u)));
	}

	private JsonObject clearCart(User u) {
		u.cart.clear();
		u.removed.clear();
		return reply(0, "购物车已清空", cartJson(u));
	}

	// ---- consignees and regions ----

	private void indexRegions(List<Region> list, String parent) {
		for (Region r : list == null ? new ArrayList<Region>() : list) {
			regions.put(r.regionId, r);
			regionParent.put(r.regionId, parent);
			indexRegions(r.items, r.regionId);
		}
	}

	private String regionName(String id) {
		Region r = id == null ? null : regions.get(id);
		return r == null ? "" : r.regionName;
	}

	private static JsonArray regionsJson(List<Region> list) {
		JsonArray a = new JsonArray();
		for (Region r : list) {
			JsonObject o = obj("region_id", r.regionId, "region_name", r.regionName);
			if (r.items != null) {
				o.add("items", regionsJson(r.items));
			}
			a.add(o);
		}
		return a;
	}

	/** A province, a city of it, and a district of that city ("0" or "" where the city has none). */
	private void checkRegion(String province, String city, String district) {
		check(regions.containsKey(province) && regionParent.get(province) == null && province.equals(regionParent.get(city)),
				"收货地区不正确");
		Region c = regions.get(city);
		boolean noDistrict = district.isEmpty() || "0".equals(district);
		check(noDistrict ? c.items == null || c.items.isEmpty() : city.equals(regionParent.get(district)), "收货地区不正确");
	}

	/** GetConsignee's entry: names under province/city/district, ids under *_id. */
	private JsonObject addressJson(Address a) {
		return obj("address_id", a.addressId, "consignee", a.consignee, "mobile", a.mobile,
				"province", regionName(a.province), "city", regionName(a.city), "district", regionName(a.district),
				"province_id", a.province, "city_id", a.city, "district_id", a.district, "address", a.address,
				"is_default", a.isDefault ? "1" : "0");
	}

	private JsonObject consigneeList(User u) {
		JsonArray list = new JsonArray();
		u.addresses.forEach(a -> list.add(addressJson(a)));
		return obj("list", list, "list_number", list.size());
	}

	private Address address(User u, String id) {
		Address a = u.addresses.stream().filter(x -> x.addressId.equals(id)).findFirst().orElse(null);
		check(a != null, "收货地址不存在");
		return a;
	}

	/** The address with the given address_info fields laid over it, checked: complete, a mobile number, a known region. */
	private Address merge(Address a, JsonObject info) {
		JsonObject o = GSON.toJsonTree(a).getAsJsonObject();
		for (String key : new String[] { "consignee", "mobile", "province", "city", "district", "address", "zipcode", "email" }) {
			if (info.has(key)) {
				o.addProperty(key, str(info, key).trim());
			}
		}
		Address m = GSON.fromJson(o, Address.class);
		check(m.consignee != null && !m.consignee.isEmpty() && m.address != null && !m.address.isEmpty(), "请填写完整的收货地址");
		check(m.mobile != null && MOBILE.matcher(m.mobile).matches(), "手机号码格式错误");
		checkRegion(String.valueOf(m.province), String.valueOf(m.city), m.district == null ? "" : m.district);
		return m;
	}

	private JsonObject addConsignee(User u, JsonObject info) {
		Address a = merge(new Address(), info);
		a.addressId = nextId();
		a.isDefault = u.addresses.isEmpty();
		u.addresses.add(a);
		return reply(0, "添加成功", obj("address_id", a.addressId));
	}

	/** address_info with address_id and the fields to change; default 1 makes it the default address. */
	private JsonObject editConsignee(User u, JsonObject info, int isDefault) {
		Address a = merge(address(u, str(info, "address_id")), info);
		u.addresses.replaceAll(x -> x.addressId.equals(a.addressId) ? a : x);
		if (isDefault == 1) {
			u.addresses.forEach(x -> x.isDefault = x == a);
		}
		return reply(0, "修改成功", obj("address_id", a.addressId));
	}

	private JsonObject deleteConsignee(User u, String id) {
		Address a = address(u, id);
		u.addresses.remove(a);
		if (a.isDefault && !u.addresses.isEmpty()) {
			u.addresses.get(0).isDefault = true;
		}
		return reply(0, "删除成功", obj("address_id", id));
	}

	// ---- checkout: selected goods, bonuses, orders ----

	private boolean usable(Bonus b, double amount) {
		return !b.used && b.endTime > System.currentTimeMillis() && amount >= b.minGoodsAmount;
	}

	/** GetSelectedCartGoods', ChangeBonus' and ConfirmConsignee's data: the selected goods and the order's totals. */
	private JsonObject checkout(User u) {
		List<CartItem> sel = selected(u);
		JsonArray goods = new JsonArray();
		sel.forEach(ci -> goods.add(cartGoods(ci)));
		double[] t = totals(sel);
		double shipping = sel.isEmpty() || t[0] >= FREE_SHIPPING ? 0 : SHIPPING_FEE;
		Bonus b = u.bonuses.stream().filter(x -> x.bonusId.equals(u.chosenBonus) && usable(x, t[0])).findFirst().orElse(null);
		double bonus = b == null ? 0 : Math.min(b.bonusMoney, t[0]);
		return obj("goods", goods, "goods_amount", money(t[0]), "discount", money(t[1] - t[0]),
				"shipping_fee", money(shipping), "bonus_id", b == null ? "" : b.bonusId,
				"bonus_money", money(bonus), "total_fee", money(t[0] + shipping - bonus));
	}

	/** The user's unused, unexpired bonuses, each with usable "1" when the selected goods reach its minimum. */
	private JsonArray bonusList(User u) {
		double amount = totals(selected(u))[0];
		JsonArray a = new JsonArray();
		for (Bonus b : u.bonuses) {
			if (!b.used && b.endTime > System.currentTimeMillis()) {
				a.add(obj("bonus_id", b.bonusId, "bonus_name", b.bonusName, "bonus_money", num(b.bonusMoney),
						"min_goods_amount", num(b.minGoodsAmount), "use_end_date", date("yyyy-MM-dd", b.endTime),
						"usable", usable(b, amount) ? "1" : "0", "selected", b.bonusId.equals(u.chosenBonus) ? "1" : "0"));
			}
		}
		return a;
	}

	private JsonObject changeBonus(User u, String bonusId) {
		if (bonusId.isEmpty() || "0".equals(bonusId)) {
			u.chosenBonus = "";
		} else {
			Bonus b = u.bonuses.stream().filter(x -> x.bonusId.equals(bonusId)).findFirst().orElse(null);
			check(b != null, "红包不存在");
			check(usable(b, totals(selected(u))[0]), "该红包不满足使用条件");
			u.chosenBonus = bonusId;
		}
		return reply(0, "红包已更换", checkout(u));
	}

	private JsonObject confirmConsignee(Ctx c) {
		checkRegion(c.s("province_id"), c.s("city_id"), c.s("district_id"));
		return ok(checkout(c.user));
	}

	/** DoneOrder: the selected valid cart goods become an unpaid order; their stock is taken and they leave the cart. */
	private JsonObject doneOrder(Ctx c) {
		User u = c.user;
		Address a = c.s("address_id").isEmpty() ? merge(new Address(), obj("consignee", c.s("consignee"), "mobile", c.s("mobile"),
				"province", c.s("province_id"), "city", c.s("city_id"), "district", c.s("district_id"), "address", c.s("address")))
				: merge(address(u, c.s("address_id")), new JsonObject());
		List<CartItem> sel = selected(u);
		check(!sel.isEmpty(), "请至少勾选一件商品");
		for (CartItem ci : sel) {
			Goods g = find(ci.goodsId, ci.topicGoodsId);
			check(g.stock >= ci.number, "商品" + g.goodsName + "库存不足");
		}
		double amount = totals(sel)[0];
		String bonusId = c.s("bonus");
		Bonus b = null;
		if (!bonusId.isEmpty() && !"0".equals(bonusId)) {
			b = u.bonuses.stream().filter(x -> x.bonusId.equals(bonusId) && usable(x, amount)).findFirst().orElse(null);
			check(b != null, "红包不可用");
		}
		Order o = new Order();
		o.orderId = nextId();
		o.orderSn = date("yyyyMMddHHmmss", System.currentTimeMillis()) + o.orderId;
		o.userid = u.userid;
		o.time = System.currentTimeMillis();
		o.status = 1;
		o.payment = c.s("payment");
		o.consignee = a;
		for (CartItem ci : sel) {
			Goods g = find(ci.goodsId, ci.topicGoodsId);
			OrderGoods og = new OrderGoods();
			fillOrderGoods(og, g, ci.attr, ci.number);
			o.goods.add(og);
			g.stock -= ci.number;
			u.cart.remove(ci);
		}
		if (b != null) {
			b.used = true;
			o.bonusId = b.bonusId;
			o.bonusMoney = Math.min(b.bonusMoney, amount);
		}
		u.chosenBonus = "";
		priceOrder(o);
		orders.add(o);
		return reply(0, "订单提交成功", obj("order_id", o.orderId, "order_sn", o.orderSn, "total_fee", money(total(o)),
				"pay_name", o.payName, "remain_time", remainPay(o)));
	}

	private void fillOrderGoods(OrderGoods og, Goods g, String attr, int number) {
		og.goodsId = g.goodsId;
		og.topicGoodsId = g.topicGoodsId;
		og.goodsName = g.goodsName;
		og.goodsImg = g.thumb;
		og.attrId = attr == null ? "" : attr;
		og.attrInfo = attrInfo(g, og.attrId);
		og.price = price(g, og.attrId);
		og.marketPrice = marketPrice(g, og.attrId);
		og.goodsNumber = number;
	}

	private void priceOrder(Order o) {
		o.goodsAmount = o.goods.stream().mapToDouble(og -> og.price * og.goodsNumber).sum();
		o.shippingFee = o.goodsAmount >= FREE_SHIPPING ? 0 : SHIPPING_FEE;
		o.payName = seed.payments.getOrDefault(o.payment, "在线支付");
	}

	private static double total(Order o) {
		return o.goodsAmount + o.shippingFee - o.bonusMoney;
	}

	/** Seconds left to pay an unpaid order ("0" once the time is up); "" for other states. */
	private static String remainPay(Order o) {
		return o.status != 1 ? "" : String.valueOf(Math.max(0, (o.time + PAY_MINUTES * 60_000L - System.currentTimeMillis()) / 1000));
	}

	private List<Order> ordersOf(User u) {
		return orders.stream().filter(o -> o.userid.equals(u.userid))
				.sorted(Comparator.comparingLong((Order o) -> o.time).reversed()).collect(Collectors.toList());
	}

	private Order order(User u, String id) {
		Order o = orders.stream().filter(x -> x.orderId.equals(id) && x.userid.equals(u.userid)).findFirst().orElse(null);
		check(o != null, "订单不存在");
		return o;
	}

	private JsonObject orderRow(Order o) {
		boolean tracked = !o.shippingNo.isEmpty() && seed.shipping.containsKey(o.shippingNo);
		return obj("order_id", o.orderId, "order_sn", o.orderSn, "order_time", date("yyyy-MM-dd HH:mm:ss", o.time),
				"order_img", o.goods.isEmpty() ? "" : abs(o.goods.get(0).goodsImg), "total_fee", money(total(o)),
				"pay_name", o.payName, "remain_time", remainPay(o), "order_status_id", o.status,
				"order_status", ORDER_STATUS[o.status], "has_shipping_info", tracked ? 1 : 0,
				"shipping_no", o.shippingNo, "shipping_company", o.shippingCompany);
	}

	/** order_type: unpay (待付款), unreceived (待发货、已发货) or history (已完成、已取消). */
	private JsonArray orderList(User u, String type, int page, int size) {
		List<Integer> states = "unpay".equals(type) ? Arrays.asList(1) : "unreceived".equals(type) ? Arrays.asList(2, 3)
				: "history".equals(type) ? Arrays.asList(0, 4) : null;
		check(states != null, "未知的订单类型");
		List<Order> list = ordersOf(u).stream().filter(o -> states.contains(o.status)).collect(Collectors.toList());
		size = Math.max(1, size);
		int from = (Math.max(1, page) - 1) * size;
		JsonArray a = new JsonArray();
		list.subList(Math.min(from, list.size()), Math.min(from + size, list.size())).forEach(o -> a.add(orderRow(o)));
		return a;
	}

	private JsonObject orderDetail(Order o) {
		JsonObject d = orderRow(o);
		JsonArray goods = new JsonArray();
		for (OrderGoods og : o.goods) {
			goods.add(obj("goods_id", og.goodsId, "topic_goods_id", og.topicGoodsId, "goods_name", og.goodsName,
					"goods_img", abs(og.goodsImg), "goods_number", og.goodsNumber, "price", money(og.price),
					"market_price", money(og.marketPrice), "attr_info", og.attrInfo));
		}
		JsonObject consignee = addressJson(o.consignee);
		consignee.remove("is_default");
		d.addProperty("goods_amount", money(o.goodsAmount));
		d.addProperty("shipping_fee", money(o.shippingFee));
		d.addProperty("bonus_money", money(o.bonusMoney));
		d.add("consignee", consignee);
		d.add("goods", goods);
		return d;
	}

	private JsonObject cancelOrder(User u, String id) {
		Order o = order(u, id);
		check(o.status == 1, "该订单不能取消");
		o.status = 0;
		for (OrderGoods og : o.goods) {
			Goods g = find(og.goodsId, og.topicGoodsId);
			if (g != null) {
				g.stock += og.goodsNumber;
			}
		}
		u.bonuses.stream().filter(b -> b.bonusId.equals(o.bonusId)).forEach(b -> b.used = false);
		return reply(0, "订单已取消", obj("order_id", o.orderId, "order_status_id", o.status, "order_status", ORDER_STATUS[0]));
	}

	private JsonObject deleteOrder(User u, String id) {
		Order o = order(u, id);
		check(o.status == 0 || o.status == 4, "只能删除已取消或已完成的订单");
		orders.remove(o);
		return reply(0, "订单已删除", obj("order_id", o.orderId));
	}

	private JsonArray orderShipping(User u, String shippingNo) {
		boolean mine = !shippingNo.isEmpty() && ordersOf(u).stream().anyMatch(o -> shippingNo.equals(o.shippingNo));
		check(mine && seed.shipping.containsKey(shippingNo), "暂无物流信息");
		JsonArray a = new JsonArray();
		for (Step s : seed.shipping.get(shippingNo)) {
			String time = date("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis() - (long) (s.hoursAgo * HOUR));
			a.add(obj("time", time, "ftime", time, "location", s.location, "context", s.context));
		}
		return a;
	}

	// ---- images and pages ----

	/** A tiny solid-colour PNG, its colour taken from the path so different images tell apart. */
	private static byte[] png(String path) {
		int size = 64, rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[size * size];
		Arrays.fill(pixels, rgb);
		img.setRGB(0, 0, size, size, pixels, 0, size);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** A goods' details page (/goods/ID.html) or a plain page naming the path. */
	private synchronized String page(String path) {
		Matcher m = Pattern.compile("^/goods/(\\w+)\\.html$").matcher(path);
		Goods g = m.matches() ? goodsById.get(m.group(1)) : null;
		String title = g != null ? g.goodsName : path;
		String body = g != null ? "<p>￥" + money(g.price) + "</p><p>" + (g.intro == null ? "" : g.intro) + "</p>"
				: "<p>商城页面</p>";
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1>" + body + "</body></html>";
	}

	// ---- small helpers ----

	private String abs(String path) {
		return path == null || path.isEmpty() ? "" : path.startsWith("/") ? base + path : path;
	}

	private String nextId() {
		return String.valueOf(++seq);
	}

	private static void check(boolean ok, String msg) {
		if (!ok) {
			throw new Fail(1, msg);
		}
	}

	private static JsonObject reply(int code, String msg, JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("msg", msg);
		if (data != null) {
			o.add("data", data);
		}
		return o;
	}

	private static JsonObject ok(JsonElement data) {
		return reply(0, "成功", data);
	}

	/** A JSON object from key, value pairs: JSON values as they are, numbers and booleans as such, the rest as text. */
	private static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v instanceof JsonElement) {
				o.add(k, (JsonElement) v);
			} else if (v instanceof Number) {
				o.addProperty(k, (Number) v);
			} else if (v instanceof Boolean) {
				o.addProperty(k, (Boolean) v);
			} else {
				o.addProperty(k, v == null ? "" : v.toString());
			}
		}
		return o;
	}

	private static String asString(JsonElement e) {
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static String str(JsonObject o, String key) {
		return o == null ? "" : asString(o.get(key));
	}

	private static JsonArray arr(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	private static JsonObject child(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	private static int toInt(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static String money(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	private static String num(double v) {
		return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
	}

	private static String date(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date(time));
	}
}
