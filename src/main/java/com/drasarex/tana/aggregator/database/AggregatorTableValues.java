/*
 * Collects the string constants shared by the aggregator code, plus static helpers that turn
 * stored values into display text, SQL conditions and phone numbers. Chat bodies start with one of
 * the PREFIX_CHAT_ markers and may hold several fields joined by CHAT_MSG_DELIMITER; each
 * createdisplay method strips its marker and rebuilds readable text from those fields.
 * buildconversationquerystring turns a comma-separated address list into a WHERE clause on the
 * username and phone columns of AggregatorDetailsTable. getphonenumberformatted normalises numbers
 * to E.164 with libphonenumber, taking the country code from the mobile network first and the
 * DefaultCountry preference second, and isvalidphonenumber checks its result.
 */
package com.drasarex.tana.aggregator.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.drasarex.tanatrial.R;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class AggregatorTableValues {

    //aggregator details table values
    public static final String TYPE_SMS = "sms";
    public static final String TYPE_CALL = "call";
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_CHAT = "chat";
    public static final String TYPE_MONEY = "money";
    public static final String TYPE_CONVERSATION = "conversation";
    public static final String TYPE_GROUPNAME = "groupname";
    public static final String TYPE_GROUPADDRESS = "groupaddress";
    public static final String TYPE_UNREADSMS = "unreadsms";
    public static final String TYPE_UNREADEMAIL = "unreademail";
    public static final String TYPE_UNREADCHAT = "unreadchat";
    public static final String TYPE_HASHTAGADDRESS = "hashtagaddress";
    public static final String TYPE_UNIFIED = "unified";

    public static String MISSED = "missed";
    public static String DRAFT = "draft";

    /**
     * SMS and email codes reuse the same strings for opposite directions ("1" is incoming for SMS
     * but outgoing for email), so compare a value only against the constants of its own type.
     */
    public static final String SMS_TYPE_INCOMING = "1";
    public static final String SMS_TYPE_OUTGOING = "2";
    public static final String SMS_TYPE_DRAFTS = "3";

    public static final String EMAIL_TYPE_OUTGOING = "1";
    public static final String EMAIL_TYPE_INCOMING = "2";
    public static final String EMAIL_TYPE_DRAFTS = "3";

    public static final String MSG_TYPE_CHAT =  "chat";
    public static final String MSG_TYPE_GROUP_CHAT =  "groupchat";
    public static final String MSG_TYPE_NORMAL =  "normal";
    public static final String MSG_TYPE_ERROR =  "error";
    public static final String MSG_TYPE_CHAT_MEDIA = "media";
    public static final String MSG_TYPE_CHAT_VCARD = "vcard";
    public static final String MSG_TYPE_CHAT_LOCATION = "location";
    public static final String OUTGOING = "outgoing";
    public static final String INCOMING = "incoming";
    public static final String PENDING = "pending";
    public static final String TRANSFERING = "transfering";
    public static final String DELIVERED = "delivered";
    public static final String READ = "read";
    public static final String OTHERUSER = "otheruser";
    public static final String ACCEPT = "accept";
    public static final String DECLINE = "decline";

    public static final String ATM = "atm";
    public static final String BANK = "bank";
    public static final String CASHOUT = "cashout";
    public static final String CASHDELIVERY = "cashdelivery";
    public static final String SENDMONEY = "sendmoney";
    public static final String MOBILEWALLET = "mobilewallet";

    public static final String ANNOUNCEMENTS_SERVER = "server@taname";

    public static final String UPDATE_MYSTATUS = "updatemystatus";
    public static final String UPDATE_MYAVATAR = "updatemyavatar";
    public static final String ADD_CONTACT = "addcontact";
    public static final String ADD_GROUP = "addgroup";
    public static final String DELETE_CONTACT = "deletecontact";
    public static final String DELETE_GROUP = "deletegroup";
    public static final String CONTACT_ASSIGNGROUP = "assigncontacttogroup";
    public static final String CONTACT_REMOVEGROUP = "removecontactfromgroup";
    public static final String CONTACT_SETNAME = "contactsetname";

    public static final String PREFIX_CHAT_NORMAL =  "*chat_normal*";
    public static final String PREFIX_CHAT_MEDIA =  "*chat_media*";
    public static final String PREFIX_CHAT_LOCATION =  "*chat_location*";
    public static final String PREFIX_CHAT_VCARD =  "*chat_vcard*";
    /**
     * Separates the fields inside one chat body; String.split treats it as a regular expression,
     * which matches literally since it has no special characters.
     */
    public static final String CHAT_MSG_DELIMITER = "v12tana12v";
    /**
     * ANNOUNCEMENTS_SERVER above ends with this same suffix.
     */
    public static final String MESSENGERJID_POSTFIX = "@taname";

    public static final String LOCALSTORE_DATA_DELIMITER = ",";
    public static final String ACCOUNT_TANA = "TANA";
    public static final String COLUMN_NUMUNREAD = "numberunread";
    public static final String COLUMN_NUMUNREAD_CHATJID = "chatjid";

    public static int MSGPREVIEW_LENGTH = 100;
    public static int NOTIFICATION_PREVIEW_MSGPREVIEW_LENGTH = 30;
    /**
     * Computed in int milliseconds: 600000 here and 180000 on the next line.
     */
    public static int NEWMESG_LENGTH = 1000 * 60 * 10;  //10 minutes
    public static int INTENTFILTER_LENGTH = 1000 * 60 * 3; //3 minutes

    /**
     * Every occurrence of the prefix is removed, not only a leading one, and the body must not be
     * null.
     */
    public static String createdisplaychatmsg(String body)
    {
        String msg = body;
        msg = msg.replace(PREFIX_CHAT_NORMAL, "");

        return msg;
    }




    public static String createdisplaymediamsg(String body)
    {
        String msg = body;
        msg = msg.replace(PREFIX_CHAT_MEDIA, "");
        // A body that held only the prefix becomes one space, so callers get non-empty text.
        if(TextUtils.isEmpty(msg))
        {
            msg = " ";
        }

        return msg;
    }



    public static String createdisplaylocationmsg(String body)
    {
        String msg = body;
        msg = msg.replace(PREFIX_CHAT_LOCATION, "");
        // Exactly three fields are reformatted: "*chat_location*Homev12tana12v-33.9v12tana12v18.4"
        // becomes "Home @-33.9,18.4". Any other count returns the body with only the prefix
        // removed, and split drops trailing empty fields, so a body ending in the delimiter counts
        // fewer fields.
        String[] hsplit = msg.split(CHAT_MSG_DELIMITER);
        if(hsplit.length == 3) {
            msg = hsplit[0].concat(" @").concat(hsplit[1]).concat(",").concat(hsplit[2]);
        }
        return msg;
    }



    public static String createdisplayvcardmsg(String body)
    {
        String msg = body;
        String[] hsplit = msg.replace(PREFIX_CHAT_VCARD, "").split(CHAT_MSG_DELIMITER);
        // Only the first field is used, so a body of "*chat_vcard*Contact VCARD: Front desk"
        // followed by further fields yields "VCARD for Front desk".
        String displayname = hsplit[0].replace("Contact VCARD:", "").trim();

        return "VCARD for ".concat(displayname);
    }


    /**
     * Each comma-separated address adds two conditions joined by or: "a, b" gives username like
     * 'a' or phone like 'a' or username like 'b' or phone like 'b'. Without wildcards, like in
     * SQLite is an equality test that ignores ASCII case, but a % or _ inside an address still
     * acts as a wildcard. An empty string still yields one pair of conditions against ''.
     */
    public static String buildconversationquerystring(String address)
    {
        String queryaddress = address;
        String querystring = null;
        String[] conv = queryaddress.split(",");
        for(int x=0; x<conv.length; x++)
        {
            // each address is quoted and escaped as an SQL literal
            String escaped = DatabaseUtils.sqlEscapeString(conv[x].trim());
            // The first address starts the clause, since querystring is null only before it.
            if(TextUtils.isEmpty(querystring))
            {
                querystring = AggregatorDetailsTable.COLUMN_USERNAME + " like " + escaped + " or " + AggregatorDetailsTable.COLUMN_PHONE + " like " + escaped;
            }
            else
            {
                querystring = querystring + " or " + AggregatorDetailsTable.COLUMN_USERNAME + " like " + escaped + " or " + AggregatorDetailsTable.COLUMN_PHONE + " like " + escaped;
            }
        }
        return querystring;
    }

    /**
     * Splits on commas, keeps the first copy of each item in order, and rebuilds the text from
     * LinkedHashSet.toString with its brackets cut off, so items come back joined by comma and
     * space: "a,b,a" gives "a, b". Items are not trimmed, so "a" and " a" count as different.
     */
    public static String removeUniversalduplicates(String temp)
    {
        String tempaddr = temp;

        LinkedHashSet<String> headlines = new LinkedHashSet<String>(Arrays.asList(tempaddr.split(",")));
        tempaddr = headlines.toString().replaceAll("(^\\[|\\]$)", "");

        return tempaddr;
    }

    public static String getphonenumberformatted(String phnetemp, Context ctx)
    {

        String defprefix = getcountryprefixfromnetwork(ctx);
        // The preference is read with the network prefix as its default, so when neither exists
        // the code ends up null.
        String defaultcountrycode = PreferenceManager.getDefaultSharedPreferences(ctx).getString("DefaultCountry", defprefix);
        String countrycode = defprefix;
        // The network-derived code wins, and the stored DefaultCountry is used only when the
        // network gives none.
        if(TextUtils.isEmpty(countrycode))
        {
            countrycode = defaultcountrycode;
        }

        if(!phnetemp.startsWith("+"))
        {
            if(phnetemp.startsWith("0"))
            {
                // A leading 00 is an international prefix and is just removed; a single leading 0
                // is replaced by the country code, for example 0821234567 with 27 becomes
                // +27821234567. With no country code known the 0 stays, and the number does not
                // parse.
                if(phnetemp.startsWith("00"))
                {
                    phnetemp = phnetemp.replaceFirst("00", "");
                }
                else if(!TextUtils.isEmpty(countrycode))
                {
                    phnetemp = phnetemp.replaceFirst("0", countrycode);
                }
            }
            // Numbers without a plus get one after the prefix handling above, e.g. "27821234567"
            // becomes "+27821234567".
            phnetemp = "+".concat(phnetemp);
        }

        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // Parsing with an empty region succeeds only for numbers in international form, which
            // is why the plus is added first.
            Phonenumber.PhoneNumber numtemp = phoneUtil.parse(phnetemp, "");
            // E.164 drops spaces and punctuation: "+27 82 123 4567" becomes "+27821234567". On a
            // parse failure, the unformatted string built above is returned instead.
            phnetemp = phoneUtil.format(numtemp, PhoneNumberUtil.PhoneNumberFormat.E164);

        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        return phnetemp;
    }

    /**
     * Formats first, so local numbers are judged with the same country-code logic, then asks
     * libphonenumber whether the result is a valid number; any parse failure gives false.
     */
    public static boolean isvalidphonenumber(String phone, Context ctx)
    {
        try {
            String formt = getphonenumberformatted(phone, ctx);
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber numtemp = phoneUtil.parse(formt, "");

            return phoneUtil.isValidNumber(numtemp);

        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static String getcountryprefixfromnetwork(Context ctx)
    {
        String countryprefix = null;
        TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Empty when the device is not registered on a network, in which case null is returned.
        String countryiso = manager.getNetworkCountryIso();
        if(!TextUtils.isEmpty(countryiso))
        {
            // Network ISO codes come in lower case, e.g. "za", while the resource entries are
            // compared in upper case.
            countryiso = countryiso.toUpperCase();

            String[] rl = ctx.getResources().getStringArray(R.array.countrywithcode);
            for(int i=0; i<rl.length; i++){
                // Each entry is read as prefix, comma, ISO code, and the first entry whose ISO
                // code matches wins.
                String[] g = rl[i].split(",");
                if(g[1].trim().equals(countryiso.trim()))
                {
                    countryprefix = g[0];
                    return countryprefix;
                }
            }

        }
        return countryprefix;
    }

}
