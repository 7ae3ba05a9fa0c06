/*
 * Lets the user send money to another user, named by user name or phone number. It checks the
 * entry fields, asks the server for a fee or a transfer preview, asks the user to confirm, then
 * posts the transfer and records it locally through the aggregator content provider. Each server
 * call runs on a new background thread that builds a JSON request from values passed through
 * mcrypt and bytesToHex, sends it with getJSONfromURL, parses the "message" array into a list of
 * maps, and signals a Handler that closes the progress dialog and shows a MaterialDialog chosen
 * through myDialog. The preview has to come first: it stores the serviceid that transfer sends,
 * and its confirm dialog is what calls transfer. Fields such as dialog_message, pricelist, mylist
 * and sendjson are shared between the threads and the handlers, and no request starts until the
 * default country preference is set.
 */
package com.drasarex.tanamoney;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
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

public class Tanamoney_quickotheruserfragment extends Fragment {
    /**
     * Shared text state. usern and passw come from default shared preferences in onCreateView.
     * dialog_title and dialog_message feed myDialog cases 0 and 1, and
     * confirmtransferdialog_message feeds case 2. serviceid is set by the preview response and
     * sent by transfer. intentmoneyid and intentphonenumber come from the launch extras.
     * storedDefaultCountryCodePreference must be non-empty before any request starts.
     */
    String usern, passw, dialog_title, dialog_message, confirmtransferdialog_message, serviceid, intentmoneyid, intentphonenumber, storedDefaultCountryCodePreference;
    EditText amountText, usernameText;
    /**
     * Set once the launch extras have been read, so a second onCreateView on the same instance
     * keeps the values it already took.
     */
    private boolean intentsadded = false;
    private Dialog dialog = null;
    /**
     * Request body for the latest server call; each worker thread replaces it with a new object
     * before filling it.
     */
    JSONObject sendjson = new JSONObject();
    /**
     * Parsed entries of the transfer response. The transfer thread clears and refills it, and its
     * handler reads only the first entry.
     */
    ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    /**
     * Parsed entries of the charge or preview response. getcharge and gettransferpreview both
     * clear and refill this list, and their handlers read only index 0.
     */
    ArrayList<HashMap<String, String>> pricelist = new ArrayList<HashMap<String, String>>();
    private ProgressDialog mProgressDialog;
    /**
     * Created in onCreateView and used by every request thread to encode each outgoing field,
     * which bytesToHex then turns into hex text.
     */
    TanaMCrypt mcrypt;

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
     * Returns false and shows a long toast when the recipient or amount box is empty. If both are
     * empty, the message has two lines, one per field, and the text is also left in
     * dialog_message. Only emptiness is checked, so the format of the amount is left for the
     * server to judge.
     */
    public boolean checkentryfieldssend() {
        String to = usernameText.getText().toString(), amount = amountText.getText().toString();
        String Errorcount = "";
        boolean fieldsvalidate = true;

        if (TextUtils.isEmpty(to)) {
            Errorcount += "Recipient Username cannot be empty \n";
        }
        if (TextUtils.isEmpty(amount)) {
            Errorcount += "Transfer amount cannot be empty \n";
        }

        if (!TextUtils.isEmpty(Errorcount)) {
            fieldsvalidate = false;

            // Show message viewer if there are issues with some of the fields
            Context context = getActivity().getApplicationContext();
            CharSequence text;
            text = dialog_message = Errorcount;
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }

        return fieldsvalidate;
    }

    /**
     * Shows one MaterialDialog chosen by id. 0 shows dialog_title and dialog_message; 1 does the
     * same and finishes the activity on Ok; 2 asks for confirmation and calls transfer; 3 points
     * to the settings screen; 6 opens the sender ID page. Any other id, 4 and 5 included, shows
     * nothing. Callers set the message fields before calling.
     */
    protected void myDialog(int id) {
        switch (id) {
            case 0:
                // Show simple message
                new MaterialDialog.Builder(getActivity())
                        .contentColorRes(R.color.primarytext)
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
                        })
                        .show();

