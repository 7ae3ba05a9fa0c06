// Stand-in for the app's own server: text messages through the account (sender ids, price, paid,
// free and group sending), adverts, and tell-a-friend by SMS and e-mail. What goes to phones and
// mailboxes is recorded in the Store (outbox, mails), the carrier's and mail system's part.
package stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.TanaServer.item;
import static stubserver.TanaServer.one;
import static stubserver.TanaServer.reply;

class SmsHandlers {

	static void register(Map<String, TanaServer.Endpoint> routes) {
		routes.put("/tana_senderidsms", SmsHandlers::senderids);
		routes.put("/tana_pricecheck", SmsHandlers::pricecheck);
		routes.put("/tana_sendsms", r -> send(r, false));
		routes.put("/tana_sendgroupsms", r -> send(r, false));
		routes.put("/tana_sendfreesms", r -> send(r, true));
		routes.put("/tana_ads", SmsHandlers::ads);
		routes.put("/tana_tellafriendprocessorsms", SmsHandlers::tellafriendsms);
		routes.put("/tana_tellafriendprocessoremail", SmsHandlers::tellafriendemail);
	}

	/** {user, pass}: the account's sender ids. */
	static Object senderids(TanaServer.Request r) {
		Store.Account a = Store.login(r.val("user"), r.val("pass"));
		if (a == null) return one("1", "Wrong username or password");
		if (a.senderIds.isEmpty()) return one("1", "No sender id is registered");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (String s : a.senderIds) l.add(item("0", s));
		return reply(l);
	}

	/** {user, pass, to, message}: the price, in a "price" array. */
	static Object pricecheck(TanaServer.Request r) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		Store.Account a = Store.login(r.val("user"), r.val("pass"));
		String[] to = recipients(r.val("to"));
		String bad = invalid(to);
		if (a == null) {
			l.add(item("1", "Wrong username or password"));
		} else if (bad != null) {
			l.add(item("1", bad));
		} else {
			int parts = parts(r.val("message"));
			l.add(item("0", to.length + " recipient(s), " + parts + " part(s) each: " + money(price(to, parts))));
		}
		return reply("price", l);
	}

	/** {user, pass, to, message, senderid[, ad]}: texts each recipient. */
	static Object send(TanaServer.Request r, boolean free) {
		Store.Account a = Store.login(r.val("user"), r.val("pass"));
		if (a == null) return one("1", "Wrong username or password");
		String[] to = recipients(r.val("to"));
		String bad = invalid(to);
		if (bad != null) return one("1", bad);
		String text = r.val("message");
		if (text.isEmpty()) return one("1", "The message is empty");
		String from = r.val("senderid");
		if (!a.senderIds.contains(from)) return one("1", "The sender id " + from + " is not registered to you");
		if (free) text = text + "\n" + r.val("ad");
		for (String t : to) Store.sms(t, from, text);
		if (free) return one("0", "Message sent free to " + to.length + " recipient(s)");
		return one("0", "Message sent to " + to.length + " recipient(s), cost " + money(price(to, parts(text))));
	}

	/** {user, adtype, country}: the adverts of that kind, the country's own first. */
	static Object ads(TanaServer.Request r) {
		String country = r.val("country");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (Store.Ad ad : Store.ads) {
			if (ad.adtype.equals(r.val("adtype")) && ad.country.equals(country)) l.add(item("0", ad.text));
		}
		for (Store.Ad ad : Store.ads) {
			if (ad.adtype.equals(r.val("adtype")) && ad.country.isEmpty()) l.add(item("0", ad.text));
		}
		if (l.isEmpty()) return one("1", "No advert");
		return reply(l);
	}

	/** {user, code, number, ad[, senderid]}: the invitation texted to each number. */
	static Object tellafriendsms(TanaServer.Request r) {
		Store.Account a = Store.accounts.get(r.val("user").toLowerCase());
		if (a == null || !r.val("code").equalsIgnoreCase("TANA")) return one("1", "Unknown user");
		String[] to = recipients(r.val("number"));
		String bad = invalid(to);
		if (bad != null) return one("1", bad);
		String text = r.val("ad");
		if (text.isEmpty()) return one("1", "The invitation is empty");
		String from = r.val("senderid");
		if (from.isEmpty()) from = "TANA";
		else if (!a.senderIds.contains(from)) return one("1", "The sender id " + from + " is not registered to you");
		for (String t : to) Store.sms(t, from, text);
		return one("0", "Invitation sent to " + to.length + " friend(s)");
	}

	/** {user, code, emails, ad}: the invitation mailed to each address. */
	static Object tellafriendemail(TanaServer.Request r) {
		Store.Account a = Store.accounts.get(r.val("user").toLowerCase());
		if (a == null || !r.val("code").equalsIgnoreCase("TANA")) return one("1", "Unknown user");
		String[] to = recipients(r.val("emails"));
		if (to.length == 0) return one("1", "No e-mail address");
		for (String t : to) {
			if (!t.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return one("1", "Invalid e-mail address " + t);
		}
		for (String t : to) Store.mail(t, a.name + " invites you to Tana", r.val("ad"));
		return one("0", "Invitation sent to " + to.length + " friend(s)");
	}

	static String[] recipients(String to) {
		List<String> l = new ArrayList<String>();
		for (String t : to.split(",")) {
			if (!t.trim().isEmpty()) l.add(t.trim());
		}
		return l.toArray(new String[0]);
	}

	static String invalid(String[] to) {
		if (to.length == 0) return "No recipient";
		for (String t : to) {
			if (!Store.validPhone(t)) return "Invalid number " + t;
		}
		return null;
	}

	/** 160-character parts of a text (at least one). */
	static int parts(String text) {
		return Math.max(1, (text.length() + 159) / 160);
	}

	/** Sum over the recipients of their country's rate per part. */
	static double price(String[] to, int parts) {
		double sum = 0;
		for (String t : to) {
			String d = Store.digits(t);
			String best = "";
			for (String cc : Store.smsRates.keySet()) {
				if (d.startsWith(cc) && cc.length() > best.length()) best = cc;
			}
			sum += Store.smsRates.get(best) * parts;
		}
		return sum;
	}

	static String money(double v) {
		return String.format(Locale.US, "USD %.2f", v);
	}
}
