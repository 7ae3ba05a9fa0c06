/*
 * Runs a phone verification screen: the user picks a country and types a number, which is
 * normalised to international form, checked with libphonenumber and confirmed in a dialog. A
 * background thread then posts the number to the send-verification endpoint, and the server reply
 * decides whether the code-entry group is shown, an error dialog appears or the register screen
 * opens. Submitting the code posts the number and code to the verify endpoint, and a "success"
 * result opens the register screen with country, code and number. Both requests fill the shared
 * mylist on a worker thread and then signal a Handler on the UI thread that reads its first entry.
 * Users already marked registered with stored credentials are sent to TanaHome instead.
 */
package com.drasarex.tana.ui.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.drasarex.tana.ui.GeneralFragmentActivity;
import com.drasarex.tana.ui.TanaHome;
import com.drasarex.tanatrial.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its views exist only after onCreateView ran with a container and the user was not already
 * registered; the click handlers and helper methods assume those view fields are set.
 */
public class Tanaverify extends Fragment {

    public String MarketType = "android";


    /**
     * Holds the parsed rows of the latest server reply, one map per element of its "message" array
     * with keys id, result and status. A worker thread clears and fills it, then messages its
     * Handler, and only the first entry is read. An empty list means the request failed or its
     * reply had no usable rows.
     */
    ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> pricelist = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> mysenderidlist = new ArrayList<HashMap<String, String>>();

    LinearLayout sendverifygroup;
    LinearLayout verifycodegroup;

    EditText phoneText;
    EditText codeText;
    Spinner countryText;

    Button sendcode;
    Button resendcode;
    Button verify;

    /**
     * Parallel arrays from resources: countrycode[i] is the dialling code for countries[i], and
     * spinner position i+1 selects them because position 0 is a placeholder.
     */
    String[] countries;
    String[] countrycode;

    /**
     * Set by getphonenumberformatted and read by the confirm dialog, both request threads and the
     * extras passed to the register screen; once set, phonenumber starts with "+".
     */
    String thecountry;
    String thecountrycode;
    String phonenumber;
    String usern;
    String passw;

    String status_check;

    /**
     * Content and title for myDialog(0). Callers assign dialog_message before showing it, while
     * dialog_title is set only in the verify handler, so the send path reuses whatever title was
     * last assigned.
     */
    String dialog_message;
    String dialog_title;

    private Toolbar toolbar;

    HashMap<String, String> countrycodes = new HashMap<String, String>();

    private ProgressDialog mProgressDialog;

