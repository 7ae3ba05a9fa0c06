/*
 * Builds a cash delivery form, validates it, and sends it to the server in one of three kinds of
 * request: a charge quote, a transfer preview, or the transfer itself. The send button asks for a
 * preview first. When the server answers with status "0", its text appears in a confirmation
 * dialog, and confirming calls transfer(), which sends the serviceid taken from that preview. Each
 * request runs on a new worker thread that encrypts the fields, posts them through getJSONfromURL,
 * fills mylist or pricelist from the reply and then signals a Handler that shows the outcome. A
 * successful transfer is stored in the aggregator content provider. If the launching intent names
 * an earlier delivery, the form is prefilled from that stored row.
 */
package com.drasarex.tanamoney;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.drasarex.tana.TanaMCrypt;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.ui.GeneralDialogFragmentActivity;
import com.drasarex.tana.ui.TanaGlobalSettings;
import com.drasarex.tana.ui.GeneralFragmentActivity;
import com.drasarex.tanatrial.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below carry state between the button handlers, the worker threads and the Handlers
 * they signal, so the order in which each request writes and reads them matters.
 */
public class Tanamoney_quickdeliveryfragment extends Fragment {
    /**
     * Makes sure the intent extras are read only once per fragment instance, so a second
     * onCreateView on the same instance does not read them again.
     */
    private boolean intentsadded = false;
    /**
     * usern and passw come from the default shared preferences in onCreateView; an absent key
     * gives an empty string, not null.
     */
    String usern;
    String passw;
    EditText amountText;
    EditText recipientphoneText;
    EditText recipientnameText;
    EditText cityText;
    EditText countryText;
    EditText streetText;
    EditText suburbText;
    /**
     * Country dialling code used to rewrite local numbers; an empty value blocks every request and
     * opens dialog 3 instead.
     */
    String storedDefaultCountryCodePreference;
    /**
     * One TanaMCrypt instance, created in onCreateView and shared by all worker threads; each
     * field goes through encrypt and then bytesToHex before it is added to the JSON.
     */
    TanaMCrypt mcrypt;
    /**
     * Replaced with a fresh object at the start of every worker thread, so fields from an earlier
     * request never leak into the next one.
     */
    JSONObject sendjson = new JSONObject();
    String dialog_title;
    /**
     * Cleared by gettransferpreview and filled from a status "0" preview reply; transfer()
     * encrypts and sends whatever value it holds at that moment.
     */
    String serviceid;
    String intentphonenumber;
    String intentmoneyid;
    String intentcity;
    String intentcountry;
    Boolean intentprocessedcity;
    Boolean intentprocessed;
    /**
     * Filled by the transfer worker thread with one map per reply entry (keys id, result, status);
     * the transfer Handler reads only index 0.
     */
    ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    /**
     * Shared by getcharge and gettransferpreview: each worker clears it, fills it from the reply,
     * then signals its Handler, which reads entry 0 only.
     */
    ArrayList<HashMap<String, String>> pricelist = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> amountslist = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> countrylist = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> citylist = new ArrayList<HashMap<String, String>>();
    ArrayAdapter<String> countryadapter;
    ArrayAdapter<String> cityadapter;
    /**
     * Text for dialogs 0 and 1; callers must set it (and dialog_title) before calling myDialog,
     * because the builder reads it at that moment.
     */
    String dialog_message;
    /**
     * Text for the confirm dialog (case 2), taken from the preview reply's result field.
     */
    String confirmtransferdialog_message;
    public Tanamoney_quickdeliveryfragment() {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Gathers every problem into one string instead of stopping at the first, so a single toast
     * lists them all. For example, an empty phone and an empty amount produce two lines and a
     * return of false. Whitespace is not trimmed, so a field holding only spaces passes the empty
     * checks.
     */
    public boolean checkentryfieldssend() {
        String Errorcount = "";
        String recipname = recipientnameText.getText().toString();
        String recipphone = recipientphoneText.getText().toString();
        String suburb = suburbText.getText().toString();
        String street = streetText.getText().toString();
        String country = countryText.getText().toString();
        String city = cityText.getText().toString();
        String amount = amountText.getText().toString();
        int duration;

        if (TextUtils.isEmpty(recipphone)) {
            Errorcount = Errorcount + "Recipient Mobile Number cannot be empty \n";
        } else {
            // Spaces are removed only for this check; the text in the field stays as typed.
            recipphone = recipphone.replace(" ", "");
            if (recipphone.contains("+")) {
                recipphone = recipphone.replace("\\+", "");
            }
            // The pattern accepts digits, commas and plus signs, so "+263 77" passes once spaces
            // are gone but "077-123" fails.
            if (!recipphone.matches("^[0-9,\\+]+$")) {
                Errorcount = Errorcount + "Recipient Mobile Number should be digits only \n";
            }
        }
        if (TextUtils.isEmpty(suburb)) {
            Errorcount = Errorcount + "Recipient Suburb cannot be empty \n";
        }
        if (TextUtils.isEmpty(city)) {
            Errorcount = Errorcount + "Recipient City cannot be empty \n";
        }
        // A country equal to the SelectCountry string is treated as empty, since that value is the
        // placeholder rather than a real choice.
        if (TextUtils.isEmpty(country)) {
            Errorcount = Errorcount + "Recipient Country cannot be empty \n";
        } else if (country.equalsIgnoreCase(getString(R.string.SelectCountry))) {
            Errorcount = Errorcount + "Recipient Country cannot be empty \n";
        }
        if (TextUtils.isEmpty(street)) {
            Errorcount = Errorcount + "Recipient Street cannot be empty \n";
        }
        if (TextUtils.isEmpty(recipname)) {
            Errorcount = Errorcount + "Recipient Name cannot be empty \n";
        }
        if (TextUtils.isEmpty(amount)) {
            Errorcount = Errorcount + "Transfer amount cannot be empty \n";
        }
        boolean valid = true;
        // Any message at all makes the form invalid; the toast uses the application context so it
        // does not depend on the fragment's own view.
        if (!TextUtils.isEmpty(Errorcount)) {
            Context context = getActivity().getApplicationContext();
            duration = Toast.LENGTH_LONG;
            dialog_message = Errorcount;
            CharSequence text = dialog_message;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
            valid = false;
        }

        return valid;
    }

    /**
     * Shows one of several MaterialDialog variants chosen by id; an id with no case shows nothing.
     * Every case builds on getActivity(), so it must be called while the fragment is attached.
     */
    protected void myDialog(int id) {
        switch (id) {
            case 0: //simple message dialog

                new MaterialDialog.Builder(getActivity()).contentColorRes(R.color.primarytext)
                        .content(dialog_message)
                        .positiveText("Ok")
                        .titleColorRes(R.color.primarycolor)
                        .title(dialog_title)
                        .callback(new MaterialDialog.ButtonCallback() {

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                            }

                        }).show();
                break;
            // Same as case 0, except that pressing Ok finishes the hosting activity.
            case 1: //simple message dialog, close the screen after the message
                new MaterialDialog.Builder(getActivity()).contentColorRes(R.color.primarytext)
                        .content(dialog_message)
                        .positiveText("Ok")
                        .titleColorRes(R.color.primarycolor)
                        .title(dialog_title)
                        .callback(new MaterialDialog.ButtonCallback() {

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                getActivity().finish();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                            }

                        }).show();
                break;

            // Confirmation step between preview and transfer; its body is the preview text the
            // server returned.
            case 2: //  confirm transfer dialog with transfer and cancel buttons
                new MaterialDialog.Builder(getActivity()).contentColorRes(R.color.primarytext)
                        .content(confirmtransferdialog_message)
                        .positiveText(R.string.tanamoney_transfer)
                        .negativeText("Cancel")

                        .titleColorRes(R.color.primarycolor)
                        .title(getActivity().getString(R.string.tanamoney_confirmtransfer))
                        .callback(new MaterialDialog.ButtonCallback() {

                            // Only this button starts the real transfer, and transfer() checks the
                            // default country and all fields again before sending.
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                //confirm transfer ok pressed
                                transfer();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                            }

                        }).show();
                break;

