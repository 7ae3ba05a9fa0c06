// Stand-in for the app's own server: accounts (phone verification, sign-up, log-in, forgotten
// password, status and avatar, contact sync) and its two web pages (terms, sender id registration).
package stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.TanaServer.one;
import static stubserver.TanaServer.reply;

class AccountHandlers {

	static void register(Map<String, TanaServer.Endpoint> routes) {
		routes.put("/tana_sendverify", AccountHandlers::sendverify);
		routes.put("/tana_verifycode", AccountHandlers::verifycode);
		routes.put("/tana_register", AccountHandlers::register);
		routes.put("/tana_login", AccountHandlers::login);
		routes.put("/tana_forgotpass", AccountHandlers::forgotpass);
		routes.put("/tana_getstatus", AccountHandlers::getstatus);
		routes.put("/tana_changeavatarmobile", AccountHandlers::changeavatar);
		routes.put("/tana_synccontacts", AccountHandlers::synccontacts);
		routes.put("/tana_terms", AccountHandlers::terms);
		routes.put("/tana_accountsenderid", AccountHandlers::senderidpage);
	}

	/** {to}: texts a new code to the phone. */
	static Object sendverify(TanaServer.Request r) {
		String to = r.val("to");
		if (!Store.validPhone(to)) return one("1", "Invalid phone number " + to);
		for (Store.Account a : Store.accounts.values()) {
			if (Store.samePhone(a.phone, to)) return one("1", "The number " + to + " is already registered");
		}
		String code = String.valueOf(1000 + Store.RANDOM.nextInt(99000));
		Store.codes.put(Store.digits(to), code);
		Store.sms(to, "TANA", "Your Tana verification code is " + code);
		return one("0", "Verification code sent to " + to);
	}

	/** {to, code}: "success" when the code is the one sent to that phone. */
	static Object verifycode(TanaServer.Request r) {
		String to = Store.digits(r.val("to"));
		String sent = Store.codes.get(to);
		if (sent == null) return one("1", "No verification code was sent to this number");
		if (!sent.equals(r.val("code"))) return one("1", "The verification code is wrong");
		Store.codes.remove(to);
		return one("0", "success");
	}

	/** {phone, name, email*, user, pass*, country, street, suburb, city, newsletter, ...}. */
	static Object register(TanaServer.Request r) {
		String user = r.val("user").toLowerCase();
		String pass = r.val("pass");
		String email = r.val("email");
		if (user.isEmpty() || pass.isEmpty() || email.isEmpty() || r.val("name").isEmpty()) return one("1", "Please fill in all the details");
		if (Store.accounts.containsKey(user)) return one("1", "The username " + user + " is already taken");
		Store.Account a = Store.addAccount(user, pass, email, r.val("phone"), r.val("name"), r.val("country"));
		a.street = r.val("street");
		a.suburb = r.val("suburb");
		a.city = r.val("city");
		a.newsletter = r.val("newsletter");
		return one("0", "Welcome to Tana, " + a.name);
	}

	/** {user, pass*, market}. */
	static Object login(TanaServer.Request r) {
		Store.Account a = Store.login(r.val("user"), r.val("pass"));
		if (a == null) return one("1", "Wrong username or password");
		return one("0", "Welcome back, " + a.name);
	}

	/** {email}: mails the account's details to its own address. */
	static Object forgotpass(TanaServer.Request r) {
		String email = r.val("email");
		for (Store.Account a : Store.accounts.values()) {
			if (a.email != null && a.email.equalsIgnoreCase(email)) {
				Store.mail(a.email, "Your Tana details", "Username: " + a.username + "\nPassword: " + a.password);
				return one("0", "Your details have been sent to " + a.email);
			}
		}
		return one("1", "No Tana account uses the e-mail address " + email);
	}

