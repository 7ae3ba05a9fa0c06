/*
 * Drives a sign-up screen that reads country, phone and country code from the launching intent,
 * hides the street and suburb fields for countries other than Zimbabwe, and checks the whole form
 * locally before anything is sent. On the register button a progress dialog appears and a job is
 * posted to a looper thread, which builds a JSON payload, posts it to the server and parses the
 * reply into mylist. A Runnable posted back through the UI-thread handler then either saves the
 * credentials and opens the home screen or shows the server's message. Stored preferences with
 * registrationstatus "yes" skip the form entirely.
 */
package com.drasarex.tana.ui.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.appevents.AppEventsLogger;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.drasarex.tana.TanaMCrypt;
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
 * Some state is shared between threads: the worker thread fills mylist and the UI runnable reads
 * it. dialog_message is written by validation and by the reply handler before myDialog or the
 * toast reads it.
 */
public class Tanaregister extends Fragment {

    private ProgressDialog mProgressDialog;
    /**
     * Sent unchanged as the "market" field of every registration request.
     */
    public String MarketType="android";
    /**
     * Created in onCreateView on the main thread, so runnables posted to it run on the UI thread;
     * used to bring the server result back from the worker.
     */
    private Handler mChatSenderHandler;
    /**
     * Worker thread with its own looper. The network request runs here so the blocking OkHttp call
     * stays off the main thread.
     */
    private BackgroundChatSender mBackgroundChatSender;
    /**
     * One map per element of the reply's "message" array, with keys id, result and status. It is
     * cleared before each request, and only the first entry decides the outcome.
     */
    ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    LinearLayout theLayout;
    /**
     * Holds either the joined validation errors or the server's result text, whichever was set
     * last.
     */
    String dialog_message;
    String dialog_title;
    String status_check;
    /**
     * Taken from intent extras with spaces removed. receivedcountry chooses whether street and
     * suburb are shown and validated, so it must be set before checkentryfieldssend runs.
     */
    String receivedcountry;
    String receivedcountrycode;
    String usern;
    String passw;
    String receivedphone;
    private Toolbar toolbar;
    /**
     * Created in onResume, which runs before any button click, and used only to log a completed
     * registration.
     */
    AppEventsLogger logger;


    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    //get json string for url - post
    public JSONObject getJSONfromURL(String httplink,JSONObject json){
        String result = "";
        JSONObject jArray = null;


        //http post
        try{

            OkHttpClient okHttpClient =new OkHttpClient();
            // Only the connect timeout is set here; reading the response uses the client's own
            // setting.
            okHttpClient.setConnectTimeout(4, TimeUnit.SECONDS);

            RequestBody formBody = new FormEncodingBuilder()

                    .add("message",json.toString())
                    .build();
            Request request = new Request.Builder()
                    .url(httplink)
                    .header("Content-type","application/json; charset=iso-8859-1")
                    .post(formBody)
                    .build();

            // execute() blocks the calling thread until the response arrives or an exception is
            // thrown.
            Response response = okHttpClient.newCall(request).execute();

            if (response.isSuccessful()) {
                // The body is read as a string once, and the JSON is then parsed from that string.
                result=response.body().string();
                jArray = new JSONObject(result);

            }
        }
        catch(Exception e){
            Log.e("log_tag", "Error in http connection "+e.toString());
        }

        return jArray;

    }


    /**
     * Counts consecutive equal pairs and resets on any change, returning true once three pairs
     * follow in a row, which means four identical characters. For "aaab" the counter goes 1, 2, 0
     * and the result is false. For "xaaaa" it goes 0, 1, 2, 3 and the result is true. Strings
     * shorter than two characters never enter the loop and return false. The comparison is case
     * sensitive, so "aAaA" passes.
     */
    public boolean hasRepeatedLetters(String test){
        int repeating = 0;
        int i;
        for(i = 1; i < test.length(); i++){
            char prev = test.charAt(i - 1);
            char curr = test.charAt(i);
            if(prev == curr)
                repeating = repeating + 1;
            else
                repeating = 0;
            if(repeating == 3)
                return true;
        }
        return false;
    }

