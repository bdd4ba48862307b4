// The stand-in for the broker's server, which can't be had here (see the class comment and README.md).
package broker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A stand-in for the broker's server, which can't be had here: it answers the servlets the app calls
 * (an HTTP POST with its parameters in its form body) in the formats the app parses, computed
 * from the seed data in stubs/broker.txt and what the app has sent since.
 */
public class BrokerServer
{
	// The trading base URL the settings answer names; the hosts file points its name at this machine
	public static final String BASE_URL = "http://tick.broker-g.example/pero/";

	private final HttpServer server;

	// The handlers by servlet name, each taking the request's form parameters
	public final Map<String, Function<Map<String, String>, String>> servlets = new HashMap<>();

	// The seed data's records by kind, each record its '|'-separated fields
	public final Map<String, List<String[]>> data = new HashMap<>();

	// The live sessions: the user's id by FeedSessionID; a user holds one at a time
	public final Map<String, String> sessions = new HashMap<>();

	// The sessions ended by a later login of their user
	final Set<String> ended = new HashSet<>();

	// The highest order number each user's orders and cancels carried (Orders.java)
	final Map<String, Long> orderNumbers = new HashMap<>();

	// The sessions opened so far, which numbers the next
	private int opened;

	// The messages waiting for each user's next ping (Session.notify)
	final Map<String, List<String>> messages = new HashMap<>();

	// Each user's secrets by user id, from the seed's secret records and changed by the settings screens:
	// {PIN, secondary password, e-mail, mobile number, PIN pass code sent, secondary-password pass code sent}
	public final Map<String, String[]> secrets = new HashMap<>();
	// The orders placed and their trades (Logs.java)
	Logs logs;

