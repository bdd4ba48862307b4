// Part of the stand-in for the broker's server (BrokerServer): the Exposure tab's answers.
package broker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The account's exposure figures, and its open positions and collateral as the OpenPosition and
 * Collateral logs of LogsServletAndroid, all from the seed data.
 */
class Exposure
{
	private final BrokerServer server;

	private Exposure(BrokerServer server)
	{
		this.server = server;
	}

	/**
	 * Registers `exposure`, and answers LogsServletAndroid's logname OpenPosition and Collateral,
	 * handing any other logname on to the handler already registered under that name.
	 */
	static void register(BrokerServer server)
	{
		Exposure exposure = new Exposure(server);
		Function<Map<String, String>, String> others = server.servlets.get("LogsServletAndroid");
		server.servlets.put("exposure", exposure::exposure);
		server.servlets.put("LogsServletAndroid", q -> "OpenPosition".equals(q.get("logname")) ? exposure.log(q, "openposition")
				: "Collateral".equals(q.get("logname")) ? exposure.log(q, "collateral") : others == null ? "" : others.apply(q));
	}

	/**
	 * The account's groups of figures: [[[labels], [values], [labels], [values], ...], ...], one
	 * inner pair a row of the seed data, rows of one group together.
	 */
	private String exposure(Map<String, String> q)
	{
		String lost = server.lost(q);
		if (lost != null)
			return lost;
		StringBuilder reply = new StringBuilder();
		String group = null;
		for (String[] row : server.data.get("exposure"))
			if (row[1].equals(q.get("account")))
			{
				reply.append(group == null ? "[" : row[2].equals(group) ? "," : "],[").append(strings(row[3])).append(",").append(strings(row[4]));
				group = row[2];
			}
		return "[" + reply + (group == null ? "" : "]") + "]";
	}

	private static String strings(String list)
	{
		List<String> quoted = new ArrayList<>();
		for (String value : list.split(";"))
			quoted.add(BrokerServer.json(value));
		return "[" + String.join(",", quoted) + "]";
	}

	/** A page (pageNo from 1, recordSize records) of the account's records of a kind: "f;f;...|f;f;...|^total". */
	private String log(Map<String, String> q, String kind)
	{
		String lost = server.lost(q);
		if (lost != null)
			return lost;
		List<String> records = new ArrayList<>();
		for (String[] record : server.data.get(kind))
			if (record[1].equals(q.get("acc")))
				records.add(String.join(";", Arrays.copyOfRange(record, 2, record.length)));
		int size = Integer.parseInt(q.get("recordSize"));
		int from = Math.min((Integer.parseInt(q.get("pageNo")) - 1) * size, records.size());
		StringBuilder reply = new StringBuilder();
		for (String record : records.subList(from, Math.min(from + size, records.size())))
			reply.append(record).append("|");
		return reply + "^" + records.size();
	}
}
