/*
 * Screen for writing one message and sending it to every member of a chosen contact group.
 * onCreateView fills a spinner from the groups provider and wires up the send, smiley and attach
 * buttons. Camera, gallery, crop, contact and file pickers reply through onActivityResult, which
 * records the choice in the shared fields isMedia, MEDIA_TYPE and MEDIA_URI and shows a preview.
 * On send, sendMessage turns the group into member addresses, turns smiley images back into text
 * codes, and hands the work to a looper thread that stores one outgoing message per recipient
 * through ChatsLibrarian and broadcasts a pending-work intent. A final runnable on the UI thread
 * sets the activity result and finishes the activity, while location callbacks keep the
 * coordinates used for location attachments.
 */
package com.drasarex.messenger.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ipaulpro.afilechooser.FileChooserActivity;
import com.poliveira.apps.imagewindow.ImageWindow;
import com.drasarex.messenger.helpers.ChatsLibrarian;
import com.drasarex.smiley.Tana_smileyActivity;
import com.drasarex.smiley.Tana_smileyprocessor;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.aggregator.database.AggregatorTableValues;
import com.drasarex.tana.camera.TanaCamera;
import com.drasarex.tana.tokenautocomplete.ContactsCompletionView;
import com.drasarex.tana.ui.TanaGlobalSettings;
import com.drasarex.tana.utils.EmailValidator;
import com.drasarex.tanatrial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Also acts as its own LocationListener: initialiselocationservice registers it and onDestroy
 * unregisters it.
 */
