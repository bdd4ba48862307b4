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
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A stand-in for the broker's server, which can't be had here: it answers the servlets the app calls
 * (an HTTP POST with its parameters in the query string) in the formats the app parses, computed
 * from the seed data in stubs/broker.txt and what the app has sent since.
 */
public class BrokerServer
{
	// The trading base URL the settings answer names; the hosts file points its name at this machine
	public static final String BASE_URL = "http://tick.broker-g.example/pero/";

	private final HttpServer server;

	// The handlers by servlet name, each taking the query's parameters
	private final Map<String, Function<Map<String, String>, String>> servlets = new HashMap<>();

	// The seed data's records by kind, each record its '|'-separated fields
	final Map<String, List<String[]>> data = new HashMap<>();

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
		String body = servlet.apply(query(exchange.getRequestURI().getRawQuery()));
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

	/**
	 * The settings: this server's version against the app's, the trading base URL and the features
	 * allowed. An app older than the current version is told to update; one newer than this server is
	 * told the server is out of date.
	 */
	private String checkSettings(Map<String, String> q)
	{
		String[] settings = data.get("settings").get(0);
		int appVersion = Integer.parseInt(q.getOrDefault("AppVersion", "0"));
		int current = Integer.parseInt(settings[1]);
		String update = appVersion < current ? "Yes" : appVersion > current ? "ServerOutDated" : "No";
		StringBuilder reply = new StringBuilder(settings[1] + "|" + BASE_URL + "|" + update);
		for (int i = 2; i < settings.length; i++)
			reply.append("|").append(settings[i]);
		return reply.toString();
	}
}
