// Part of the stand-in for the broker's server: the index figures, top movers, market depth and price caps.
package broker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

/**
 * The Indices, Watches, MBO and MBP tabs' servlets and the order screen's quote, worked out from the seed
 * quotes (quote), the orders on the book (depthorder), the index figures (index) and the price band (capband).
 * A session that a later login of its user has ended is answered "logout"; one not live, "ENDUP".
 */
class Depth
{
	private final BrokerServer server;

	// The MBO and MBP subscriptions ("SYMBOL:MARKET"), by session
	private final Map<String, String> mbo = new HashMap<>(), mbp = new HashMap<>();

	private Depth(BrokerServer server)
	{
		this.server = server;
	}

	/**
	 * Registers the top movers, the index figures and the single quote; the market feed (Market.java)
	 * is wrapped so that MBO-FEED / MBP-FEED subscriptions and their depth are answered here, the rest
	 * handed on.
	 */
	static void register(BrokerServer server)
	{
		Depth depth = new Depth(server);
		server.servlets.put("TopMoversServlet", depth::topMovers);
		server.servlets.put("ExStatsFeed", depth::indices);
		server.servlets.put("singlefeed", depth::singleFeed);
		Function<Map<String, String>, String> market = server.servlets.get("feed");
		server.servlets.put("feed", q -> depth.feed(q, market));
	}

	static String decimal(double value)
	{
		return String.format(Locale.US, "%.2f", value);
	}

	static double field(String[] record, int index)
	{
		return Double.parseDouble(record[index]);
	}

	/** A quote's change: its last less its previous close. */
	static double change(String[] quote)
	{
		return field(quote, 4) - field(quote, 3);
	}

	/**
	 * The type's movers among the listed scrips, best first, at most count: each
	 * "symbol;last;change;last trade volume;volume", records split by '|'.
	 */
	private String topMovers(Map<String, String> q)
	{
		String lost = server.lost(q), type = q.getOrDefault("type", "");
		if (lost != null)
			return lost;
		ToDoubleFunction<String[]> percent = r -> change(r) / field(r, 3);
		ToDoubleFunction<String[]> rank = type.equals("VolumeLeaders") ? r -> field(r, 13)
				: type.equals("GainersbyPrice") ? Depth::change : type.equals("GainersbyPercentage") ? percent
				: type.equals("LosersbyPrice") ? r -> -change(r)
				: type.equals("LosersbyPercentage") ? r -> -percent.applyAsDouble(r) : null;
		if (rank == null)
			return "";
		return server.data.get("quote").stream()
				.filter(r -> server.find("scrip", 2, r[2]) != null && server.find("scrip", 2, r[2])[1].equals(r[1]))
				.filter(r -> type.equals("VolumeLeaders") || rank.applyAsDouble(r) > 0)
				.sorted(Comparator.comparingDouble(rank).reversed())
				.limit(Integer.parseInt(q.getOrDefault("count", "10")))
				.map(r -> String.format(Locale.US, "%s;%s;%s;%,d;%,d", r[2], r[4], decimal(change(r)),
						Long.parseLong(r[12]), Long.parseLong(r[13])))
				.collect(Collectors.joining("|"));
	}

	/**
	 * The index figures, "CODE^CODE;index;change;above low;low;below high;high;0;0;0;volume;value"
	 * split by '$'.
	 */
	private String indices(Map<String, String> q)
	{
		String lost = server.lost(q);
		if (lost != null)
			return lost;
		List<String> reply = new ArrayList<>();
		for (String[] f : server.data.get("index"))
		{
			double index = field(f, 3);
			reply.add(f[1] + "^" + String.join(";", f[1], decimal(index), decimal(index - field(f, 2)), decimal(index - field(f, 4)),
					f[4], decimal(index - field(f, 5)), f[5], "0", "0", "0", f[6], f[7]));
		}
		return String.join("$", reply);
	}

