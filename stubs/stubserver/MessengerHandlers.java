// Stand-in for the app's own server: the messenger (chats between accounts, media files, push tokens,
// read and delivery receipts) and the hashtag groups. Pushing to a device is Google's work: each push
// is recorded in Store.pushes() with the data the app's GCM listener reads.
package stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.TanaServer.one;
import static stubserver.TanaServer.reply;

class MessengerHandlers {

	static void register(Map<String, TanaServer.Endpoint> routes) {
		routes.put("/taname_messenger_send_chatmessage", MessengerHandlers::send);
		routes.put("/taname_messemger_filetransferupload", MessengerHandlers::upload);
		routes.put("/files/", r -> Store.files.get(r.path.substring("/files/".length())));
		routes.put("/taname_messenger_register_gcmtoken", MessengerHandlers::token);
		routes.put("/taname_messenger_postread", r -> receipts(r, true));
		routes.put("/taname_messenger_postdelivered", r -> receipts(r, false));
		routes.put("/taname_messenger_updateread", r -> status(r, true));
		routes.put("/taname_messenger_updatedelivered", r -> status(r, false));
		routes.put("/tana_hashtaggroups", MessengerHandlers::hashtags);
	}

	/** The sender named by "code" and "user" (sent encrypted, or plain with media), or null. */
	static Store.Account sender(TanaServer.Request r) {
		return r.val("code").equalsIgnoreCase("TANA") ? r.user() : null;
	}

	/** {code, user, payload:[{transactionid, chatmessage, phone, username, subject, type, ...}]}: each chat kept for its recipient. */
	static Object send(TanaServer.Request r) throws Exception {
		Store.Account from = sender(r);
		if (from == null) return one("1", "Unknown user");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject p : r.payload()) {
			JSONObject o = new JSONObject().put("transactionid", p.optString("transactionid"));
			if (p.has("mediaurl")) o.put("mediaurl", p.optString("mediaurl")).put("medianame", p.optString("medianame"));
			Store.Account to = Store.accountOf(p.optString("username"));
			if (to == null) to = Store.accountOf(p.optString("phone"));
			if (to == null) {
				l.add(o.put("status", "1").put("tanamessageid", "").put("result", "The recipient is not a Tana user"));
				continue;
			}
			Store.Chat c = new Store.Chat();
			c.id = Store.nextId("");
			c.from = from.username;
			c.to = to.username;
			for (String k : new String[] { "chatmessage", "subject", "type", "chatdate", "chattimestamp", "lat", "lon", "vcard",
					"mediaurl", "medianame", "mediasize", "mediextension" }) {
				if (p.has(k)) c.fields.put(k, p.optString(k));
			}
			Store.chats.put(c.id, c);
			push(c, from, to);
			// "ok" is the answer the app's message list shows as accepted (green); any other text as failed.
			l.add(o.put("status", "0").put("tanamessageid", c.id).put("result", "ok"));
		}
		return reply(l);
	}

	static void push(Store.Chat c, Store.Account from, Store.Account to) {
		Map<String, String> d = new LinkedHashMap<String, String>();
		d.put("tanamessageid", c.id);
		d.put("username", from.username);
		d.put("name", from.name);
		d.put("phone", from.phone);
		d.put("email", from.email);
		d.put("avatarurl", AccountHandlers.avatarUrl(from));
		for (Map.Entry<String, String> e : c.fields.entrySet()) {
			d.put(e.getKey().equals("mediextension") ? "mediaextension" : e.getKey(), e.getValue());
		}
		// The app stores no incoming chat without text, and a contact card (or a file or place sent
		// without a caption) carries none: such a push brings the card, the file name or the place.
		if (d.get("chatmessage") == null || d.get("chatmessage").isEmpty()) {
			String type = String.valueOf(d.get("type"));
			d.put("chatmessage", type.equals("vcard") ? d.get("vcard") : type.equals("media") ? d.get("medianame")
					: type.equals("location") ? d.get("lat") + "," + d.get("lon") : "");
		}
		// Only recorded here; no push goes out through GCM to a device.
		Store.pushes.add(new Store.Push(to.username, to.token, d));
	}

	/** Multipart uploadedfile: the key it is kept under. */
	static Object upload(TanaServer.Request r) {
		TanaServer.Upload up = r.files.get("uploadedfile");
		if (up == null || up.data.length == 0) return one("1", "");
		return one("0", keep(up));
	}

	/** Keeps an uploaded file under a new key ending with its own name; GET /files/<key> returns it. */
	static String keep(TanaServer.Upload up) {
		String name = up.filename.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "");
		String key = Long.toHexString(Store.RANDOM.nextLong() & Long.MAX_VALUE) + "_" + name;
		Store.files.put(key, up.data);
		return key;
	}

	/** {code*, user*, payload:[{transactionid, token}]}: the device's push token. */
	static Object token(TanaServer.Request r) throws Exception {
		Store.Account a = sender(r);
		if (a == null) return one("1", "Unknown user");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject p : r.payload()) {
			if (p.optString("token").isEmpty()) continue;
			a.token = p.optString("token");
			l.add(new JSONObject().put("transactionid", p.optString("transactionid")).put("status", "0").put("result", "registered"));
		}
		return reply(l);
	}

	/** The recipient tells that its chats were read (or delivered): the ids that are its own. */
	static Object receipts(TanaServer.Request r, boolean read) throws Exception {
		Store.Account a = sender(r);
		if (a == null) return one("1", "Unknown user");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject p : r.payload()) {
			Store.Chat c = Store.chats.get(p.optString("tanamessageid"));
			if (c == null || !c.to.equals(a.username)) continue;
			c.delivered = true;
			if (read) c.read = true;
			l.add(new JSONObject().put("tanamessageid", c.id).put("status", "0").put("result", read ? "read" : "delivered"));
		}
		return reply(l);
	}

	/** The sender asks whether its chats were read (or delivered): "1" yes, "0" not yet. */
	static Object status(TanaServer.Request r, boolean read) throws Exception {
		Store.Account a = sender(r);
		if (a == null) return one("1", "Unknown user");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject p : r.payload()) {
			Store.Chat c = Store.chats.get(p.optString("tanamessageid"));
			if (c == null || !c.from.equals(a.username)) continue;
			boolean yes = read ? c.read : c.delivered;
			l.add(new JSONObject().put("tanamessageid", c.id).put("status", "0").put(read ? "readstatus" : "deliverystatus", yes ? "1" : "0"));
		}
		return reply(l);
	}

	/** {code*, user*}: the hashtag groups, senders' addresses grouped under a keyword. */
	static Object hashtags(TanaServer.Request r) throws Exception {
		if (sender(r) == null) return one("1", "Unknown user");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (Store.HashTag h : Store.hashtags) {
			l.add(new JSONObject().put("status", "0").put("address", h.address).put("name", h.name).put("color", h.color));
		}
		return reply(l);
	}
}