            // Offers to open a web view page where sender ids are registered, sending the stored
            // credentials with it.
            case 6: // ask to register a sender id

                new MaterialDialog.Builder(getActivity()).contentColorRes(R.color.primarytext)
                        .content("Check your data connection or To use your Tana Account Credits please REGISTER your SENDER ID.\n To use Local Carrier please select 'Local Carrier' under SMS Route.\n\n You can register as many Sender IDs as you wish.")
                        .positiveText("Register")
                        .negativeText("Cancel")
                        .titleColorRes(R.color.primarycolor)
                        .title("Register Sender Id")

                        .callback(new MaterialDialog.ButtonCallback() {

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                Intent showContent = new Intent(getActivity(), GeneralFragmentActivity.class);
                                showContent.putExtra("fragtype", "httpview");
                                String extravar = "";

                                // Both values are URL-encoded, so characters such as & or = in the
                                // password cannot split the post data into extra parameters.
                                extravar = "user=" + Uri.encode(usern) + "&pass=" + Uri.encode(passw);

                                showContent.setData(Uri.parse(getResources().getString(R.string.tana_accountsenderid)));
                                showContent.putExtra("postdata", extravar);
                                startActivity(showContent);

                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                            }

                        }).show();
                break;
            // Shown whenever a request is attempted with no default country; the positive button
            // opens the settings activity.
            case 3: // no default country set?
                new MaterialDialog.Builder(getActivity()).contentColorRes(R.color.primarytext)
                        .content("Please select your default country. In future you can change this setting in the options menu -> settings section")
                        .positiveText("Go to Settings")
                        .negativeText("Cancel")
                        .titleColorRes(R.color.primarycolor)
                        .title("Set Default Country")

                        .callback(new MaterialDialog.ButtonCallback() {


                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                Intent showContent = new Intent(getActivity(), TanaGlobalSettings.class);
                                startActivity(showContent);
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                            }

                        }).show();
                break;
        }
    }

    /**
     * When the user comes back from the settings screen opened by dialog 3, this picks up the
     * newly chosen country, so the next button press is not blocked again.
     */
    @Override
    public void onResume() {
        super.onResume();
        //check to see if the default country preference has been changed..
        storedDefaultCountryCodePreference = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("DefaultCountry", "");

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // refresh action bar for more options

        setHasOptionsMenu(true);
    }

    /**
     * Inflates the form, caches the EditText references that every request reads, loads the
     * credentials and default country, wires the two buttons and finally starts any prefill from
     * the intent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // refresh action bar for more options
        setHasOptionsMenu(true);
        LinearLayout theLayout = null;

        // With no container there is no view, and the field references stay null, so no request
        // method may run in that state.
        if (container == null) {
            // No container to attach to, so no view hierarchy is created.
            return null;
        }
        theLayout = (LinearLayout) inflater
                .inflate(R.layout.tana_moneyquickdeliverynew, container, false);
        ((TextView) theLayout.findViewById(R.id.dialog_title)).setText("Cash Delivery");
        //retrieve variables
        SharedPreferences mySharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        // Missing keys give empty strings, which are still encrypted and sent as they are.
        usern = mySharedPreferences.getString("username", "");
        passw = mySharedPreferences.getString("password", "");
        mcrypt = new TanaMCrypt();

        recipientphoneText = (EditText) theLayout.findViewById(R.id.recipient);
        recipientnameText = (EditText) theLayout.findViewById(R.id.recipientname);
        suburbText = (EditText) theLayout.findViewById(R.id.deliverysuburb);
        streetText = (EditText) theLayout.findViewById(R.id.deliverystreet);
        amountText = (EditText) theLayout.findViewById(R.id.amount);
        countryText = (EditText) theLayout.findViewById(R.id.deliverycountry);
        cityText = (EditText) theLayout.findViewById(R.id.deliverycity);

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            //read the intent extras only once
            if (!intentsadded) {
                // A missing "address" or "id" extra makes getString return null, and the replace
                // call then throws; the empty catch leaves the field null, which
                // manageincomingintent treats as absent.
                try {
                    intentphonenumber = extras.getString("address").replace(" ", "");
                } catch (Exception e) {
                }
                try {
                    intentmoneyid = extras.getString("id").replace(" ", "");
                } catch (Exception e) {
                }
                intentsadded = true;
            }
        }
        //check default country preference
        storedDefaultCountryCodePreference = mySharedPreferences.getString("DefaultCountry", "");

        // The charge button only quotes a price; it never leads to a transfer.
        ImageView chargeButton = (ImageView) theLayout.findViewById(R.id.charge);
        chargeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getcharge();
            }
        });
        // The send button begins the preview, confirm, transfer sequence rather than sending at
        // once.
        ImageView sendButton = (ImageView) theLayout.findViewById(R.id.button2);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gettransferpreview();
            }
        });
        // Runs last because the prefill writes into the EditText fields assigned above.
        manageincomingintent();
        return theLayout;
    }

    //Transfer data to server and process the result
    public void transfer() {
        // Runs only after the confirm dialog. The saved row uses the field values captured here on
        // the main thread, while the worker thread reads the amount field again when it builds the
        // request.
        String whatcode = "";

        whatcode = storedDefaultCountryCodePreference;

        // An empty default country means local numbers cannot be rewritten, so the settings dialog
        // is shown instead.
        if (!whatcode.equalsIgnoreCase("")) {
            final String errormsg = "Unable to Connect to Tana Server";

            if (checkentryfieldssend()) {

              // The values are captured as final locals so the worker thread and the nested save
              // runnable can use them; the phone is stored in the row as typed, not as rewritten
              // for the server.
              final   String amount = amountText.getText().toString();
              final   String recipname = recipientnameText.getText().toString();
                final String recipphone = recipientphoneText.getText().toString();
                final String suburb = suburbText.getText().toString();
                final String street = streetText.getText().toString();
                final String country = countryText.getText().toString();
                final String city = cityText.getText().toString();

                // The progress dialog does not dismiss itself; only the Handler's cancel call
                // removes it.
                final MaterialDialog pd = new MaterialDialog.Builder(getActivity()).contentColorRes(R.color.primarytext)
                        .content("communicating with server...")
                        .progress(true, 0).autoDismiss(false).show();

                // new Handler() binds to the looper of the thread that creates it, which here is
                // the main thread of the dialog callback, so handleMessage may touch views and
                // show dialogs.
                final Handler myhandler = new Handler() {

                    public void handleMessage(Message msg) {
                        pd.cancel();
                        // If the fragment was detached while the request ran, getActivity() is
                        // null and every step below would fail, so it returns after only closing
                        // the progress dialog.
                        if (getActivity() == null) return;
                        // An empty list covers a network failure, a non-2xx reply, a null response
                        // object or a reply without a valid "message" array, and all of these show
                        // the generic connection error.
                        if (!mylist.isEmpty()) {
                            dialog_title = getString(R.string.info_title);
                            HashMap<String, String> Whatresult = mylist.get(0);
                            String status = Whatresult.get("status").toString();
                            final  String result = Whatresult.get("result").toString();

                            // Status "0" is the success value. The save is handed to the
                            // background sender's handler at the front of its queue, and that
                            // runnable posts the actual insert on to the activity's
                            // mChatSenderHandler.
                            if (status.equalsIgnoreCase("0")) {


                                ((GeneralDialogFragmentActivity) getActivity()).mBackgroundChatSender.mChatSenderHandler.postAtFrontOfQueue(new Runnable() {
                                    @Override
                                    public void run() {


                                        ((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                //transfer success

                                                try {


                                        // Builds the local record of the outgoing delivery; its
                                        // typeextra of "cashdelivery" is the key
                                        // manageincomingintent later filters on.
                                        ContentValues values = new ContentValues();
                                        // Two-digit year, then month, day, and a 24-hour time, for
                                        // display; datemilli below holds the same moment as epoch
                                        // milliseconds for sorting.
                                        SimpleDateFormat sdformatter = new SimpleDateFormat("yy/MM/dd HH:mm");

                                          values.put("amount", amount);
                                                     values.put("deliverystatus", "pending");
                                                    values.put("read", "read");
                                                    values.put("readdate", String.valueOf(new Date().getTime()));
                                          values.put("direction", "outgoing");
                                          values.put("typeextra", "cashdelivery");
                                          // The server's result text on success is kept as the
                                          // packet id of this record.
                                          values.put("packetid", result);
                                        // The recipient's phone goes in the username column, which
                                        // is the column the phone-number prefill searches.
                                        values.put("username", recipphone);
                                        values.put("contactname", recipname);
                                                    values.put("country", country);
                                                    values.put("city", city);
                                                     values.put("suburb", suburb);
                                       values.put("street", street);

                                          values.put("type", "money");
                                          values.put("date", sdformatter.format(new Date()));
                                          values.put("datemilli", String.valueOf(new Date().getTime()));
                                                    // Any failure in the insert or finish is swallowed,
                                                    // so the activity stays open and no message is
                                                    // shown.
                                                    getActivity().getContentResolver().insert(
                                                            AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, values);
                                         Log.d("money transfer transaction saved",amount);
                                         // The screen closes only after the row has been inserted.
                                         getActivity().finish();
                                    } catch (Exception e) {
                                        //cannot save money transaction...
                                    }
                                            }});

                            }
                        });


                            } else {


                                // For any status other than "0", the server's result text is shown
                                // as the error.
                                dialog_message = Whatresult.get("result").toString();
                                try {
                                    myDialog(0);
                                } catch (Exception e) {
                                }
                            }
                        } else {

                            // This is the same message for every failure that left mylist empty.
                            dialog_message = errormsg;
                            try {
                                myDialog(0);
                            } catch (Exception e) {
                            }
                        }
                    }
                };

                // Runs the network call off the main thread; its only way to report back is mylist
                // followed by the empty message to myhandler.
                Thread mycheckUpdate = new Thread() {
                    public void run() {
                         String to = recipphone.replace(" ", "");
                         String whatcode = storedDefaultCountryCodePreference;
                        // Converts the number to international form. With default code 263,
                        // "0771234567" becomes "263771234567" and "00263771234567" becomes
                        // "263771234567"; numbers not starting with 0 are sent unchanged.
                        if (to.startsWith("0")) {
                            if (to.startsWith("00")) {
                                to = to.replaceFirst("00", "");
                            } else {

                                to = to.replaceFirst("0", whatcode);
                            }
                        }
                        // The list is cleared before the request so that a failed call leaves it
                        // empty and the Handler shows an error instead of stale results.
                        mylist.clear();
                        sendjson = new JSONObject();
                        JSONObject json = sendjson;
                        try {

                            // Each value is encrypted, then hex-encoded so it fits in a JSON
                            // string. If any call throws, the fields after it are not added and
                            // the partial object is still posted.
                            json.put("user", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(usern)));
                            json.put("type", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt("cashdelivery")));
                            json.put("amount", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(amountText.getText().toString())));
                            json.put("recipientphone", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(to)));

                            json.put("recipientname", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(recipname)));
                            json.put("country", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(country)));
                            json.put("city", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(city)));
                            json.put("suburb", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(suburb)));
                            json.put("street", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(street)));
                            // Only the transfer request carries serviceid; the charge and preview
                            // requests do not.
                            json.put("serviceid", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(serviceid)));


                        } catch (Exception e) {
                        }
                        // getString runs on this worker thread; a null return from getJSONfromURL
                        // leads to an exception in the next block, which leaves mylist empty.
                        JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_moneytransfer), json);

                        try {

                            // Each element of the "message" array needs result and status. An
                            // element without one throws, and the loop stops with only the earlier
                            // elements added.
                            JSONArray theData = jsoNfromURL.getJSONArray("message");

                            for (int i = 0; i < theData.length(); i++) {

                                HashMap<String, String> temp = new HashMap<String, String>();
                                JSONObject entry = theData.getJSONObject(i);
                                temp.put("id", String.valueOf(i));
                                temp.put("result", entry.getString("result"));
                                temp.put("status", entry.getString("status"));
                                mylist.add(temp);
                            }

                        } catch (JSONException e) {
                        } catch (Exception e) {
                        }

                        // The signal is always sent, even after a failure, so the progress dialog
                        // is always cancelled.
                        myhandler.sendEmptyMessage(0);
                    }
                };
                // A new thread is started for each confirmed transfer, with no guard against two
                // running at once over the same mylist.
                mycheckUpdate.start();
            }
        } else {
            // Reached when no default country is stored.
            myDialog(3);
        }
    }

    //Check charge of cash delivery and process the result
    public void getcharge() {
        // Asks the server what the delivery would cost and shows its answer as plain information,
        // whatever the status; it sets no serviceid and offers no transfer.
        String whatcode = "";

        whatcode = storedDefaultCountryCodePreference;

        if (!whatcode.equalsIgnoreCase("")) {
            final String errormsg = "Unable to Connect to Tana Server";

            if (checkentryfieldssend()) {

                final MaterialDialog pd = new MaterialDialog.Builder(getActivity()).contentColorRes(R.color.primarytext)
                        .content("communicating with server...")
                        .progress(true, 0).autoDismiss(false).show();
                // Runs on the main thread; the whole body sits in a try block, so a failure while
                // showing the dialog is silently ignored.
                final Handler senderidhandler = new Handler() {

                    public void handleMessage(Message msg) {
                        pd.cancel();
                        try {
                            // Only entry 0 is shown, and its status is not checked, so a server
                            // error text appears the same way as a price.
                            if (!pricelist.isEmpty()) {
                                dialog_title = getString(R.string.info_title);
                                HashMap<String, String> Whatresult = pricelist.get(0);
                                dialog_message = Whatresult.get("result").toString();
                                myDialog(0);

                            } else {
                                dialog_message = errormsg;
                                myDialog(0);
                            }
                        } catch (Exception e) {
                        }
                    }
                };
                Thread checksenderid = new Thread() {
                    public void run() {
                        // Unlike the preview and transfer threads, this one does not remove spaces
                        // from the number before the 0 and 00 rewriting.
                        String to = recipientphoneText.getText().toString();
                        String whatcode = storedDefaultCountryCodePreference;

                        if (to.startsWith("0")) {
                            if (to.startsWith("00")) {
                                to = to.replaceFirst("00", "");
                            } else {

                                to = to.replaceFirst("0", whatcode);
                            }
                        }
                        // It is cleared before the call so that a failed request shows the
                        // connection error rather than an older quote.
                        pricelist.clear();
                        sendjson = new JSONObject();
                        JSONObject json = sendjson;
                        try {

                            json.put("user", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(usern)));
                            json.put("type", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt("cashdelivery")));
                            json.put("amount", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(amountText.getText().toString())));
                            json.put("recipientphone", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(to)));
                            json.put("recipientname", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(recipientnameText.getText().toString())));
                            json.put("country", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(countryText.getText().toString())));
                            json.put("city", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(cityText.getText().toString())));
                            json.put("suburb", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(suburbText.getText().toString())));
                            json.put("street", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(streetText.getText().toString())));

                        } catch (Exception e) {
                        }
                        // Uses the charge endpoint from resources; the payload matches the preview
                        // request field for field.
                        JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_moneygetcharge), json);

                        try {

                            JSONArray senderids = jsoNfromURL.getJSONArray("message");

                            for (int i = 0; i < senderids.length(); i++) {

                                HashMap<String, String> senderidmap = new HashMap<String, String>();
                                JSONObject entry = senderids.getJSONObject(i);
                                senderidmap.put("id", String.valueOf(i));
                                senderidmap.put("result", entry.getString("result"));
                                senderidmap.put("status", entry.getString("status"));
                                pricelist.add(senderidmap);
                            }


                        } catch (JSONException e) {
                        } catch (Exception e) {
                        }
                        // The signal is always sent so the progress dialog closes, even when the
                        // reply could not be read.
                        senderidhandler.sendEmptyMessage(0);
                    }
                };
                checksenderid.start();
            }


        } else {
            // Reached when no default country is stored.
            myDialog(3);
        }
    }

    //Confirm with user to send transfer request and process the result
    public void gettransferpreview() {
        // Clears any serviceid from an earlier preview, so a failed preview cannot leave an old id
        // for transfer() to send.
        serviceid ="";
        String whatcode = "";
        whatcode = storedDefaultCountryCodePreference;


        if (!whatcode.equalsIgnoreCase("")) {
            final String errormsg = "Unable to Connect to Tana Server";
            if (checkentryfieldssend()) {

                final MaterialDialog pd = new MaterialDialog.Builder(getActivity()).contentColorRes(R.color.primarytext)
                        .content("communicating with server...")
                        .progress(true, 0).autoDismiss(false).show();
                // Decides whether the confirm dialog appears: only a status of exactly "0" leads
                // to it, and any other status shows the result text as an error.
                final Handler senderidhandler = new Handler() {

                    public void handleMessage(Message msg) {
                        pd.cancel();
                        try {
                            if (!pricelist.isEmpty()) {
                                dialog_title = getString(R.string.info_title);
                                HashMap<String, String> Whatresult = pricelist.get(0);
                                String status = Whatresult.get("status").toString();
                                // The comparison is case-sensitive here, while the transfer
                                // Handler uses equalsIgnoreCase; for "0" the two give the same
                                // answer.
                                if (status.equals("0")) {
                                    // The id stored here is what transfer() later encrypts into
                                    // its request, tying the confirmed preview to the transfer.
                                    serviceid = Whatresult.get("serviceid").toString();


                                    confirmtransferdialog_message = Whatresult.get("result").toString();
                                    // The confirm dialog's positive button is the only path from
                                    // here to transfer().
                                    myDialog(2);


                                } else {
                                    dialog_message = Whatresult.get("result").toString();
                                    myDialog(0);
                                }
                            } else {
                                dialog_message = errormsg;
                                myDialog(0);

                            }

                        } catch (Exception e) {
                        }
                    }
                };
                Thread checksenderid = new Thread() {
                    public void run() {
                        // Spaces are removed before the 0 and 00 rewriting, which matches what the
                        // transfer thread does.
                        String to = recipientphoneText.getText().toString().replace(" ", "");
                        String whatcode = storedDefaultCountryCodePreference;

                        if (to.startsWith("0")) {
                            if (to.startsWith("00")) {
                                to = to.replaceFirst("00", "");
                            } else {

                                to = to.replaceFirst("0", whatcode);
                            }
                        }
                        pricelist.clear();
                        sendjson = new JSONObject();
                        JSONObject json = sendjson;
                        try {

                            json.put("user", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(usern)));
                            json.put("type", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt("cashdelivery")));
                            json.put("amount", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(amountText.getText().toString())));
                            json.put("recipientphone", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(to)));
                            json.put("recipientname", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(recipientnameText.getText().toString())));
                            json.put("country", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(countryText.getText().toString())));
                            json.put("city", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(cityText.getText().toString())));
                            json.put("suburb", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(suburbText.getText().toString())));
                            json.put("street", TanaMCrypt.bytesToHex(mcrypt
                                    .encrypt(streetText.getText().toString())));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The reply is read with the same layout as the charge reply, plus a
                        // serviceid in each entry.
                        JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_moneygettransferpreview), json);

                        try {

                            JSONArray senderids = jsoNfromURL.getJSONArray("message");

                            for (int i = 0; i < senderids.length(); i++) {

                                HashMap<String, String> senderidmap = new HashMap<String, String>();
                                JSONObject entry = senderids.getJSONObject(i);
                                senderidmap.put("id", String.valueOf(i));
                                senderidmap.put("result", entry.getString("result"));
                                senderidmap.put("status", entry.getString("status"));
                                // An entry without serviceid throws here; if that is entry 0,
                                // pricelist stays empty and the Handler shows the connection
                                // error.
                                senderidmap.put("serviceid", entry.getString("serviceid"));
                                pricelist.add(senderidmap);
                            }


                        } catch (JSONException e) {
                        } catch (Exception e) {
                        }
                        senderidhandler.sendEmptyMessage(0);
                    }
                };
                checksenderid.start();
            }

        } else {
            myDialog(3);
        }
    }

    //incoming intents managing
    public void manageincomingintent() {
        // An id from the intent takes priority: it loads that exact record. Only when no id is
        // present is the phone number used, to load that recipient's newest delivery.
        if (!TextUtils.isEmpty(intentmoneyid)) {
            ((GeneralDialogFragmentActivity) getActivity()).mBackgroundChatSender.mChatSenderHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {

                    // These columns match those written in transfer(), so a stored delivery can
                    // refill every field of the form.
                    String[] projection = {"amount", "username", "contactname","country","city","suburb","street"};
                    Cursor vt;
                    // Requiring typeextra "cashdelivery" keeps rows of other kinds with the same
                    // _id from filling the form.
                    String selection = "_id = ? and typeextra = ?";
                    String[] selectionArgs = {intentmoneyid, "cashdelivery"};
                    vt = getActivity().getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
                            projection, selection, selectionArgs, null);

                    // If no row matches, the form simply stays empty in this branch.
                    if (vt.moveToFirst()) {

                        final String amount = vt.getString(vt.getColumnIndex("amount"));
                        final String num = vt.getString(vt.getColumnIndex("username"));
                        final String street = vt.getString(vt.getColumnIndex("street"));
                        final String name = vt.getString(vt.getColumnIndex("contactname"));
                        final String suburb = vt.getString(vt.getColumnIndex("suburb"));
                        // City and country are held in fields rather than locals, and the UI
                        // runnable below reads them from there.
                        intentcity= vt.getString(vt.getColumnIndex("city"));
                        intentcountry= vt.getString(vt.getColumnIndex("country"));


                        // The query runs on the sender handler's thread, so the EditText updates
                        // are sent to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                amountText.setText(amount);
                                streetText.setText(street);
                                suburbText.setText(suburb);
                                recipientnameText.setText(name);
                                recipientphoneText.setText(num);
                                countryText.setText(intentcountry);
                                cityText.setText(intentcity);
                            }
                        });

                        // The cursor is closed here, after the values have been copied out.
                        try {
                            vt.close();
                        } catch (Exception e) {
                        }
                    }
                    ((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler.post(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            });
        } else if (TextUtils.isEmpty(intentmoneyid) && !TextUtils.isEmpty(intentphonenumber)) {
            ((GeneralDialogFragmentActivity) getActivity()).mBackgroundChatSender.mChatSenderHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    String[] projection = {"amount", "username", "contactname","country","city","suburb","street"};
                    Cursor vt;
                    // Matches the phone against the username column, where transfer() stores the
                    // recipient's number.
                    String selection = "username = ? and typeextra = ?";

                    String[] selectionArgs = {intentphonenumber, "cashdelivery"};
                    // Sorting by _id in descending order makes moveToFirst land on the newest
                    // delivery to that number.
                    vt = getActivity().getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
                            projection, selection, selectionArgs, "_id desc");

                    if (vt.moveToFirst()) {

                        final String amount = vt.getString(vt.getColumnIndex("amount"));
                        final String num = vt.getString(vt.getColumnIndex("username"));
                        final String street = vt.getString(vt.getColumnIndex("street"));
                        final String name = vt.getString(vt.getColumnIndex("contactname"));
                        final String suburb = vt.getString(vt.getColumnIndex("suburb"));
                        intentcity= vt.getString(vt.getColumnIndex("city"));
                        intentcountry= vt.getString(vt.getColumnIndex("country"));

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                amountText.setText(amount);
                                streetText.setText(street);
                                suburbText.setText(suburb);
                                recipientnameText.setText(name);
                                recipientphoneText.setText(num);
                                countryText.setText(intentcountry);
                                cityText.setText(intentcity);
                            }
                        });
                        try {
                            vt.close();
                        } catch (Exception e) {
                        }
                    } else {
                        // When no earlier delivery to this number exists, the screen closes
                        // instead of showing an empty form.
                        getActivity().finish();
                    }
                    ((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler.post(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            });
        }
    }

    //get JSON from HTTP POST
    public JSONObject getJSONfromURL(String httplink, JSONObject json) {
        // Returns the parsed reply object, or null when the call fails, the status is not 2xx or
        // the body is not valid JSON; callers turn null into an empty result list.
        JSONObject Jarray = null;

        try {

            // A new client is created per call, so the timeout below applies only to this request.
            OkHttpClient client = new OkHttpClient();

            // Only the connect timeout is shortened to 4 seconds; read and write timeouts keep the
            // client defaults.
            client.setConnectTimeout(4, TimeUnit.SECONDS); // connect timeout

            // The JSON travels as the text value of a single form field named "message", not as a
            // raw JSON body.
            RequestBody formBody = new FormEncodingBuilder()
                    .add("message", json.toString())
                    .build();
            Request request = new Request.Builder()
                    .url(httplink)
                    .header("Content-type", "application/json; charset=iso-8859-1")
                    .post(formBody)
                    .build();
            Response response = client.newCall(request).execute();


            // A non-2xx reply leaves the result null without reading the body.
            if (response.isSuccessful()) {
                String responsestring = response.body().string();
                Jarray = new JSONObject(responsestring);
            }


        } catch (Exception e) {
            // All failures, including timeouts and JSON parse errors, end here, are logged, and
            // produce a null return.
            Log.e("log_tag", "Error in http connection " + e.toString());
        }

        // Runs on the caller's worker thread and blocks it until the reply arrives or the call
        // fails.
        return Jarray;
    }
}