	/**
	 * The quote of the first "SYMBOL:MARKET|" named, "SYMBOL:MARKET;buy volume;buy price;sell volume;sell
	 * price;last;0;0;0;0;0;change;0;traded volume", with its lower lock and upper cap (the band around its
	 * previous close); an unknown scrip gets an empty quote and no caps.
	 */
	private String singleFeed(Map<String, String> q)
	{
		String lost = server.lost(q), key = q.getOrDefault("symbollist", "").split("\\|")[0];
		if (lost != null)
			return lost;
		String[] r = server.quote(key);
		double band = field(server.data.get("capband").get(0), 1) / 100;
		String cap = r == null ? "{}" : "{\"lowerLocked\":\"" + decimal(field(r, 3) * (1 - band))
				+ "\",\"upperCapped\":\"" + decimal(field(r, 3) * (1 + band)) + "\"}";
		return "{\"feedString\":" + BrokerServer.json(r == null ? "" : String.join(";", key, r[8], r[9], r[11], r[10], r[4],
				"0", "0", "0", "0", "0", decimal(change(r)), "0", r[13])) + ",\"capObject\":" + BrokerServer.json(cap) + "}";
	}

	/**
	 * A side's levels of the book for "SYMBOL:MARKET", best price first (time order within a
	 * price), at most ten: by order "price,volume,order,1", or by price "orders,volume,price".
	 */
	private List<String> levels(String key, String side, boolean byOrder)
	{
		Map<String, long[]> byPrice = new LinkedHashMap<>();
		List<String> levels = new ArrayList<>();
		server.data.get("depthorder").stream().filter(o -> (o[2] + ":" + o[1]).equals(key) && o[3].equals(side))
				.sorted(Comparator.comparingDouble(o -> side.equals("B") ? -field(o, 4) : field(o, 4)))
				.forEach(o -> {
					long[] level = byPrice.computeIfAbsent(o[4], p -> new long[2]);
					level[0]++;
					level[1] += Long.parseLong(o[5]);
					levels.add(o[4] + "," + o[5] + "," + o[6] + ",1");
				});
		if (!byOrder)
		{
			levels.clear();
			byPrice.forEach((price, level) -> levels.add(level[0] + "," + level[1] + "," + price));
		}
		return levels.subList(0, Math.min(10, levels.size()));
	}

	/** "TYPE*SYMBOL;MARKET;high-low;bids;asks|" for a depth subscription. */
	private String depth(String type, String key)
	{
		String[] quote = server.quote(key), part = (key + ":").split(":");
		boolean byOrder = type.equals("MBO-FEED");
		return type + "*" + part[0] + ";" + part[1] + ";" + (quote == null ? "" : quote[5] + "-" + quote[6])
				+ ";" + String.join("$", levels(key, "B", byOrder)) + ";" + String.join("$", levels(key, "S", byOrder)) + "|";
	}

	/**
	 * The feed: a depth subscription (Action "MBO-FEED|SYMBOL:MARKET;" or MBP-FEED) is kept for the
	 * session; a poll (Type=Recieve) gets the market's answer followed by the subscribed depth,
	 * each segment ended by '%'; anything else goes to the market's feed.
	 */
	private String feed(Map<String, String> q, Function<Map<String, String>, String> market)
	{
		String action = q.getOrDefault("Action", ""), session = q.getOrDefault("SESSION_ID", "");
		boolean subscribe = action.startsWith("MBO-FEED|") || action.startsWith("MBP-FEED|");
		if (!subscribe && !"Recieve".equals(q.get("Type")))
			return market.apply(q);
		String lost = server.lost(q);
		if (lost != null)
			return lost;
		if (subscribe)
		{
			(action.startsWith("MBO") ? mbo : mbp).put(session, action.substring(9).split(";", -1)[0]);
			return "OK";
		}
		String answer = market.apply(q);
		if (answer.equalsIgnoreCase("ENDUP") || answer.equalsIgnoreCase("logout") || !mbo.containsKey(session) && !mbp.containsKey(session))
			return answer;
		return (answer.isEmpty() ? "" : answer + "%") + (mbo.containsKey(session) ? depth("MBO-FEED", mbo.get(session)) + "%" : "")
				+ (mbp.containsKey(session) ? depth("MBP-FEED", mbp.get(session)) + "%" : "");
	}
}
