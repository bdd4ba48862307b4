// Part of the stand-in for the broker's server (stubs/broker/BrokerServer.java): the user's session.
package broker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registering a demo user, a new password for a forgotten one, the ping that keeps a session alive
 * and brings the user's order messages, the relogin and the log out.
 */
public class Session
{
	private final BrokerServer server;

	// The passwords given out so far, which numbers the next
	private int issued;

	private Session(BrokerServer server)
	{
		this.server = server;
	}

	static void register(BrokerServer server)
	{
		Session session = new Session(server);
		server.servlets.put("demoregisterservlet", session::signUp);
		server.servlets.put("ForgotPassword", session::forgot);
		server.servlets.put("pingPong", session::ping);
		server.servlets.put("ReloginServlet", server.servlets.get("AndroidLoginServlet"));
		server.servlets.put("LogOut", session::logOut);
	}

	/** Queues a message for the user's next ping: "time``type``text" or a PMEX_ORDER_EXE record. */
	public static void notify(BrokerServer server, String user, String text)
	{
		server.messages.computeIfAbsent(user, k -> new ArrayList<>()).add(text);
	}

	private String newPassword()
	{
		return "Demo" + (1000 + ++issued);
	}

	/**
	 * A demo user: a name not taken and an e-mail not registered get a new password (status 0); a
	 * mobile number that is not digits can't be stored.
	 */
	private String signUp(Map<String, String> q)
	{
		String name = q.getOrDefault("username", ""), email = q.getOrDefault("email", "");
		if (server.find("user", 1, name) != null)
			return "user already exist";
		for (String[] registered : server.secrets.values())
			if (registered[2].equalsIgnoreCase(email))
				return "email already registered";
		if (!q.getOrDefault("mobileno", "").matches("[0-9]+"))
			return "Error: the mobile number is not a number";
		String password = newPassword();
		server.data.get("user").add(new String[] {"user", name, password, "0", ""});
		server.secrets.put(name, new String[] {"", "", email, q.get("mobileno"), "", ""});
		return "success;" + name + ";" + password;
	}

	/** A new password for a user who gives the registered e-mail; the old one no longer logs in. */
	private String forgot(Map<String, String> q)
	{
		String[] user = server.find("user", 1, q.getOrDefault("UserID", ""));
		String[] secret = server.secrets.get(q.getOrDefault("UserID", ""));
		if (user == null || secret == null || !secret[2].equalsIgnoreCase(q.getOrDefault("Email", "")))
			return "Fail|Unable to send new password on your registered email address!";
		user[2] = newPassword();
		return "Success|Your new password has been sent to your registered email address!";
	}

	/**
	 * The messages waiting for the session's user, "<>"-separated (nothing when there are none);
	 * "logout" for a session a later login ended, ENDUP for one not held.
	 */
	private String ping(Map<String, String> q)
	{
		String lost = server.lost(q);
		if (lost != null)
			return lost;
		List<String> waiting = server.messages.remove(q.get("userid"));
		return waiting == null ? "" : String.join("<>", waiting);
	}

	/** Ends the session. */
	private String logOut(Map<String, String> q)
	{
		if (server.user(q) == null)
			return "ENDUP";
		server.sessions.remove(q.get("SESSION_ID"));
		return "logout";
	}
}
