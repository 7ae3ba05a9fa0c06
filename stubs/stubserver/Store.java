// Stand-in for the app's own server: the records it keeps (accounts, codes, texts and mails sent,
// chats, files, push tokens, transfers) and its own tables (fees, adverts, payout places, hashtag
// groups). Everything is in memory; the server answers while holding the lock of this class, and the
// static accessors below let tests read and seed it.
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

	public static class Account {
		public String username, password, email, phone, name, country, street, suburb, city, newsletter;
		/** Key of the avatar picture in the files, or null. */
		public String avatar;
		/** The push token the app registered, or null. */
		public String token;
		public final List<String> senderIds = new ArrayList<String>();
	}

	/** A text handed to the carrier for a phone. */
	public static class Sms {
		public final String to, from, text;

		Sms(String to, String from, String text) {
			this.to = to;
			this.from = from;
			this.text = text;
		}

		public String toString() {
			return from + " -> " + to + ": " + text;
		}
	}

	/** An e-mail handed to the mail system. */
	public static class Mail {
		public final String to, subject, text;

		Mail(String to, String subject, String text) {
			this.to = to;
			this.subject = subject;
			this.text = text;
		}
	}

	/** A chat between two accounts; fields holds what the sender posted (chatmessage, type, media...). */
	public static class Chat {
		public String id, from, to;
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		public boolean delivered, read;
	}

	/** A push message for an account's device, with the data the app's GCM listener reads. */
	public static class Push {
		public final String username, token;
		public final Map<String, String> data;

		Push(String username, String token, Map<String, String> data) {
			this.username = username;
			this.token = token;
			this.data = data;
		}
	}

	/** A money transfer handed to the payout side (bank, wallet, ATM, courier, or another account). */
	public static class Transfer {
		public String id, user, type, status = "pending";
		public double amount, fee;
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
	}

	/** A preview the app may confirm with its serviceid. */
	static class Quote {
		String serviceid, user, type;
		double amount, fee;
	}

	static class Ad {
		final String adtype, country, text;

		Ad(String adtype, String country, String text) {
			this.adtype = adtype;
			this.country = country;
			this.text = text;
		}
	}

	static class HashTag {
		final String address, name, color;

		HashTag(String address, String name, int color) {
			this.address = address;
			this.name = name;
			this.color = String.valueOf(color);
		}
	}

	static final SecureRandom RANDOM = new SecureRandom();

	static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** Verification code last sent to each phone. */
	static final Map<String, String> codes = new LinkedHashMap<String, String>();
	static final List<Sms> outbox = new ArrayList<Sms>();
	static final List<Mail> mails = new ArrayList<Mail>();
	static final Map<String, Chat> chats = new LinkedHashMap<String, Chat>();
	static final List<Push> pushes = new ArrayList<Push>();
	static final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	static final Map<String, Transfer> transfers = new LinkedHashMap<String, Transfer>();
	static final Map<String, Quote> quotes = new LinkedHashMap<String, Quote>();
	static final List<Ad> ads = new ArrayList<Ad>();
	static final List<HashTag> hashtags = new ArrayList<HashTag>();
	/** Fee per transfer type: fixed part and percent of the amount. */
	static final Map<String, double[]> fees = new LinkedHashMap<String, double[]>();
	/** Price of one 160-character SMS part per recipient, by dialing code ("" = elsewhere). */
	static final Map<String, Double> smsRates = new LinkedHashMap<String, Double>();
	static final List<String> bankCountries = new ArrayList<String>();
	static final Map<String, List<String>> atmCities = new LinkedHashMap<String, List<String>>();
	static final Map<String, List<String>> deliveryCities = new LinkedHashMap<String, List<String>>();
	static int sequence;

	static {
		reset();
	}

	/** Empties every record and restores the server's own tables. */
	public static synchronized void reset() {
		accounts.clear();
		codes.clear();
		outbox.clear();
		mails.clear();
		chats.clear();
		pushes.clear();
		files.clear();
		transfers.clear();
		quotes.clear();
		ads.clear();
		hashtags.clear();
		fees.clear();
		smsRates.clear();
		bankCountries.clear();
		atmCities.clear();
		deliveryCities.clear();
		sequence = 1000;

		ads.add(new Ad("freesms", "254", "Sent free with Tana - chat, SMS and money in one app."));
		ads.add(new Ad("freesms", "", "Free SMS by Tana. Get the app and text for free."));
		ads.add(new Ad("invitesms", "", "Join me on Tana: free chats, cheap SMS and money transfer. Get it on Google Play."));
		ads.add(new Ad("inviteemail", "", "I use Tana for chats, SMS and money transfer. Join me: search Tana on Google Play."));

		hashtags.add(new HashTag("MPESA", "money", 0xFF2E7D32));
		hashtags.add(new HashTag("KCB", "bank", 0xFF1565C0));
		hashtags.add(new HashTag("EQUITY", "bank", 0xFF1565C0));
		hashtags.add(new HashTag("CBZ", "bank", 0xFF1565C0));
		hashtags.add(new HashTag("KQ", "airline", 0xFFEF6C00));
		hashtags.add(new HashTag("FLYEMIRATES", "airline", 0xFFEF6C00));
		hashtags.add(new HashTag("SAFARICOM", "network", 0xFF6A1B9A));

		fees.put("otheruser", new double[] { 0, 1 });
		fees.put("bank", new double[] { 2, 1.5 });
		fees.put("mobilewallet", new double[] { 0.5, 1 });
		fees.put("cashdelivery", new double[] { 5, 2 });
		fees.put("atm", new double[] { 1, 1.5 });

		smsRates.put("254", 0.02);
		smsRates.put("263", 0.03);
		smsRates.put("27", 0.03);
		smsRates.put("", 0.05);

		bankCountries.add("Kenya");
		bankCountries.add("South Africa");
		bankCountries.add("Zimbabwe");
		atmCities.put("Kenya", list("Nairobi", "Mombasa"));
		atmCities.put("South Africa", list("Johannesburg", "Cape Town"));
		deliveryCities.put("Kenya", list("Nairobi", "Kisumu", "Mombasa"));
		deliveryCities.put("Zimbabwe", list("Harare", "Bulawayo"));
	}

	private static List<String> list(String... s) {
		List<String> l = new ArrayList<String>();
		for (String x : s) l.add(x);
		return l;
	}

	// ---- accessors for tests

	/** Texts "sent to phones", oldest first. */
	public static synchronized List<Sms> outbox() {
		return new ArrayList<Sms>(outbox);
	}

	/** E-mails sent, oldest first. */
	public static synchronized List<Mail> mails() {
		return new ArrayList<Mail>(mails);
	}

	/** Push messages sent to devices, oldest first. */
	public static synchronized List<Push> pushes() {
		return new ArrayList<Push>(pushes);
	}

	public static synchronized List<Chat> chats() {
		return new ArrayList<Chat>(chats.values());
	}

	public static synchronized List<Transfer> transfers() {
		return new ArrayList<Transfer>(transfers.values());
	}

	public static synchronized Account account(String username) {
		return accounts.get(username == null ? null : username.toLowerCase());
	}

	public static synchronized byte[] file(String key) {
		return files.get(key);
	}

	/** Adds an account as registration does; its phone is its first sender id. */
	public static synchronized Account addAccount(String username, String password, String email, String phone, String name, String country) {
		Account a = new Account();
		a.username = username.toLowerCase();
		a.password = password;
		a.email = email;
		a.phone = phone;
		a.name = name;
		a.country = country;
		if (phone != null && !phone.isEmpty()) a.senderIds.add(digits(phone));
		accounts.put(a.username, a);
		return a;
	}

	// ---- lookups used by the handlers (called under the class lock)

	/** The account by username, or else by phone number. */
	static Account accountOf(String userOrPhone) {
		if (userOrPhone == null || userOrPhone.isEmpty()) return null;
		Account a = accounts.get(userOrPhone.toLowerCase());
		if (a != null) return a;
		for (Account x : accounts.values()) {
			if (samePhone(x.phone, userOrPhone)) return x;
		}
		return null;
	}

	/** The account if the password is its own. */
	static Account login(String user, String pass) {
		Account a = accounts.get(user.toLowerCase());
		return a != null && a.password.equals(pass) ? a : null;
	}

	static String nextId(String prefix) {
		return prefix + (++sequence);
	}

	/**
	 * Only records the text; no carrier ever receives it.
	 */
	static void sms(String to, String from, String text) {
		outbox.add(new Sms(to, from, text));
	}

	/**
	 * Only records the mail; nothing is delivered.
	 */
	static void mail(String to, String subject, String text) {
		mails.add(new Mail(to, subject, text));
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	/** A phone number as the carrier takes it: 7 to 15 digits, written with digits, +, spaces, dashes or brackets. */
	static boolean validPhone(String s) {
		return s != null && s.matches("[0-9+ ()\\-]+") && digits(s).length() >= 7 && digits(s).length() <= 15;
	}

	/**
	 * Whether two numbers are the same phone: by digits, with a leading 00 or + ignored, and a national
	 * number with its trunk 0 matching the international one whose country code (1-3 digits) replaces it.
	 */
	static boolean samePhone(String a, String b) {
		String x = digits(a), y = digits(b);
		if (x.length() < 7 || y.length() < 7) return false;
		if (x.startsWith("00")) x = x.substring(2);
		if (y.startsWith("00")) y = y.substring(2);
		if (x.equals(y)) return true;
		return national(x, y) || national(y, x);
	}

	private static boolean national(String nat, String intl) {
		if (!nat.startsWith("0") || intl.startsWith("0")) return false;
		String rest = nat.substring(1);
		int cc = intl.length() - rest.length();
		return cc >= 1 && cc <= 3 && intl.endsWith(rest);
	}
}
