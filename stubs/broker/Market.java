// Part of the stand-in for the broker's server: the market data (feed, indices, top movers, market names).
package broker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The feed (each session's subscriptions and their quotes), the index figures, the top movers and
 * the market names, from the seed data's marketstatus, quote, index and market records.
 */
class Market
{
	private final BrokerServer server;

	// The keys ("CODE:MARKET") each session has subscribed, by session and feed ("MKT-FEED", ...)
	private final Map<String, Map<String, List<String>>> subscriptions = new HashMap<>();

	private Market(BrokerServer server)
	{
		this.server = server;
	}

	static void register(BrokerServer server)
	{
		Market market = new Market(server);
		server.servlets.put("feed", market::feed);
		server.servlets.put("ExStatsFeed", market::indices);
		server.servlets.put("TopMoversServlet", market::movers);
		server.servlets.put("Util", market::util);
	}

	private static String price(double value)
	{
		return String.format(Locale.ROOT, "%.2f", value);
	}

	/**
	 * Type=Subscribe: Action "FEED|KEY;KEY;..." replaces the session's keys of that feed and is
	 * answered with the market state. Type=Recieve: "MKT-FEED*tick||tick...%state" for the subscribed
	 * keys the data quotes (just the state when there are none), each tick "code;market;buy volume;
	 * buy price;sell price;sell volume;;;change;;last;;high;low;average;;last volume;total volume".
	 */
	private String feed(Map<String, String> q)
	{
		String ended = server.lost(q);
		if (ended != null)
			return ended;
		String session = q.get("SESSION_ID");
		String state = server.data.get("marketstatus").get(0)[1];
		if ("Subscribe".equals(q.get("Type")))
		{
			String[] action = q.getOrDefault("Action", "").split("\\|", 2);
			List<String> keys = new ArrayList<>();
			for (String key : action.length > 1 ? action[1].split(";") : new String[0])
				if (!key.isEmpty())
					keys.add(key);
			subscriptions.computeIfAbsent(session, s -> new HashMap<>()).put(action[0], keys);
			return state;
		}
		StringBuilder ticks = new StringBuilder();
		for (String key : subscriptions.getOrDefault(session, new HashMap<>()).getOrDefault("MKT-FEED", new ArrayList<>()))
			for (String[] r : server.data.get("quote"))
				if (key.equals(r[1] + ":" + r[2]))
					ticks.append(ticks.length() == 0 ? "" : "||").append(String.join(";", r[1], r[2], r[3], r[4], r[5], r[6],
							"", "", r[7], "", r[8], "", r[9], r[10], r[11], "", r[12], r[13]));
		return ticks.length() == 0 ? state : "MKT-FEED*" + ticks + "%" + state;
	}

	/**
	 * The index figures, "n^code;level;change;change from low;low;change from high;high;;;;volume;value"
	 * joined by '$'.
	 */
	private String indices(Map<String, String> q)
	{
		String ended = server.lost(q);
		if (ended != null)
			return ended;
		List<String[]> indices = server.data.get("index");
		StringBuilder reply = new StringBuilder();
		for (int i = 0; i < indices.size(); i++)
		{
			String[] r = indices.get(i);
			double level = Double.parseDouble(r[2]);
			reply.append(i == 0 ? "" : "$").append(i + 1).append("^").append(String.join(";", r[1], r[2], r[3],
					price(level - Double.parseDouble(r[4])), r[4], price(level - Double.parseDouble(r[5])), r[5], "", "", "", r[6], r[7]));
		}
		return reply.toString();
	}

	/**
	 * The top count REG scrips of a type (VolumeLeaders, GainersbyPrice, GainersbyPercentage,
	 * LosersbyPrice, LosersbyPercentage), each "code;last;change;last volume;total volume", joined by '|'.
	 */
	private String movers(Map<String, String> q)
	{
		String ended = server.lost(q);
		if (ended != null)
			return ended;
		String type = q.getOrDefault("type", "");
		List<String[]> quotes = new ArrayList<>();
		for (String[] r : server.data.get("quote"))
		{
			double change = Double.parseDouble(r[7]);
			if (r[2].equals("REG") && (type.startsWith("Gainers") ? change > 0 : !type.startsWith("Losers") || change < 0))
				quotes.add(r);
		}
		Comparator<String[]> order = type.equals("VolumeLeaders") ? Comparator.comparingLong(r -> -Long.parseLong(r[13]))
				: type.endsWith("Price") ? Comparator.comparingDouble(r -> Double.parseDouble(r[7]))
				: Comparator.comparingDouble(r -> Double.parseDouble(r[7]) / (Double.parseDouble(r[8]) - Double.parseDouble(r[7])));
		quotes.sort(type.startsWith("Gainers") ? order.reversed() : order);
		StringBuilder reply = new StringBuilder();
		for (String[] r : quotes.subList(0, Math.min(quotes.size(), Integer.parseInt(q.getOrDefault("count", "10")))))
			reply.append(reply.length() == 0 ? "" : "|").append(String.join(";", r[1], r[8], r[7], r[12], r[13]));
		return reply.toString();
	}

	/** type=MarketNames: the market codes, joined by ';'. */
	private String util(Map<String, String> q)
	{
		StringBuilder reply = new StringBuilder();
		if ("MarketNames".equals(q.get("type")))
			for (String[] r : server.data.get("market"))
				reply.append(reply.length() == 0 ? "" : ";").append(r[1]);
		return reply.toString();
	}
}
