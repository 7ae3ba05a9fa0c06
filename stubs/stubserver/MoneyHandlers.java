// Stand-in for the app's own server: money transfer (charge, preview, transfer, status) to another
// Tana user, a bank account, a mobile wallet, cash delivery or an ATM, with its own fee table and
// payout places. Paying out is other machines' work: each transfer is recorded in Store.transfers().
package stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static stubserver.SmsHandlers.money;
import static stubserver.TanaServer.item;
import static stubserver.TanaServer.one;
import static stubserver.TanaServer.reply;

class MoneyHandlers {

	static void register(Map<String, TanaServer.Endpoint> routes) {
		routes.put("/tana_moneygetcharge", MoneyHandlers::charge);
		routes.put("/tana_moneygettransferpreview", MoneyHandlers::preview);
		routes.put("/tana_moneytransfer", MoneyHandlers::transfer);
		routes.put("/tana_moneydetailsupdate", MoneyHandlers::details);
		routes.put("/tana_moneygetbankcountry", r -> names(r, Store.bankCountries));
		routes.put("/tana_moneygetatmcountry", r -> names(r, Store.atmCities.keySet()));
		routes.put("/tana_moneygetatmcity", r -> names(r, cities(Store.atmCities, r.val("country"))));
		routes.put("/tana_moneygetdeliverycountry", r -> names(r, Store.deliveryCities.keySet()));
		routes.put("/tana_moneygetdeliverycity", r -> names(r, cities(Store.deliveryCities, r.val("country"))));
	}

	/** {user*, type*, amount*, ...}: the fee for the amount. */
	static Object charge(TanaServer.Request r) {
		String error = amountError(r);
		if (error != null) return one("1", error);
		double amount = Double.parseDouble(r.val("amount"));
		double fee = fee(r.val("type"), amount);
		return one("0", "Charge for sending " + money(amount) + ": " + money(fee) + " (total " + money(amount + fee) + ")");
	}

	/** The transfer's fields checked; a quote the app confirms by its serviceid (the app reads one in every reply, so a refusal has an empty one). */
	static Object preview(TanaServer.Request r) {
		String error = amountError(r);
		if (error == null) error = recipientError(r);
		if (error != null) return one("1", error, "serviceid", "");
		Store.Quote q = new Store.Quote();
		q.serviceid = Store.nextId("S");
		q.user = r.user().username;
		q.type = r.val("type");
		q.amount = Double.parseDouble(r.val("amount"));
		q.fee = fee(q.type, q.amount);
		Store.quotes.put(q.serviceid, q);
		return one("0", "Send " + money(q.amount) + " to " + recipient(r) + ". Charge " + money(q.fee)
				+ ", total " + money(q.amount + q.fee) + ".", "serviceid", q.serviceid);
	}

	/** The quoted transfer made: its id is the result. */
	static Object transfer(TanaServer.Request r) {
		String error = amountError(r);
		if (error == null) error = recipientError(r);
		if (error != null) return one("1", error);
		Store.Quote q = Store.quotes.get(r.val("serviceid"));
		double amount = Double.parseDouble(r.val("amount"));
		if (q == null || !q.user.equals(r.user().username) || !q.type.equals(r.val("type")) || q.amount != amount) {
			return one("1", "Please ask for a new preview of this transfer");
		}
		Store.quotes.remove(q.serviceid);
		Store.Transfer t = new Store.Transfer();
		t.id = Store.nextId("TM");
		t.user = q.user;
		t.type = q.type;
		t.amount = q.amount;
		t.fee = q.fee;
		for (Iterator<String> k = r.message.keys(); k.hasNext(); ) {
			String key = k.next();
			if (!key.equals("user") && !key.equals("type") && !key.equals("amount") && !key.equals("serviceid")) {
				t.fields.put(key, r.val(key));
			}
		}
		// Only recorded; nothing is paid out.
		Store.transfers.put(t.id, t);
		return one("0", t.id);
	}