	public BrokerServer(int port) throws IOException
	{
		for (String line : Files.readAllLines(Paths.get("stubs/broker.txt"), StandardCharsets.UTF_8))
		{
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] fields = line.split("\\|", -1);
			data.computeIfAbsent(fields[0], k -> new ArrayList<>()).add(fields);
		}
		servlets.put("CheckSettingsServlet", this::checkSettings);
		servlets.put("AndroidLoginServlet", this::login);
		servlets.put("GetAccount", this::accounts);
		servlets.put("ScripServlet", this::scrips);
		servlets.put("PMEXContract", this::contracts);
		Session.register(this);
		Settings.register(this);
		Market.register(this);
		Depth.register(this);
		Orders.register(this);
		Logs.register(this);
		Exposure.register(this);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(new URL(BASE_URL).getHost()), port), 0);
		server.createContext("/pero/", this::handle);
		server.start();
	}

	/** Starts the stand-in where the hosts file points the app's server name (this machine), port 80. */
	public static BrokerServer start() throws IOException
	{
		return new BrokerServer(80);
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Function<Map<String, String>, String> servlet = servlets.get(path.substring(path.lastIndexOf('/') + 1));
		if (servlet == null)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String body = servlet.apply(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> params = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return params;
	}

	/** The first record of a kind whose field at index equals value, or null. */
	String[] find(String kind, int index, String value)
	{
		for (String[] record : data.getOrDefault(kind, new ArrayList<>()))
			if (record[index].equals(value))
				return record;
		return null;
	}

	/** The quote of "SYMBOL:MARKET", or null. */
	String[] quote(String key)
	{
		for (String[] quote : data.get("quote"))
			if ((quote[2] + ":" + quote[1]).equals(key))
				return quote;
		return null;
	}

	/**
	 * The settings: this server's version against the app's, the trading base URL and the features
	 * allowed. An app older than the current version is told to update; one newer than this server is
	 * told the server is out of date. Without settings the answer is empty.
	 */
	private String checkSettings(Map<String, String> q)
	{
		if (!data.containsKey("settings"))
			return "";
		String[] settings = data.get("settings").get(0);
		int appVersion = Integer.parseInt(q.getOrDefault("AppVersion", "0"));
		int current = Integer.parseInt(settings[1]);
		String update = appVersion < current ? "Yes" : appVersion > current ? "ServerOutDated" : "No";
		StringBuilder reply = new StringBuilder(settings[1] + "|" + BASE_URL + "|" + update);
		for (int i = 2; i < settings.length; i++)
			reply.append("|").append(settings[i]);
		return reply.toString();
	}

	/** The user a request's userid and SESSION_ID name, if that session is live; else null. */
	String user(Map<String, String> q)
	{
		String user = sessions.get(q.get("SESSION_ID"));
		return user != null && user.equals(q.get("userid")) ? user : null;
	}

	/**
	 * "ENDUP" for a session the server doesn't hold (a logged out one, or another user's), "logout" for one
	 * a later login ended, else null.
	 */
	String lost(Map<String, String> q)
	{
		if (ended.contains(q.get("SESSION_ID")))
			return "logout";
		String user = sessions.get(q.get("SESSION_ID"));
		return user == null || q.containsKey("userid") && !user.equals(q.get("userid")) ? "ENDUP" : null;
	}

	static String json(String value)
	{
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/**
	 * Log in: a known user with the right password gets the status code the data gives that user and,
	 * for status 0 or a forced password or PIN change (3, 4, 9, 10, 11, 12), a new session, which ends
	 * any other the user holds (a log in elsewhere); anyone else gets 6, invalid credentials. maxOrder is
	 * the number the user's next order or cancel carries. Without settings (offline) the answer is empty.
	 */
	private String login(Map<String, String> q)
	{
		if (!data.containsKey("settings"))
			return "{}";
		String[] user = find("user", 1, q.getOrDefault("userid", ""));
		String status = user != null && user[2].equals(q.get("password")) ? user[3] : "6";
		String session = "";
		if (status.matches("0|3|4|9|10|11|12"))
		{
			session = "S" + ++opened;
			sessions.entrySet().removeIf(live -> live.getValue().equals(user[1]) && ended.add(live.getKey()));
			sessions.put(session, user[1]);
		}
		return "{\"userID\":" + json(user == null ? "" : user[1]) + ",\"userCode\":" + json(session.isEmpty() ? "" : "U" + session)
				+ ",\"identifier\":" + json(status) + ",\"maxOrder\":"
				+ json(String.valueOf(orderNumbers.getOrDefault(q.get("userid"), 0L) + 1)) + ",\"FeedSessionID\":" + json(session)
				+ ",\"checkPriceLimit\":\"\",\"account\":\"\",\"versionDetails\":\"\",\"positionTitles\":"
				+ json(data.get("titles").get(0)[1]) + ",\"customErrorMessage\":\"\",\"serverVersion\":\"1\",\"customMessage\":"
				+ json(user == null ? "" : user[4]) + "}";
	}

	/** The session user's accounts: [[number, name], ...] for the login, [{account, name}, ...] otherwise. */
	private String accounts(Map<String, String> q)
	{
		String user = user(q);
		if (user == null)
			return "ENDUP";
		boolean pairs = "LoginActivityAccountCall".equals(q.get("FromActivity"));
		StringBuilder reply = new StringBuilder();
		for (String[] account : data.get("account"))
			if (account[1].equals(user))
				reply.append(reply.length() == 0 ? "" : ",").append(pairs
						? "[" + json(account[2]) + "," + json(account[3]) + "]"
						: "{\"account\":" + json(account[2]) + ",\"name\":" + json(account[3]) + "}");
		return "[" + reply + "]";
	}

	/**
	 * The scrips as [{market, symbol, symbolName, sectorName}, ...], or nothing when the app's copy,
	 * loaded at ScripLoadDateTime, is not older than the scrip list and no reload is asked for.
	 */
	private String scrips(Map<String, String> q)
	{
		String loaded = q.getOrDefault("ScripLoadDateTime", "");
		if (!"true".equals(q.get("IsReLoad")) && loaded.compareTo(data.get("scripdate").get(0)[1]) >= 0)
			return "";
		StringBuilder reply = new StringBuilder();
		for (String[] scrip : data.get("scrip"))
			reply.append(reply.length() == 0 ? "" : ",").append("{\"market\":" + json(scrip[1]) + ",\"symbol\":"
					+ json(scrip[2]) + ",\"symbolName\":" + json(scrip[3]) + ",\"sectorName\":" + json(scrip[4]) + "}");
		return "[" + reply + "]";
	}

	/** The PMEX contracts, each "name;type;exchange;maturity;maturity date;date|". */
	private String contracts(Map<String, String> q)
	{
		StringBuilder reply = new StringBuilder();
		for (String[] contract : data.get("contract"))
			reply.append(String.join(";", java.util.Arrays.copyOfRange(contract, 1, contract.length))).append("|");
		return reply.toString();
	}
}