public class broadcastchatcompose_fragment extends Fragment
        implements LocationListener {

    /**
     * Request codes given to startActivityForResult. onActivityResult tells the pickers' replies
     * apart only by these values, so each one must be distinct.
     */
    private static final int SMILEY_PICKER_RESULT = 1014;
    private static final int CROP_WITH_DATA = 3452;
    /**
     * File name of the crop output. onCreateView places it in the TanaMe folder on external
     * storage.
     */
    private static final String CROPPED_IMAGE_NAME = "CropImage.jpeg";
    private static final int SENDPHOTO_PICKER_RESULT = 5267;
    private static final int SENDPHOTO_PICKER_RESULT_KITKAT = 9267;
    private static final int TAKEPHOTO_PICKER_RESULT = 6743;
    private static final int VOICEMESSAGE_PICKER_RESULT = 3141;
    private static final int VIDEOMESSAGE_PICKER_RESULT = 9843;
    private static final int VIDEOFRONTMESSAGE_PICKER_RESULT = 7567;
    private static final int CONTACT_VCARD_PICKER_RESULT = 2431;
    private static final int FILE_PICKER_RESULT = 7431;
    /**
     * Limits in seconds, passed as MediaStore.EXTRA_DURATION_LIMIT. VIDEOMSGDURATION applies only
     * to the system video recorder path, not to the in-app camera.
     */
    private static final int VOICEMSGDURATION = 60;
    private static final int VIDEOMSGDURATION = 60;
    /**
     * URI sent with a "media" message. It is null for vcard and location attachments, which carry
     * their data in the message text or in coordinates.
     */
    private Uri MEDIA_URI;
    /**
     * MEDIA_TYPE is "media", "vcard", "location" or null, and it picks the save call in
     * sendMessage. HasFrontCamera holds a preference; when it equals "no" (any case), video
     * recording skips the in-app camera.
     */
    private String MEDIA_TYPE, MEDIA_PATH, HasFrontCamera;
    /**
     * Output file for the crop activity. Once a crop succeeds, this file becomes the attachment.
     */
    private Uri mDestinationUri;
    // File the camera writes a taken photo to
    private Uri mPhotoUri;
    private EditText mInputField;
    /**
     * Created in onCreateView on the UI thread, so runnables posted to it run there. sendMessage
     * uses it for the final result-and-finish step.
     */
    private Handler mChatSenderHandler;
    private ImageWindow mImageAttach;
    /**
     * Looper thread that stores outgoing messages away from the UI thread.
     */
    private BackgroundChatSender mBackgroundChatSender;
    Spanned smileymessage;
    /**
     * Buffer that getnoSmiledText refills on each call. sendMessage copies its text out right
     * after the conversion.
     */
    SpannableStringBuilder resulta = new SpannableStringBuilder();
    private boolean intentsadded = false;
    /**
     * True while an attachment is selected. It makes sendMessage save by MEDIA_TYPE instead of as
     * plain chat.
     */
    boolean isMedia = false;
    ContactsCompletionView toText;
    String usern, passw, dialog_title, dialog_message;
    /**
     * Explicit intent naming a service component and its start action. The static block below
     * fills it once, when the class loads.
     */
    private static final Intent SERVICE_INTENT = new Intent();


    static {
        SERVICE_INTENT.setComponent(new ComponentName(
                "com.drasarex.tanatrial",
                "com.drasarex.tana.aggregator.service.AggregatorManagementService"));
        SERVICE_INTENT
                .setAction("com.drasarex.tana.aggregator.aggregatormanagement.START");
    }

    /**
     * Thread with its own message queue. Its handler field is set only inside run(), so it stays
     * null until the new thread has begun running.
     */
    private class BackgroundChatSender extends Thread {

        public Handler mChatSenderHandler;

        public void run() {

            // prepare must come before the Handler is built, so the handler binds to this thread's
            // queue. loop then blocks, running posted runnables one at a time.
            Looper.prepare();
            mChatSenderHandler = new Handler();

            Looper.loop();
        }
    }

    private LocationManager locationManager;
    private String provider;
    /**
     * Minimum time in milliseconds between location updates, passed to requestLocationUpdates.
     */
    private static final long FASTEST_INTERVAL = 30000;
    private static final int FASTEST_INTERVAL_IN_SECONDS = 30;
    private static final int MILLISECONDS_PER_SECOND = 1000;
    /**
     * Latest fix from onLocationChanged. It is null until the first update arrives, and after that
     * retrieveCurrentLocation prefers it over the last known location.
     */
    Double currentlat, currentlon;
    String storedDefaultCountryCodePreference, intentlat, intentlon;
    private Handler mHandler = new Handler();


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
     * Unregisters this fragment so the location manager stops calling a destroyed listener. The
     * same permission check as at registration guards the call.
     */
    public void onDestroy() {
        super.onDestroy();

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(this);
        }
    }


    /**
     * Shows one of three dialogs chosen by id. 0 shows dialog_message and just closes; 3 asks for
     * a default country and can open the settings screen; 7 shows dialog_message and finishes the
     * activity on either button. Callers set dialog_message before calling, and any other id shows
     * nothing.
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
                        .contentColorRes(R.color.primarytext)
                        .content("Please select your default country. In future you can change this setting in the options menu -> settings section")
                        .positiveText("Go to Settings")
                        .negativeText("Cancel")
                        .titleColorRes(R.color.primarycolor)
                        .title("Set Default Country")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {

                                // Opens the settings screen. When the user returns, onResume
                                // re-reads the stored country.
                                Intent showContent = new Intent(broadcastchatcompose_fragment.this.getActivity(),
                                        TanaGlobalSettings.class);
                                startActivity(showContent);
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {

                            }
                        })
                        .show();

                break;

            // Used when the screen cannot work at all, such as when no groups exist, so both
            // buttons end the activity.
            case 7:

                new MaterialDialog.Builder(getActivity())
                        .content(dialog_message)
                        .positiveText("Ok")
                        .title(dialog_title)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                getActivity().finish();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                getActivity().finish();
                            }
                        })
                        .show();

                break;

        }
    }


    /**
     * Re-reads the two preferences the settings screen can change. A country chosen after dialog 3
     * then allows the next send without rebuilding the view. mSettings is set in onCreateView,
     * which runs before onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        HasFrontCamera = mSettings.getString("tana_frontcameravideo", "");
        storedDefaultCountryCodePreference = mSettings.getString("DefaultCountry", "");

        Log.d("quick chat", "onresume");
        getActivity().getIntent().getExtras();

    }

    SharedPreferences mSettings;

    /**
     * Groups shown in the spinner. Each map holds "groupid" and "groupname", in the provider's
     * name order.
     */
    ArrayList<HashMap<String, String>> mygrouplist = new ArrayList<HashMap<String, String>>();

    /**
     * Builds the view only when a container is given. With a null container it returns null and
     * sets up nothing: no handlers, no sender thread, no location manager, no preferences.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        LinearLayout theLayout;

        if (container == null) {

            theLayout = null;

        } else {
            theLayout = (LinearLayout) inflater.inflate(R.layout.broadcastchatcompose, container, false);

            // Crop output path: the TanaMe folder under external storage, with CROPPED_IMAGE_NAME
            // as the file name.
            mDestinationUri = Uri.fromFile(new File(Environment
                    .getExternalStorageDirectory().getPath(), "TanaMe"
                    .concat("/").concat(CROPPED_IMAGE_NAME)));
            // Location updates start here, long before any send, so a fresh fix can be ready when
            // a location attachment is made.
            initialiselocationservice();

            TextView txt = (TextView) theLayout.findViewById(R.id.dialog_title);
            txt.setText("New Broadcast Chat");

            // Created on the UI thread, so the finish step posted through it later touches views
            // and the activity on that thread.
            mChatSenderHandler = new Handler();
            // Started once per created view. sendMessage posts to this thread's handler.
            mBackgroundChatSender = new BackgroundChatSender();
            mBackgroundChatSender.start();

            // Credentials and country are read once here. onResume refreshes only the country and
            // the front-camera choice.
            mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity()
                    .getApplicationContext());
            HasFrontCamera = mSettings.getString("tana_frontcameravideo", "");
            storedDefaultCountryCodePreference = mSettings.getString("DefaultCountry", "");
            usern = mSettings.getString("username", "");
            passw = mSettings.getString("password", "");

            mInputField = (EditText) theLayout.findViewById(R.id.editText2);
            mImageAttach = (ImageWindow) theLayout.findViewById(R.id.imagefile1);

            mInputField.requestFocus();

            ArrayAdapter<String> groupssendadapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item);
            Spinner groupsText = (Spinner) theLayout
                    .findViewById(R.id.spinner2);
            groupssendadapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            groupssendadapter.clear();

            // With no groups there is nothing to send to, so dialog 7 ends the activity. If the
            // dialog cannot be shown, the activity is finished directly.
            mygrouplist = getcontactgroups();
            if (mygrouplist == null) {
                dialog_message = "You have not yet created any Groups ";
                try {
                    myDialog(7);
                } catch (Exception e) {
                    getActivity().finish();
                }
            } else if (mygrouplist.isEmpty()) {
                dialog_message = "You have not yet created any Groups ";
                try {
                    myDialog(7);
                } catch (Exception e) {
                    getActivity().finish();
                }
            }
            // The spinner shows group names. retrievegroupnum later looks members up by the
            // selected name, not by position.
            for (int i = 0; i < mygrouplist.size(); i++) {
                String single_groupname = (mygrouplist.get(i).get("groupname")
                        .toString());
                groupssendadapter.add(single_groupname);
            }
            groupsText.setAdapter(groupssendadapter);

            ImageView sendButton = (ImageView) theLayout.findViewById(R.id.button2);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A stored default country is required before any send. The preference is
                    // re-read in onResume, so returning from settings enables the button's send
                    // path.
                    if (!storedDefaultCountryCodePreference.equalsIgnoreCase("")) {

                        sendMessage(mInputField.getText());
                    } else {
                        myDialog(3);
                    }
                }
            });

            // Closing the preview window asks for confirmation before clearing the attachment.
            mImageAttach.setOnCloseListener(new ImageWindow.OnCloseListener() {
                @Override
                public void onCloseClick(View imageWindow) {
                    removeattachment();
                }
            });

            ImageView smileyButton = (ImageView) theLayout.findViewById(R.id.imageView1);
            smileyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSmileyActivity();
                }
            });

            // Opens the attachment type menu. Each choice ends up in onActivityResult or, for
            // directions, in retrieveCurrentLocation.
            ImageView getAttach = (ImageView) theLayout.findViewById(R.id.attach);
            getAttach.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attachcomposechoice();
                }
            });

        }

        return theLayout;
    }


    /**
     * Handles each picker's reply by request code. Branches that accept an attachment set isMedia,
     * MEDIA_TYPE and MEDIA_URI and show the preview. Gallery picks then chain into doCrop, whose
     * reply swaps in the cropped file. Results other than RESULT_OK change nothing.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        Activity activity = getActivity();

        // A taken photo comes without data, in the file given to the camera.
        if (resultCode == Activity.RESULT_OK && (data != null || reqCode == TAKEPHOTO_PICKER_RESULT)) {

            if (reqCode == SMILEY_PICKER_RESULT) {
                EditText smileymsg = (EditText) getView().findViewById(
                        R.id.editText2);
                Bundle extras = data.getExtras();
                if (extras != null) {
                    final Integer smiley = Integer.valueOf(extras
                            .getInt("smiley"));
                    Spanned st = smileymsg.getText();
                    SpannableStringBuilder result = new SpannableStringBuilder();
                    // The getter ignores the src text and returns the picked smiley drawable at
                    // its intrinsic size. The img tag only serves to produce an ImageSpan from it.
                    Html.ImageGetter imageGetter = new Html.ImageGetter() {
                        @Override
                        public Drawable getDrawable(String source) {
                            Drawable d = getResources().getDrawable(
                                    smiley.intValue());
                            d.setBounds(0, 0, d.getIntrinsicWidth(),
                                    d.getIntrinsicHeight());
                            return d;
                        }
                    };

                    final Spanned cs = Html.fromHtml("<img src='"
                            + getResources().getDrawable(smiley.intValue())
                            + "'/>", imageGetter, null);

                    result.append(st);

                    // Inserts at the cursor when there is text and the cursor is not at the end;
                    // otherwise appends. Example: "hi there" with the cursor at 2 gets the smiley
                    // between "hi" and " there".
                    if ((result.length() != 0)
                            && (smileymsg.getSelectionStart() != smileymsg
                            .length())) {

                        result.insert(smileymsg.getSelectionStart(), cs);

                    } else {
                        result.append(cs);
                    }

                    smileymsg.setText(result);
                    // Moves the cursor to the end of the new text so typing continues after it.
                    smileymsg.setSelection(smileymsg.length());
                }
            } else if (reqCode == CROP_WITH_DATA) {
                // MEDIA_TYPE is not set here; it keeps "media" from the pick branch that started
                // the crop. MEDIA_URI switches to the crop output file.
                final Uri resultUri = data.getData();

                if (resultUri != null) {

                    mImageAttach.getImageView().setImageURI(resultUri);
                    mImageAttach.setVisibility(View.VISIBLE);
                    isMedia = true;
                    MEDIA_PATH = mDestinationUri.getPath();
                    MEDIA_URI = mDestinationUri;


                }
            } else if (reqCode == SENDPHOTO_PICKER_RESULT) {


                // The picked image is attached at once, so it stays attached uncropped if no crop
                // activity exists or the crop is cancelled.
                mImageAttach.getImageView().setImageURI(data.getData());
                isMedia = true;
                MEDIA_TYPE = "media";
                MEDIA_URI = data.getData();
                mImageAttach.setVisibility(View.VISIBLE);

                Uri imgUri = data.getData();
                Cursor c1 = getActivity().getContentResolver().query(imgUri, null, null, null, null);
                if (c1 == null) { // no cursor for this URI, fall back to its path
                    MEDIA_PATH = imgUri.getPath();
                } else {
                    // The path comes from the DATA column of the first returned row.
                    c1.moveToFirst();
                    int idx = c1
                            .getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    MEDIA_PATH = c1.getString(idx);
                    c1.close();
                }


                mImageAttach.getImageView().setImageURI(data.getData());
                mImageAttach.setVisibility(View.VISIBLE);

                doCrop(imgUri);

            } else if (reqCode == SENDPHOTO_PICKER_RESULT_KITKAT) {


                mImageAttach.getImageView().setImageURI(data.getData());
                isMedia = true;
                MEDIA_TYPE = "media";
                MEDIA_URI = data.getData();
                mImageAttach.setVisibility(View.VISIBLE);

                Uri imgUri = data.getData();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    // Keeps only the read and write grant bits the picker gave, then persists them
                    // so the URI stays readable beyond this activity's lifetime.
                    final int takeFlags = data.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getActivity().getContentResolver().takePersistableUriPermission(imgUri, takeFlags);

                    // Split at colon, use second item in the array; an id without one (downloads and
                    // other providers) names no media store row
                    String wholeID = data.getData().getLastPathSegment();
                    String id = wholeID.contains(":") ? wholeID.split(":")[1] : "";

                    // Looks the row id up among internal or external images, chosen by whether
                    // external storage is mounted. Example: a last segment "image:42" gives id
                    // "42", matched against _ID.
                    String[] imageColumns = {MediaStore.Images.Media.DATA};
                    String imageOrderBy = null;
                    Uri uri;
                    String state = Environment.getExternalStorageState();
                    if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
                        uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
                    else
                        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                    Cursor c = getActivity().getContentResolver().query(uri, imageColumns,
                            MediaStore.Images.Media._ID + "=?", new String[]{id}, imageOrderBy);

                    // With no matching row, MEDIA_PATH keeps its earlier value.
                    if (c.moveToFirst()) {

                        int columnIndex = c.getColumnIndex(imageColumns[0]);
                        MEDIA_PATH = c.getString(columnIndex);

                    }
                    c.close();
                }

                // Crops the original pick. The grant taken above lets the crop activity's request
                // for this URI be served on later reads.
                doCrop(imgUri);

            } else if (reqCode == TAKEPHOTO_PICKER_RESULT) {

                // Prefers a URI returned by the camera app and otherwise uses mPhotoUri, the file
                // handed over in doTakePhoto.
                Uri selectedImage = data == null || data.getData() == null ? mPhotoUri : data.getData();
                if (selectedImage != null) {

                    String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE};
                    Cursor cursor = getActivity().getApplicationContext().getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    // The camera's own file has no provider to answer the query
                    if (cursor != null) {
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);

                    int mimecolumnIndex = cursor.getColumnIndex(filePathColumn[1]);
                    String imagemime = cursor.getString(mimecolumnIndex);
                    cursor.close();
                    }

                    // Attached whether or not the query found a row, because the preview and the
                    // send use only the URI.
                    mImageAttach.getImageView().setImageURI(selectedImage);
                    isMedia = true;
                    MEDIA_TYPE = "media";
                    MEDIA_URI = selectedImage;
                    mImageAttach.setVisibility(View.VISIBLE);
                }

            } else if (reqCode == VOICEMESSAGE_PICKER_RESULT) {

                Uri selectedVoice = data.getData();
                if (selectedVoice != null) {

                    String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE};
                    Cursor cursor = getActivity().getApplicationContext().getContentResolver().query(selectedVoice,
                            filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);

                    int mimecolumnIndex = cursor.getColumnIndex(filePathColumn[1]);
                    String imagemime = cursor.getString(mimecolumnIndex);
                    cursor.close();
                    // Attached with the same fields as a photo. sendMessage treats every "media"
                    // attachment alike and sends its URI string.
                    mImageAttach.getImageView().setImageURI(selectedVoice);
                    isMedia = true;
                    MEDIA_TYPE = "media";
                    MEDIA_URI = selectedVoice;
                    mImageAttach.setVisibility(View.VISIBLE);
                }
            } else if (reqCode == VIDEOMESSAGE_PICKER_RESULT) {

                Uri selectedVideo = data.getData();
                if (selectedVideo != null) {

                    String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE};
                    Cursor cursor = getActivity().getApplicationContext().getContentResolver().query(selectedVideo,
                            filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String videoPath = cursor.getString(columnIndex);
                    int mimecolumnIndex = cursor.getColumnIndex(filePathColumn[1]);

                    String imagemime = cursor.getString(mimecolumnIndex);
                    cursor.close();
                    mImageAttach.getImageView().setImageURI(selectedVideo);
                    isMedia = true;
                    MEDIA_TYPE = "media";
                    MEDIA_URI = selectedVideo;
                    mImageAttach.setVisibility(View.VISIBLE);
                }
            } else if (reqCode == VIDEOFRONTMESSAGE_PICKER_RESULT) {

                // The in-app camera returns the recorded file's path and MIME type as extras
                // rather than a data URI. The path is then wrapped as a file URI.
                Bundle extras = data.getExtras();
                if (extras != null) {
                    final String vidPath = extras.getString("tanafile");
                    final String vidmime = extras.getString("tanafilemime");
                    final Uri selectedVideo = Uri.fromFile(new File(vidPath));

                    if (selectedVideo != null) {
                        try {
                            // Builds a small preview frame. Any failure falls back to a fixed
                            // video icon, and the attachment is set either way.
                            Bitmap vidthumbnail = ThumbnailUtils.createVideoThumbnail(selectedVideo.toString(),
                                    MediaStore.Images.Thumbnails.MICRO_KIND);
                            Drawable vid = new BitmapDrawable(getActivity().getResources(), vidthumbnail);

                            mImageAttach.getImageView().setImageDrawable(vid);
                        } catch (Exception e1) {
                            mImageAttach.getImageView().setImageResource(R.drawable.tanavideoicon);
                        }

                        isMedia = true;
                        MEDIA_TYPE = "media";
                        MEDIA_URI = selectedVideo;
                        mImageAttach.setVisibility(View.VISIBLE);
                    }
                }
            } else if (reqCode == CONTACT_VCARD_PICKER_RESULT) {
                Cursor cursor = null;
                try {

                    // The picked phone row's id is the URI's last path segment, and attachVCARD
                    // turns it into message text. Any failure here is dropped and leaves the
                    // compose state as it was.
                    String id = data.getData().getLastPathSegment();
                    attachVCARD(id);
                } catch (Exception e) {
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else if (reqCode == FILE_PICKER_RESULT) {
                final Uri selectedAttach = data.getData();
                if (selectedAttach != null) {

                    // Files get a fixed attachment icon as background instead of a preview of
                    // their content.
                    mImageAttach.getImageView().setBackgroundResource(R.drawable.tanaattachmenticon);
                    isMedia = true;
                    MEDIA_TYPE = "media";
                    MEDIA_URI = selectedAttach;
                    mImageAttach.setVisibility(View.VISIBLE);
                }
            }

        } //end == result ok
    } //end activity result

    /**
     * The picked smiley comes back under SMILEY_PICKER_RESULT as an int drawable resource id in
     * the "smiley" extra.
     */
    private void startSmileyActivity() {
        Intent intent = new Intent(getActivity().getApplicationContext(),
                Tana_smileyActivity.class);
        startActivityForResult(intent, SMILEY_PICKER_RESULT);
    }

    /**
     * Turns each ImageSpan that matches a known emoticon drawable back into that emoticon's text
     * key and leaves the result in resulta. sendMessage ignores the returned value. Each span is
     * checked against the emoticon map in map order and replaced on the first match. Example: "hi"
     * followed by one smile image becomes "hi" plus the smile's key.
     */
    public boolean getnoSmiledText(Spanned cs) {
        Tana_smileyprocessor tr = new Tana_smileyprocessor();
        boolean g;

        LinkedHashMap<String, Integer> emots = Tana_smileyprocessor.getemoticons();
        ImageSpan[] y = cs.getSpans(0, cs.length(), ImageSpan.class);

        // Clearing first matters because resulta is a field shared across sends. Old text would
        // otherwise be sent again.
        resulta.clear();
        resulta.append(cs);

        for (int cnt = 0; cnt < y.length; cnt++) {
            Iterator it = emots.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();

                g = tr.compareImageSpans(new ImageSpan(
                        getResources().getDrawable(
                                ((Integer) entry.getValue()).intValue())),
                        y[cnt]);

                if (g == true) {
                    String smileycode = (String) entry.getKey();
                    // Offsets are read from cs. After the first replacement cs is resulta itself,
                    // whose spans have shifted with the edits, so each later span is found where
                    // it now sits even when a key is longer than the image it replaced.
                    int gg = cs.getSpanStart(y[cnt]);
                    int vd = cs.getSpanEnd(y[cnt]);

                    resulta.replace(gg, vd, "");
                    resulta.insert(gg, smileycode);
                    cs = resulta;
                    break;
                }
            }
        }

        return false;
    }


    /**
     * Dispatches the attach menu by position, so the order of items must match the which checks
     * below. Exceptions from the pickers are dropped. "Directions" calls retrieveCurrentLocation,
     * which marks a location attachment without opening any picker.
     */
    public void attachcomposechoice() {

        String[] items = {"Photo", "Video Message", "Voice Message", "Directions", "Contact",
                "Document"};

        new MaterialDialog.Builder(getActivity())
                .title("Attach")
                .titleColorRes(R.color.primarycolor)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which,
                                            CharSequence text) {
                        if (which == 0) {
                            try {
                                createPickPhotoDialog();
                            } catch (Exception e) {
                            }

                        } else if (which == 1) {
                            try {
                                doTakeVideoMessage();
                            } catch (Exception e) {
                            }

                        } else if (which == 2) {
                            try {
                                doTakeVoiceMessage();
                            } catch (Exception e) {
                            }

                        } else if (which == 3) {
                            try {
                                retrieveCurrentLocation();
                            } catch (Exception e) {
                            }
                        } else if (which == 4) {
                            Intent i = new Intent(Intent.ACTION_PICK,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                            startActivityForResult(i, CONTACT_VCARD_PICKER_RESULT);
                        } else if (which == 5) {
                            final Intent j = new Intent(getActivity()
                                    .getApplicationContext(), FileChooserActivity.class);
                            startActivityForResult(j, FILE_PICKER_RESULT);
                        }
                    }
                })
                .show();

    }

    /**
     * Appends a number from 0 to 99999, drawn from a Random seeded with the current time, to jid.
     * Example: jid "user1" and a draw of 4821 give "user14821".
     */
    public synchronized String generatepacketid(String jid) {
        Time t = new Time();
        t.setToNow();
        int randnum = new Random(t.toMillis(false)).nextInt(100000);
        return jid.concat(String.valueOf(randnum));
    }


    public void clearrecipientfield() {
        mInputField.setText(null);
    }

    /**
     * Turns the selected group into a comma-separated address list, converts smileys to text,
     * clears the input, and posts the per-recipient work to the sender thread. With no usable
     * member it shows dialog 0 and sends nothing. The attachment fields are read on the sender
     * thread when the runnable runs, not when it is posted.
     */
    private void sendMessage(Spannable msg) {
        Spinner groupname = (Spinner) getView().findViewById(
                R.id.spinner2);
        String recipients = retrievegroupnum(groupname.getSelectedItem()
                .toString());

        if ((!TextUtils.isEmpty(recipients))) {

            getnoSmiledText(msg);
            // Copied to a String now because resulta is refilled by the next conversion.
            final String sendmessage = resulta.toString();

            clearrecipientfield();

            // postAtFrontOfQueue runs this ahead of anything already waiting on the sender thread.
            mBackgroundChatSender.mChatSenderHandler.postAtFrontOfQueue(new Runnable() {

                @Override
                public void run() {

                    ChatsLibrarian sendmsgs = new ChatsLibrarian(
                            getActivity().getApplicationContext());

                    String send_packetid = null, recipaddress, phone, username;

                    // The list is de-duplicated once more by AggregatorTableValues before being
                    // split on commas. Each part is then trimmed below.
                    String[] recip = AggregatorTableValues
                            .removeUniversalduplicates(recipients)
                            .split(",");


                    for (int y = 0; y < recip.length; y++) {
                        username = null;
                        phone = null;

                        recipaddress = recip[y].trim();

                        String addtemp = recipaddress;

                        // Strips formatting so a number counts as digits only. Example: "+1 (555)
                        // 010-0100" becomes "15550100100", is formatted by
                        // getphonenumberformatted, and then loses any plus sign before the lookup.
                        addtemp = addtemp.replace("+", "")
                                .replace("-", "").replace("(", "")
                                .replace(")", "").replace(" ", "");
                        if (TextUtils.isDigitsOnly(addtemp)) {
                            addtemp = AggregatorTableValues.getphonenumberformatted(addtemp,
                                    getActivity()
                                            .getApplicationContext());
                            addtemp = addtemp.replace("+", "");
                        }

                        try {
                            // Looks the recipient up in the contact list by raw phone, username or
                            // phone. The first row in username order supplies both phone and
                            // username.
                            Cursor vj = getActivity()
                                    .getContentResolver()
                                    .query(AggregatorContentProvider.CONTACTLIST_CONTENT_URI,
                                            new String[]{
                                                    "username",
                                                    "phone",
                                                    "name"
                                            },
                                            "rawphone"
                                                    + "  like ? or "
                                                    + "username"
                                                    + "  like ? or "
                                                    + "phone"
                                                    + "  like ? ",
                                            new String[]{addtemp,
                                                    addtemp, addtemp},
                                            "username"
                                                    + " ASC"
                                    );
                            if (vj.moveToFirst()) {
                                phone = vj.getString(vj
                                        .getColumnIndex("phone"));
                                username = vj
                                        .getString(vj
                                                .getColumnIndex("username"));

                            } else {
                                // Unknown recipient: a number becomes the phone and anything else
                                // the username, so exactly one of the two is set for the save
                                // call.
                                String addresstemp = recipaddress;

                                addresstemp = addresstemp.replace("+", "")
                                        .replace("-", "").replace("(", "")
                                        .replace(")", "").replace(" ", "");
                                if (TextUtils.isDigitsOnly(addresstemp)) {
                                    addresstemp = AggregatorTableValues.getphonenumberformatted(
                                            addresstemp,
                                            getActivity()
                                                    .getApplicationContext());
                                    phone = addresstemp;
                                } else {
                                    username = recipaddress;
                                }
                            }
                            try {
                                vj.close();
                            } catch (Exception e) {
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        send_packetid = generatepacketid(recip[y]);

                        if (isMedia) {

                            // Media saves store the URI string and announce pending files. Vcard,
                            // location and plain text saves announce pending chats instead.
                            if (MEDIA_TYPE
                                    .equalsIgnoreCase("media")) {

                                sendmsgs.saveoutgoingmediamessage(
                                        username, phone,
                                        sendmessage,
                                        MEDIA_URI.toString()
                                );
                                Intent intent = new Intent(
                                        "AGGREGATOR_NEWPENDINGFILES");
                                getActivity().sendBroadcast(
                                        intent);


                            } else if (MEDIA_TYPE
                                    .equalsIgnoreCase("vcard")) {
                                // The vcard's content is sendmessage itself, since attachVCARD
                                // wrote it into the input field.
                                sendmsgs
                                        .saveoutgoingvcardmessage(
                                                username,
                                                phone, "", sendmessage
                                        );

                                Intent intent = new Intent(
                                        "AGGREGATOR_NEWPENDINGCHATS");
                                getActivity().sendBroadcast(
                                        intent);


                            } else if (MEDIA_TYPE
                                    .equalsIgnoreCase("location")) {
                                // Takes a reading at send time, on this thread. A result such as
                                // "48.2,16.37" splits into exactly two parts. With no reading and
                                // no intentlat, nothing is saved for this recipient.
                                String concatlocation = retrieveCurrentLocation();

                                if (!TextUtils.isEmpty(concatlocation) && TextUtils.isEmpty(intentlat)) {
                                    String[] locsplit = concatlocation.split(",");
                                    if (locsplit.length == 2) {
                                        sendmsgs
                                                .saveoutgoinglocationmessage(
                                                        username, phone,
                                                        sendmessage,
                                                        locsplit[0], locsplit[1]
                                                );

                                        Intent intent = new Intent(
                                                "AGGREGATOR_NEWPENDINGCHATS");
                                        getActivity().sendBroadcast(
                                                intent);


                                    } else {
                                        sendmsgs.saveoutgoingchatmessage(
                                                username,
                                                phone,
                                                sendmessage);
                                        Intent intent = new Intent(
                                                "AGGREGATOR_NEWPENDINGCHATS");
                                        getActivity().sendBroadcast(
                                                intent);


                                    }

                                } else if (!TextUtils.isEmpty(intentlat) && !TextUtils.isEmpty(intentlon)) {
                                    sendmsgs.saveoutgoinglocationmessage(
                                            username, phone,
                                            sendmessage,
                                            intentlat, intentlon
                                    );

                                    Intent intent = new Intent(
                                            "AGGREGATOR_NEWPENDINGCHATS");
                                    getActivity().sendBroadcast(
                                            intent);


                                }

                            }

                        } else {
                            // Plain text with no attachment is skipped when empty. The finish step
                            // below still runs, so an empty send just closes the screen.
                            if (!TextUtils.isEmpty(sendmessage)) {
                                sendmsgs.saveoutgoingchatmessage(
                                        username, phone,
                                        sendmessage
                                );
                                Intent intent = new Intent(
                                        "AGGREGATOR_NEWPENDINGCHATS");
                                getActivity().sendBroadcast(intent);

                            }

                        }
                    }

                    // Runs on the UI thread after every recipient is handled. It returns the
                    // recipients as the "address" extra, setting the result on the parent activity
                    // when the activity has one, then finishes.
                    mChatSenderHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String myrecipients = recipients.replace(
                                    "@taname", "");

                            Bundle bundle = new Bundle();
                            Intent mIntent = new Intent();
                            bundle.putString("address", myrecipients);

                            mIntent.putExtras(bundle);
                            if (getActivity().getParent() == null) {
                                getActivity().setResult(Activity.RESULT_OK,
                                        mIntent);
                            } else {
                                getActivity().getParent().setResult(
                                        Activity.RESULT_OK, mIntent);
                            }
                            clearrecipientfield();
                            getActivity().finish();
                        }
                    });


                }
            });
        } else {
            // retrievegroupnum returned null: the group has no members, or every member was
            // filtered out.
            dialog_message = "Group does not have any members with valid Chat usernames";
            try {
                myDialog(0);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Below KitKat this uses a GET_CONTENT chooser. From KitKat it uses an OPEN_DOCUMENT picker,
     * whose reply carries grants that the KitKat result branch can persist. Separate request codes
     * let each branch look the path up in the matching way.
     */
    protected void doPickPhotoFromGallery() {

        try {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                final Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                startActivityForResult(Intent.createChooser(
                        intent,
                        getResources().getString(R.string.pick_photo)),
                        SENDPHOTO_PICKER_RESULT
                );
            }

            //support for kitkat
            else {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, SENDPHOTO_PICKER_RESULT_KITKAT);
            }

        } catch (final ActivityNotFoundException e) {
            Toast.makeText(
                    getActivity(),
                    R.string.photoPickerNotFoundText,
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Asks a crop activity to write into mDestinationUri, and its reply arrives as CROP_WITH_DATA.
     * If no activity handles the crop action, the exception is dropped and the uncropped pick
     * stays attached.
     */
    protected void doCrop(Uri sourceUri) {

        try {
            final Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(sourceUri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 0);
            intent.putExtra("aspectY", 0);

            intent.putExtra("return-data", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mDestinationUri);
            startActivityForResult(intent, CROP_WITH_DATA);

        } catch (final ActivityNotFoundException e) {
        }

    }

    /**
     * Item 0 takes a photo and item 1 picks from the gallery, so the order of the array resource
     * must match.
     */
    private void createPickPhotoDialog() {
        new MaterialDialog.Builder(getActivity())
                .items(R.array.send_photo_items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which,
                                            CharSequence text) {
                        if (which == 0) {
                            doTakePhoto();
                        } else if (which == 1) {
                            doPickPhotoFromGallery();
                        }

                    }
                })
                .show();

    }

    protected void doTakePhoto() {
        try {
            final Intent intent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            // Most camera apps return no data uri, so the photo is written to a file of our own.
            File folder = new File(Environment.getExternalStorageDirectory().getPath(), "TanaMe");
            folder.mkdir();
            // The time-stamped name gives each photo its own file. The URI is kept in a field
            // because the camera reply may not include it.
            mPhotoUri = Uri.fromFile(new File(folder, "TanaPhoto" + System.currentTimeMillis() + ".jpg"));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
            startActivityForResult(intent, TAKEPHOTO_PICKER_RESULT);
        } catch (final Exception e) {
            Toast.makeText(
                    getActivity().getApplicationContext(),
                    R.string.photoPickerNotFoundText,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the in-app camera when the device reports a front camera, the API level is at least 9,
     * and the preference is not "no". Otherwise it uses the system recorder at quality 0 (low)
     * with the 60 second limit. The two paths reply under different request codes because they
     * return the video differently.
     */
    protected void doTakeVideoMessage() {
        try {

            int currentapiVersion = android.os.Build.VERSION.SDK_INT;

            Boolean frontCam = getActivity().getApplicationContext()
                    .getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);

            if (frontCam && currentapiVersion >= 9 && !HasFrontCamera.equalsIgnoreCase("no")) {

                final Intent intent = new Intent(getActivity().getApplicationContext(), TanaCamera.class);
                startActivityForResult(intent, VIDEOFRONTMESSAGE_PICKER_RESULT);

            } else {

                final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // Asks the system recorder for the front-facing camera through an intent extra.
                intent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);

                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEOMSGDURATION);
                startActivityForResult(intent, VIDEOMESSAGE_PICKER_RESULT);

            }

        } catch (final Exception e) {
            Toast.makeText(
                    getActivity().getApplicationContext(),
                    R.string.photoPickerNotFoundText,
                    Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Any failure to start a recorder, including no app for the action, shows the not-found toast.
     */
    protected void doTakeVoiceMessage() {
        try {
            final Intent intent = new Intent(
                    MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VOICEMSGDURATION);
            startActivityForResult(intent, VOICEMESSAGE_PICKER_RESULT);
        } catch (final Exception e) {
            Toast.makeText(
                    getActivity().getApplicationContext(),
                    R.string.photoPickerNotFoundText,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a contact card as message text from the phone row whose _ID is urls. It takes the
     * first display name and number of the matched rows, the last non-empty e-mail of the first
     * contact that has one, and the first contact's formatted postal address. The text replaces
     * the input field, which is then hidden, and MEDIA_TYPE becomes "vcard" so sendMessage sends
     * it. With no display name nothing is attached, and any exception ends the method without
     * changes.
     */
    public void attachVCARD(String urls) {
        String phonenum = "";
        String dispmess = "";
        String email = "";
        String postalad = "";
        ArrayList<String> contidtemp = new ArrayList<String>();
        int phoneNoIndex = 0, emailIndex, displaynameIndex;

        try {
            Cursor cursor = getActivity().getApplicationContext()
                    .getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone._ID
                                    + " = ? ", new String[]{urls}, null);

            displaynameIndex = cursor
                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            phoneNoIndex = cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

            int cidIdx = cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

            if (cursor.moveToFirst()) {
                int cursorcnt = cursor.getCount();

                for (int outercount = 0; outercount < cursorcnt; outercount++) {

                    // Keeps each row's contact id so e-mail and address can be looked up per
                    // contact.
                    contidtemp.add(cursor.getString(cidIdx));

                    if (dispmess.equalsIgnoreCase("")) {
                        dispmess = cursor.getString(displaynameIndex);
                    }

                    if (phonenum.equalsIgnoreCase("")) {

                        phonenum = cursor.getString(phoneNoIndex);
                    }

                    cursor.moveToNext();
                }

            }

            int timea = contidtemp.size();

            for (int emcnt = 0; emcnt < timea; emcnt++) {
                Cursor ecursor = getActivity()
                        .getApplicationContext()
                        .getContentResolver()
                        .query(ContactsContract.Data.CONTENT_URI,
                                new String[]{ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE},
                                ContactsContract.Data.MIMETYPE
                                        + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'"
                                        + " and " + ContactsContract.CommonDataKinds.Email.CONTACT_ID
                                        + " = '"
                                        + contidtemp.get(emcnt)
                                        + "'",
                                null,
                                null
                        );
                emailIndex = ecursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                // Within one contact, a later non-empty address overwrites an earlier one.
                if (ecursor.moveToFirst()) {
                    int cursorcnt = ecursor.getCount();

                    for (int outercount = 0; outercount < cursorcnt; outercount++) {
                        String emailtempnum = ecursor
                                .getString(emailIndex);
                        if (!emailtempnum.equalsIgnoreCase("")) {
                            email = emailtempnum;
                        }

                        ecursor.moveToNext();
                    }

                }
                // Stops at the first contact that yielded an e-mail address.
                if (!email.equalsIgnoreCase("")) {
                    break; // break out of email location loop
                }
            }

            int tidf = contidtemp.size();

            for (int emcnt = 0; emcnt < tidf; emcnt++) {
                cursor = getActivity()
                        .getApplicationContext()
                        .getContentResolver()
                        .query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                                null,
                            ContactsContract.Data.CONTACT_ID + " = '"
                                    + contidtemp.get(emcnt)
                                    + "'", null,
                                null);

                int postaladIdx = cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);

                // Only the first postal row of each contact is read. The loop stops at the first
                // contact where that row gives a non-empty address.
                if (cursor.moveToFirst()) {
                    postalad = cursor.getString(postaladIdx);
                }

                if (!postalad.equalsIgnoreCase("")) {
                    break; // break out of postal address location loop
                }
            }

            cursor.close();

            // These fields hold single values, so this mostly removes spaces. Example: "555 0100"
            // becomes "5550100".
            phonenum = removduplicates(phonenum);
            email = removduplicates(email);

            if (!dispmess.equalsIgnoreCase("")) {
                // Joins the parts in the fixed order name, phone, e-mail, address, with the same
                // marker string before each labeled part after the name.
                final String vcardmessage = "Contact VCARD: " + dispmess
                        + "v12tana12vPhone:" + phonenum + "v12tana12vEmail:"
                        + email + "v12tana12vAddress:" + postalad;

                mImageAttach.getImageView().setImageResource(
                        R.drawable.tanacontacticon);
                mImageAttach.setVisibility(View.VISIBLE);

                isMedia = true;
                MEDIA_TYPE = "vcard";
                MEDIA_URI = null;

                mInputField.setText(vcardmessage);
                mInputField.setVisibility(View.GONE);
            }

        } catch (Exception e1) {
        }

    }

    /**
     * Splits on commas, keeps the first copy of each item in order, and joins them back. Every
     * space is removed, including spaces inside items. Example: "a,b,a" gives the set [a, b],
     * whose text "[a, b]" loses its brackets and spaces to become "a,b".
     */
    public String removduplicates(String temp) {

        Set<String> items = new LinkedHashSet<String>(Arrays.asList(temp
                .split(",")));
        return items.toString().replaceAll("(^\\[|\\]$)", "").replace(" ", "");
    }

    /**
     * Asks for confirmation, then clears the attachment state. Vcard and location attachments also
     * empty the input field and make it visible again, since attachVCARD hides it after filling
     * it.
     */
    private void removeattachment() {

        new MaterialDialog.Builder(getActivity())
                .content("Remove Attachment ?")
                .positiveText("Yes")
                .negativeText("No")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        // views may only be changed on the UI thread
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    if (MEDIA_TYPE
                                            .equalsIgnoreCase("vcard")
                                            || MEDIA_TYPE
                                            .equalsIgnoreCase("location")) {

                                        mInputField.setText("");
                                        mInputField
                                                .setVisibility(View.VISIBLE);
                                    }
                                    isMedia = false;
                                    MEDIA_TYPE = null;
                                    MEDIA_URI = null;
                                    mImageAttach.setVisibility(View.GONE);
                                } catch (Exception e) {
                                }

                            }
                        });
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                    }
                })
                .show();

    }

    /**
     * Returns "lat,lon" and marks a location attachment, or null when no location permission is
     * granted or no fix exists. Coordinates from onLocationChanged take precedence over the
     * provider's last known fix. It is called from the attach menu on the UI thread and from the
     * send on the sender thread.
     */
    private String retrieveCurrentLocation() {

        Location location;
        String concatenatedlatlon = null;

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            location = locationManager
                    .getLastKnownLocation(provider);

            Double lat, lon;
            lat = 0.0;
            lon = 0.0;

            if (currentlat != null && currentlon != null
                    && !Double.isNaN(currentlat) && !Double.isNaN(currentlon)) {
                lat = currentlat;
                lon = currentlon;
            } else if (location != null) {
                lat = location.getLatitude();
                lon = location.getLongitude();
            }

            // 0.0 is also the starting value, so this catches the case where neither source gave a
            // fix. A latitude of exactly 0.0 is treated the same way.
            if (!Double.isNaN(lat) && lat != 0.0) {

                // The send calls this on the sender thread, and views may only be changed on the
                // UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mImageAttach.getImageView().setImageResource(R.drawable.tanalocationicon);
                        mImageAttach.setVisibility(View.VISIBLE);
                    }
                });
                isMedia = true;

                MEDIA_TYPE = "location";
                MEDIA_URI = null;
                // Example: lat 48.2 and lon 16.37 give "48.2,16.37". Negative values add only a
                // minus sign, so the result has exactly one comma.
                concatenatedlatlon = String.valueOf(lat).concat(",")
                        .concat(String.valueOf(lon));
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        new MaterialDialog.Builder(getActivity())
                                .content("Location Service currently unavailable. Please try again later")
                                .positiveText("Ok")
                                .show();
                    }
                });
            }
        }
        return concatenatedlatlon;
    }

    /**
     * Picks the best provider for default criteria, counting disabled providers too since the
     * second argument is false. With a granted permission it registers this fragment for updates
     * with a minimum time of 30000 ms and a minimum distance of 5 meters.
     */
    private void initialiselocationservice() {

        locationManager = (LocationManager) getActivity().getSystemService(
                Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        provider = locationManager.getBestProvider(criteria, false);

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Location location = locationManager
                    .getLastKnownLocation(provider);
            locationManager.requestLocationUpdates(provider, FASTEST_INTERVAL,
                    5, this);
        }

    }

    /**
     * Keeps only the newest coordinates for retrieveCurrentLocation to read.
     */
    @Override
    public void onLocationChanged(Location location) {

        currentlat = location.getLatitude();
        currentlon = location.getLongitude();
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Reads every group row, in name order, into maps with "groupid" and "groupname". Returns an
     * empty list when there are no rows.
     */
    public ArrayList<HashMap<String, String>> getcontactgroups() {

        ArrayList<HashMap<String, String>> grouptem = new ArrayList<HashMap<String, String>>();

        String groupid, groupname;
        Cursor vj = getActivity()
                .getContentResolver()
                .query(AggregatorContentProvider.GROUPS_CONTENT_URI, null,
                        null, null, "name" + " ASC");
        if (vj.moveToFirst()) {
            do {
                groupid = vj.getString(vj
                        .getColumnIndex("_id"));
                groupname = vj.getString(vj
                        .getColumnIndex("name"));

                HashMap<String, String> groupmap = new HashMap<String, String>();
                try {
                    groupmap.put("groupid", groupid);
                } catch (Exception e) {
                    groupmap.put("groupid", "");
                }
                try {
                    groupmap.put("groupname", groupname);
                } catch (Exception e) {
                    groupmap.put("groupname", "");
                }

                grouptem.add(groupmap);
            } while (vj.moveToNext());
        }
        try {
            vj.close();
        } catch (Exception e) {
        }

        return grouptem;
    }

    /**
     * Collects the members of the named group that can receive chat, joined by commas, or returns
     * null when none qualify. Members are read from the group-members provider by exact group
     * name.
     */
    public String retrievegroupnum(String groupname) {

        String addresstemp, groupdnum = null;

        Cursor vj = getActivity()
                .getContentResolver()
                .query(AggregatorContentProvider.GROUPMEMBERS_CONTENT_URI,
                        new String[]{"membername"},
                        "groupname = ?",
                        new String[]{groupname}, null);
        if (vj.moveToFirst()) {

            do {
                addresstemp = vj
                        .getString(vj
                                .getColumnIndex("membername"));

                EmailValidator et = new EmailValidator();

                // skip e-mail addresses and plain phone numbers
                if (!et.validate(addresstemp)) {

                    // Members containing "@taname" are kept, whatever else they contain.
                    if (addresstemp.contains("@taname")) {
                        if (TextUtils.isEmpty(groupdnum)) {
                            groupdnum = addresstemp;
                        } else {
                            groupdnum = groupdnum.concat(",").concat(
                                    addresstemp);
                        }

                    } else {

                        // Other members are kept only if they are not a pure number after dropping
                        // "+", "-", "(" and ")". Example: "555-0100" becomes "5550100" and is
                        // skipped.
                        if (!TextUtils.isDigitsOnly(addresstemp.replace("+", "")
                                .replace("-", "").replace("(", "")
                                .replace(")", ""))) {
                            if (TextUtils.isEmpty(groupdnum)) {
                                groupdnum = addresstemp;
                            } else {
                                groupdnum = groupdnum.concat(",").concat(
                                        addresstemp);
                            }
                        }

                    }

                }

            } while (vj.moveToNext());

        }

        try {
            vj.close();
        } catch (Exception e) {
        }

        // Drops the suffix, then duplicates. Example: "u1@taname,u2,u1@taname" becomes "u1,u2,u1"
        // and then "u1,u2".
        if (!TextUtils.isEmpty(groupdnum)) {
            groupdnum = groupdnum.replace("@taname", "");
            groupdnum = removduplicates(groupdnum);
        }
        return groupdnum;
    }

    /**
     * Parses with an empty region, so libphonenumber accepts only international numbers with a
     * leading plus. Others throw, are logged, and give false. A valid number passes when its type
     * name contains MOBILE, PERSONAL, FIXED, UNKNOWN or VOIP. That covers FIXED_LINE_OR_MOBILE and
     * PERSONAL_NUMBER but not TOLL_FREE or PREMIUM_RATE.
     */
    public boolean checkifvalidnumber(String phonenumber) {
        boolean verifynum = false;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            Phonenumber.PhoneNumber numtemp = phoneUtil.parse(phonenumber, "");
            if (phoneUtil.isValidNumber(numtemp)) {
                PhoneNumberUtil.PhoneNumberType numbertype = phoneUtil.getNumberType(numtemp);
                if (numbertype.name().contains("MOBILE")
                        || numbertype.name().contains("PERSONAL")
                        || numbertype.name().contains("FIXED")
                        || numbertype.name().contains("UNKNOWN")
                        || numbertype.name().contains("VOIP")) {
                    verifynum = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return verifynum;
    }

}