	/** {code*, user*, payload:[{transactionid*}]}: each of the user's transfers with its status, which then moves on. */
	static Object details(TanaServer.Request r) throws Exception {
		Store.Account a = r.user();
		if (a == null || !r.val("code").equalsIgnoreCase("TANA")) return one("1", "Unknown user");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject p : r.payload()) {
			Store.Transfer t = Store.transfers.get(TanaServer.open(p.optString("transactionid")));
			if (t == null || !t.user.equals(a.username)) continue;
			l.add(new JSONObject().put("transactionid", t.id).put("result", t.status).put("status", "0"));
			if (t.status.equals("pending")) t.status = "delivered";
		}
		return reply(l);
	}

	static Object names(TanaServer.Request r, Collection<String> names) {
		if (r.user() == null) return one("1", "Unknown user");
		if (names.isEmpty()) return one("1", "No places available");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (String n : names) l.add(item("0", n));
		return reply(l);
	}

	static List<String> cities(Map<String, List<String>> table, String country) {
		for (Map.Entry<String, List<String>> e : table.entrySet()) {
			if (e.getKey().equalsIgnoreCase(country)) return e.getValue();
		}
		return new ArrayList<String>();
	}

	static double fee(String type, double amount) {
		double[] f = Store.fees.get(type);
		return Math.round((f[0] + amount * f[1] / 100) * 100) / 100.0;
	}

	static String amountError(TanaServer.Request r) {
		if (r.user() == null) return "Unknown user";
		if (!Store.fees.containsKey(r.val("type"))) return "Unknown transfer type";
		try {
			if (Double.parseDouble(r.val("amount")) > 0) return null;
		} catch (NumberFormatException e) {
		}
		return "Invalid amount";
	}

	static String recipientError(TanaServer.Request r) {
		switch (r.val("type")) {
			case "otheruser":
				Store.Account to = Store.accountOf(r.val("tanausername"));
				if (to == null) return r.val("tanausername") + " is not a Tana user";
				if (to == r.user()) return "You cannot send money to yourself";
				return null;
			case "mobilewallet":
				if (!Store.validPhone(r.val("mobile"))) return "Invalid mobile number " + r.val("mobile");
				return r.val("recipientname").isEmpty() ? "Please give the recipient's name" : null;
			case "bank":
				if (!Store.validPhone(r.val("recipientphone"))) return "Invalid phone number " + r.val("recipientphone");
				if (r.val("accountname").isEmpty() || r.val("accountnumber").isEmpty() || r.val("bankname").isEmpty()) {
					return "Please give the account name, number and bank";
				}
				for (String c : Store.bankCountries) {
					if (c.equalsIgnoreCase(r.val("country"))) return null;
				}
				return "No bank deposits to " + r.val("country");
			default: // cashdelivery, atm
				if (!Store.validPhone(r.val("recipientphone"))) return "Invalid phone number " + r.val("recipientphone");
				if (r.val("recipientname").isEmpty()) return "Please give the recipient's name";
				Map<String, List<String>> places = r.val("type").equals("atm") ? Store.atmCities : Store.deliveryCities;
				for (String c : cities(places, r.val("country"))) {
					if (c.equalsIgnoreCase(r.val("city"))) return null;
				}
				return "No service in " + r.val("city") + ", " + r.val("country");
		}
	}

	static String recipient(TanaServer.Request r) {
		switch (r.val("type")) {
			case "otheruser":
				return Store.accountOf(r.val("tanausername")).username;
			case "mobilewallet":
				return r.val("recipientname") + " (wallet " + r.val("mobile") + ")";
			case "bank":
				return r.val("accountname") + " (" + r.val("bankname") + " " + r.val("accountnumber") + ")";
			default:
				return r.val("recipientname") + " (" + r.val("city") + ", " + r.val("country") + ")";
		}
	}
}
