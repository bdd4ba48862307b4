// Part of the stand-in for the broker's server (stubs/broker/BrokerServer.java): the settings screens' servlets.
package broker;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;

/**
 * The login password, PIN and secondary password changes, and the pass codes that let a user create a
 * PIN or a secondary password: each pass code is "sent" by being kept in BrokerServer.secrets until used.
 */
class Settings
{
	private final BrokerServer server;
	private final Random random = new Random();

	private Settings(BrokerServer server)
	{
		this.server = server;
	}

	static void register(BrokerServer server)
	{
		for (String[] secret : server.data.get("secret"))
			server.secrets.put(secret[1], Arrays.copyOfRange(secret, 2, secret.length));
		Settings settings = new Settings(server);
		server.servlets.put("ChangePassword", settings::changePassword);
		server.servlets.put("ChangePin", settings::changePin);
		server.servlets.put("CreatePin", settings::createPin);
		server.servlets.put("SecondaryPassword", settings::secondaryPassword);
	}

	/** The user the parameter names, if the request's SESSION_ID is that user's live session; else null. */
	private String user(Map<String, String> q, String parameter)
	{
		String user = server.sessions.get(q.get("SESSION_ID"));
		return user != null && user.equals(q.get(parameter)) ? user : null;
	}

	/**
	 * A new login password, if the current one is right; it ends a forced password change (status 3, 4
	 * or 11 then logs in as 0; 10 or 12, password and PIN, still has the PIN to change: 9).
	 */
	private String changePassword(Map<String, String> q)
	{
		String user = user(q, "userName");
		if (user == null)
			return "ENDUP";
		String[] record = server.find("user", 1, user);
		if (!record[2].equals(q.get("currentpass")))
			return "Invalid old password";
		record[2] = q.get("changepass");
		record[3] = record[3].matches("3|4|11") ? "0" : record[3].matches("10|12") ? "9" : record[3];
		return "Password changed successfully";
	}

	/** A new PIN, given the login password and the old PIN; it ends a forced PIN change (status 9). */
	private String changePin(Map<String, String> q)
	{
		String user = user(q, "userName");
		if (user == null)
			return "ENDUP";
		String[] record = server.find("user", 1, user), secret = server.secrets.get(user);
		if (!record[2].equals(q.get("password")))
			return "Invalid/Wrong Password";
		if (!secret[0].equals(q.get("oldpin")))
			return "Invalid old PIN";
		if (q.get("newpin").equals(q.get("oldpin")))
			return "New PIN should be different form old PIN";
		if (!q.get("newpin").equals(q.get("confirmpin")))
			return "New PIN and confirm PIN should be same";
		secret[0] = q.get("newpin");
		record[3] = record[3].equals("9") ? "0" : record[3];
		return "Pin changed successfully !";
	}

	/** A pass code for a PIN (sent by e-mail and SMS), or with the pass code sent, the new PIN. */
	private String createPin(Map<String, String> q)
	{
		String user = user(q, "userName");
		if (user == null)
			return "ENDUP";
		if (!q.containsKey("passcode"))
			return passCode(q, user, 4, "mobileno", "must", "ALL Correct Both");
		if (!q.get("newpin").equals(q.get("confirmpin")))
			return "New PIN and confirm PIN should be same";
		return usePassCode(q, server.secrets.get(user), 4, 0, q.get("newpin"), "PIN Changed");
	}

	/** The secondary password's requests, by their type. */
	private String secondaryPassword(Map<String, String> q)
	{
		String user = user(q, "userID");
		if (user == null)
			return "ENDUP";
		String[] secret = server.secrets.get(user);
		switch (q.getOrDefault("type", ""))
		{
			case "GenerateSecondaryPasscode":
			case "SecondaryMust":
				return passCode(q, user, 5, "mobileNo", "SecondaryMust", "ALL Correct");
			case "SetSecondaryPassword":
				return usePassCode(q, secret, 5, 1, q.get("password"), "Password Changed");
			case "SecondaryChangePassword":
				if (!secret[1].equals(q.get("oldPassword")))
					return "Invalid old password";
				secret[1] = q.get("newPassword");
				return "Password changed successfully";
			case "MatchSecondaryPassword":
				return String.valueOf(secret[1].equals(q.get("password")));
			default:
				return "Error";
		}
	}

	/**
	 * Sends a new 12-digit pass code into the secret's slot if the password, e-mail and mobile number
	 * are the user's, unless one sent before is still unused and the request is not the must type.
	 */
	private String passCode(Map<String, String> q, String user, int slot, String mobile, String must, String reply)
	{
		String[] secret = server.secrets.get(user);
		if (!server.find("user", 1, user)[2].equals(q.get("password")))
			return "Password is wrong";
		if (!secret[2].equalsIgnoreCase(q.get("email").trim()))
			return "Email is wrong";
		if (!secret[3].equals(q.get(mobile).trim()))
			return "Mobile is wrong";
		if (!secret[slot].isEmpty() && !must.equals(q.get("type")))
			return "Last Request Not Expire";
		secret[slot] = String.format("%012d", Math.floorMod(random.nextLong(), 1000000000000L));
		return reply;
	}

	/** Sets the secret at index to value if the pass code is the one sent in the slot, which it uses up. */
	private static String usePassCode(Map<String, String> q, String[] secret, int slot, int index, String value, String reply)
	{
		if (secret[slot].isEmpty() || !secret[slot].equals(q.get("passcode")))
			return "Pass Code Not Matched";
		secret[slot] = "";
		secret[index] = value;
		return reply;
	}
}