                break;

            case 1:
                // Show simple message and go back to previous activity
                new MaterialDialog.Builder(getActivity())
                        .contentColorRes(R.color.primarytext)
                        .content(dialog_message)

                        .positiveText("Ok")
                        .titleColorRes(R.color.primarycolor)
                        .title(dialog_title)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // Finishing closes the whole hosting activity, not just this
                                // fragment.
                                getActivity().finish();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {


                            }
                        })
                        .show();

                break;
            case 2:
                // Confirm transfer/send
                new MaterialDialog.Builder(getActivity())
                        .contentColorRes(R.color.primarytext)
                        .content(confirmtransferdialog_message)

                        .positiveText(R.string.tanamoney_transfer)
                        .negativeText("Cancel")
                        .titleColorRes(R.color.primarycolor)
                        .title(getActivity().getString(R.string.tanamoney_confirmtransfer))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // This is the only caller of transfer in this class, so a transfer
                                // follows a preview that returned status 0 and set serviceid.
                                transfer();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {


                            }
                        })
                        .show();

                break;
            case 3:
                // Default Country not set, so go to settings
                new MaterialDialog.Builder(getActivity())
                        .contentColorRes(R.color.primarytext)
                        .content("Please select your default country. In future you can change this setting in the options menu -> settings section")

                        .positiveText("Go to Settings")
                        .negativeText("Cancel")
                        .titleColorRes(R.color.primarycolor)
                        .title("Set Default Country")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                Intent showContent;
                                // The settings screen is started without asking for a result.
                                // onResume rereads DefaultCountry when the user comes back, so the
                                // next request sees the new value.
                                showContent = new Intent(getActivity(), TanaGlobalSettings.class);
                                startActivity(showContent);
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {


                            }
                        })
                        .show();

                break;
            case 6:
                // Check your data connection or To use your Tana Account Credits please REGISTER your SENDER ID.\n To use Local Carrier please select 'Local Carrier' under SMS Route.
                new MaterialDialog.Builder(getActivity())
                        .contentColorRes(R.color.primarytext)
                        .content("Check your data connection or To use your Tana Account Credits please REGISTER your SENDER ID.\n To use Local Carrier please select 'Local Carrier' under SMS Route.\n\n You can register as many Sender IDs as you wish.")

                        .positiveText("Register")
                        .negativeText("Cancel")
                        .titleColorRes(R.color.primarycolor)
                        .title("Register Sender Id")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                Intent showContent;
                                showContent = new Intent(getActivity(), GeneralFragmentActivity.class);
                                showContent.putExtra("fragtype", "httpview");
                                // The stored user name and password are URI-encoded before being
                                // joined, so a value containing & or = stays within its own field
                                // of the post data given to the web view activity.
                                String extravar = "user=" + Uri.encode(usern) + "&pass=" + Uri.encode(passw);
                                showContent.setData(Uri.parse(getResources().getString(R.string.tana_accountsenderid)));
                                showContent.putExtra("postdata", extravar);
                                startActivity(showContent);
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {


                            }
                        })
                        .show();

                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // get default country
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Reread on every resume, so a country chosen in the settings screen opened by dialog 3
        // takes effect without recreating the view.
        storedDefaultCountryCodePreference = sharedPref.getString("DefaultCountry", "");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        LinearLayout theLayout = null;

        // With no container the fragment builds no UI and none of its fields are set up, so the
        // click handlers and manageincomingintent never run.
        if (container == null) {

            return null;
        } else {
            // attachToRoot is false because the framework adds the returned view to the container
            // itself.
            theLayout = (LinearLayout) inflater.inflate(
                    R.layout.tana_moneyquicktana2tananew, container, false);
            TextView recipienttitle = (TextView) theLayout.findViewById(R.id.dialog_title);
            recipienttitle.setText("Transfer to Tana User");
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Empty strings are used when the keys are missing; usern is sent with every request.
            usern = sharedPref.getString("username", "");
            passw = sharedPref.getString("password", "");
            mcrypt = new TanaMCrypt();
            amountText = (EditText) theLayout.findViewById(R.id.amount);
            usernameText = (EditText) theLayout.findViewById(R.id.username);

            // The extras come from the activity's launch intent, not from fragment arguments.
            Bundle extras = getActivity().getIntent().getExtras();

            if (extras != null) {

                // extract data from intent
                if (!intentsadded) {
                    try {
                        // getString returns null when the key is absent, which makes replace
                        // throw. The empty catch then leaves the field null, and
                        // manageincomingintent treats it as empty. Spaces are removed, so "024
                        // 123" becomes "024123".
                        intentphonenumber = extras.getString("address").replace(" ", "");
                    } catch (Exception e) {
                    }
                    try {
                        intentmoneyid = extras.getString("id").replace(" ", "");
                    } catch (Exception e) {
                    }

                    // Set even when both reads failed, so the extras are never read again for this
                    // instance.
                    intentsadded = true;
                }

            }

            // Runs after the edit boxes are bound, because the queued query writes into
            // usernameText and amountText.
            manageincomingintent();

            // Read here as well as in onResume, so the field is not null before the first resume.
            storedDefaultCountryCodePreference = sharedPref.getString("DefaultCountry", "");  // get default country
            // Display Charge
            ImageView chargeButton = (ImageView) theLayout.findViewById(R.id.charge);
            chargeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Fee lookup only: it shows the server's answer and leaves serviceid
                    // unchanged.
                    getcharge();
                }

            });

            // Send transfer request button
            ImageView sendButton = (ImageView) theLayout.findViewById(R.id.button2);
            sendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The send button starts a preview, not a transfer; the transfer runs only
                    // after the user confirms dialog 2.
                    gettransferpreview();

                }

            });

            return theLayout;
        }


    }

    /**
     * Validates the fields, normalizes the recipient and posts the transfer on a new thread. On
     * status 0 it queues an insert of an outgoing money record and finishes the activity;
     * otherwise it shows the server's result, or a connection error, in dialog 0. It sends the
     * serviceid left by the last preview.
     */
    public void transfer() {

        if (!storedDefaultCountryCodePreference.equalsIgnoreCase("")) {
            if (checkentryfieldssend()) {
                final String amount = amountText.getText().toString();
                String usertemp = usernameText.getText().toString();

                // Only recipients made of digits, commas and plus signs count as phone numbers;
                // names are kept as typed. This copy is the one stored in the local record, while
                // the thread below builds its own copy for the request.
                if (usertemp.matches("^[0-9,\\+]+$")) {
                    // add default country code prefix
                    String whatcode = storedDefaultCountryCodePreference;
                    String tosplit = usertemp;
                    // The leading zeros decide the form. "00" is dropped, so "00441234" becomes
                    // "441234". A single leading 0 is replaced by the country code, so with code
                    // 44 "0201234" becomes "44201234". A number starting with + is left as it is.
                    if (tosplit.startsWith("0")) {
                        //replace first '0' with the countrycode
                        if (tosplit.startsWith("00")) {

                            tosplit = tosplit.replaceFirst("00", "");

                        } else {
                            tosplit = tosplit.replaceFirst("0", whatcode);

                        }

                    }

                    usertemp = tosplit;

                }
                // username is final so the queued runnable that writes the record can capture it,
                // as it does amount.
                final String username = usertemp;

                // Loading message
                final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
                        .contentColorRes(R.color.primarytext)
                        .content("communicating with server...")
                        .progress(true, 0)
                        .autoDismiss(false)
                        .show();

                // The Handler is created on the calling thread, so handleMessage runs on that
                // thread's looper. The worker thread sends message 0 at the end of run.
                Handler myhandler = new Handler() {
                    public void handleMessage(Message msg) {
                        pd.cancel();
                        // The fragment may have been detached while the request ran. getActivity
                        // is then null and nothing more is shown.
                        if (getActivity() == null) return;
                        if (!mylist.isEmpty()) {

                            dialog_title = getString(R.string.info_title);
                            // get first item and get status and result
                            HashMap<String, String> Whatresult = mylist.get(0);
                            // Status "0", compared without regard to case, means success, and its
                            // result text becomes the record's packetid. Any other status shows
                            // the result text as the message.
                            String status = Whatresult.get("status").toString(), result = Whatresult.get("result").toString();
                            if (status.equalsIgnoreCase("0")) {
                                // Transfer successful, record the outgoing transaction
                                ((GeneralDialogFragmentActivity) getActivity()).mBackgroundChatSender.mChatSenderHandler.postAtFrontOfQueue(new Runnable() {
                                    public void run() {
                                        ((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler.post(new Runnable() {
                                            public void run() {
                                                try {
                                                // The new row marks the transfer as outgoing,
                                                // pending delivery and already read. The time is
                                                // stored both formatted as yy/MM/dd HH:mm and as
                                                // epoch milliseconds. typeextra otheruser is the
                                                // value manageincomingintent filters on, so a later
                                                // launch can reload this row.
                                                ContentValues values = new ContentValues();
                                                SimpleDateFormat sdformatter = new SimpleDateFormat("yy/MM/dd HH:mm");
                                                values.put("amount", amount);
                                                values.put("deliverystatus", "pending");
                                                values.put("read", "read");
                                                values.put("readdate", String.valueOf(new Date().getTime()));
                                                values.put("direction", "outgoing");
                                                values.put("typeextra", "otheruser");
                                                values.put("packetid", result);
                                                values.put("username", username);
                                                values.put("type", "money");
                                                values.put("date", sdformatter.format(new Date()));
                                                values.put("datemilli", String.valueOf(new Date().getTime()));

                                                getActivity().getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, values);

                                                Log.d("money transaction saved", amount);
                                                // The activity closes only after the insert has run.
                                                // If the insert throws, the stack trace is printed
                                                // and the activity stays open.
                                                getActivity().finish();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                            }
                                        });
                                    }
                                });

                            } else {
                                // Transfer Failed or Error occurred show dialog
                                dialog_message = Whatresult.get("result").toString();
                                try {
                                    myDialog(0);
                                } catch (Exception e) {

                                }
                            }
                        } else {
                            // An empty list means no usable reply: no connection, a non-2xx HTTP
                            // status, a reply without a message array, or an empty array.
                            dialog_message = "Unable to Connect to Tana Server";
                            try {
                                myDialog(0);
                            } catch (Exception e) {

                            }
                        }
                    }
                };

                final Thread mycheckUpdate = new Thread() {
                    public void run() {

                        // Spaces are removed before the phone-number check here, unlike in the
                        // copy kept for the local record, so a number typed with spaces is
                        // normalized only in the request.
                        String to = usernameText.getText().toString().replace(" ", "");
                        String whatcode = storedDefaultCountryCodePreference;
                        String tosplit = to;
                        if (to.matches("^[0-9,\\+]+$")) {

                            if (tosplit.startsWith("0")) {
                                //replace first '0' with the countrycode
                                if (tosplit.startsWith("00")) {

                                    tosplit = tosplit.replaceFirst("00", "");

                                } else {
                                    tosplit = tosplit.replaceFirst("0", whatcode);

                                }

                            }

                        }
                        to = tosplit;
                        // Cleared before the call so the handler sees only this response's
                        // entries.
                        mylist.clear();
                        sendjson = new JSONObject();

                        try {
                            // Each value is encoded by mcrypt and then hex-encoded. If any step
                            // throws, the empty catch leaves the remaining keys out and the
                            // partial object is still sent. serviceid is the value left by the
                            // last successful preview.
                            sendjson.put("user", TanaMCrypt.bytesToHex(mcrypt.encrypt(usern)));
                            sendjson.put("type", TanaMCrypt.bytesToHex(mcrypt.encrypt("otheruser")));
                            sendjson.put("amount", TanaMCrypt.bytesToHex(mcrypt.encrypt(amountText.getText().toString())));
                            sendjson.put("tanausername", TanaMCrypt.bytesToHex(mcrypt.encrypt(to)));
                            sendjson.put("serviceid", TanaMCrypt.bytesToHex(mcrypt.encrypt(serviceid)));

                        } catch (Exception ex) {
                        }

                        // Blocks this worker thread until a reply arrives or the call fails. A
                        // null return makes getJSONArray throw, which the catch below absorbs,
                        // leaving mylist empty.
                        JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_moneytransfer), sendjson);

                        try {
                            JSONArray price = jsoNfromURL.getJSONArray("message");

                            // looping through the message entries
                            for (int i = 0; i < price.length(); i++) {

                                // creating new HashMap
                                HashMap<String, String> map = new HashMap<String, String>();

                                // getting JSON object
                                JSONObject e = price.getJSONObject(i);

                                // id is the entry's index, and result and status are copied as
                                // strings. A missing key throws and ends the loop, keeping the
                                // entries read so far.
                                map.put("id", String.valueOf(i));
                                map.put("result", e.getString("result"));
                                map.put("status", e.getString("status"));

                                mylist.add(map);

                            }

                        } catch (JSONException e) {
                        } catch (Exception ex) {
                        }
                        // Also reached after failed requests and failed parsing, since those
                        // errors are caught above, so the handler can close the progress dialog.
                        myhandler.sendEmptyMessage(0);

                    }
                };
                mycheckUpdate.start();
            }
        } else {
            //Set Default Country Code so the recipient number can be formated with the right country code
            myDialog(3);
        }
    }

    /**
     * Asks the server for the fee of sending the typed amount and shows the first entry's result
     * in dialog 0, whatever its status. Unlike the preview, it sends no recipient and no service
     * id.
     */
    public void getcharge() {

        if (!storedDefaultCountryCodePreference.equalsIgnoreCase("")) {
            if (checkentryfieldssend()) {
                final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
                        .contentColorRes(R.color.primarytext)
                        .content("communicating with server...")
                        .progress(true, 0)
                        .autoDismiss(false)
                        .show();

                // The whole handler body is inside a try, so failures while showing the dialog,
                // such as a detached fragment, are ignored.
                Handler senderidhandler = new Handler() {
                    public void handleMessage(Message msg) {
                        pd.cancel();
                        try {
                            if (!pricelist.isEmpty()) {

                                dialog_title = getString(R.string.info_title);
                                // get first item and show its result
                                HashMap<String, String> Whatresult = pricelist.get(0);
                                dialog_message = Whatresult.get("result").toString();
                                myDialog(0);

                            } else {
                                dialog_message = "Unable to Connect to Tana Server";
                                myDialog(0);
                            }
                        } catch (Exception ex) {


                        }
                    }
                };


                final Thread checksenderid = new Thread() {
                    public void run() {

                        // Cleared first so the handler never shows an earlier charge or preview
                        // reply.
                        pricelist.clear();
                        sendjson = new JSONObject();

                        try {
                            sendjson.put("user", TanaMCrypt.bytesToHex(mcrypt.encrypt(usern)));
                            sendjson.put("type", TanaMCrypt.bytesToHex(mcrypt.encrypt("otheruser")));
                            sendjson.put("amount", TanaMCrypt.bytesToHex(mcrypt.encrypt(amountText.getText().toString())));

                        } catch (Exception ex) {
                        }

                        // Same request shape as the transfer, without recipient or serviceid, sent
                        // to the charge address from the string resources.
                        JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_moneygetcharge), sendjson);

                        try {
                            JSONArray senderids = jsoNfromURL.getJSONArray("message");

                            // looping through the message entries
                            for (int i = 0; i < senderids.length(); i++) {

                                // creating new HashMap

                                HashMap<String, String> senderidmap = new HashMap<String, String>();

                                // getting JSON object
                                JSONObject e = senderids.getJSONObject(i);

                                senderidmap.put("id", String.valueOf(i));
                                senderidmap.put("result", e.getString("result"));
                                senderidmap.put("status", e.getString("status"));
                                pricelist.add(senderidmap);

                            }

                        } catch (JSONException e) {
                        } catch (Exception ex) {
                        }
                        senderidhandler.sendEmptyMessage(0);
                    }
                };
                checksenderid.start();
            }
        } else {
            //Set Default Country Code so the recipient number can be formated with the right country code
            myDialog(3);
        }
    }

    /**
     * Asks the server to check the recipient and amount and to describe the transfer. On status 0
     * it keeps the returned serviceid and shows the result text in the confirm dialog, whose
     * positive button calls transfer; otherwise the result is shown as a message.
     */
    public void gettransferpreview() {
        // Cleared first so a failed preview does not leave an earlier service id for a later
        // transfer.
        serviceid = "";

        if (!storedDefaultCountryCodePreference.equalsIgnoreCase("")) {
            if (checkentryfieldssend()) {
                final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
                        .contentColorRes(R.color.primarytext)
                        .content("communicating with server...")
                        .progress(true, 0)
                        .autoDismiss(false)
                        .show();


                Handler senderidhandler = new Handler() {
                    public void handleMessage(Message msg) {
                        pd.cancel();
                        try {
                            if (!pricelist.isEmpty()) {

                                dialog_title = getString(R.string.info_title);
                                // get first item and get status and result
                                HashMap<String, String> Whatresult = pricelist.get(0);
                                // Only status "0" stores serviceid and opens the confirm dialog.
                                if (Whatresult.get("status").toString().equals("0")) {
                                    serviceid = Whatresult.get("serviceid").toString();
                                    confirmtransferdialog_message = Whatresult.get("result").toString();
                                    myDialog(2);
                                } else {
                                    dialog_message = Whatresult.get("result").toString();
                                    myDialog(0);
                                }

                            } else {
                                dialog_message = "Unable to Connect to Tana Server";
                                myDialog(0);
                            }
                        } catch (Exception ex) {
                        }
                    }
                };

                final Thread checksenderid = new Thread() {
                    public void run() {
                        // Same recipient normalization as in transfer: spaces are removed, then a
                        // leading 00 is dropped or a single leading 0 is replaced by the default
                        // country code.
                        String to = usernameText.getText().toString().replace(" ", "");
                        String whatcode = storedDefaultCountryCodePreference;
                        String tosplit = to;
                        if (to.matches("^[0-9,\\+]+$")) {
                            if (tosplit.startsWith("0")) {
                                //replace first '0' with the countrycode
                                if (tosplit.startsWith("00")) {

                                    tosplit = tosplit.replaceFirst("00", "");

                                } else {
                                    tosplit = tosplit.replaceFirst("0", whatcode);

                                }

                            }

                        }
                        to = tosplit;
                        pricelist.clear();
                        sendjson = new JSONObject();

                        try {
                            sendjson.put("user", TanaMCrypt.bytesToHex(mcrypt.encrypt(usern)));
                            sendjson.put("type", TanaMCrypt.bytesToHex(mcrypt.encrypt("otheruser")));
                            sendjson.put("tanausername", TanaMCrypt.bytesToHex(mcrypt.encrypt(to)));
                            sendjson.put("amount", TanaMCrypt.bytesToHex(mcrypt.encrypt(amountText.getText().toString())));
                        } catch (Exception ex) {
                        }

                        JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_moneygettransferpreview), sendjson);

                        try {
                            JSONArray senderids = jsoNfromURL.getJSONArray("message");
                            // looping through the message entries
                            for (int i = 0; i < senderids.length(); i++) {
                                // creating new HashMap
                                HashMap<String, String> senderidmap = new HashMap<String, String>();
                                // getting JSON object
                                JSONObject e = senderids.getJSONObject(i);
                                senderidmap.put("id", String.valueOf(i));
                                senderidmap.put("result", e.getString("result"));
                                senderidmap.put("status", e.getString("status"));
                                // Preview entries must also carry serviceid. An entry without it
                                // throws and ends parsing, which can leave the list empty so that
                                // the connection error is shown.
                                senderidmap.put("serviceid", e.getString("serviceid"));
                                pricelist.add(senderidmap);

                            }

                        } catch (JSONException e) {
                        } catch (Exception ex) {
                        }
                        senderidhandler.sendEmptyMessage(0);
                    }
                };
                checksenderid.start();
            }
        } else {
            //Set Default Country Code so the recipient number can be formated with the right country code
            myDialog(3);
        }
    }

    /**
     * Fills the form from a stored record. An id from the launch extras loads that exact row;
     * otherwise a phone number loads the newest row for that recipient, and if there is none the
     * activity finishes. Both queries match only rows with typeextra otheruser and run through the
     * host activity's handler.
     */
    public void manageincomingintent() {
        if (!TextUtils.isEmpty(intentmoneyid)) {
            ((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler.postAtFrontOfQueue(new Runnable() {
                public void run() {
                    String[] projection = {"amount", "username"};
                    // The id and the type are passed as selection arguments, so the id text is
                    // bound as a value rather than joined into the SQL.
                    Cursor vt = getActivity().getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, projection, "_id = ? and typeextra = ?", new String[]{intentmoneyid, "otheruser"}, null);
                    if (vt.moveToFirst()) {
                        String amount = vt.getString(vt.getColumnIndex("amount"));
                        String touser = vt.getString(vt.getColumnIndex("username"));

                        usernameText.setText(touser);
                        amountText.setText(amount);

                        try {
                            vt.close();
                        } catch (Exception ex) {
                        }
                    } else {
                        vt.close();
                    }

                    ((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler.post(new Runnable() {
                        public void run() {

                        }
                    });
                }
            });

        } else if ((TextUtils.isEmpty(intentmoneyid)) && (!TextUtils.isEmpty(intentphonenumber))) {
            ((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler.postAtFrontOfQueue(new Runnable() {
                public void run() {
                    String[] projection = {"amount", "username"};
                    // Sorting by _id descending makes moveToFirst land on the most recently
                    // inserted row for this recipient.
                    Cursor vt = getActivity().getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, projection, "username = ? and typeextra = ?", new String[]{intentphonenumber, "otheruser"}, "_id desc");
                    if (vt.moveToFirst()) {
                        String amount = vt.getString(vt.getColumnIndex("amount"));
                        String touser = vt.getString(vt.getColumnIndex("username"));

                        usernameText.setText(touser);
                        amountText.setText(amount);
                        try {
                            vt.close();
                        } catch (Exception ex) {
                        }
                    } else {
                        // With no earlier transfer to this number, the activity closes instead of
                        // showing an empty form.
                        vt.close();
                        getActivity().finish();
                    }
                    ((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler.post(new Runnable() {
                        public void run() {

                        }
                    });

                }
            });
        }

    }

    /**
     * Posts the JSON text as the single form field message and parses the reply body as a JSON
     * object. Returns null, and only logs the error, on a non-2xx status, a network error or a
     * body that is not valid JSON. Each call builds a new client and blocks, so it must run off
     * the main thread, as every caller here does.
     */
    public JSONObject getJSONfromURL(String httplink, JSONObject json) {
        String result = null;
        JSONObject jArray = null;
        // http post
        try {
            OkHttpClient client = new OkHttpClient();
            // Only the connect timeout is set; the read and write timeouts keep the client's
            // defaults.
            client.setConnectTimeout(4, TimeUnit.SECONDS);
            RequestBody body = new FormEncodingBuilder()
                    .add("message", json.toString())
                    .build();
            Request request = new Request.Builder()
                    .url(httplink)
                    .header("Content-type", "application/json; charset=iso-8859-1")
                    .post(body)
                    .build();


            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // The body is read as one string and parsed whole, so a top-level JSON array
                // throws and the method returns null.
                result = response.body().string();
                jArray = new JSONObject(result);
            }
        } catch (Exception e1) {
            Log.e("log_tag", "Error in http connection " + e1.toString());
        }

        return jArray;
    }
}