    /**
     * Shows one of three dialogs by id: 0 displays dialog_message under dialog_title, 3 asks the
     * user to confirm phonenumber and calls sendcode on Yes, and 4 reports an invalid number. Any
     * other id shows nothing. The fields must be set before calling, since the builders read them
     * at once.
     */
    protected void myDialog(int id) {
        switch (id) {
            case 0:
                new MaterialDialog.Builder(getActivity())
                        .content(dialog_message)
                        .positiveText("Ok")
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


            case 3:
                new MaterialDialog.Builder(getActivity())
                        .content("A verification code will be send to the number below via SMS:\n\n"
                                .concat(phonenumber).concat("\n\nIs the number correct?"))
                        .positiveText("Yes")
                        .negativeText("Edit")
                        .title("Confirm your mobile number")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // The request starts only after confirmation; sendcode then
                                // reformats the number on its worker thread from the current form
                                // fields.
                                sendcode();
                            }

                            // Edit just closes the dialog and leaves the form as it was, so the
                            // user can correct the number and press send again.
                            @Override
                            public void onNegative(MaterialDialog dialog) {

                            }
                        })
                        .show();

                break;


            case 4:
                new MaterialDialog.Builder(getActivity())
                        .content("You have entered an invalid mobile phone number. Please ensure your COUNTRY selected is correct and your MOBILE number is correct")
                        .positiveText("Ok")
                        .title("Invalid Mobile Number Entered")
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
        }

    }


    public void onStop() {
        super.onStop();

    }

    public void onStart() {
        super.onStart();


    }

    /**
     * Posts json to httplink and parses the reply body as a JSONObject. It returns null on a
     * non-2xx status, a connection error or a body that is not a JSON object, and callers treat
     * null as an empty reply. A new client is built for each call.
     */
    public JSONObject getJSONfromURL(String httplink, JSONObject json) {

        JSONObject jArray = null;
        String result;
        // http post
        try {
            OkHttpClient client = new OkHttpClient();
            // Only the connect phase is limited to 4 seconds; reads and writes keep the client
            // defaults.
            client.setConnectTimeout(4, TimeUnit.SECONDS);
            // The JSON text travels as the single form field "message" rather than as a raw
            // request body.
            RequestBody formBody = new FormEncodingBuilder().add("message", json.toString()).build();
            Request request = new Request.Builder().url(httplink)
                    .header("Content-type", "application/json; charset=iso-8859-1")
                    .post(formBody).build();

            // execute blocks until the response arrives, so this method must run off the main
            // thread; both callers use a worker Thread.
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {


                result = response.body().string();


                // try parse the string to a JSON object
                jArray = new JSONObject(result);
            } else {
                // Closing the unread body releases the connection; the method then returns null,
                // just as for a network or parse error.
                response.body().close();
            }

        } catch (Exception e) {
            Log.e("log_tag", "Error in http connection " + e.toString());
        }

        return jArray;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        setHasOptionsMenu(true);

        LinearLayout theLayout;
        if (container == null) {
            // Without a containing frame there is nothing to show, so no view is created.
            theLayout = null;
        } else {
            // Inflated without attaching; the framework adds the returned view to the container.
            theLayout = (LinearLayout) inflater.inflate(
                    R.layout.tana_verify, container, false);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Status defaults to "no" and credentials to empty, so a first run reaches the
            // verification form.
            String regstatus = preferences.getString("registrationstatus", "no");
            String usern = preferences.getString("username", "");
            String passw = preferences.getString("password", "");

            // Assumes the host activity is a GeneralFragmentActivity with an action bar; any other
            // host would fail this cast.
            ActionBar ab = ((GeneralFragmentActivity) getActivity()).getActionBar();
            ab.setSubtitle(getActivity().getString(R.string.Verifydone));


            // A user who is already registered and has stored credentials is sent to TanaHome, and
            // the verification widgets are never wired up. The screen is finished, so onResume
            // does not start TanaHome a second time.
            if (regstatus.equalsIgnoreCase("yes") && !usern.equalsIgnoreCase("") && !passw.equalsIgnoreCase("")) {

                Intent h = new Intent(getActivity().getApplicationContext(), TanaHome.class);
                startActivity(h);
                getActivity().finish();

            } else {

                phoneText = (EditText) theLayout.findViewById(R.id.editText4);
                countryText = (Spinner) theLayout.findViewById(R.id.spinner1);
                codeText = (EditText) theLayout.findViewById(R.id.editTextcode);


                sendverifygroup = (LinearLayout) theLayout.findViewById(R.id.SendVerification);
                verifycodegroup = (LinearLayout) theLayout.findViewById(R.id.Verifycode);

                sendcode = (Button) theLayout.findViewById(R.id.buttonsendcode);
                resendcode = (Button) theLayout.findViewById(R.id.buttonresend);
                verify = (Button) theLayout.findViewById(R.id.buttonverify);

                countries = getResources().getStringArray(R.array.country);
                countrycode = getResources().getStringArray(R.array.country_codes);


                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // The placeholder takes position 0 and shifts every country down one place; the
                // send handler and getphonenumberformatted subtract 1 to undo this.
                adapter.add("Select your Country");


                // Each entry reads like "Name (+code)"; countrycode must have at least as many
                // items as countries, or this loop throws.
                for (int c = 0; c < countries.length; c++) {

                    String countrytemp = countries[c].toString();
                    String countcodetemp = countrycode[c].toString();

                    String countrydispl = countrytemp.concat(" (+").concat(countcodetemp).concat(")");

                    adapter.add(countrydispl);

                }

                countryText.setAdapter(adapter);


                resendcode.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Resend only swaps back to the send form; no request is made until the
                        // user sends again.
                        sendverifygroup.setVisibility(View.VISIBLE);
                        verifycodegroup.setVisibility(View.GONE);


                    }
                });


                verify.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {


                        String codetemp = codeText.getText().toString();

                        // An empty code is rejected with a toast and nothing is sent.
                        if (!TextUtils.isEmpty(codetemp)) {

                            final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
                                    .content("verifying phone number...")
                                    .progress(true, 0)
                                    .autoDismiss(false)
                                    .show();


                            // Created on the UI thread during the click, so handleMessage runs
                            // there and may touch views after the worker finishes.
                            final Handler handler = new Handler() {
                                public void handleMessage(Message msg) {

                                    pd.cancel();
                                    // The progress dialog is cancelled first, then the handler
                                    // stops if the fragment was detached while the request ran.
                                    if (getActivity() == null) return;

                                    if (!mylist.isEmpty()) {


                                        dialog_title = getString(R.string.info_title);
                                        String codecheck = mylist.get(0).get("result").toString();

                                        // The comparison ignores case; any other result text is
                                        // shown to the user as the error message.
                                        if (codecheck.equalsIgnoreCase("success")) {

                                            Intent z = new Intent(getActivity().getApplicationContext(), GeneralFragmentActivity.class);
                                            z.putExtra("type", "fragment");
                                            z.putExtra("fragtype", "register");
                                            z.putExtra("country", thecountry);
                                            z.putExtra("phone", phonenumber);
                                            z.putExtra("countrycode", thecountrycode);
                                            startActivity(z);


                                        } else {
                                            dialog_message = codecheck;

                                            try {
                                                myDialog(0);
                                            } catch (Exception e) {
                                            }
                                        }

                                    } else {

                                        // An empty list covers a null reply, a missing or
                                        // malformed "message" array, or an empty one.
                                        dialog_message = "Unable to Connect to Tana Server";
                                        status_check = "1";
                                        try {
                                            myDialog(0);
                                        } catch (Exception e) {
                                        }


                                    }


                                }


                            };


                            Thread checkUpdate = new Thread() {
                                public void run() {


                                    // Clearing before the request keeps a previous reply from
                                    // being read as this one.
                                    mylist.clear();

                                    String vcode = codeText.getText().toString();

                                    JSONObject sendjson = new JSONObject();

                                    try {
                                        // phonenumber was last set when the send button was
                                        // pressed, so verification uses the number that received
                                        // the code, not text typed since.
                                        sendjson.put("to", phonenumber);
                                        sendjson.put("code", vcode);
                                    } catch (Exception e) {
                                    }

                                    JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_verifycode), sendjson);

                                    try {

                                        // If the reply is null this throws and the exception is
                                        // swallowed, leaving mylist empty. A row missing result or
                                        // status stops the loop but keeps the rows read so far.
                                        JSONArray price = jsoNfromURL.getJSONArray("message");

                                        for (int i = 0; i < price.length(); i++) {
                                            HashMap<String, String> map = new HashMap<String, String>();
                                            JSONObject e = price.getJSONObject(i);
                                            map.put("id", String.valueOf(i));
                                            map.put("result", e.getString("result"));
                                            map.put("status", e.getString("status"));

                                            mylist.add(map);

                                        }
                                    } catch (JSONException e) {
                                    } catch (Exception e) {
                                    }

                                    // The message is sent after success and after caught failures
                                    // alike, so the handler dismisses the progress dialog in
                                    // either case.
                                    handler.sendEmptyMessage(0);
                                }
                            };
                            checkUpdate.start();

                        } else {

                            Toast.makeText(getActivity(), "Enter the verification code you received", Toast.LENGTH_LONG).show();

                        }
                    }
                });


                sendcode.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {


                        // Position 0 is the placeholder, so -1 means no country was chosen and the
                        // send is refused.
                        int countrychose = countryText.getSelectedItemPosition() - 1;

                        String phonetemp = phoneText.getText().toString();

                        if (!TextUtils.isEmpty(phonetemp) && countrychose >= 0) {


                            try {

                                // Formatting must come before validation, since checkifvalidnumber
                                // reads the phonenumber field that this call sets.
                                getphonenumberformatted();

                                if (checkifvalidnumber()) {

                                    myDialog(3);


                                } else {
                                    myDialog(4);
                                }

                            } catch (Exception e) {
                            }


                        } else {

                            Toast.makeText(getActivity(), "Enter your mobile phone number and select your country", Toast.LENGTH_LONG).show();

                        }

                    }

                });
            }
        }
        return theLayout;
    }


    /**
     * Runs the same registration check on every resume but only starts TanaHome, without finishing
     * the activity. It reads the preferences itself, so a status saved while paused takes effect
     * here.
     */
    @Override
    public void onResume() {
        super.onResume();


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String regstatus = preferences.getString("registrationstatus", "no");
        String usern = preferences.getString("username", "");
        String passw = preferences.getString("password", "");


        if (regstatus.equalsIgnoreCase("yes") && !TextUtils.isEmpty(usern) && !TextUtils.isEmpty(passw)) {

            Intent h = new Intent(getActivity().getApplicationContext(), TanaHome.class);
            startActivity(h);

        }


    }


    /**
     * Builds phonenumber from the typed text and the selected country, and stores that country's
     * name and code. Input starting with "+" is kept as typed. Otherwise a leading "00" is
     * dropped, a single leading "0" is replaced by the code, and any other input gets the code
     * prefixed; then "+" is added. With code 44, "0123", "0044123" and "123" each give "+44123". A
     * selection at position 0 makes the index -1 and throws.
     */
    public void getphonenumberformatted() {

        String phnetemp = phoneText.getText().toString();

        int cposi = countryText.getSelectedItemPosition() - 1;
        thecountrycode = countrycode[cposi];

        thecountry = countries[cposi];

        // Check whether the number was entered in international format

        if (phnetemp.startsWith("+")) {

            phonenumber = phnetemp;

        } else {


            if (phnetemp.startsWith("0")) {

                if (phnetemp.startsWith("00")) {

                    phnetemp = phnetemp.replaceFirst("00", "");

                } else {

                    phnetemp = phnetemp.replaceFirst("0", thecountrycode);


                }


            } else {


                phnetemp = thecountrycode.concat(phnetemp);


            }

            phonenumber = "+".concat(phnetemp);

        }


    }


    /**
     * Returns true only for numbers that libphonenumber parses and validates and whose type name
     * contains MOBILE, PERSONAL, FIXED, UNKNOWN or VOIP. Parse failures are caught and yield
     * false.
     */
    public boolean checkifvalidnumber() {

        boolean callback = false;

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {

            // With an empty default region the parser needs the leading "+" that
            // getphonenumberformatted supplies; without it parsing throws.
            Phonenumber.PhoneNumber numtemp = phoneUtil.parse(phonenumber, "");

            boolean isvalid = phoneUtil.isValidNumber(numtemp);

            if (isvalid) {

                PhoneNumberUtil.PhoneNumberType numbertype = phoneUtil.getNumberType(numtemp);

                // Substring matching also admits FIXED_LINE_OR_MOBILE through both MOBILE and
                // FIXED, while types such as TOLL_FREE, PREMIUM_RATE or PAGER leave the result
                // false.
                if (numbertype.name().contains("MOBILE") || numbertype.name().contains("PERSONAL") || numbertype.name().contains("FIXED") || numbertype.name().contains("UNKNOWN") || numbertype.name().contains("VOIP")) {
                    callback = true;

                }

            } else {

                callback = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return callback;
    }


    /**
     * Posts the number to the send-verification endpoint on a worker thread and lets the UI-thread
     * handler act on the first row's status. "0" switches to the code-entry group, "1" shows the
     * result text in a dialog, and any other status opens the register screen directly. It is
     * called from the confirm dialog.
     */
    public void sendcode() {

        final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
                .content("communicating with server...")
                .progress(true, 0)
                .autoDismiss(false)
                .show();

        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {

                pd.cancel();
                if (getActivity() == null) return;


                if (!mylist.isEmpty()) {


                    HashMap<String, String> cmap = new HashMap<String, String>();
                    cmap = mylist.get(0);

                    // A row always has a status here, because rows are added only after both
                    // result and status were read.
                    String zstatus = cmap.get("status").toString();

                    if (zstatus.equalsIgnoreCase("0")) {


                        sendverifygroup.setVisibility(View.GONE);
                        verifycodegroup.setVisibility(View.VISIBLE);


                    } else if (zstatus.equalsIgnoreCase("1")) {

                        dialog_message = cmap.get("result").toString();

                        try {
                            myDialog(0);
                        } catch (Exception e) {
                        }
                    } else {

                        // Any other status skips code entry and passes the current country, number
                        // and code to the register screen.
                        Intent z = new Intent(getActivity().getApplicationContext(), GeneralFragmentActivity.class);
                        z.putExtra("type", "fragment");
                        z.putExtra("fragtype", "register");
                        z.putExtra("country", thecountry);
                        z.putExtra("phone", phonenumber);
                        z.putExtra("countrycode", thecountrycode);
                        startActivity(z);


                    }


                } else {


                    // Reached when the request failed or the reply held no rows; no status is
                    // examined.
                    dialog_message = "Unable to Connect to Tana Server";
                    status_check = "1";
                    try {
                        myDialog(0);
                    } catch (Exception e) {
                    }


                }


            }


        };


        Thread checkUpdate = new Thread() {
            public void run() {


                mylist.clear();

                // Recomputed from the current form, giving the same value the confirm dialog
                // showed unless the form changed in between.
                getphonenumberformatted();


                JSONObject sendjson = new JSONObject();

                try {
                    sendjson.put("to", phonenumber);
                } catch (Exception e) {
                }

                JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_sendverify), sendjson);

                try {

                    JSONArray price = jsoNfromURL.getJSONArray("message");

                    for (int i = 0; i < price.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        JSONObject e = price.getJSONObject(i);
                        map.put("id", String.valueOf(i));
                        map.put("result", e.getString("result"));
                        map.put("status", e.getString("status"));

                        mylist.add(map);

                    }
                } catch (JSONException e) {
                } catch (Exception e) {
                }


                // Signals the handler after success or a caught failure alike; an empty mylist
                // there means the request failed.
                handler.sendEmptyMessage(0);

            }
        };
        checkUpdate.start();


    }

}
