// Part of the stand-in for the broker's server: order entry and cancel, and the order screen's quote and index feeds.
package broker;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Places and cancels orders in the order list the logs show (Logs.orders). */
class Orders
{
	private final BrokerServer server;

	private Orders(BrokerServer server)
	{
		this.server = server;
	}

	static void register(BrokerServer server)
	{
		Orders orders = new Orders(server);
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
		server.logs.add(new String[] { "order", account[2], String.valueOf(5001 + server.logs.orders.size()), q.get("market"),
				scrip, q.get("buysell").equals("BUY") ? "Buy" : "Sell", q.get("price"), q.get("volume"),
				LocalTime.now().withNano(0).toString(), "Pending", q.get("order") });
		return "Order has been sent to Trade Server.";
	}

	/** The answer about the session user's order named by the parameter, or why there is none. */
	private String withOrder(Map<String, String> q, String parameter, Function<String[], String> answer)
	{
		String user = server.user(q);
		if (user == null)
			return "ENDUP";
		for (String[] order : server.logs.orders)
			if (order[2].equals(q.get(parameter)) && order[9].equals("Pending") && server.find("account", 2, order[1])[1].equals(user))
				return answer.apply(order);
		return "Order not found.";
	}

	/** An order's fields: buySell|market|orderType|scrip|volume|price|account|orderNo. */
	private String cancelOrderInfo(Map<String, String> q)
	{
		return withOrder(q, "orderNo", order -> String.join("|", order[5], order[3], order[10], order[4], order[7], order[6],
				order[1], order[2]));
	}

	/** Cancels the session user's order named by origorderno, which takes it out of the outstanding log. */
	private String cancelOrder(Map<String, String> q)
	{
		return withOrder(q, "origorderno", order -> {
			order[9] = "Cancelled";
			return "Cancel request for order " + order[2] + " has been sent to Trade Server.";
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
