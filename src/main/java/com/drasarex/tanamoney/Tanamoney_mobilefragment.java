/*
 * Collects a recipient mobile number, a recipient name and an amount, and sends them to three
 * server endpoints: one quotes a charge, one previews a transfer, and one performs it. Contacts
 * with phone numbers feed the token autocomplete field in two ways: a loader supplies the first
 * list, and runQuery filters it as the user types. Each server action checks the default country
 * and the fields, then starts a worker thread that normalizes the number, encrypts each field into
 * a JSON object, posts it with getJSONfromURL and copies the reply's "message" array into a shared
 * list. The thread then signals a main-thread Handler, which reads that list and shows a dialog.
 * The preview stores serviceid and shows a confirmation whose positive button calls transfer;
 * transfer sends that serviceid and, on status "0", saves a money row through the content provider
 * and closes the activity.
 */
package com.drasarex.tanamoney;

import android.app.Dialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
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
import com.drasarex.tana.loaders.AsyncTANAContactImageLoader;
import com.drasarex.tana.tokenautocomplete.ContactsCompletionView;
import com.drasarex.tana.tokenautocomplete.TokenAutoCompleteContactsAdapter;
import com.drasarex.tana.tokenautocomplete.TokenContact;
import com.drasarex.tana.ui.GeneralDialogFragmentActivity;
import com.drasarex.tana.ui.TanaGlobalSettings;
import com.drasarex.tana.ui.GeneralFragmentActivity;
import com.drasarex.tanatrial.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tana Money
 */
public  class Tanamoney_mobilefragment extends Fragment implements FilterQueryProvider, LoaderManager.LoaderCallbacks<Cursor>{
    /**
     * Encrypts every outgoing request value; each value is passed through encrypt and then
     * bytesToHex before it is put into the request JSON.
     */
    TanaMCrypt mcrypt;
    /**
     * Filled once in onCreateView from the launching intent's "address" and "id" extras, with
     * spaces removed; each stays null when its extra is absent, because the exception is
     * swallowed.
     */
    String intentmoneyid,intentphonenumber;
    /**
     * Recipient field; getnumberfromTokenAutoCompleteField merges its free text, its TokenContact
     * tokens and its plain string tokens into one comma-separated string.
     */
    ContactsCompletionView toText;
    EditText recipientnameText,amountText;
    /**
     * The same id is passed to initLoader and matched in onCreateLoader, onLoadFinished and
     * onLoaderReset, so any change must stay consistent across all four.
     */
    private static final int CONTACTSLIST_LOADER = 68254023;
    /**
     * Gets its cursor from the loader callbacks; when typed text is filtered, the adapter calls
     * runQuery, because this fragment is registered as its FilterQueryProvider.
     */
    private TokenAutoCompleteContactsAdapter mContactsAdapter;
    /**
     * Cursor from the most recent runQuery call; it is released from activity management before
     * each replacement.
     */
    private Cursor mContactsCursor;
    /**
     * Country code used to replace a leading single zero in the recipient number. It is read in
     * onCreateView and again in onResume, so a value set on the settings screen that dialog 3
     * opens is seen when the user returns. An empty value makes every server action show dialog 3
     * instead of contacting the server.
     */
    String storedDefaultCountryCodePreference;
    /**
     * Shared by the three worker threads; each assigns a fresh object before filling it, so no
     * fields carry over from an earlier request.
     */
    JSONObject sendjson=new JSONObject();
    /**
     * dialog_title and dialog_message are read by myDialog cases 0 and 1, and
     * confirmtransferdialog_message by case 2; serviceid is set by gettransferpreview and sent by
     * transfer.
     */
    String usern,passw,dialog_message,dialog_title,serviceid,confirmtransferdialog_message;
    /**
     * Filled by the transfer thread. Each entry maps "id" to its array index, plus the "result"
     * and "status" fields; the handler looks only at the first entry.
     */
    ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    /**
     * Filled by both getcharge and gettransferpreview with the same keys as mylist; the preview
     * also adds "serviceid". Each thread clears it before its request.
     */
    ArrayList<HashMap<String, String>> pricelist = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> amountslist = new ArrayList<HashMap<String, String>>();
    private ProgressDialog mProgressDialog;

    /**
     * Built in onActivityCreated with the blank picture drawable and handed to the contacts
     * adapter for contact images.
     */
    private AsyncTANAContactImageLoader mAsyncTANAContactImageLoader;

