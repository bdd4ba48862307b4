// Part of the stand-in for the broker's server: the trade, outstanding and consolidated logs.
package broker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * LogsServletAndroid: an account's trade, outstanding, consolidated trade and consolidated
 * outstanding log, one page at a time, computed from the orders placed and their trades. Each record
 * is "field;field;...", each followed by '|', and the reply ends with "^" and the log's total.
 */
public class Logs implements Function<Map<String, String>, String>
{
	private final BrokerServer server;

	// The orders: order|account|order number|market|scrip|side|price|volume|time|status (Pending, Traded, Cancelled)|type
	final List<String[]> orders = new ArrayList<>();

	// The trades: trade|order number|price|quantity|time
	final List<String[]> trades = new ArrayList<>();

	private Logs(BrokerServer server)
	{
		this.server = server;
		orders.addAll(server.data.getOrDefault("order", new ArrayList<>()));
		trades.addAll(server.data.getOrDefault("trade", new ArrayList<>()));
	}

	static void register(BrokerServer server)
	{
		server.logs = new Logs(server);
		server.servlets.put("LogsServletAndroid", server.logs);
	}

	/** Records an order placed or a trade, given as the fields of an order or trade record, kind first. */
	public synchronized void add(String[] record)
	{
		(record[0].equals("trade") ? trades : orders).add(record);
	}

	private String[] order(String number)
	{
		for (String[] order : orders)
			if (order[2].equals(number))
				return order;
		return null;
	}

	/** The volume of an order not traded yet. */
	private double remaining(String[] order)
	{
		double left = Double.parseDouble(order[7]);
		for (String[] trade : trades)
			if (trade[1].equals(order[2]))
				left -= Double.parseDouble(trade[3]);
		return left;
	}

	private static String number(double value)
	{
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	/** Folds the rows' groups (market;scrip;side -> quantity, value) into consolidated records. */
	private static List<String> consolidate(Map<String, double[]> groups)
	{
		List<String> rows = new ArrayList<>();
		for (Map.Entry<String, double[]> group : groups.entrySet())
			rows.add(group.getKey() + ";" + number(group.getValue()[1] / group.getValue()[0]) + ";"
					+ number(group.getValue()[0]) + ";" + number(group.getValue()[1]));
		return rows;
	}

	private static void group(Map<String, double[]> groups, String[] order, double quantity, double price)
	{
		double[] group = groups.computeIfAbsent(order[3] + ";" + order[4] + ";" + order[5], k -> new double[2]);
		group[0] += quantity;
		group[1] += quantity * price;
	}

	/**
	 * The account's trades: scrip;order number;market;time;side;buy average;sell average;quantity;
	 * bought;sold, the averages and totals being the scrip's so far; or per market, scrip and side.
	 */
	private List<String> trades(String account, boolean consolidated)
	{
		List<String> rows = new ArrayList<>();
		Map<String, double[]> groups = new LinkedHashMap<>();
		// per market and scrip: quantity and value bought, quantity and value sold
		Map<String, double[]> totals = new LinkedHashMap<>();
		for (String[] trade : trades)
		{
			String[] order = order(trade[1]);
			if (order == null || !order[1].equals(account))
				continue;
			double quantity = Double.parseDouble(trade[3]), price = Double.parseDouble(trade[2]);
			group(groups, order, quantity, price);
			double[] sum = totals.computeIfAbsent(order[3] + ";" + order[4], k -> new double[4]);
			int side = order[5].equals("Buy") ? 0 : 2;
			sum[side] += quantity;
			sum[side + 1] += quantity * price;
			rows.add(order[4] + ";" + order[2] + ";" + order[3] + ";" + trade[4] + ";" + order[5] + ";"
					+ number(sum[0] == 0 ? 0 : sum[1] / sum[0]) + ";" + number(sum[2] == 0 ? 0 : sum[3] / sum[2]) + ";"
					+ number(quantity) + ";" + number(sum[0]) + ";" + number(sum[2]));
		}
		return consolidated ? consolidate(groups) : rows;
	}

	/**
	 * The account's pending orders with volume left: scrip;market;order number;time;side;price;volume
	 * left;status; or per market, scrip and side.
	 */
	private List<String> outstanding(String account, boolean consolidated)
	{
		List<String> rows = new ArrayList<>();
		Map<String, double[]> groups = new LinkedHashMap<>();
		for (String[] order : orders)
		{
			double left = remaining(order);
			if (!order[1].equals(account) || !order[9].equals("Pending") || left <= 0)
				continue;
			group(groups, order, left, Double.parseDouble(order[6]));
			rows.add(order[4] + ";" + order[3] + ";" + order[2] + ";" + order[8] + ";" + order[5] + ";" + order[6] + ";"
					+ number(left) + ";" + order[9]);
		}
		return consolidated ? consolidate(groups) : rows;
	}

	/** One page (pageNo, recordSize) of the log named, for an account of the session's user. */
	@Override
	public synchronized String apply(Map<String, String> q)
	{
		String user = server.user(q);
		if (user == null)
			return "ENDUP";
		String[] account = server.find("account", 2, q.getOrDefault("acc", ""));
		String log = q.getOrDefault("logname", "");
		boolean consolidated = log.startsWith("consolidate");
		String kind = consolidated ? log.substring("consolidate".length()).toLowerCase() : log;
		List<String> rows = new ArrayList<>();
		if (account != null && account[1].equals(user))
			rows = kind.equals("trade") ? trades(account[2], consolidated)
					: kind.equals("outstanding") ? outstanding(account[2], consolidated) : rows;
		int size = Integer.parseInt(q.getOrDefault("recordSize", "15"));
		int from = Math.min(rows.size(), (Integer.parseInt(q.getOrDefault("pageNo", "1")) - 1) * size);
		StringBuilder reply = new StringBuilder();
		for (String row : rows.subList(from, Math.min(rows.size(), from + size)))
			reply.append(row).append("|");
		return reply.append("^").append(rows.size()).toString();
	}
}