    /**
     * Works like hasRepeatedLetters but counts steps where each character code is exactly one
     * above the previous one. "1234" and "abcd" return true at the fourth character. "abce"
     * returns false, and so does the descending "4321", because its steps are -1.
     */
    public boolean isIncremental(String test){
        int i;
        int tempo = 0;
        char prev;
        char curr;
        for(i = 1; i < test.length(); i++) {
            prev = test.charAt(i - 1);
            curr = test.charAt(i);
            if ((curr -prev) == 1)
                tempo = tempo + 1;
            else
                tempo = 0;
            if (tempo == 3){
                return true;
            }
        }
        return false;
    }


    /**
     * Checks every field in one pass and appends one line per failed rule to regexp, so the user
     * sees all problems in a single toast. It returns false if any rule failed. Nothing is sent
     * from here; the click handler sends the request only when this returns true.
     */
    public boolean checkentryfieldssend(){
        boolean status = true;
        // From the way the values are used below, editText3 is the full name, editText5 the email,
        // editText2 the username, editText4 the password and checkBox1 the newsletter choice.
        EditText Edittext0 = (EditText) theLayout.findViewById(R.id.editText3);
        EditText Edittext1 = (EditText) theLayout.findViewById(R.id.editText5);
        EditText Edittext2 = (EditText) theLayout.findViewById(R.id.editText2);
        EditText Edittext3 = (EditText) theLayout.findViewById(R.id.editText4);
        CheckBox Edittext4 = (CheckBox) theLayout.findViewById(R.id.checkBox1);
        EditText Edittext5= (EditText) theLayout.findViewById(R.id.editaddress1);
        EditText Edittext6 = (EditText) theLayout.findViewById(R.id.editsuburb);
        EditText Edittext7 = (EditText) theLayout.findViewById(R.id.editcity);

        //get name
        String nme=Edittext0.getText().toString();
        String streetadd=Edittext5.getText().toString();
        String suburb=Edittext6.getText().toString();
        String cityex=Edittext7.getText().toString();
        String eml=Edittext1.getText().toString();
        String usr=Edittext2.getText().toString();
        String pss=Edittext3.getText().toString();
        boolean status_cbox=Edittext4.isChecked();
        String regexp="";

        // Street and suburb are validated only for Zimbabwe, matching onCreateView, which hides
        // those fields for every other country.
        if(receivedcountry.equalsIgnoreCase("Zimbabwe")){
            // The address needs at least two space-separated parts. "Main" gives one element and
            // fails. An empty string also fails, because splitting it yields one empty element.
            String street[]=streetadd.split(" ");
            int dd=street.length;
            // The incremental and repeat checks also scan house numbers, so "1234 Main Road" is
            // rejected: '1' to '4' rises by one three times in a row.
            if((dd<2) || !(streetadd.matches("^[0-9A-Za-z\\s]+$")) || TextUtils.isEmpty(streetadd) || hasRepeatedLetters(streetadd) || isIncremental(streetadd)){
                regexp=regexp + "Incorrect Street Address entered \n";
                status=false;
            }
            if(!(suburb.matches("^[A-Za-z\\s]+$")) || TextUtils.isEmpty(suburb) || hasRepeatedLetters(suburb) || isIncremental(suburb)){
                regexp=regexp + "Incorrect Suburb entered \n";
                status=false;
            }
        }

        // The city is checked for every country and may contain only letters and spaces.
        if(TextUtils.isEmpty(cityex) || !(cityex.matches("^[A-Za-z\\s]+$")) || hasRepeatedLetters(cityex) || isIncremental(cityex)){
            regexp=regexp + "Incorrect City entered \n";
            status=false;
        }

        // A single word fails the two-part rule, so both a first name and a surname are required.
        String name[]=nme.split(" ");
        int cc=name.length;
        if((cc<2) || TextUtils.isEmpty(nme) || !(nme.matches("^[A-Za-z\\s]+$")) || hasRepeatedLetters(nme) || isIncremental(nme) ){
            regexp=regexp + "Incorrect Name entered. Enter you name and surname \n";
            status=false;
        }

        // EMAIL_ADDRESS has to match the whole string, not just a part of it.
        if(Patterns.EMAIL_ADDRESS.matcher(eml).matches()==false || TextUtils.isEmpty(eml)){
            regexp=regexp + "Invalid Email entered \n";
            status=false;
        }

        // The username allows only lowercase letters and digits. It is not checked for incremental
        // runs, so "abcd" passes this rule.
        if(!(usr.matches("^[0-9a-z]+$")) || TextUtils.isEmpty(usr) || hasRepeatedLetters(usr)){
            regexp=regexp + "Username cannot contain special characters,cannot be repeated characters(eg:fffff) and must be in lowercase \n";
            status=false;
        }
        // This length rule is separate from the pattern rule. "ab" gets only this message, while
        // an empty username fails both rules and gets both lines.
        if(usr.length() < 4){
            regexp=regexp + "Username must be at least 4 characters in length \n";
            status=false;
        }
        // The password may include uppercase letters but no other characters. Like the username,
        // it is not checked for runs, so "1234" is accepted.
        if(TextUtils.isEmpty(pss) || !(pss.matches("^[0-9A-Za-z]+$")) || hasRepeatedLetters(pss)){
            regexp=regexp + "Password cannot contain special characters and cannot be repeated characters(eg:jjjjj) \n";
            status=false;
        }
        if(pss.length() < 4){
            regexp=regexp + "Password must be at least 4 characters in length \n";
            status=false;
        }
        if(status_cbox==false){
        }
        // Any collected message means failure. The toast uses the application context, so it does
        // not depend on the fragment staying attached.
        if(TextUtils.isEmpty(regexp)==false){
            Context context = getActivity().getApplicationContext();
            dialog_message = regexp;
            CharSequence text = dialog_message;
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
            status=false;
        }

        return status;
    }