    /**
     * Shows the MaterialDialog chosen by Id; only 0, 1, 2, 3 and 6 show anything. Text is read
     * from the fields when the dialog is built, so callers must set dialog_title, dialog_message
     * or confirmtransferdialog_message first. For example, getcharge sets dialog_message to the
     * server's result and then calls myDialog(0).
     */
    protected void myDialog(int Id) {
        switch (Id) {
            // Plain information dialog; both buttons only dismiss it.
            case 0: {
                //generic message dialog
                new MaterialDialog.Builder(this.getActivity())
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
                        }).show();
                break;
            }

            // Same as case 0, but Ok also closes the host activity.
            case 1: {
                //message dialog that closes the activity
                new MaterialDialog.Builder(this.getActivity())
                        .contentColorRes(R.color.primarytext)
                        .content(dialog_message)
                        .positiveText("Ok")
                        .titleColorRes(R.color.primarycolor)
                        .title(dialog_title)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // Finishing the host activity closes the whole transfer screen,
                                // not just this dialog.
                                getActivity().finish();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {

                            }
                        }).show();
                break;
            }

            // Confirmation built from the preview's result text; only the positive button starts
            // the real transfer.
            case 2: {
                //confirm transfer dialog
                new MaterialDialog.Builder(this.getActivity())
                        .contentColorRes(R.color.primarytext)
                        .content(confirmtransferdialog_message)
                        .positiveText(R.string.tanamoney_transfer)
                        .negativeText("Cancel")
                        .titleColorRes(R.color.primarycolor)
                        .title(getActivity().getString(R.string.tanamoney_confirmtransfer))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // Runs while serviceid still holds the value stored by the preview
                                // that opened this dialog.
                                transfer();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {

                            }
                        }).show();
                break;
            }

            // Shown by every server action when no default country is stored.
            case 3: {
                //set default country
                new MaterialDialog.Builder(this.getActivity())
                        .contentColorRes(R.color.primarytext)
                        .content("Please select your default country. In future you can change this setting in the options menu -> settings section")
                        .positiveText("Go to Settings")
                        .negativeText("Cancel")
                        .titleColorRes(R.color.primarycolor)
                        .title("Set Default Country")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // Opens the settings screen; onResume re-reads DefaultCountry when
                                // the user comes back.
                                Intent showContent = new Intent(getActivity(), TanaGlobalSettings.class);
                                startActivity(showContent);
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {

                            }
                        }).show();
                break;
            }

            // Asks the user to register a sender id and offers to open the registration page.
            case 6: {
                //register sender id
                new MaterialDialog.Builder(this.getActivity())
                        .contentColorRes(R.color.primarytext)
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
                                // Username and password are URL-encoded with Uri.encode so special
                                // characters survive inside the form-style post data given to the
                                // httpview screen.
                                String extravar="user="+Uri.encode(usern)+"&pass="+Uri.encode(passw);
                                showContent.setData(
                                        Uri.parse(getResources().getString(R.string.tana_accountsenderid)));
                                showContent.putExtra("postdata", extravar);
                                startActivity(showContent);
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {

                            }
                        }).show();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Makes sure the extras are read only on the first onCreateView; fields keep their values when
     * the view is rebuilt, so later calls skip this step.
     */
    private boolean intentsadded=false;
    private Dialog dialog=null;

    @Override
    public void onStop() {
        super.onStop();
        //closed by back or home
    }

    @Override
    public void onStart() {
        super.onStart();
      // opened
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a default country saved in settings while this screen was paused.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        storedDefaultCountryCodePreference=preferences.getString("DefaultCountry", "");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The image loader must exist before the adapter, which receives it in its constructor.
        mAsyncTANAContactImageLoader= new AsyncTANAContactImageLoader(getActivity(),getResources().getDrawable(R.drawable.picture_blank_square));
        mContactsAdapter = new TokenAutoCompleteContactsAdapter(
                getActivity(), null,mAsyncTANAContactImageLoader,R.layout.contact_item,new String[] { Contacts.DISPLAY_NAME },
                new int[] { R.id.ContactName });
        // Typed text is filtered through runQuery instead of the adapter's default behaviour.
        mContactsAdapter.setFilterQueryProvider(this);
        // Suggestions appear only after four characters are typed.
        toText.setThreshold(4);
        // The same recipient cannot be added as two tokens.
        toText.allowDuplicates(false);
        toText.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        toText.setAdapter(mContactsAdapter);
        // Loads all contacts with a phone number in the background; the cursor arrives in
        // onLoadFinished. toText must already exist, which onCreateView ensures.
        getLoaderManager().initLoader(CONTACTSLIST_LOADER, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // With no parent container, no view is inflated and none of the view fields are assigned.
        if (container == null) {
            return null;
        } else {
            LinearLayout theLayout = (LinearLayout) inflater.inflate(
                    R.layout.tana_moneymobilenew, container, false);

            final TextView title = (TextView) theLayout.findViewById(R.id.dialog_title);
            title.setText("Transfer to Mobile Wallet");
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Stored credentials: usern is encrypted into every request, and both values are
            // posted by dialog 6.
            usern=preferences.getString("username", "");
            passw=preferences.getString("password", "");
            mcrypt=new TanaMCrypt();
            recipientnameText=(EditText)theLayout.findViewById(R.id.recipientname);
            toText = (ContactsCompletionView) theLayout.findViewById(R.id.MultiAutoCompleteTextView1);
            amountText = (EditText) theLayout.findViewById(R.id.amount);
            // The extras come from the host activity's intent, not from fragment arguments.
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras != null && !intentsadded) {
                    //Get Number
                    try {intentphonenumber = extras.getString("address").replace(" ", "");} catch (Exception e) {}
                    //get id
                    try {intentmoneyid = extras.getString("id").replace(" ", "");} catch (Exception e) {}
                    intentsadded=true;
            }
            // Must run after toText is assigned, because it adds tokens to that field.
            manageincomingintent();

            storedDefaultCountryCodePreference=preferences.getString("DefaultCountry", "");

            // This button only asks the server for the charge; it never moves money.
            ImageView charge = (ImageView) theLayout.findViewById(R.id.charge);
            charge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getcharge();
                }

            });

            // This button starts the preview; the transfer itself runs only after the confirmation
            // dialog.
            ImageView button2 = (ImageView) theLayout.findViewById(R.id.button2);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gettransferpreview();
                }

            });
            return theLayout;
        }

    }

    /**
     * Performs the transfer. It checks the country and the fields, then a worker thread posts the
     * encrypted fields and serviceid to the transfer endpoint. The handler saves a local record
     * and closes the activity on status "0", or shows the server's message or a connection error.
     */
    public void transfer(){
        // With no default country stored, nothing is sent and dialog 3 asks the user to set one.
        if(!storedDefaultCountryCodePreference.equalsIgnoreCase("") ) {
            // When any field is invalid, checkentryfieldssend has already shown a toast, so this
            // branch just returns.
            if (checkentryfieldssend()) {
                //all filled correctly

                final String amount = amountText.getText().toString();
                // These values are captured as finals so the saving runnable can use them after
                // the server replies; the number here is the raw field value, before the country
                // code rewrite done in the thread.
                final String mobilewallet = getnumberfromTokenAutoCompleteField();
                final String recipname = recipientnameText.getText().toString();
                // autoDismiss is false, so the dialog stays open until the handler cancels it.
                final MaterialDialog pd= new MaterialDialog.Builder(getActivity())
                        .contentColorRes(R.color.primarytext)
                        .content("communicating with server...")
                        .progress(true, 0)
                        .autoDismiss(false)
                        .show();
                // The Handler is created on the calling main thread, so handleMessage runs there
                // and may touch views and dialogs.
                Handler myhandler = new Handler() {
                    public void handleMessage(Message msg) {
                        // The progress dialog is closed first, whatever the outcome.
                        pd.cancel();
                        // The fragment may be detached by the time the reply arrives; getActivity
                        // then returns null and every later step would fail.
                        if (getActivity() == null) return;
                        if (!mylist.isEmpty()) {
                            dialog_title = getString(R.string.info_title);
                            HashMap<String, String> Whatresult = mylist.get(0);
                            String status = Whatresult.get("status").toString();
                            final String result = Whatresult.get("result").toString();
                            // Status "0" means the server accepted the transfer; any other status
                            // carries an error text in "result".
                            if (status.equalsIgnoreCase("0")) {
                                //accepted
                                ((GeneralDialogFragmentActivity) getActivity()).mBackgroundChatSender.mChatSenderHandler.postAtFrontOfQueue(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler.post(new Runnable() {

                                            public void run() {
                                                try {
                                                    ContentValues values = new ContentValues();
                                                    // Format with a two-digit year, month, day, hours
                                                    // and minutes, used for the display date column.
                                                    SimpleDateFormat sdformatter = new SimpleDateFormat("yy/MM/dd HH:mm");
                                                    values.put("amount", amount);
                                                    values.put("deliverystatus", "pending");
                                                    values.put("read", "read");
                                                    // readdate and datemilli hold epoch milliseconds as
                                                    // strings.
                                                    values.put("readdate", String.valueOf(new Date().getTime()));
                                                    values.put("direction", "outgoing");
                                                    values.put("typeextra","mobilewallet");
                                                    // On success the server's result string is stored as
                                                    // the packet id.
                                                    values.put("packetid", result);
                                                    // The record keys the recipient by the number as
                                                    // typed, with typeextra "mobilewallet";
                                                    // manageincomingintent looks records up by these two
                                                    // columns.
                                                    values.put("username", mobilewallet);
                                                    values.put("contactname",recipname);
                                                    values.put("type", "money");
                                                    values.put("date", sdformatter.format(new Date()));
                                                    values.put("datemilli", String.valueOf(new Date().getTime()));
                                                    // Adds the outgoing money row, marked pending and
                                                    // read, to the aggregator provider.
                                                    getActivity().getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
                                                            values);
                                                    Log.d("money transaction saved", amount);
                                                    // Closes the screen only after the insert; any
                                                    // exception skips this and leaves the screen open.
                                                    getActivity().finish();

                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Rejected: the server's own result text is shown in dialog 0.
                                dialog_message = Whatresult.get("result").toString();
                                try {
                                    myDialog(0);
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            //show unable to connect
                            dialog_message = "Unable to Connect to Tana Server";
                            try {
                                myDialog(0);
                            } catch (Exception e) {
                            }
                        }
                    }
                };
                // Network work runs here because getJSONfromURL blocks; only the handler touches
                // the UI afterwards.
                Thread mycheckUpdate = new Thread() {
                    public void run() {
                        String to = getnumberfromTokenAutoCompleteField();
                        String whatcode=storedDefaultCountryCodePreference;
                        // remove brackets
                        // remove dashes
                        // find out whats left
                        to=to.replace("(", "").replace(")", "").replace(")", "").replace("-","").replace(" ","");
                        // Worked examples: "0044205550100" loses the leading "00" and becomes
                        // "44205550100", while "0245550100" with code "44" becomes "44245550100".
                        // Numbers that do not start with zero, such as those starting with "+",
                        // are left as they are.
                        if(to.startsWith("0"))
                        {
                            //local code number found


                            if(to.startsWith("00"))
                            {
                                //remove double zero
                                to=to.replaceFirst("00", "");
                            }
                            else
                            {
                                //remove single zero and replace with code
                                to=to.replaceFirst("0", whatcode);
                            }
                        }
                        // Cleared before the request so results from an earlier run cannot be
                        // mistaken for this reply.
                        mylist.clear();
                        sendjson=new JSONObject();
                        try{
                            // Every field is encrypted and hex-encoded; if any step throws, the
                            // fields put before it stay and the request is still sent.
                            sendjson.put("user", mcrypt.bytesToHex(mcrypt.encrypt(usern)));
                            sendjson.put("type", mcrypt.bytesToHex(mcrypt.encrypt("mobilewallet")));
                            sendjson.put("amount",  mcrypt.bytesToHex(mcrypt.encrypt(amountText.getText().toString())));
                            sendjson.put("mobile", mcrypt.bytesToHex(mcrypt.encrypt(to)));
                            sendjson.put("recipientname", mcrypt.bytesToHex(mcrypt.encrypt(recipname)));
                            // This is the serviceid from the last successful preview;
                            // gettransferpreview resets it to empty when it starts.
                            sendjson.put("serviceid", mcrypt.bytesToHex(mcrypt.encrypt(serviceid)));
                        }catch(Exception e){}
                        // The endpoint URL comes from a string resource; the result is null on any
                        // failure.
                        JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_moneytransfer), sendjson);
                        try {
                            JSONArray price;
                            // On a null reply this throws; the generic catch swallows it and the
                            // list stays empty.
                            price = jsoNfromURL
                                    .getJSONArray("message");
                            // Each array element becomes one map keyed by its index; an element
                            // missing "result" or "status" ends the loop, but maps added before it
                            // are kept.
                            for (int i = 0; i < price.length(); i++) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                JSONObject e = price.getJSONObject(i);

                                map.put("id", String.valueOf(i));
                                map.put("result", e.getString("result"));
                                map.put("status", e.getString("status"));
                                mylist.add(map);
                            }
                        } catch (JSONException e) {
                        }
                        catch(Exception erue){}
                        // The handler is always signalled, and it decides the outcome from whether
                        // mylist is empty.
                        myhandler.sendEmptyMessage(0);
                    }
                };
                mycheckUpdate.start();
            }
        }
        else
        {
            myDialog(3);
        }
    }


    /**
     * Asks the server what the transfer would cost. It uses the same checks, number normalization
     * and encryption as transfer, but posts to the charge endpoint without serviceid, and shows
     * the first returned result in dialog 0.
     */
    public void getcharge(){
        if(!storedDefaultCountryCodePreference.equalsIgnoreCase("") ) {
            if (checkentryfieldssend()) {
                //all filled correctly
                final MaterialDialog pd=new MaterialDialog.Builder(getActivity())
                        .contentColorRes(R.color.primarytext)
                        .content("communicating with server...")
                        .progress(true, 0)
                        .autoDismiss(false)
                        .show();
                Handler senderidhandler = new Handler() {
                    public void handleMessage(Message msg) {
                        pd.cancel();
                        try {
                            // The first entry's result is shown whatever its status, so server
                            // errors and quotes appear the same way.
                            if (!pricelist.isEmpty()) {
                                dialog_title = getString(R.string.info_title);
                                HashMap<String, String> Whatresult = pricelist.get(0);
                                dialog_message = Whatresult.get("result").toString();
                                myDialog(0);
                            } else {
                                dialog_message = "Unable to Connect to Tana Server";
                                myDialog(0);
                            }
                        } catch (Exception e) {
                        }

                    }
                };
                Thread checksenderid = new Thread() {
                    public void run() {
                        // Same normalization as in transfer: brackets, dashes and spaces are
                        // removed, a leading "00" is dropped, and a single leading zero becomes
                        // the default country code.
                        String to = getnumberfromTokenAutoCompleteField();
                        String whatcode = storedDefaultCountryCodePreference;
                        // remove brackets
                        // remove dashes
                        // find out whats left
                        to = to.replace("(", "").replace(")", "").replace(")", "").replace("-", "").replace(" ", "");
                        if (to.startsWith("0")) {
                            //local code number found


                            if (to.startsWith("00")) {
                                //remove double zero
                                to = to.replaceFirst("00", "");
                            } else {
                                //remove single zero and replace with code
                                to = to.replaceFirst("0", whatcode);
                            }
                        }
                        // pricelist is shared with gettransferpreview; each thread clears it
                        // before its own request.
                        pricelist.clear();
                        sendjson = new JSONObject();
                        try {
                            sendjson.put("user", mcrypt.bytesToHex(mcrypt.encrypt(usern)));
                            sendjson.put("type", mcrypt.bytesToHex(mcrypt.encrypt("mobilewallet")));
                            sendjson.put("amount", mcrypt.bytesToHex(mcrypt.encrypt(amountText.getText().toString())));
                            sendjson.put("mobile", mcrypt.bytesToHex(mcrypt.encrypt(to)));
                            // The name is read from the field on this worker thread, and no
                            // serviceid is included in this request.
                            sendjson.put("recipientname", mcrypt.bytesToHex(mcrypt.encrypt(recipientnameText.getText().toString())));
                        } catch (Exception e) {
                        }
                        JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_moneygetcharge), sendjson);
                        try {
                            JSONArray senderids;
                            senderids = jsoNfromURL
                                    .getJSONArray("message");
                            for (int i = 0; i < senderids.length(); i++) {
                                HashMap<String, String> senderidmap = new HashMap<String, String>();
                                JSONObject e = senderids.getJSONObject(i);

                                senderidmap.put("id", String.valueOf(i));

                                senderidmap.put("result", e.getString("result"));
                                senderidmap.put("status", e.getString("status"));
                                pricelist.add(senderidmap);
                            }
                        }
                        catch (JSONException e){}
                        catch(Exception erue){}
                        // Always signals the handler; an empty pricelist makes it report a
                        // connection failure.
                        senderidhandler.sendEmptyMessage(0);
                    }
                };
                checksenderid.start();
            }
        }
        else
        {
            myDialog(3);
        }

    }

    /**
     * Asks the server for a preview of the transfer. On status "0" it stores the returned
     * serviceid and shows the confirmation dialog, whose positive button calls transfer; otherwise
     * it shows the server's message or a connection error.
     */
    public void gettransferpreview(){
        // Cleared first so a failed or rejected preview cannot leave an earlier serviceid for
        // transfer to send.
        serviceid="";
        if(!storedDefaultCountryCodePreference.equalsIgnoreCase("") ) {
            if (checkentryfieldssend()) {
                //all filled correctly
                final MaterialDialog pd=new MaterialDialog.Builder(getActivity())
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
                                HashMap<String, String> Whatresult = pricelist.get(0);
                                // Only an accepted preview stores serviceid and moves on to
                                // confirmation.
                                if(Whatresult.get("status").toString().equals("0")) {
                                    serviceid = Whatresult.get("serviceid").toString();
                                    confirmtransferdialog_message=Whatresult.get("result").toString();
                                    myDialog(2);
                                }
                                else
                                {
                                    dialog_message=Whatresult.get("result").toString();
                                    myDialog(0);
                                }
                            } else {
                                dialog_message = "Unable to Connect to Tana Server";
                                myDialog(0);
                            }
                        } catch (Exception e) {
                        }

                    }
                };
                Thread checksenderid = new Thread() {
                    public void run() {
                        String to = getnumberfromTokenAutoCompleteField();
                        String whatcode = storedDefaultCountryCodePreference;
                        // remove brackets
                        // remove dashes
                        // find out whats left
                        to = to.replace("(", "").replace(")", "").replace(")", "").replace("-", "").replace(" ", "");
                        if (to.startsWith("0")) {
                            //local code number found


                            if (to.startsWith("00")) {
                                //remove double zero
                                to = to.replaceFirst("00", "");
                            } else {
                                //remove single zero and replace with code
                                to = to.replaceFirst("0", whatcode);
                            }
                        }
                        // Same request shape as getcharge but sent to the preview endpoint, and
                        // each reply element must also carry "serviceid".
                        pricelist.clear();
                        sendjson = new JSONObject();
                        try {
                            sendjson.put("user", mcrypt.bytesToHex(mcrypt.encrypt(usern)));
                            sendjson.put("type", mcrypt.bytesToHex(mcrypt.encrypt("mobilewallet")));
                            sendjson.put("amount", mcrypt.bytesToHex(mcrypt.encrypt(amountText.getText().toString())));
                            sendjson.put("mobile", mcrypt.bytesToHex(mcrypt.encrypt(to)));
                            sendjson.put("recipientname", mcrypt.bytesToHex(mcrypt.encrypt(recipientnameText.getText().toString())));
                        } catch (Exception e) {
                        }
                        JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_moneygettransferpreview), sendjson);
                        try {
                            JSONArray senderids;
                            senderids = jsoNfromURL
                                    .getJSONArray("message");
                            for (int i = 0; i < senderids.length(); i++) {
                                HashMap<String, String> senderidmap = new HashMap<String, String>();
                                JSONObject e = senderids.getJSONObject(i);

                                senderidmap.put("id", String.valueOf(i));
                                senderidmap.put("result", e.getString("result"));
                                senderidmap.put("status", e.getString("status"));
                                // When an element has no "serviceid", getString throws, so that
                                // element and every later one are skipped.
                                senderidmap.put("serviceid", e.getString("serviceid"));
                                pricelist.add(senderidmap);
                            }
                        }
                        catch (JSONException e){}
                        catch(Exception erue){}
                        // The handler runs on the main thread and reads only the first pricelist
                        // entry.
                        senderidhandler.sendEmptyMessage(0);
                    }
                };
                checksenderid.start();
            }
        }
        else
        {
            myDialog(3);
        }
    }

    /**
     * Checks the recipient number and the amount. It gathers every problem into one long toast and
     * returns false if there was any. For example, when both fields are empty the toast lists both
     * the empty-number line and the empty-amount line. The amount is only checked for emptiness,
     * not for being numeric.
     */
    public boolean checkentryfieldssend(){
        //check phone number and amount are not empty
        Boolean gotopreview=true;
        CharSequence text =null;
        int duration=Toast.LENGTH_LONG;
        String to=getnumberfromTokenAutoCompleteField();
        String Errorcount="";
        String amount=amountText.getText().toString();
        if (TextUtils.isEmpty(to)) {
            //no phone
            gotopreview=false;
            // TextUtils.isEmpty also covers the null returned when the field has no text and no
            // tokens.
            Errorcount=Errorcount+"Recipient Mobile Number cannot be empty \n";
        }
        else
        {
            to = to.replace(" ", "");
            if(to.contains("+"))
            {
                to = to.replace("\\+","");
            }
            // Allowed characters are digits, commas and plus; commas are needed because several
            // recipients arrive joined with commas.
            if(!to.matches("^[0-9,\\+]+$"))
            {
                //problem wrong not numbers
                gotopreview=false;
                Errorcount=Errorcount+"Recipient Mobile Number should be digits only \n";
            }
        }



        if (TextUtils.isEmpty(amount)) {
            //no amount
            gotopreview=false;
            Errorcount=Errorcount+"Transfer amount cannot be empty \n";
        }
        if(!TextUtils.isEmpty(Errorcount)) {
            // The application context is used so the toast does not depend on this fragment's
            // view.
            Context context = getActivity().getApplicationContext();
            dialog_message = Errorcount;
            text = dialog_message;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
        return gotopreview;
    }
    /**
     * Builds one comma-separated recipient string. It starts with the field text, with ",,"
     * removed and trimmed, then adds each token's number with spaces removed. Returns null when
     * the text is empty and there are no tokens. For example, text "0711" plus one TokenContact
     * holding "024 555 0100" gives "0711,0245550100".
     */
    public String getnumberfromTokenAutoCompleteField() {
        String to=null;
        String nontokennum=toText.getText().toString().replace(",,", "").trim();

        if (TextUtils.isEmpty(nontokennum)) {
            //field is empty
        }
        else
        {
            to=nontokennum;
        }
        List<Object> toobjectstemp=toText.getObjects();
        int toobcount=toobjectstemp.size();
        for (int u = 0; u < toobcount; u++) {
            //check if stored in tokens as specific objects
            String tokennum=null;
            Object temp=toobjectstemp.get(u);
            // TokenContact tokens supply their stored number; any other token object is treated as
            // a String.
            if(temp instanceof TokenContact)
            {
                TokenContact tokenc=(TokenContact) temp;
                tokennum=tokenc.getNumber();
            }
            else
            {
                String stringToken=(String)temp;
                tokennum=stringToken;
            }
            //if not a token contact then it must be a string
            //remove white spaces and append to the sending numbers
            if(tokennum!=null)
            {
                tokennum=tokennum.trim().replace(" ","");
                // The first number found starts the string; every later one is added after a
                // comma.
                if (to == null) {
                    to = tokennum;
                } else {
                    to = to.concat(",").concat(tokennum);
                }
            }
        }
        return to;
    }

    /**
     * Returns the contacts cursor for the typed text. An empty constraint returns all contacts
     * with a phone number, starred first, then by name. Otherwise it builds a SQLite GLOB prefix
     * pattern: each digit is replaced by the t9lookup entry at that digit's index, "+" is kept,
     * and any other character becomes a two-case bracket. For example, "an" becomes "[aA][nN]*".
     */
    public Cursor runQuery(CharSequence constraint) {
        // The previous cursor is released from activity management before it is replaced.
        getActivity().stopManagingCursor(mContactsCursor);
        if (constraint == null || constraint.length() == 0) {
            mContactsCursor = getActivity().managedQuery(Contacts.CONTENT_URI, TokenAutoCompleteContactsAdapter.PROJECTION, "has_phone_number=1",
                    null, "starred DESC, display_name");
            return mContactsCursor;
        }
        StringBuilder builder = new StringBuilder();
        String[] t9Lookup = this.getResources().getStringArray(R.array.t9lookup);
        String constraintString = constraint.toString();
        int N = constraintString.length();
        for (int i = 0; i < N; i++) {
            char c = constraintString.charAt(i);
            if (c >= '0' && c <= '9') {
                // A digit indexes the t9lookup array directly, so the array needs ten entries, for
                // 0 through 9.
                builder.append(t9Lookup[c - '0']);
            } else if (c == '+') {
                builder.append(c);
            } else {
                // The bracket makes the GLOB match either case, because GLOB itself is
                // case-sensitive.
                builder.append("[" + Character.toLowerCase(c) + 
                                   Character.toUpperCase(c) + "]");
            }
        }
        String filterWhere;
        Uri contentFilterUri;
        
        filterWhere = "(has_phone_number = 1) AND display_name GLOB ?";
        
        contentFilterUri = Contacts.CONTENT_URI;
        
        String curValue = "";
        // The trailing "*" makes this a prefix match on display_name.
        String[] queryParams = new String[] {
                curValue + builder.toString() + "*",
        };
        // Sorts starred contacts first, then the most often and most recently contacted, then by
        // name.
        String orderBy = new StringBuilder()
                .append(Contacts.STARRED)
                .append(" DESC,")
                .append(Contacts.TIMES_CONTACTED)
                .append(" DESC,")
                .append(Contacts.LAST_TIME_CONTACTED)
                .append(" DESC, ")
                .append(Contacts.DISPLAY_NAME)
                .toString();
        // managedQuery ties the cursor to the activity's lifecycle.
        mContactsCursor = getActivity().managedQuery(contentFilterUri, TokenAutoCompleteContactsAdapter.PROJECTION, 
                filterWhere, queryParams, orderBy);
        return mContactsCursor;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        switch (id) {
            case CONTACTSLIST_LOADER:
                cursorLoader = new CursorLoader(getActivity(),
                        Contacts.CONTENT_URI,
                        TokenAutoCompleteContactsAdapter.PROJECTION,
                        "has_phone_number=1",
                        null,
                        "starred DESC, display_name");
                break;
            default:
                break;
        }
        return cursorLoader;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case CONTACTSLIST_LOADER:
                // The adapter shows the loaded contacts; any exception from the swap is swallowed.
                try{mContactsAdapter.swapCursor(cursor);
                }  catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case CONTACTSLIST_LOADER:
                // The adapter's cursor reference is dropped when the loader's data becomes
                // invalid.
                try{    mContactsAdapter.swapCursor(null);
                }  catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }


    /**
     * Fills the form from an incoming number on the background sender's queue. It first looks for
     * a stored mobile wallet record with that number. If one exists, it fills the recipient name
     * and adds the stored number as a token. Otherwise it splits the incoming value on commas and
     * adds every part that is digits only after cleaning.
     */
    public void manageincomingintent()
    {

        //see if number is entered
        if (TextUtils.isEmpty(intentphonenumber)) {
        }
        else
        {
            ((GeneralDialogFragmentActivity)getActivity()).mBackgroundChatSender.mChatSenderHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    String[] projection = new String[] {
                            "amount",
                            "username",
                            "contactname",


                    };
                    // Matches the username and typeextra columns that transfer writes for each
                    // mobile wallet send.
                    Cursor vt=getActivity().getContentResolver().query(
                            AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, projection, "username = ? and typeextra = ?",
                            new String[] { intentphonenumber,"mobilewallet"}, null);
                    // Only the first matching record is used.
                    if(vt.moveToFirst()){
                        String num = vt.getString(vt.getColumnIndex("username"));
                        String name = vt.getString(vt.getColumnIndex("contactname"));
                        String balance = vt.getString(vt.getColumnIndex("amount"));
                        // Setting the text through runOnUiThread lets the view be changed from
                        // this queued runnable.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                recipientnameText.setText(name);
                            }
                        });
                        // The number is passed as both of the first two arguments.
                        TokenContact tc = new TokenContact(num,num,null,null);
                        toText.addObject(tc);

                        try {
                            vt.close();

                        } catch (Exception e) {
                        }
                    }
                    else
                    {
                        //no stored wallet, add each valid number from the intent
                        String[] addt=intentphonenumber.split(",");
                        for (int s = 0; s < addt.length; s++) {
                            // Parentheses, dashes and spaces are stripped before the digits-only
                            // check.
                            String at=addt[s].replace("\\+","").replace("(", "").replace(")", "").replace(")", "").replace("-","").replace(" ","");
                            if(at.matches("^[0-9,\\+]+$"))
                            {
                                TokenContact tc = new TokenContact(at,at,null,null);
                                toText.addObject(tc);
                            }
                        }
                        vt.close();
                    }
                    ((GeneralDialogFragmentActivity)getActivity()).mChatSenderHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            });
        }
    }



    /**
     * Posts the JSON text as the single form field "message", with a four-second connect timeout.
     * Returns the parsed object only for a successful response; a network error, a non-2xx status
     * or a non-JSON body gives null, and exceptions are logged. The call blocks, so callers run it
     * on worker threads.
     */
    public JSONObject getJSONfromURL(String httplink,JSONObject json){

        JSONObject jArray = null;
        try {

            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(4, TimeUnit.SECONDS);
            // Form encoding carries the whole JSON string as one URL-encoded value.
            RequestBody formBody = new FormEncodingBuilder()
                    .add("message", json.toString())
                    .build();

            Request request = new Request.Builder()
                    .url(httplink)
                    .header("Content-type", "application/json; charset=iso-8859-1")
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();
            // A non-2xx response leaves the result null, so callers treat it the same as a
            // connection failure.
            if (response.isSuccessful()) {
                String result = response.body().string();
                // The body must be a JSON object; a top-level array or plain text throws and leads
                // to null.
                jArray = new JSONObject(result);
            }
        } catch (Exception e) {
            Log.e("log_tag", "Error in http connection " + e.toString());
        }
        return jArray;
    }


}
