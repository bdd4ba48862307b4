// Part of the stand-in for the broker's server: the market feed and the market names.
package broker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The feed (each session's subscriptions and their quotes) and the market names, from the seed
 * data's marketstatus, quote and market records.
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
		server.servlets.put("Util", market::util);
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
		{
			String[] r = server.quote(key);
			if (r != null)
				ticks.append(ticks.length() == 0 ? "" : "||").append(String.join(";", r[2], r[1], r[8], r[9], r[10], r[11],
						"", "", Depth.decimal(Depth.change(r)), "", r[4], "", r[5], r[6], r[7], "", r[12], r[13]));
		}
		return ticks.length() == 0 ? state : "MKT-FEED*" + ticks + "%" + state;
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