    //Create new dialog
    protected void myDialog(int id){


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
                        }).show();
                break;
            default:
                break;
        }
    }


    /**
     * With no container the fragment returns null and shows no view. Otherwise a new worker thread
     * is started each time the view is built, and the same layout is returned on every path.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ActionBar ab;

        setHasOptionsMenu(true);
        if (container == null) {
            return null;
        }
        else{

            theLayout = (LinearLayout) inflater.inflate(R.layout.tana_register, container, false);
            // Set up worker thread & Handler
            mChatSenderHandler = new Handler();
            mBackgroundChatSender = new BackgroundChatSender();
            // The worker's own handler is assigned inside its run() on the new thread, not here in
            // the constructor.
            mBackgroundChatSender.start();

            SharedPreferences tmprefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            String regstatus=tmprefs.getString("registrationstatus","no");
            String usern=tmprefs.getString("username","");
            String passw=tmprefs.getString("password","");

            // The cast requires the host activity to be a GeneralFragmentActivity.
            ab = ((GeneralFragmentActivity)getActivity()).getActionBar();
            ab.setSubtitle(getActivity().getString(R.string.Register));

            if(regstatus.equalsIgnoreCase("yes") && !(usern.equalsIgnoreCase("")) && !(passw.equalsIgnoreCase(""))){
                //send intent; finished, so onResume does not send it a second time
                Intent homeIntent = new Intent(getActivity().getApplicationContext(), TanaHome.class);
                startActivity(homeIntent);
                getActivity().finish();
            }
            else{


                // An intent with no extras at all takes the else branch below, which opens the
                // verify screen instead.
                Bundle extras = getActivity().getIntent().getExtras();
                if (extras != null) {
                    try {
                        // If an extra is missing, calling replace on null throws a
                        // NullPointerException that the empty catch swallows. The fields then keep
                        // their earlier values, which are null on first creation. The null check
                        // that follows sends such cases back to verification.
                        receivedcountry = extras.getString("country").replace(" ","");
                        receivedphone = extras.getString("phone").replace(" ","");
                        receivedcountrycode = extras.getString("countrycode").replace(" ","");
                    }
                    catch(Exception e){

                    }
                    // This branch returns before any listener is attached and starts the verify
                    // screen on top without finishing this activity.
                    if(receivedcountry== null || receivedphone == null){
                        //throw activitiy back to verify..
                        Intent verifyIntent = new Intent(getActivity().getApplicationContext(), GeneralFragmentActivity.class);
                        verifyIntent.putExtra("type", "fragment");
                        verifyIntent.putExtra("fragtype", "verify");
                        startActivity(verifyIntent);
                        return theLayout;
                    }

                    final EditText streetText = (EditText) theLayout.findViewById(R.id.editaddress1);
                    final EditText suburbText = (EditText) theLayout.findViewById(R.id.editsuburb);
                    final EditText cityText = (EditText) theLayout.findViewById(R.id.editcity);
                    final CheckBox checkText = (CheckBox) theLayout.findViewById(R.id.checkBox1);
                    final EditText nameText = (EditText) theLayout.findViewById(R.id.editText3);
                    final EditText emailText = (EditText) theLayout.findViewById(R.id.editText5);
                    final EditText userText = (EditText) theLayout.findViewById(R.id.editText2);
                    final EditText passText = (EditText) theLayout.findViewById(R.id.editText4);

                    // Hidden fields are still read and sent by the click handler, normally as
                    // empty strings.
                    if(!(receivedcountry.equalsIgnoreCase("Zimbabwe"))){
                        TextView streettitle = (TextView) theLayout.findViewById(R.id.textaddress1);
                        TextView suburbtitle = (TextView) theLayout.findViewById(R.id.textsuburb);
                        streetText.setVisibility(View.GONE);
                        suburbText.setVisibility(View.GONE);
                        streettitle.setVisibility(View.GONE);
                        suburbtitle.setVisibility(View.GONE);
                    }

                    TextView getTerms = (TextView) theLayout.findViewById(R.id.textView1);
                    getTerms.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {

                            // open the terms of service page
                            String extravar="user=";
                            // Opens an httpview fragment on the tana_terms URL with "user="
                            // appended to it.
                            Intent termsIntent = new Intent(getActivity().getApplicationContext(), GeneralFragmentActivity.class);
                            termsIntent.putExtra("type", "fragment");
                            termsIntent.putExtra("fragtype", "httpview");
                            termsIntent.setData(Uri.parse(getResources().getString(R.string.tana_terms) + extravar));

                            startActivity(termsIntent);
                        }

                    });

                    Button getRegister = (Button) theLayout.findViewById(R.id.button1);
                    getRegister.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            //check field entries

                            if(checkentryfieldssend()==true){
                                mylist.clear();
                                // Show progress dialog
                                final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
                                        .content("communicating with server...")
                                        .progress(true, 0)
                                        .autoDismiss(false)
                                        .show();

                                // postAtFrontOfQueue puts this job ahead of any pending ones on
                                // the worker looper, and the network call inside runs on that
                                // thread.
                                mBackgroundChatSender.mChatSenderHandler.postAtFrontOfQueue(new Runnable() {

                                    @Override

                                    public void run() {

                                        //get name
                                        String nme=nameText.getText().toString();
                                        String eml=emailText.getText().toString();
                                        String usr=userText.getText().toString();
                                        String pss=passText.getText().toString();

                                        final EditText streetText = (EditText) theLayout.findViewById(R.id.editaddress1);
                                        final EditText suburbText = (EditText) theLayout.findViewById(R.id.editsuburb);
                                        final EditText cityText = (EditText) theLayout.findViewById(R.id.editcity);

                                        String streetadd=streetText.getText().toString();
                                        String suburb=suburbText.getText().toString();
                                        String cityex=cityText.getText().toString();

                                        //send string and encrypted values

                                        String android_id=Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

                                        // Built from device, model, "Android/" and the API level,
                                        // so an API 23 device ends with "Android/23".
                                        String devicedetails = android.os.Build.DEVICE + " " + android.os.Build.MODEL + " " + "Android" + "/" +Build.VERSION.SDK_INT;

                                        String newsletter="no";
                                        if(checkText.isChecked()){
                                            newsletter="yes";
                                        }

                                        // Email and password go through TanaMCrypt's encrypt and
                                        // then bytesToHex, so they are sent as hex strings. The
                                        // other fields are sent as typed, with the username forced
                                        // to lowercase.
                                        TanaMCrypt mcrypt =new TanaMCrypt();
                                        // Build the JSON request
                                        JSONObject sendjson = new JSONObject();
                                        try {

                                            String emltem=mcrypt.bytesToHex(mcrypt.encrypt(eml));
                                            String psstem=mcrypt.bytesToHex(mcrypt.encrypt(pss));


                                            sendjson.put("phone",receivedphone);
                                            sendjson.put("name",nme);
                                            sendjson.put("email",emltem);
                                            sendjson.put("user",usr.toLowerCase());
                                            sendjson.put("pass",psstem);
                                            sendjson.put("country",receivedcountry);
                                            sendjson.put("street",streetadd);
                                            sendjson.put("suburb",suburb);
                                            sendjson.put("city",cityex);
                                            sendjson.put("newsletter",newsletter);
                                            sendjson.put("market",MarketType);
                                            if(!TextUtils.isEmpty(android_id)) {
                                                sendjson.put("deviceid", android_id);
                                            }
                                            sendjson.put("devicedetails",devicedetails);
                                        }
                                        catch(Exception e){

                                        }

                                        // When getJSONfromURL returns null, json.getJSONArray
                                        // throws a NullPointerException. The general catch below
                                        // handles it and leaves mylist empty, which leads to the
                                        // connection-failure dialog.
                                        JSONObject json=getJSONfromURL(getString(R.string.tana_register),sendjson);
                                        try {
                                            // The expected reply has the shape
                                            // {"message":[{"result":..,"status":..},..]}. If a
                                            // later element lacks a key, the loop stops there and
                                            // keeps the maps already added.
                                            JSONArray results = json.getJSONArray("message");

                                            for(int i = 0; i < results.length(); i++){
                                                //create new hash map
                                                HashMap<String, String> map = new HashMap<String, String>();
                                                JSONObject e = results.getJSONObject(i);
                                                map.put("id", String.valueOf(i));
                                                map.put("result", e.getString("result"));
                                                map.put("status", e.getString("status"));
                                                mylist.add(map);
                                            }
                                        }
                                        catch (JSONException e1) {
                                        }

                                        catch(Exception f){
                                        }

                                        // Dismiss progress and display result on UI thread
                                        mChatSenderHandler.post(new Runnable() {
                                            // Runs on the UI thread. The outer mChatSenderHandler
                                            // here is the fragment's UI handler, not the worker's
                                            // field of the same name.
                                            public void run() {
                                                try{

                                                    pd.cancel();
                                                }
                                                catch (Exception e){

                                                }
                                                // If the fragment has been detached since the click,
                                                // it returns after closing the progress dialog and
                                                // before any getString or dialog call that needs an
                                                // activity.
                                                if(getActivity() == null) return;
                                                if(!mylist.isEmpty()){

                                                    dialog_title=getString(R.string.info_title);
                                                    //change status and the saved data

                                                    HashMap<String,String> Whatresult = mylist.get(0);

                                                    String outcome=Whatresult.get("status").toString();
                                                    // Status "0" means success. The saved username,
                                                    // password and "yes" flag are exactly what
                                                    // onCreateView and onResume check to skip this
                                                    // screen. commit() writes synchronously, so the
                                                    // values are stored before the home screen starts.
                                                    if(outcome.equals("0")){
                                                        SharedPreferences tmprefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                                                        SharedPreferences.Editor editor = tmprefs.edit();

                                                        editor.putString("username",userText.getText().toString().toLowerCase());
                                                        editor.putString("password",passText.getText().toString());
                                                        editor.putString("registrationstatus","yes");
                                                        // The country code from the intent is kept as the
                                                        // default country for later screens that read this
                                                        // key.
                                                        editor.putString("DefaultCountry", receivedcountrycode);
                                                        editor.commit();

                                                        final Bundle facebookparameters = new Bundle();
                                                        facebookparameters.putString("fb_registration_method", "Android");
                                                        // Logs one completed-registration event with the
                                                        // value 1.0 and the registration method set to
                                                        // "Android".
                                                        logger.logEvent("fb_mobile_complete_registration", 1.0, facebookparameters);
                                                        //Switch intent
                                                        Intent homeIntent = new Intent(getActivity().getApplicationContext(), TanaHome.class);
                                                        // a new task without the sign-up screens, so going back does not return to them
                                                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        startActivity(homeIntent);
                                                    }

                                                    else{
                                                        // Any other status shows the server's own result
                                                        // text in the info dialog.
                                                        dialog_message=Whatresult.get("result").toString();
                                                        try{
                                                            myDialog(0);
                                                        }
                                                        catch (Exception e){

                                                        }
                                                    }

                                                }
                                                else{
                                                    // An empty mylist covers no reply, a non-2xx status,
                                                    // an unparsable body and a reply without a "message"
                                                    // array.
                                                    dialog_message="Unable to Connect to Tana Server";
                                                    try{
                                                        myDialog(0);
                                                    }
                                                    catch (Exception e){

                                                    }
                                                }

                                            }
                                        });
                                    }

                                });

                            }

                        }

                    });

                }
                else{

                    Intent verifyIntent = new Intent(getActivity().getApplicationContext(), GeneralFragmentActivity.class);
                    verifyIntent.putExtra("type", "fragment");
                    verifyIntent.putExtra("fragtype", "verify");
                    startActivity(verifyIntent);

                }
            }

            return theLayout;
        }
    }

    /**
     * Quitting the worker's looper makes Looper.loop() return, so the thread's run() ends; any
     * jobs still queued there are dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mBackgroundChatSender.mChatSenderHandler.getLooper().quit();
    }

    /**
     * A new event logger is created on every resume. The same registration check as in
     * onCreateView runs here, but this path starts the home screen without finishing the activity.
     */
    @Override
    public void onResume() {
        super.onResume();

        logger = AppEventsLogger.newLogger(getActivity());

        SharedPreferences tmprefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String regstatus=tmprefs.getString("registrationstatus","no");
        String usern=tmprefs.getString("username","");
        String passw=tmprefs.getString("password","");

        if(regstatus.equalsIgnoreCase("yes") && !TextUtils.isEmpty(usern) && !TextUtils.isEmpty(passw)){
            //send intent
            Intent homeIntent = new Intent(getActivity().getApplicationContext(), TanaHome.class);
            startActivity(homeIntent);
        }
    }

    /**
     * A plain thread that becomes a message loop. Looper.prepare() has to come before new
     * Handler() so that the handler binds to this thread's looper rather than needing one
     * elsewhere. Looper.loop() then blocks, running posted Runnables one at a time until onDestroy
     * quits it.
     */
    private class BackgroundChatSender extends Thread {

        /**
         * Stays null until run() has executed on the new thread, and is then the only way to queue
         * work onto it.
         */
        public Handler mChatSenderHandler;

        public BackgroundChatSender() {

        }
        public void run() {

            Looper.prepare();
            // Set up the handler inside the new thread
            mChatSenderHandler = new Handler();

            Looper.loop();
        }
    }

}
