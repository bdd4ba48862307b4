// Part of the stand-in for the broker's server: order entry and cancel.
package broker;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.function.Function;

/** Places and cancels orders in the order list the logs show (Logs.orders). */
class Orders
{
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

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
	}

	/** Places an order: the session user's PIN, one of the user's accounts and a known scrip; then it is recorded. */
	private String order(Map<String, String> q)
	{
		String user = server.user(q);
		if (user == null)
			return "ENDUP";
		server.orderNumbers.merge(user, Long.parseLong(q.getOrDefault("orderno", "0")), Math::max);
		if (!q.getOrDefault("pin", "").equals(server.secrets.get(user)[0]))
			return "Invalid PIN.";
		String[] account = server.find("account", 2, q.getOrDefault("account", ""));
		if (account == null || !account[1].equals(user))
			return "Invalid account.";
		String scrip = q.getOrDefault("scrip", "");
		if (server.find("scrip", 2, scrip) == null && server.find("contract", 1, scrip) == null)
			return "Invalid scrip.";
		String number = String.valueOf(5001 + server.logs.orders.size()), time = LocalTime.now().format(TIME);
		// A market order trades at once at the scrip's last price, so it is never outstanding
		String[] quote = "mktorder".equals(q.get("order")) ? server.quote(scrip + ":" + q.get("market")) : null;
		server.logs.add(new String[] { "order", account[2], number, q.get("market"), scrip, q.get("buysell").equals("BUY") ? "Buy" : "Sell",
				q.get("price"), q.get("volume"), time, quote == null ? "Pending" : "Traded", q.get("order") });
		Session.notify(server, user, time + "``OS``Order " + number + " " + q.get("buysell") + " " + q.get("volume") + " "
				+ scrip + " @ " + q.get("price") + " accepted");
		if (quote != null)
		{
			server.logs.add(new String[] { "trade", number, quote[4], q.get("volume"), time });
			Session.notify(server, user, time + "``FIL``Order " + number + " traded " + q.get("volume") + " @ " + quote[4]);
		}
		return "Order has been sent to Trade Server.";
	}

	/** The answer about the session user's order named by the parameter, or why there is none. */
	private String withOrder(Map<String, String> q, String parameter, Function<String[], String> answer)
	{
		String user = server.user(q);
		if (user == null)
			return "ENDUP";
		server.orderNumbers.merge(user, Long.parseLong(q.getOrDefault("orderno", "0")), Math::max);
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
			Session.notify(server, server.user(q), LocalTime.now().format(TIME) + "``CXL``Order " + order[2] + " cancelled");
			return "Cancel request for order " + order[2] + " has been sent to Trade Server.";
		});
	}
}