	/** {user*, pass*}: the account's avatar address. */
	static Object getstatus(TanaServer.Request r) {
		Store.Account a = Store.login(r.val("user"), r.val("pass"));
		if (a == null) return one("1", "Wrong username or password");
		return one("0", "ok", "avatarurl", avatarUrl(a));
	}

	static String avatarUrl(Store.Account a) {
		return a.avatar == null ? "" : TanaServer.BASE + "files/" + a.avatar;
	}

	/** Multipart: user, type=update with uploadedfile, or type=delete. */
	static Object changeavatar(TanaServer.Request r) {
		Store.Account a = Store.accounts.get(String.valueOf(r.form.get("user")).toLowerCase());
		if (a == null) return one("1", "Unknown user");
		String type = String.valueOf(r.form.get("type"));
		if (type.equals("delete")) {
			if (a.avatar != null) Store.files.remove(a.avatar);
			a.avatar = null;
			return one("0", "Avatar deleted");
		}
		TanaServer.Upload up = r.files.get("uploadedfile");
		if (!type.equals("update") || up == null || up.data.length == 0) return one("1", "No picture received");
		if (a.avatar != null) Store.files.remove(a.avatar);
		a.avatar = MessengerHandlers.keep(up);
		return one("0", avatarUrl(a));
	}

	/** {code*, user*, payload:[{phone, name}]}: the posted numbers that belong to accounts. */
	static Object synccontacts(TanaServer.Request r) throws Exception {
		if (!r.val("code").equalsIgnoreCase("TANA") || r.user() == null) return one("1", "Unknown user");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject c : r.payload()) {
			String phone = c.optString("phone", "");
			for (Store.Account a : Store.accounts.values()) {
				if (Store.samePhone(a.phone, phone)) {
					String name = c.optString("name", "");
					found.add(new JSONObject().put("status", "0").put("username", a.username).put("phone", phone)
							.put("name", name.isEmpty() ? a.name : name));
					break;
				}
			}
		}
		return reply(found);
	}

	/** GET ?user=: the terms of service. */
	static Object terms(TanaServer.Request r) {
		return page("Tana terms of service",
				"<p>Tana carries your chats, text messages and money transfers. You keep your password to yourself;"
						+ " texts and transfers are charged as the price check and the preview show before you send.</p>"
						+ "<p>Your phone number is verified by a code sent to it, and is shown to the Tana users who have it in"
						+ " their phonebook.</p>");
	}

	/** POST user=&pass=[&senderid=]: the account's sender ids, and registering a new one. */
	static Object senderidpage(TanaServer.Request r) {
		String user = String.valueOf(r.form.get("user"));
		String pass = String.valueOf(r.form.get("pass"));
		Store.Account a = Store.login(user, pass);
		if (a == null) return page("Sender ids", "<p>Wrong username or password.</p>");
		String note = "";
		String add = r.form.get("senderid");
		if (add != null && !add.trim().isEmpty()) {
			add = add.trim();
			if (!add.matches("[A-Za-z0-9]{1,11}") && !(add.matches("[0-9]+") && add.length() <= 15)) {
				note = "<p>A sender id is up to 11 letters or digits, or a phone number.</p>";
			} else if (a.senderIds.contains(add)) {
				note = "<p>" + esc(add) + " is already yours.</p>";
			} else {
				a.senderIds.add(add);
				note = "<p>" + esc(add) + " is registered.</p>";
			}
		}
		StringBuilder b = new StringBuilder(note).append("<ul>");
		for (String s : a.senderIds) b.append("<li>").append(esc(s)).append("</li>");
		b.append("</ul><form method=\"post\"><input type=\"hidden\" name=\"user\" value=\"").append(esc(user))
				.append("\"><input type=\"hidden\" name=\"pass\" value=\"").append(esc(pass))
				.append("\"><input name=\"senderid\"><input type=\"submit\" value=\"Register\"></form>");
		return page("Sender ids of " + esc(a.username), b.toString());
	}

	static String page(String title, String body) {
		return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
