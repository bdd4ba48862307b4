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
 * The Indices, Watches, MBO and MBP tabs' servlets, worked out from the seed quotes (moverquote), the
 * orders on the book (depthorder), the index figures (indexfigure) and the price band (capband).
 * A session that a later login of its user has ended is answered "logout"; one not live, "ENDUP".
 */
class Depth
{
	private final BrokerServer server;

	// The MBO and MBP subscriptions ("SYMBOL:MARKET") and the market watch lists, by session
	private final Map<String, String> mbo = new HashMap<>(), mbp = new HashMap<>(), watched = new HashMap<>();

	private Depth(BrokerServer server)
	{
		this.server = server;
	}

	/**
	 * Registers the top movers, and the index figures, caps and feed where no handler of that name
	 * is registered yet; the feed registered before (or this class's own market feed) is wrapped so
	 * that MBO-FEED / MBP-FEED subscriptions and their depth are answered here, the rest handed on.
	 */
	static void register(BrokerServer server)
	{
		Depth depth = new Depth(server);
		server.servlets.put("TopMoversServlet", depth::topMovers);
		server.servlets.putIfAbsent("ExStatsFeed", depth::indices);
		server.servlets.putIfAbsent("singlefeed", depth::caps);
		Function<Map<String, String>, String> market = server.servlets.getOrDefault("feed", depth::marketFeed);
		server.servlets.put("feed", q -> depth.feed(q, market));
	}

	private static String decimal(double value)
	{
		return String.format(Locale.US, "%.2f", value);
	}

	private static double field(String[] record, int index)
	{
		return Double.parseDouble(record[index]);
	}

	/** The quote of "SYMBOL:MARKET": market|symbol|previous close|last|high|low|last trade volume|volume. */
	private String[] quote(String key)
	{
		for (String[] quote : server.data.get("moverquote"))
			if ((quote[2] + ":" + quote[1]).equals(key))
				return quote;
		return null;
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
		ToDoubleFunction<String[]> change = r -> field(r, 4) - field(r, 3), percent = r -> change.applyAsDouble(r) / field(r, 3);
		ToDoubleFunction<String[]> rank = type.equals("VolumeLeaders") ? r -> field(r, 8)
				: type.equals("GainersbyPrice") ? change : type.equals("GainersbyPercentage") ? percent
				: type.equals("LosersbyPrice") ? r -> -change.applyAsDouble(r)
				: type.equals("LosersbyPercentage") ? r -> -percent.applyAsDouble(r) : null;
		if (rank == null)
			return "";
		return server.data.get("moverquote").stream()
				.filter(r -> server.find("scrip", 2, r[2]) != null && server.find("scrip", 2, r[2])[1].equals(r[1]))
				.filter(r -> type.equals("VolumeLeaders") || rank.applyAsDouble(r) > 0)
				.sorted(Comparator.comparingDouble(rank).reversed())
				.limit(Integer.parseInt(q.getOrDefault("count", "10")))
				.map(r -> String.format(Locale.US, "%s;%s;%s;%,d;%,d", r[2], r[4], decimal(change.applyAsDouble(r)),
						Long.parseLong(r[7]), Long.parseLong(r[8])))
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
		for (String[] f : server.data.get("indexfigure"))
		{
			double index = field(f, 3);
			reply.add(f[1] + "^" + String.join(";", f[1], decimal(index), decimal(index - field(f, 2)), decimal(index - field(f, 4)),
					f[4], decimal(index - field(f, 5)), f[5], "0", "0", "0", f[6], f[7]));
		}
		return String.join("$", reply);
	}

	/** The lower lock and upper cap of the first "SYMBOL:MARKET|" named: the band around its previous close. */
	private String caps(Map<String, String> q)
	{
		String lost = server.lost(q);
		if (lost != null)
			return lost;
		String[] quote = quote(q.getOrDefault("symbollist", "").split("\\|")[0]);
		double band = field(server.data.get("capband").get(0), 1) / 100;
		String cap = quote == null ? "{}" : "{\"lowerLocked\":\"" + decimal(field(quote, 3) * (1 - band))
				+ "\",\"upperCapped\":\"" + decimal(field(quote, 3) * (1 + band)) + "\"}";
		return "{\"feedString\":\"\",\"capObject\":" + BrokerServer.json(cap) + "}";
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
		String[] quote = quote(key), part = (key + ":").split(":");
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

	/**
	 * The market watch feed where no other is registered: a "MKT-FEED|A:REG;B:FUT;" subscription is
	 * kept for the session; a poll gets "MKT-FEED*tick||tick%" for the subscribed quotes, each tick
	 * "symbol;market;bid volume;bid;ask;ask volume;R;N;change;S;last;L;0;low;high;0;last trade
	 * volume;volume;change;change%", bid and ask the book's best prices.
	 */
	private String marketFeed(Map<String, String> q)
	{
		String lost = server.lost(q), session = q.getOrDefault("SESSION_ID", ""), action = q.getOrDefault("Action", "");
		if (lost != null)
			return lost;
		if (action.startsWith("MKT-FEED|"))
		{
			watched.put(session, action.substring(9));
			return "OK";
		}
		List<String> ticks = new ArrayList<>();
		for (String key : watched.getOrDefault(session, "").split(";"))
		{
			String[] r = quote(key);
			if (r == null)
				continue;
			List<String> bid = levels(key, "B", false), ask = levels(key, "S", false);
			String[] b = (bid.isEmpty() ? "0,0,0" : bid.get(0)).split(","), a = (ask.isEmpty() ? "0,0,0" : ask.get(0)).split(",");
			double change = field(r, 4) - field(r, 3);
			ticks.add(String.join(";", r[2], r[1], b[1], b[2], a[2], a[1], "R", "N", decimal(change), "S", r[4], "L", "0", r[6], r[5],
					"0", r[7], r[8], decimal(change), decimal(change / field(r, 3) * 100)));
		}
		return ticks.isEmpty() ? "" : "MKT-FEED*" + String.join("||", ticks) + "%";
	}
}
