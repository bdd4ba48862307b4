// Part of the stand-in for the broker's server: order entry and cancel, and the order screen's quote and index feeds.
package broker;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** The orders accepted, per BrokerServer. */
class Orders
{
	/** An order accepted; side is as sent (BUY, SEL, SHS), type as sent (Limit, StopLoss, mktorder, FOK, MIT). */
	record Order(String number, String user, String account, String scrip, String market, String side, String volume,
			String price, String type, String status, String time)
	{
	}

	private final BrokerServer server;

	// The orders accepted and not cancelled, oldest first
	final List<Order> placed = new ArrayList<>();

	private int nextNumber = 5001;

	private Orders(BrokerServer server)
	{
		this.server = server;
	}

	static void register(BrokerServer server)
	{
		Orders orders = new Orders(server);
		server.orders = orders;
		server.servlets.put("order", orders::order);
		server.servlets.put("cancelorderinfo", orders::cancelOrderInfo);
		server.servlets.put("cancelOrder", orders::cancelOrder);
		server.servlets.put("singlefeed", orders::singleFeed);
		server.servlets.putIfAbsent("ExStatsFeed", orders::indices);
	}

	/** Places an order: the session user's PIN, one of the user's accounts and a known scrip; then it is recorded. */
	private String order(Map<String, String> q)
	{
		String user = server.user(q);
		if (user == null)
			return "ENDUP";
		if (!q.getOrDefault("pin", "").equals(server.secrets.get(user)[0]))
			return "Invalid PIN.";
		String[] account = server.find("account", 2, q.getOrDefault("account", ""));
		if (account == null || !account[1].equals(user))
			return "Invalid account.";
		String scrip = q.getOrDefault("scrip", "");
		if (server.find("scrip", 2, scrip) == null && server.find("contract", 1, scrip) == null)
			return "Invalid scrip.";
		placed.add(new Order(String.valueOf(nextNumber++), user, account[2], scrip, q.get("market"), q.get("buysell"),
				q.get("volume"), q.get("price"), q.get("order"), "Pending", LocalTime.now().withNano(0).toString()));
		return "Order has been sent to Trade Server.";
	}

	/** The answer about the session user's order named by the parameter, or why there is none. */
	private String withOrder(Map<String, String> q, String parameter, Function<Order, String> answer)
	{
		String user = server.user(q);
		if (user == null)
			return "ENDUP";
		for (Order order : placed)
			if (order.number().equals(q.get(parameter)) && order.user().equals(user))
				return answer.apply(order);
		return "Order not found.";
	}

	/** An order's fields: buySell|market|orderType|scrip|volume|price|account|orderNo. */
	private String cancelOrderInfo(Map<String, String> q)
	{
		return withOrder(q, "orderNo", order -> String.join("|", order.side(), order.market(), order.type(), order.scrip(),
				order.volume(), order.price(), order.account(), order.number()));
	}

	/** Cancels (takes out) the session user's order named by origorderno. */
	private String cancelOrder(Map<String, String> q)
	{
		return withOrder(q, "origorderno", order -> {
			placed.remove(order);
			return "Cancel request for order " + order.number() + " has been sent to Trade Server.";
		});
	}

	/**
	 * The quote of the scrip in symbollist ("SCRIP:MARKET|") from its quote record, with its price caps:
	 * {"feedString":"key;buy volume;buy price;sell volume;sell price;last;status;0;0;0;0;change;0;volume","capObject":"{...}"}.
	 * An unknown scrip gets an empty quote and no caps.
	 */
	private String singleFeed(Map<String, String> q)
	{
		if (!server.sessions.containsKey(q.get("SESSION_ID")))
			return "ENDUP";
		String key = q.getOrDefault("symbollist", "").replace("|", "");
		for (String[] quote : server.data.get("quote"))
			if (key.equals(quote[1] + ":" + quote[2]))
				return "{\"feedString\":" + BrokerServer.json(String.join(";", key, quote[3], quote[4], quote[5], quote[6],
						quote[7], "0", "0", "0", "0", "0", quote[8], "0", quote[9])) + ",\"capObject\":"
						+ BrokerServer.json("{\"lowerLocked\":\"" + quote[10] + "\",\"upperCapped\":\"" + quote[11] + "\"}") + "}";
		return "{\"feedString\":\"\",\"capObject\":\"{}\"}";
	}

	/** The four index records, each "n^code;level;change;low change;low;high change;high;0;0;0;volume;value", joined by '$'. */
	private String indices(Map<String, String> q)
	{
		if (!server.sessions.containsKey(q.get("SESSION_ID")))
			return "ENDUP";
		List<String> records = new ArrayList<>();
		for (String[] index : server.data.get("index"))
			records.add((records.size() + 1) + "^" + String.join(";", index[1], index[2], index[3], index[4], index[5], index[6],
					index[7], "0", "0", "0", index[8], index[9]));
		return String.join("$", records);
	}
}
