/*
 * Builds the screen for writing a new chat message to one or more recipients, with an optional
 * attachment: a photo, cropped image, video, voice clip, file, contact card or location. Each
 * message is stored through ChatsLibrarian and then announced by broadcast. Recipients come from a
 * token autocomplete field, whose suggestions are rows of the aggregator contact list loaded
 * through a CursorLoader and filtered by runQuery. Attachment state lives in isMedia, MEDIA_TYPE
 * and MEDIA_URI; the activity-result handlers, processintent, retrieveCurrentLocation and
 * removeattachment write it, and sendMessage reads it. Sending and prefilling from the launching
 * intent run as jobs on a private looper thread, which post view changes back through a UI-thread
 * handler.
 */
package com.drasarex.messenger.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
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
import android.provider.ContactsContract.CommonDataKinds.Phone;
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
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ipaulpro.afilechooser.FileChooserActivity;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.poliveira.apps.imagewindow.ImageWindow;
import com.squareup.picasso.Picasso;
import com.drasarex.messenger.helpers.ChatsLibrarian;
import com.drasarex.smiley.Tana_smileyActivity;
import com.drasarex.smiley.Tana_smileyprocessor;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.aggregator.database.AggregatorTableValues;
import com.drasarex.tana.camera.TanaCamera;
import com.drasarex.tana.loaders.AsyncTANAContactImageLoader;
import com.drasarex.tana.tokenautocomplete.ContactsCompletionView;
import com.drasarex.tana.tokenautocomplete.TokenAutoCompleteQuickChatAdapter;
import com.drasarex.tana.tokenautocomplete.TokenContact;
import com.drasarex.tana.ui.TanaGlobalSettings;
import com.drasarex.tanatrial.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Fragment for composing a new chat message to one or more recipients.
 */
public class chatcompose_fragment  extends Fragment  implements
	LocationListener ,FilterQueryProvider , LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Worker looper thread started in onCreateView; jobs posted to its handler run one at a time
     * off the UI thread, so content provider queries and message storing do not block the screen.
     */
    private BackgroundChatSender mBackgroundChatSender;
    
    /**
     * The textbox used for editing the content of a chat message.
     */
    private EditText mInputField;
    
    /**
     * Used to communicate between the Main UI Thread and the Chat Sender Task.
     */
    private Handler mChatSenderHandler;
    
    /**
     * Preview of the current attachment, with a close button to remove it.
     */
    private ImageWindow mImageAttach;

    private Handler mHandler = new Handler();

    private static final int MILLISECONDS_PER_SECOND = 1000;

	/**
	 * 30 seconds in milliseconds (30 * 1000 = 30000), passed to initialiselocationservice as the
	 * minimum time between location updates.
	 */
	private static final long FASTEST_INTERVAL = 30 * MILLISECONDS_PER_SECOND;

	private static final int FASTEST_INTERVAL_IN_SECONDS = 30;
    
    /**
     * storedDefaultCountryCodePreference is read in onCreateView and again in onResume; while it
     * is empty, the send button shows the default-country dialog instead of sending.
     */
    String  storedDefaultCountryCodePreference,usern,passw ;
    SharedPreferences mSettings;
    /**
     * intentaddresses holds comma-separated recipients taken from the launching intent. intentlat
     * and intentlon hold the coordinates of a forwarded location message, which sendMessage sends
     * instead of the device position when they are set.
     */
    String intentaddresses,intentlat,intentlon;
    /**
     * Output buffer of getnoSmiledText: after that call it holds the message with each recognised
     * smiley image turned back into its text code, and sendMessage reads the text from here.
     */
    SpannableStringBuilder resulta=new SpannableStringBuilder();
    
    /**
     * Latest coordinates from onLocationChanged, kept as strings; retrieveCurrentLocation uses
     * them before falling back to the provider's last known location.
     */
    String currentlat,currentlon;
    
    /**
     * Set true once processintent's job has run, so onResume applies the intent extras only once,
     * even though it runs on every return to this screen.
     */
    private boolean intentsadded=false;
    
    /**
     * Attachment state: MEDIA_URI is the content or file URI of the attached item, and is null for
     * contact cards and locations. MEDIA_PATH is its file path where one could be looked up.
     * MEDIA_TYPE is "media", "vcard" or "location", and selects how sendMessage stores the
     * message.
     */
    private Uri MEDIA_URI;
    private String MEDIA_PATH,MEDIA_TYPE;
    
    
    String dialog_message,dialog_title;
    
    /*
     * Location Manager for Location Services
     */
    private LocationManager locationManager;
	private String provider;

	/*
	 * Request codes
	 */
	private static final int SMILEY_PICKER_RESULT=1014;
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells results apart only by
	 * these values, so each must stay distinct.
	 */
	private static final int SENDPHOTO_PICKER_RESULT = 5267;
	private static final int SENDPHOTO_PICKER_RESULT_KITKAT = 9267;
	private static final int TAKEPHOTO_PICKER_RESULT = 6743;
	private static final int FILE_PICKER_RESULT = 7431;
	
	private static final int VIDEOFRONTMESSAGE_PICKER_RESULT = 7567;
	private static final int VIDEOMESSAGE_PICKER_RESULT = 9843;
	private static final int VOICEMESSAGE_PICKER_RESULT = 3141;
	
	private static final int CROP_WITH_DATA=3452;
	
	private static final int CHATCONTACT_PICKER_RESULT = 424;
	private static final int CONTACT_VCARD_PICKER_RESULT = 2431;
	
	
	/**
	 * Time limits in seconds for video and voice messages.
	 */
	private static final int VIDEOMSGDURATION = 60;
	/**
	 * Passed as EXTRA_DURATION_LIMIT, which is counted in seconds, so recordings are capped at one
	 * minute.
	 */
	private static final int VOICEMSGDURATION = 60;
	/**
	 * Value of the front-camera video preference. Only the text "no" (in any case) makes
	 * doTakeVideoMessage use the system video recorder; an empty or any other value allows the
	 * app's own camera activity.
	 */
	private String HasFrontCamera;
	
	private static final String CROPPED_IMAGE_NAME="CropImage.jpeg";
	/**
	 * Output file the crop activity is told to write; the CROP_WITH_DATA branch attaches this
	 * file.
	 */
	private Uri mDestinationUri;
	// File the camera writes a taken photo to
	private Uri mPhotoUri;
    
	/**
	 * True while an attachment is set; sendMessage stores a plain chat only when this is false.
	 */
	boolean isMedia=false;
	

	/**
	 * Recipient token field, found in onCreateView and configured in onActivityCreated, which the
	 * fragment lifecycle calls afterwards.
	 */
	ContactsCompletionView toText;
	
	/**
	 * Loader id, also checked in the loader callbacks to route their cursor to the autocomplete
	 * adapter.
	 */
	private static final int AUTOCOMPLETELIST_LOADER = 68254023;
	/**
	 * Last cursor opened by runQuery; onDestroy closes it.
	 */
	private Cursor mChatsContactsListCursor;
	private TokenAutoCompleteQuickChatAdapter mChatsContactsAdapter;
	/**
	 * Message text prepared by processintent for the input field, with smiley codes already turned
	 * into images.
	 */
	Spanned smileymessage;
	
	private AsyncTANAContactImageLoader mAsyncTANAAutoCompleteTokenImageLoader;
	
	/**
	 * Built once when the class loads; the static block below sets its fixed component and action.
	 */
	private static final Intent SERVICE_INTENT = new Intent();
    static
    {
        SERVICE_INTENT.setComponent(new ComponentName("com.drasarex.tanatrial", "com.drasarex.tana.aggregator.service.AggregatorManagementService"));
        SERVICE_INTENT.setAction("com.drasarex.tana.aggregator.aggregatormanagement.START");
    }
	
	/**
	 * Shows the dialog for the given id. Only id 3, the default-country prompt, is handled, and
	 * any other id does nothing. Its positive button opens the global settings screen, and
	 * onResume rereads the country when the user comes back.
	 */
	protected void myDialog(int id)
	{
		switch (id) {
		
			case 3:
			new MaterialDialog.Builder(getActivity())
	
			.contentColorRes(R.color.primarytext)
			.content(
			"Please select your default country. In future you can change this setting in the options menu -> settings section"
					)
			.positiveText("Go to Settings")
			.negativeText("Cancel")
			.titleColorRes(R.color.primarycolor)
			.title("Set Default Country")
			.callback(new MaterialDialog.ButtonCallback() {
			    @Override public void onPositive(MaterialDialog dialog)
			    {
			    	Intent showContent = new Intent(getActivity(), TanaGlobalSettings.class);
		            startActivity(showContent);
			    }
			@Override public void onNegative(MaterialDialog dialog)
			    {
		
			}
			}).show();
			break;
		default:
			break;
		
		}
	
	}

    /**
     * Closes the last runQuery cursor and stops location updates. If no filter ever ran, the
     * cursor is still null and the resulting exception is swallowed. removeUpdates is reached only
     * with a location permission granted, the same check under which initialiselocationservice
     * registered for updates.
     */
    @Override public void onDestroy()
    {
    	super.onDestroy();
        try { mChatsContactsListCursor.close(); } 
        catch (Exception e) {}
        
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
			locationManager.removeUpdates(this);
		}
        
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // Preferences are read again because the settings screen opened from the country dialog
        // may have changed them while this screen was paused.
        HasFrontCamera = mSettings.getString("tana_frontcameravideo", "");
        storedDefaultCountryCodePreference = mSettings.getString("DefaultCountry", "");

		Log.d("quick chat", "onresume");

		// Extras come from the activity's launching intent: actiontype ("reply", "forward" or
		// "resend"), the id of a stored message and an address. processintent queues the actual
		// work on the worker thread, and any exception here is swallowed.
		Bundle extras = getActivity().getIntent().getExtras();
		if(extras!=null)
		{
			try {
				if(!intentsadded){
				String actiontype = extras.getString("actiontype");
				String id= extras.getString("id");
				String address=extras.getString("address");
				processintent(id,address,actiontype);}
				
			} catch (Exception e) {}

		}
    }
    
    @Override  
    public void onStop() {
        super.onStop();  // Always call the superclass
    }
    
    @Override  public void onStart() {
        super.onStart();  // Always call the superclass method first
    }
    
    @Override public void onPause()
    {
        super.onPause();
    }

    
    /**
     * Runs after onCreateView, so toText is already found. The adapter filters through runQuery on
     * this fragment, and suggestions start after 4 typed characters. Duplicate tokens are refused,
     * and tapping a token deletes it. The loader supplies the first, unfiltered list.
     */
    @Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAsyncTANAAutoCompleteTokenImageLoader = new AsyncTANAContactImageLoader(getActivity(), getResources().getDrawable(R.drawable.picture_blank_square));
		mChatsContactsAdapter = new TokenAutoCompleteQuickChatAdapter(getActivity(), null, mAsyncTANAAutoCompleteTokenImageLoader, R.layout.contact_item, new String[] {"name"}, new int[] {R.id.ContactName});
		mChatsContactsAdapter.setFilterQueryProvider(this);
		toText.setThreshold(4);
		toText.allowDuplicates(false);
		toText.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        toText.setAdapter(mChatsContactsAdapter);
		getLoaderManager().initLoader(AUTOCOMPLETELIST_LOADER,null,this);
		
	}

    /**
     * Inflates the layout and wires up the views. With no container it returns null at once, and
     * none of the fields set below are initialised.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	
    	setHasOptionsMenu(true);
    	
    	LinearLayout theLayout = container == null ? null :
            (LinearLayout) inflater.inflate(R.layout.chatcompose, container, false);
    	if (theLayout == null)
    	{
    		return null;
    	}
 
    	// The crop output goes to one fixed file under the app folder on external storage, so each
    	// crop overwrites the previous one.
    	mDestinationUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath(), "TanaMe".concat("/").concat(CROPPED_IMAGE_NAME)));
		
	    // Registers for location updates now, so a position is usually known by the time the user
	    // attaches a location.
	    initialiselocationservice();
		
		TextView mDialog_title = (TextView)theLayout.findViewById(R.id.dialog_title);
		
		mDialog_title.setText("New Chat");
		
    	mChatsContactsListCursor = null;
        // UI-thread handler, created here on the main thread. Despite the shared name it is
        // separate from BackgroundChatSender.mChatSenderHandler, the worker's handler; worker jobs
        // post their view changes back through this one.
        mChatSenderHandler = new Handler();
        mBackgroundChatSender = new BackgroundChatSender();
        mBackgroundChatSender.start();
        // The worker's handler is only assigned inside its run(), so this loop yields until it
        // exists. processintent and sendMessage post to it and would throw on null.
        while (mBackgroundChatSender.mChatSenderHandler == null) {
            Thread.yield();
        }
        
        mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        
    	HasFrontCamera = mSettings.getString("tana_frontcameravideo", "");
        
        storedDefaultCountryCodePreference = mSettings.getString("DefaultCountry", "");

        usern = mSettings.getString("username", "");
		passw = mSettings.getString("password", "");


      
        // Handle the input field and buttons...
        mInputField = (EditText)theLayout.findViewById(R.id.editText2);

        
        mImageAttach = (ImageWindow)theLayout.findViewById(R.id.imagefile1);
        
        mInputField.requestFocus();
        
        toText= (ContactsCompletionView)theLayout.findViewById(R.id.MultiAutoCompleteTextView1);
        
        ImageView sendButton = (ImageView)theLayout.findViewById(R.id.button2);
        // Sending needs a stored default country; without one, the country dialog is shown and
        // nothing is sent.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v)
            {
            	if (!storedDefaultCountryCodePreference.equalsIgnoreCase(""))
            	{
    	        	sendMessage(mInputField.getText());
            	}
            	else
            	{
    	        	myDialog(3);
            	}
            }
        });
        
        // The preview's close button asks for confirmation before the attachment is dropped.
        mImageAttach.setOnCloseListener(new ImageWindow.OnCloseListener() {

			@Override
			public void onCloseClick(View v) {
				removeattachment();
				
			}
		});
        
        ImageView b_smiley=(ImageView)theLayout.findViewById(R.id.imageView1);
        b_smiley.setOnClickListener(new View.OnClickListener() {
        	
            @Override
			public void onClick(View v)
            {
            	startSmileyActivity();
            }
        });
        
        ImageView attachButton= (ImageView)theLayout.findViewById(R.id.attach);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v)
            {
            		attachcomposechoice();
            }
        });
 
        return theLayout;
    }
    
    /**
     * Routes each returned result by its request code. Each attaching branch sets isMedia,
     * MEDIA_TYPE and MEDIA_URI and shows the preview, so sendMessage sees one consistent
     * attachment, and a new attachment overwrites the previous one.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Make sure the request was successful
    	
    	Activity ctx = getActivity();
        
        // Cancelled or data-less results are dropped, so an attachment is never half-set; a taken
        // photo comes without data, in the file given to the camera.
        if (resultCode == Activity.RESULT_OK && (data != null || reqCode == TAKEPHOTO_PICKER_RESULT)) {
            // Deal with which request has made it here
        	
        	if (reqCode == SMILEY_PICKER_RESULT) {
 	           // The smiley picker returns a drawable resource id in the "smiley" int extra.
 	           EditText smileymsg = (EditText) getView().findViewById(R.id.editText2);
 	           Bundle extras = data.getExtras();
	           if (extras != null) {
	        	   final Integer smiley = extras.getInt("smiley");
	        	   Spanned st = smileymsg.getText();
					SpannableStringBuilder result = new SpannableStringBuilder();
					Html.ImageGetter imageGetter = new Html.ImageGetter() {
		
					@Override
					public Drawable getDrawable(String source) {
					    Drawable d = getResources().getDrawable(smiley);
					    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					    return d;
					}
					};
		
					// Html.fromHtml turns the img tag into an ImageSpan. The ImageGetter ignores
					// the src text and returns the picked drawable, with bounds set to its
					// intrinsic size so the span has a width and height.
					Spanned cs = Html.fromHtml("<img src='"+this.getResources().getDrawable(smiley)+"'/>", imageGetter, null);
					result.append(st);
					
					
					// Appends when the field is empty or the caret is at the end, and otherwise
					// inserts at the caret. For example, with "hi there" and the caret at 2, the
					// smiley lands between "hi" and " there". Either way, the caret then moves to
					// the end.
					if(result.length()==0 || smileymsg.getSelectionStart() == smileymsg.length())
						{
					    result.append(cs);
					    }
					else
						{
					    result.insert(smileymsg.getSelectionStart(), cs);
					    }
					
					smileymsg.setText(result );
					smileymsg.setSelection(smileymsg.length());
				
	           }
 	        } 
        	
        	else if (reqCode == CROP_WITH_DATA) {
			    // get the returned data
			    Uri resultUri=data.getData();
			            
			    // The crop activity was given mDestinationUri as its output, so that file becomes
			    // the attachment. MEDIA_TYPE keeps the "media" value set when the photo was
			    // picked.
			    if(resultUri!=null)
			    {
			    	mImageAttach.getImageView().setImageURI(resultUri);
				    	mImageAttach.setVisibility(View.VISIBLE);
				    	isMedia=true;
			    	MEDIA_PATH = mDestinationUri.getPath();
				    MEDIA_URI = mDestinationUri;
			    }
			} 
        	
        	else if (reqCode == SENDPHOTO_PICKER_RESULT) {
				    mImageAttach.getImageView().setImageURI(data.getData());
				    isMedia = true;
					MEDIA_TYPE="media";
					MEDIA_URI = data.getData();
		            mImageAttach.setVisibility(View.VISIBLE);
		            
		            final Uri imageUri = data.getData();
		            // A content URI is resolved to a file path through the media DATA column. A
		            // null cursor means no provider answered the query, as with a file URI, so the
		            // URI's own path is used instead.
		            Cursor c1 = getActivity().getContentResolver().query(imageUri, null, null, null, null);
		            if (c1 == null)
		            {
		            	MEDIA_PATH = imageUri.getPath();
		            }
		            else
		            {
				         c1.moveToFirst();
				         int idx = c1.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				         MEDIA_PATH = c1.getString(idx);
				         c1.close();
		            }
		        
	    	        mImageAttach.getImageView().setImageURI(data.getData());
			        mImageAttach.setVisibility(View.VISIBLE);
			        // Crop is offered after the picked image is already attached. If no crop
			        // activity exists, doCrop does nothing and the uncropped image stays attached.
			        doCrop(imageUri);
	 	        
			}
        	else if (reqCode == SENDPHOTO_PICKER_RESULT_KITKAT) {
				    mImageAttach.getImageView().setImageURI(data.getData());
				    isMedia = true;
					MEDIA_TYPE="media";
					MEDIA_URI = data.getData();
		            mImageAttach.setVisibility(View.VISIBLE);
		            
		            final Uri imageUri = data.getData();
		            
		            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){

		                // Only read and write grants that came with the result can be made
		                // persistable, so all other flags are masked off.
		                final int takeFlags = data.getFlags()
		                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
		                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		                getActivity().getContentResolver().takePersistableUriPermission(imageUri, takeFlags);
					// A picked document id has the form type:number, for example "image:123",
					// which gives media row id "123". That id is looked up in the internal or
					// external image table, depending on whether external storage is mounted.
					String wholeID = data.getData().getLastPathSegment();

					// Split at colon, use second item in the array; an id without one (downloads and
					// other providers) names no media store row
					      String id = wholeID.contains(":") ? wholeID.split(":")[1] : "";

					      String[] imageColumns = { MediaStore.Images.Media.DATA };
					      String imageOrderBy = null;

					      Uri uri=null;
					        String state = Environment.getExternalStorageState();
						    if(!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
						      uri =  MediaStore.Images.Media.INTERNAL_CONTENT_URI;
						    else
						      uri =  MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

						    Cursor imageCursor = getActivity().getContentResolver().
						                         query(uri, imageColumns,MediaStore.Images.ImageColumns._ID + "=?", new String[] { id }, imageOrderBy);

					      // MEDIA_PATH is only set when a media row matches; otherwise it keeps
					      // its earlier value.
					      if (imageCursor.moveToFirst()) {
					            MEDIA_PATH = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
					          }
					      imageCursor.close();
			            }
		        
				        doCrop(imageUri);
	 	        
			}
        	else if (reqCode == TAKEPHOTO_PICKER_RESULT)
     		{
     			// Falls back to mPhotoUri, the file doTakePhoto asked the camera to write, when
     			// the result carries no data URI.
     			Uri selectedImage = data == null || data.getData() == null ? mPhotoUri : data.getData();

     			if (selectedImage != null)
     			{
     				String[] filePathColumn = {MediaStore.Images.Media.DATA,MediaStore.Images.Media.MIME_TYPE};
     				Cursor cursor = getActivity().getApplicationContext().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
     				// The camera's own file has no provider to answer the query
     				if (cursor != null) {
     				cursor.moveToFirst();
     				int loccolumnIndex = cursor.getColumnIndex(filePathColumn[0]);
     				String imgDecodeableString = cursor.getString(loccolumnIndex);
     				int mimecolumnIndex = cursor.getColumnIndex(filePathColumn[1]);
     				String imgMimeType = cursor.getString(mimecolumnIndex);
     				cursor.close();
     				}
     				mImageAttach.getImageView().setImageURI(selectedImage);
     				isMedia = true;
     				MEDIA_TYPE="media";
     				MEDIA_URI = selectedImage;
     	            mImageAttach.setVisibility(View.VISIBLE);
     			}
     			
     		}
     		else if (reqCode == VOICEMESSAGE_PICKER_RESULT) 
     		{
     			// Voice clips are attached by URI. The Images column names used here are the
     			// shared DATA and MIME_TYPE media column names, which the audio and video tables
     			// have as well.
     			Uri selectedVoice = data.getData();

     			if (selectedVoice != null)
     			{
     				String[] filePathColumn = {MediaStore.Images.Media.DATA,MediaStore.Images.Media.MIME_TYPE};
     				Cursor cursor = getActivity().getApplicationContext().getContentResolver().query(selectedVoice, filePathColumn, null, null, null);
     				cursor.moveToFirst();
     				int loccolumnIndex = cursor.getColumnIndex(filePathColumn[0]);
     				String backuplocalimage = cursor.getString(loccolumnIndex);
     				int mimecolumnIndex = cursor.getColumnIndex(filePathColumn[1]);
     				String imgMimeType = cursor.getString(mimecolumnIndex);
     				cursor.close();
     				mImageAttach.getImageView().setImageURI(selectedVoice);
     				isMedia = true;
     				MEDIA_TYPE="media";
     				MEDIA_URI = selectedVoice;
     	            mImageAttach.setVisibility(View.VISIBLE);
     			}
     			
     		}
     		else if (reqCode == VIDEOMESSAGE_PICKER_RESULT) 
     		{
     			Uri selectedVideo = data.getData();

     			if (selectedVideo != null)
     			{
     				String[] filePathColumn = {MediaStore.Images.Media.DATA,MediaStore.Images.Media.MIME_TYPE};
     				Cursor cursor = getActivity().getApplicationContext().getContentResolver().query(selectedVideo, filePathColumn, null, null, null);
     				cursor.moveToFirst();
     				int loccolumnIndex = cursor.getColumnIndex(filePathColumn[0]);
     				String backuplocalimage = cursor.getString(loccolumnIndex);
     				int mimecolumnIndex = cursor.getColumnIndex(filePathColumn[1]);
     				String imgMimeType = cursor.getString(mimecolumnIndex);
     				cursor.close();
     				mImageAttach.getImageView().setImageURI(selectedVideo);
     				isMedia = true;
     				MEDIA_TYPE="media";
     				MEDIA_URI = selectedVideo;
     	            mImageAttach.setVisibility(View.VISIBLE);
     			}
     			
     		}
     		else if (reqCode == VIDEOFRONTMESSAGE_PICKER_RESULT)
     		{
     			// The app's own camera activity returns a file path in the "tanafile" extra rather
     			// than a data URI, so the path is wrapped as a file URI.
     			Bundle extras = data.getExtras();
 				if (extras != null)
 				{
         			String fileUri = extras.getString("tanafile");
         			String mimetype = extras.getString("tanafilemime");
 	
         			Uri selectedVideo = Uri.fromFile(new File(fileUri));

         			if (selectedVideo != null)
         			{
         				try {
         					// A micro thumbnail of the video becomes the preview. If making it
         					// throws, the generic video icon is shown instead, and the video is
         					// attached either way.
         					Bitmap vidthumbnail = ThumbnailUtils.createVideoThumbnail(selectedVideo.toString(), MediaStore.Images.Thumbnails.MICRO_KIND);
             				Drawable vid = new BitmapDrawable(getActivity().getResources(),vidthumbnail);
         					mImageAttach.getImageView().setImageDrawable(vid);
         				} catch (Exception e){
         					mImageAttach.getImageView().setImageResource(R.drawable.tanavideoicon);}
         				isMedia = true;
         				MEDIA_TYPE="media";
         				MEDIA_URI = selectedVideo;
         	            mImageAttach.setVisibility(View.VISIBLE);
         			}
 				}
     			
     		}
     		else if (reqCode == CONTACT_VCARD_PICKER_RESULT)
     		{
     			Cursor cursor = null;
     			try
     			{
     				// The picked row comes from the phone-number table, so the URI's last segment
     				// is that row's id, which attachVCARD looks up by Phone._ID. Any failure is
     				// swallowed, and then no card is attached.
     				Uri result = data.getData();
     				// get the contact id from the Uri
     				String lastPathSegment = result.getLastPathSegment();
     				attachVCARD(lastPathSegment);
     			}
     			catch (Exception e1)
     			{
     			}
     			finally
     			{
     				if (cursor != null)
     				{
     					cursor.close();
     				}
     			}

     			
     		}
     		else if (reqCode == FILE_PICKER_RESULT) 
     		{
     			Uri selectedAttach = data.getData();

     			if (selectedAttach != null)
     			{
     				// A generic file has no preview, so the attachment icon is set as the view's
     				// background.
     				mImageAttach.getImageView().setBackgroundResource(R.drawable.tanaattachmenticon);
     				isMedia = true;
     				MEDIA_TYPE="media";
     				MEDIA_URI = selectedAttach;
     	            mImageAttach.setVisibility(View.VISIBLE);
     			}
     			
     		}
     		
     	    else if (reqCode==CHATCONTACT_PICKER_RESULT)
     	    {
     	    	try{
				Bundle extras = data.getExtras();
				if (extras != null)
				{
					// The chat contact picker returns an address and a name, which become one
					// recipient token.
					final String tokennum = extras.getString("address");
					final String tokenname = extras.getString("name");
					TokenContact tc = new TokenContact(tokenname,tokennum,null,null);
					
					ContactsCompletionView numberEditText= (ContactsCompletionView)getView().findViewById(R.id.MultiAutoCompleteTextView1);
					numberEditText.addObject(tc);		
				}
     	    	}catch (Exception e) {
				}
     	   }
     	   
        }
    }
    
    /**
     * The picker's result arrives in onActivityResult under SMILEY_PICKER_RESULT.
     */
    private void startSmileyActivity() {
        Intent intent = new Intent(getActivity().getApplicationContext(),Tana_smileyActivity.class);
        startActivityForResult(intent,SMILEY_PICKER_RESULT);
    }
    
    /**
     * Copies the message into resulta, then replaces each smiley ImageSpan with the text code of
     * the first emoticon whose drawable matches it. After a replacement, cs refers to resulta, so
     * later span offsets are read from the already edited text, where earlier codes may have
     * shifted positions. Spans matching no emoticon are left in place. The return value is false
     * in every case; the result exists only in resulta.
     */
    public boolean getnoSmiledText(Spanned cs){
    	Tana_smileyprocessor tr = new Tana_smileyprocessor();
    	LinkedHashMap<String, Integer> emots = tr.getemoticons();
    	
    	
    	ImageSpan[] y = cs.getSpans(0, cs.length(), ImageSpan.class);
    	resulta.clear();
    	resulta.append(cs);
    	for(int cnt=0;cnt<y.length;cnt++)
    		{
	    	for (Map.Entry<String, Integer> entry : emots.entrySet())
	    		{
	    			
				    boolean g = tr.compareImageSpans(new ImageSpan(this.getResources().getDrawable(entry.getValue())), y[cnt]);
				    if(g)
				    	{ 
				    	String smileycode = entry.getKey();
				    	int gg = cs.getSpanStart(y[cnt]);
						int vd = cs.getSpanEnd(y[cnt]);
							
							
							resulta.replace(gg,vd,"");
							resulta.insert(gg, smileycode);
							cs = resulta;
							break;
				    	}
	    		}
    		}
    	
    	
    	return false;
    }
    
    
    /**
     * Autocomplete filter for the adapter. A non-empty constraint matches rawphone, phone, name
     * and username as a substring. When it starts with 0, the second set of four patterns replaces
     * that 0 with a wildcard: "0712" gives "%0712%" and "%712%", so a number stored with a country
     * code in place of the zero also matches. Without a leading zero, both sets are identical.
     */
    @Override public Cursor runQuery(CharSequence constraint) {
    	String strOrder = "name ASC"; //Sorting order
    	
          if ((constraint != null) && (constraint.length() != 0)) {
               //Filter the query by matching the constraint
         	  String constraintString = constraint.toString();
         	  String contactfilter = "%".concat(constraintString).concat("%");
         	  String formatedcontactfilter=contactfilter;
         	  
         	  if(constraintString.startsWith("0")){
         		  	formatedcontactfilter=constraintString.replaceFirst("0","%").concat("%");
         		  }
         	  
              mChatsContactsListCursor = getActivity().getContentResolver().query(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, null, 
          				"rawphone like ? or phone like ? or name like ? or username like ? or "
          				+ "rawphone like ? or phone like ? or name like ? or username like ? ",new String[] {contactfilter,contactfilter,contactfilter,contactfilter,formatedcontactfilter,formatedcontactfilter,formatedcontactfilter,formatedcontactfilter}, strOrder);
                 return mChatsContactsListCursor;
          }
          else{
              //No constraint. Don't filter the query
         	  try{		
         		 // With no constraint every contact is returned, sorted by name. If the query
         		 // throws, the cursor from the previous call is returned instead.
         		 mChatsContactsListCursor = getActivity().getContentResolver().query(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, null,null,null, strOrder);
         		}
         		catch (Exception e) {}
              return mChatsContactsListCursor;
          }
    }
    
    /**
     * Only the autocomplete id creates a loader, which lists all contacts by name; any other id
     * gets null.
     */
    @Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1)
	 { 
		Loader<Cursor> mloader = null;
	 	switch (arg0)
	 	{
	 		case AUTOCOMPLETELIST_LOADER:
	 		{
	 			
	 			String strOrder = "name ASC"; //Sorting order
	 			
	                mloader = new CursorLoader(getActivity(), AggregatorContentProvider.CONTACTLIST_CONTENT_URI, null,null,null, strOrder);
	                break;
	 		}
	 	}
	 	return mloader;
		 
	 }
    
    /**
     * The adapter takes the new cursor, while the loader keeps ownership of it, so it is not
     * closed here.
     */
    @Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor)
	 {
		 switch (arg0.getId())
		 {
			case AUTOCOMPLETELIST_LOADER:
			{
				try{mChatsContactsAdapter.swapCursor(cursor);}catch (Exception e) {}
				
				break;
			}
		 }
		 
	 }

	/**
	 * Detaches the cursor from the adapter before the loader releases it, so the adapter stops
	 * reading it.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0){
		switch (arg0.getId())
		{
		case AUTOCOMPLETELIST_LOADER:
		{
			try{mChatsContactsAdapter.swapCursor(null);} catch (Exception e) {}
			break;
		}
		}
	}
	 
    /**
     * Menu positions map to actions: 0 choose a photo, 1 video message, 2 voice message, 3 current
     * location, 4 contact card, 5 any file. Exceptions from the first four choices are caught, so
     * a failing choice does nothing.
     */
    public void attachcomposechoice() {
    	
		String[] items = { "Photo", "Video Message","Voice Message","Directions","Contact","Document"};
		
		
		
		new MaterialDialog.Builder(getActivity())
		.title("Attach")
		.titleColorRes(R.color.primarycolor)
		.items(items)
		.itemsCallback(new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog dialog,View view,int which,CharSequence chars)
			{
				 if (which==0)
		         {
				 try{
	        		createPickPhotoDialog();}
				 catch (Exception e) {
				 }
				 }
		         else if (which==1){
		         try{
		         doTakeVideoMessage();}
				 catch (Exception e) {
				 }
		         }
		         else if (which==2){
			         try{
			         doTakeVoiceMessage();}
					 catch (Exception e) {
					 }
			         }
		         else if (which==3){
			         try{
			        	 retrieveCurrentLocation();}
					 catch (Exception u) {
					u.printStackTrace();
					 }
			         }
		         	else if (which == 4)
        		{
        			// Picks from the phone-number table, so the result URI names a single number
        			// row for attachVCARD.
        			Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        			startActivityForResult(i,
        					CONTACT_VCARD_PICKER_RESULT);
        		}
		         else if (which == 5)
        		{
        			Intent j = new Intent(getActivity().getApplicationContext(),FileChooserActivity.class);
        			startActivityForResult(j,
        					FILE_PICKER_RESULT);
        		}
			}
		})
		.show();
        
    }
    
    /**
     * Appends a number from 0 to 99999 to jid, drawn from a Random seeded with the current time in
     * milliseconds; for example, "user1" may give "user14821". Two calls in the same millisecond
     * get the same seed, and so the same number.
     */
    public synchronized String generatepacketid(String jid){
    	
        Time t = new Time();
        t.setToNow();
        Random rand = new Random(t.toMillis(false));
        int randnum = rand.nextInt(100000);
        return jid.concat(String.valueOf(randnum));
    }

    /**
     * Clears the message text in mInputField; the recipient tokens are left as they are.
     */
    public void clearrecipientfield(){
        mInputField.setText(null);
    }

    /**
     * Builds the comma-separated recipient list. Typed text, with any ",," removed and trimmed,
     * starts the list. Each token then adds its number (for a TokenContact) or the token itself as
     * a string, with spaces removed. For example, tokens "+1 555 0100" and "user2" give
     * "+15550100,user2". Returns null when there is no text and no token with a number.
     */
    public String getjidsfromTokenAutoCompleteField()
	{
    	String to = null;
    	String tokennum;
    	String nontokennum=toText.getText().toString().replace(",,", "").trim();
    	
    	if(!TextUtils.isEmpty(nontokennum))
    		to = nontokennum;
    	
    	List<Object> toobjectstemp = toText.getObjects();
   
		int toobcount =toobjectstemp.size();
		int u;
		for(u = 0; u < toobcount; u++)
		{
			Object temp = toobjectstemp.get(u);
			if (temp instanceof TokenContact)
			{
				TokenContact tokenc = (TokenContact)temp;
				tokennum = tokenc.getNumber();
			}
			else
			{
				tokennum=(String)temp;
		     }
			
			if(tokennum!=null)
			{
				tokennum=tokennum.trim().replace(" ","");
				if(TextUtils.isEmpty(to))
					to = tokennum;
				else
					to = to.concat(",").concat(tokennum);
				}
			}
		
		return to;
	}
    


    
    /**
     * Converts smileys back to codes on the UI thread. A job at the front of the worker queue then
     * resolves each address, stores the message through ChatsLibrarian and broadcasts so pending
     * items are picked up. After the loop, a UI job returns the recipients as the activity result
     * and closes the screen. With no recipients, only a toast is shown.
     */
    private void sendMessage(final Spannable msg) {

        final String recipients=getjidsfromTokenAutoCompleteField();

        if(!TextUtils.isEmpty(recipients))
        {
        // Must run before the job is posted: resulta is a shared field, and the job captures its
        // text here.
        getnoSmiledText(msg);
        final String sendmessage=resulta.toString();
        mBackgroundChatSender.mChatSenderHandler.postAtFrontOfQueue(new Runnable() {
        public void run() {
        	
        	ChatsLibrarian sendmsgs = new ChatsLibrarian(getActivity().getApplicationContext());
        	
        	// Duplicates are removed before splitting, so a recipient listed twice gets one
        	// message.
        	String[] recip = AggregatorTableValues.removeUniversalduplicates(recipients).split(",");
			
				final int nc = recip.length;
				int y;
				for(y = 0; y < nc; y++)
				{
        			String user = null,phone = null;
        			
        			String recipaddress = recip[y].trim();
        			
        			// Strips +, -, brackets and spaces. An address that is then digits only is
        			// formatted as a phone number, and the plus sign is dropped before the lookup.
        			// For example, "+1 (555) 010-0100" is checked as "15550100100" before
        			// formatting.
        			String addtemp = recipaddress.replace("+","").replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
	        		
        			if(TextUtils.isDigitsOnly(addtemp))
		        		addtemp = AggregatorTableValues.getphonenumberformatted(addtemp,getActivity().getApplicationContext()).replace("+","");

        			try{
        			// Looks the address up by raw phone, username or phone; the first row, ordered
        			// by username, supplies the stored phone and username.
        			Cursor vj = getActivity().getContentResolver().query(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, new String[] {"username","phone","name"},
        				"rawphone  like ? or username  like ? or phone  like ? ",new String[] {addtemp,addtemp,addtemp},"username".concat(" ASC"));

				        if (vj.moveToFirst()) {
				                phone = (vj.getString(vj.getColumnIndex("phone")));
				                user  = (vj.getString(vj.getColumnIndex("username")));
				        }
				        else
				        {
				        	// With no matching contact, a digits-only address becomes a formatted
				        	// phone number, used as both user and phone. Anything else is sent to
				        	// the address as typed.
				        	String addresstemp = recipaddress.replace("+","").replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
			        		
				        	if(TextUtils.isDigitsOnly(addresstemp))
				        	{
				        		phone = AggregatorTableValues.getphonenumberformatted(addresstemp,getActivity().getApplicationContext());
				        		user = phone;
				        	}
				        	else
				        		user = recipaddress;
				        }
				        // Closing is wrapped so that a failure there does not skip the store step
				        // below.
				        try{vj.close();}catch (Exception e) {}
				}catch (Exception e) {e.printStackTrace();}
			        
			    	generatepacketid(recip[y]);
			    	if(isMedia)
	        		{
	        			// MEDIA_TYPE selects the store call. Files are stored with MEDIA_URI and
	        			// announce new pending files; contact cards and locations announce new
	        			// pending chats.
	        			if(MEDIA_TYPE.equalsIgnoreCase("media")){
	        				sendmsgs.saveoutgoingmediamessage(user, phone, sendmessage, MEDIA_URI.toString());
	        				Intent intent =
	        						new Intent("AGGREGATOR_NEWPENDINGFILES");
	        						getActivity().sendBroadcast(intent);
	        			}
	        			else if(MEDIA_TYPE.equalsIgnoreCase("vcard"))
	        			{
	        				sendmsgs.saveoutgoingvcardmessage(user, phone, "", sendmessage);
	        				Intent intent =
	        						new Intent("AGGREGATOR_NEWPENDINGCHATS");
	        						getActivity().sendBroadcast(intent);
	        			}
	        			else if(MEDIA_TYPE.equalsIgnoreCase("location"))
	        			{
	        				// A fresh position is used only when no forwarded location is set.
	        				// "lat,lon" splits into exactly two parts because a formatted double
	        				// has no comma, for example "51.5,-0.12". Otherwise the forwarded
	        				// intentlat and intentlon are sent.
	        				String concatlocation = retrieveCurrentLocation();
	        				if(!TextUtils.isEmpty(concatlocation) && TextUtils.isEmpty(intentlat))
	        				{
			    				String[] locsplit = concatlocation.split(",");
			    				if(locsplit.length == 2)
			    				{
			    					sendmsgs.saveoutgoinglocationmessage(user, phone, sendmessage, locsplit[0], locsplit[1]);
			    				Intent intent =
			    						new Intent("AGGREGATOR_NEWPENDINGCHATS");
			    						getActivity().sendBroadcast(intent);
			    				}
			    				else
			    				{
			        				sendmsgs.saveoutgoingchatmessage(user, phone, sendmessage);
			    				Intent intent =
			    						new Intent("AGGREGATOR_NEWPENDINGCHATS");
			    						getActivity().sendBroadcast(intent);
			    				}
			    				
	        				}
	        				else if(!TextUtils.isEmpty(intentlat) && !TextUtils.isEmpty(intentlon))
	        				{
		        				sendmsgs.saveoutgoinglocationmessage(user, phone, sendmessage, intentlat,intentlon);
						    	Intent intent =
			    						new Intent("AGGREGATOR_NEWPENDINGCHATS");
			    						getActivity().sendBroadcast(intent);
	        				}
	        			}
	        		}
	        		else
	        		{
	        			// Without an attachment, an empty message is not stored.
	        			if (!TextUtils.isEmpty(sendmessage))
	        	        {
	        				sendmsgs.saveoutgoingchatmessage(user, phone, sendmessage);
	        				Intent intent =
	        						new Intent("AGGREGATOR_NEWPENDINGCHATS");
	        						getActivity().sendBroadcast(intent);
	        	    			
	        	        }    		
	        		}
	        				
				}
				
				// Posted to the UI handler only after the loop has handled every recipient. The
				// caller receives the recipients, with the address suffix removed, under
				// "address".
				mChatSenderHandler.post(new Runnable() {
					public void run() {
						String myrecipients = recipients;
						myrecipients = myrecipients.replace("@taname", "");
						
						Bundle bundle = new Bundle();
						bundle.putString("address",myrecipients);
						Intent mIntent = new Intent();
						mIntent.putExtras(bundle);
						
				         // When this activity is hosted in a parent activity, the result is set on
				         // the parent instead.
				         if (getActivity().getParent() == null) {
				                getActivity().setResult(Activity.RESULT_OK, mIntent);
				            } else {
				                getActivity().getParent().setResult(Activity.RESULT_OK, mIntent);
				            }
						
						clearrecipientfield();
						
						getActivity().finish();
				        }});
			}
        });}
        else{
        	Toast.makeText(getActivity(), "Please enter a valid recipient to send chat", Toast.LENGTH_SHORT).show();
		}
    }
 
    /**
     * Before KitKat, a GET_CONTENT chooser is used. From KitKat on, ACTION_OPEN_DOCUMENT with
     * openable items is used, whose results allow the persistable permission taken in
     * onActivityResult. Each path has its own request code, so the result handler knows how to
     * resolve the URI.
     */
    protected void doPickPhotoFromGallery() {
        try {
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            final Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent,getResources()
                    .getString(R.string.pick_photo)),
            		SENDPHOTO_PICKER_RESULT);
        	}else
        	{
        	Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

		    // Filter to only show results that can be "opened", such as a
		    // file (as opposed to a list of contacts or timezones)
		    intent.addCategory(Intent.CATEGORY_OPENABLE);

		    intent.setType("image/*");
		    startActivityForResult(intent, SENDPHOTO_PICKER_RESULT_KITKAT);
        	}
        } catch (final ActivityNotFoundException e) {
            Toast.makeText(getActivity(),
                                R.string.photoPickerNotFoundText,
                                Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Asks the system crop action for a free-form crop (aspect 0 by 0) of sourceUri, written to
     * mDestinationUri. If no crop activity exists, the exception is swallowed and the picked image
     * stays attached uncropped.
     */
    protected void doCrop(Uri sourceUri) {
	   final Intent intent = new Intent("com.android.camera.action.CROP");    
	   intent.setDataAndType(sourceUri, "image/*"); 
	   intent.putExtra("crop", "true"); 
   	   
	   intent.putExtra("aspectX", 0); 
	   intent.putExtra("aspectY", 0); 
	   intent.putExtra("return-data", true);
	   intent.putExtra(MediaStore.EXTRA_OUTPUT, mDestinationUri);
	        
	   try {
		   startActivityForResult(intent, CROP_WITH_DATA);
	   }
	   catch (final ActivityNotFoundException e) {
	   }
       
   }
    
    /**
     * Items of send_photo_items are taken by position: 0 takes a photo, 1 picks one from the
     * gallery.
     */
    private void createPickPhotoDialog() {
    	 
		new MaterialDialog.Builder(getActivity())
				.items(R.array.send_photo_items)
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog,
							View view, int which,
							CharSequence chars) {
						if(which==0){
							doTakePhoto();
						} else if(which==1){
							doPickPhotoFromGallery();
						}
					}
				}).show();
    }
 
    /**
     * Each photo gets its own file, named with the current time in milliseconds. mPhotoUri keeps
     * that file for the result, which often carries no data. Any failure, including a missing
     * camera app, shows the not-found toast.
     */
    protected void doTakePhoto() {
        try {

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Most camera apps return no data uri, so the photo is written to a file of our own.
            File folder = new File(Environment.getExternalStorageDirectory().getPath(), "TanaMe");
            folder.mkdir();
            mPhotoUri = Uri.fromFile(new File(folder, "TanaPhoto" + System.currentTimeMillis() + ".jpg"));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);

            startActivityForResult(intent, TAKEPHOTO_PICKER_RESULT);
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(),
                                R.string.photoPickerNotFoundText,
                                Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Uses the app's own camera activity when the device has a front camera, the API level is at
     * least 9 and the preference is not "no". Otherwise it asks the system video recorder for the
     * front camera, at quality 0 (low), with a 60-second limit.
     */
    protected void doTakeVideoMessage() {
        try {
        	int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        	
        	final Boolean frontCam = getActivity().getApplicationContext()
        		    .getPackageManager()
        		    .hasSystemFeature(
        		            PackageManager.FEATURE_CAMERA_FRONT);
        		 	
        	if (frontCam && currentapiVersion>=9 && !HasFrontCamera.equalsIgnoreCase("no")) 
        	{
	            Intent intent = new Intent(getActivity().getApplicationContext(),TanaCamera.class);
	            
	            startActivityForResult(intent, VIDEOFRONTMESSAGE_PICKER_RESULT);
        	}
        	else
        	{
	            Intent intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
	            intent.putExtra("android.intent.extras.CAMERA_FACING",
	            		android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
	            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
	            
				intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEOMSGDURATION);
				
	            startActivityForResult(intent, VIDEOMESSAGE_PICKER_RESULT);
        	}
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(),
                                R.string.photoPickerNotFoundText,
                                Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Asks a sound recorder for a clip of up to 60 seconds; the result arrives under
     * VOICEMESSAGE_PICKER_RESULT.
     */
    protected void doTakeVoiceMessage() {
 try {
            Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VOICEMSGDURATION);
           
            startActivityForResult(intent, VOICEMESSAGE_PICKER_RESULT);
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(),
                                R.string.photoPickerNotFoundText,
                                Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Builds a contact card from the Phone row whose _ID is urls, and attaches it as text. That
     * row gives the display name, number and contact id. Emails are then read per contact id until
     * one contact yields a non-empty email, keeping the last non-empty one among its rows; postal
     * addresses are read until a contact has a formatted one. Any exception drops the whole card
     * silently.
     */
    public void attachVCARD(String urls)
    {
    	String phonenum = "";String email="";String postalad="";String dispmess = "";ArrayList<String> contidtemp = new ArrayList<String>();
    	
    	try
		{
    		Cursor cursor = getActivity().getApplicationContext().getContentResolver().query(
    				Phone.CONTENT_URI,
				      null,
				      Phone._ID + " = ? ",
				      new String[] { urls },
				      null);

				int displaynameIdx = cursor.getColumnIndex(Phone.DISPLAY_NAME);
				int numIdx = cursor.getColumnIndex(Phone.NUMBER);
				int cidIdx = cursor.getColumnIndex(Phone.CONTACT_ID);
        	
        	  if (cursor.moveToFirst()) {
        		int cursorcnt = cursor.getCount();
	        	  int a;
		          for(a=0;a<cursorcnt;a++){
		        	  	// Every returned row adds its contact id, while the name and number come
		        	  	// from the first row that has them.
		        	  	contidtemp.add(cursor.getString(cidIdx));
		        	  	if(dispmess.equalsIgnoreCase(""))
		        	  		dispmess = cursor.getString(displaynameIdx);
		        		if(phonenum.equalsIgnoreCase(""))
		        			phonenum = cursor.getString(numIdx);
		        		cursor.moveToNext();}
		         }
        	  
        	  int timea = contidtemp.size();
        	  int j;
        	  for(j=0;j<timea;j++)
        	  {
        		  Cursor ecursor = getActivity().getApplicationContext().getContentResolver().query(
        				  android.provider.ContactsContract.Data.CONTENT_URI,
       	        			   new String[] { android.provider.ContactsContract.CommonDataKinds.Email.DATA,
        					   android.provider.ContactsContract.CommonDataKinds.Email.TYPE},
        					    android.provider.ContactsContract.Data.MIMETYPE + "='" + android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' and "
        					    + android.provider.ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = '" + contidtemp.get(j) + "'",
        					    null, null);
        		  int emailIdx = ecursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Email.DATA);
			        
			        if (ecursor.moveToFirst()) {
			        	
			        	int cursorcnt = ecursor.getCount();
			        	int a;
			        	for(a=0;a<cursorcnt;a++){
			        		String emailtempnum = ecursor.getString(emailIdx);
			        		if(!emailtempnum.equalsIgnoreCase(""))
			        			email = emailtempnum;
			        		
			        		ecursor.moveToNext();}
			        }
			        
			        if(!email.equalsIgnoreCase(""))
			        	break;
        	  }
        	  
        	  
        	  timea = contidtemp.size();
        	  for(j=0;j<timea;j++)
        	  {
        		  cursor = getActivity().getApplicationContext().getContentResolver().query(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
        				                null,android.provider.ContactsContract.Data.CONTACT_ID +" = '"+ contidtemp.get(j)  +"'",
        				                null,
        				                null);

        		  int postaladIdx = cursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
			        
			        if (cursor.moveToFirst()) {
			        	
			        	postalad = cursor.getString(postaladIdx);
			        }
			        
			        if(!postalad.equalsIgnoreCase(""))
			        	break;
        	  }
        	  cursor.close();
        	  
        	  phonenum = removduplicates(phonenum);
        	  email = removduplicates(email);
        	  
              // A card is attached only when a display name was found. Name, phone, email and
              // address are joined with a fixed separator. The input field is hidden because it
              // now holds the card text that sendMessage stores; removeattachment empties it and
              // shows it again.
              if (!dispmess.equalsIgnoreCase(""))
              {
            	  final String vcardmessage = "Contact VCARD: "+dispmess+"v12tana12vPhone:"+phonenum+"v12tana12vEmail:"+email+"v12tana12vAddress:"+postalad;
            	  mImageAttach.getImageView().setImageResource(R.drawable.tanacontacticon);
				  mImageAttach.setVisibility(View.VISIBLE);
				  isMedia = true;
	              MEDIA_TYPE="vcard";
				  MEDIA_URI = null;
				  
            	  mInputField.setText(vcardmessage);
            	  mInputField.setVisibility(View.GONE);

              }
		}
		catch (Exception e) {
		}
    }
    
    /**
     * Removes repeated comma-separated values, keeping first occurrences in order. The set's
     * toString gives "[a, b]"; the regex cuts the brackets and spaces are removed, so "1,2,1"
     * becomes "1,2" and "" stays "". Spaces inside values are removed too.
     */
    public String removduplicates(String temp)
    {
        LinkedHashSet<String> set = new LinkedHashSet<String>(Arrays.asList(temp.split(",")));
        return set.toString().replaceAll("(^\\[|\\]$)", "").replace(" ", "");
    }
    
    /**
     * Asks before removing. On Yes, the attachment state is reset and the preview hidden on the UI
     * thread. For a card or location, the text field is emptied and shown again, since a card's
     * text was held there.
     */
    private void removeattachment() {
		
    	new MaterialDialog.Builder(getActivity())
		.content("Remove Attachment ?")
		.positiveText("Yes")
		.negativeText("No")
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog)
			{
				// views may only be changed on the UI thread
				getActivity().runOnUiThread(new Runnable() {
				     public void run() {
				    	 try
				    	 {
				    	if(MEDIA_TYPE.equalsIgnoreCase("vcard")||MEDIA_TYPE.equalsIgnoreCase("location"))
			    		{
			    			mInputField.setText("");
			    			mInputField.setVisibility(View.VISIBLE);
			    		}
				    	 
				    	isMedia=false;
						MEDIA_TYPE=null;
						MEDIA_URI=null;
						mImageAttach.setVisibility(View.GONE);
						
				    	 }catch (Exception e) {
				    		 e.printStackTrace();
				    	 }
				     }
				});

			}
		@Override public void onNegative(MaterialDialog dialog)
			{
				
    		
			}
		})
		.show();
		
    }
    
    /**
     * Returns "lat,lon" and marks a location attachment when a position is known. It returns null
     * when no location permission is granted or no position exists. Coordinates from
     * onLocationChanged are preferred over the provider's last known location. Called from the
     * attach menu on the UI thread and from sendMessage's job on the worker thread, so view
     * changes go through runOnUiThread while the fields are set directly.
     */
    private String retrieveCurrentLocation() {
    	String concatenatedlatlon = null;
    	if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Location location = locationManager.getLastKnownLocation(provider);
			
			String lat = null;
			String lon = null;
			
			if(!TextUtils.isEmpty(currentlat) && !TextUtils.isEmpty(currentlon))
			{
				lat = currentlat;
				lon = currentlon;
			}
			else if (location != null) {
			    lat = String.valueOf(location.getLatitude());
			    lon = String.valueOf(location.getLongitude());
			}
			if(!TextUtils.isEmpty(lat))
			{
	  			// sendMessage calls this on the sender thread, and views may only be changed on
	  			// the UI thread
	  			getActivity().runOnUiThread(new Runnable() { public void run() {
	  			mImageAttach.getImageView().setImageResource(R.drawable.tanalocationicon);
	  			mImageAttach.setVisibility(View.VISIBLE); }});
	  			isMedia=true;
	  			MEDIA_TYPE="location";
	  			MEDIA_URI=null;
	  			
	  			concatenatedlatlon = lat.concat(",").concat(lon);
			}
			else
			{
				getActivity().runOnUiThread(new Runnable() { public void run() {
				new MaterialDialog.Builder(getActivity())
						.content("Location Service currently unavailable. Please try again later")
						.positiveText("Ok")
						.show(); }});
			}
		}
    	return concatenatedlatlon;
    }
    
    /**
     * Picks the best provider for empty criteria; passing false allows a provider that is
     * currently disabled. With permission, it asks for updates at most every 30000 ms and 5
     * metres, delivered to onLocationChanged. Without permission, provider is still set but no
     * updates arrive.
     */
    private void initialiselocationservice()
    {
    	locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    	Criteria criteria = new Criteria();
    	provider = locationManager.getBestProvider(criteria, false);
    	if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Location location = locationManager.getLastKnownLocation(provider);
    	
		
			locationManager.requestLocationUpdates(provider, FASTEST_INTERVAL, 5, this);
    	}
    }

	/**
	 * Keeps the newest fix as strings; on a failure the previous values remain.
	 */
	@Override
	public void onLocationChanged(final Location location) {
		
		try {
			currentlat = String.valueOf(location.getLatitude());
	        currentlon = String.valueOf(location.getLongitude());
		} catch (Exception e) {
		}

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
     * Looper thread that runs the send and intent-loading jobs off the UI thread. Its handler is
     * set only once run() has started, so onCreateView waits for it after start().
     */
    private class BackgroundChatSender extends Thread {
        /**
         * Volatile, so the waiting loop in onCreateView on the UI thread sees the assignment made
         * in run().
         */
        public volatile Handler mChatSenderHandler;

        public BackgroundChatSender() {
        }

        @Override
		public void run() {
            // A looper must exist before a Handler can be created on this thread; loop() then runs
            // posted jobs for as long as the looper runs.
            Looper.prepare();

            // Handler for jobs run on this thread's looper
            mChatSenderHandler = new Handler();
            Looper.loop();

        }
    }
    
    /**
     * Prefills the screen from the launching intent. With a stored message id, "reply" takes only
     * the sender address, "forward" copies the attachment and text, and "resend" does both. With
     * no id, addresstemp alone gives the recipients. Queries run on the worker thread; views
     * change only in posts to the UI handler, and the final post fills the text and adds one token
     * per address.
     */
    public void processintent(final String id,final String addresstemp,final String actiontype)
    {
    	// Loading the stored message runs on the sender thread because it queries the content
    	// provider; all view updates are posted back to the UI handler.
    	mBackgroundChatSender.mChatSenderHandler.postAtFrontOfQueue(new Runnable() {
            public void run() {    	    
           	  
           	  intentaddresses=null;
           	  
           	  smileymessage=null;
           	   
           	  try{
        	    Cursor vj = null;
        	    if(!TextUtils.isEmpty(id))
        	    {
        	    	vj = getActivity().getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_WITHGROUPS_CONTENT_URI, null, 
	                    "_id =? ",new String[] {id}, null);
	    
	        	    if (vj.moveToFirst()) {
	        	    	String address = (vj.getString(vj.getColumnIndex("username")));
	        	    	String lat = (vj.getString(vj.getColumnIndex("lat")));
	        	    	String lon = (vj.getString(vj.getColumnIndex("lon")));
	        	    	String medialocal = (vj.getString(vj.getColumnIndex("medialocalurl")));
	        	    	String mediaremote = (vj.getString(vj.getColumnIndex("mediaremoteurl")));
	        	    	String message = (vj.getString(vj.getColumnIndex("msg")));
	        	    	String mediatype = (vj.getString(vj.getColumnIndex("mediatype")));
	        	    	String vcard = (vj.getString(vj.getColumnIndex("vcard")));
	        	    	
	        	    	// The stored username, with its address suffix removed, becomes the
	        	    	// recipient.
	        	    	if(actiontype.equalsIgnoreCase("reply"))
	        	    		{ 
	        	    		intentaddresses = address.replace("@taname", "");
	        	    		}
	        	    	else if(actiontype.equalsIgnoreCase("forward")||actiontype.equalsIgnoreCase("resend")) 
	        	    		{
	        	    			if(mediatype.equalsIgnoreCase("vcard"))
	        	    			{
	        	    				postattachicon(R.drawable.tanacontacticon);
	        	    				isMedia = true;
	                				MEDIA_TYPE="vcard";
	                				MEDIA_URI = null;
	                				
	        	    				smileymessage = new SpannableStringBuilder(vcard);
	        	    			}
	        	    			else if(mediatype.equalsIgnoreCase("location"))
	        	    			{
	        	    				// Forwarded coordinates go to intentlat and intentlon, which
	        	    				// sendMessage sends instead of the device position.
	        	    				intentlat = lat;
	        	    				intentlon = lon;
	        	    				postattachicon(R.drawable.tanalocationicon);
	        	    				isMedia = true;
	        	    				MEDIA_TYPE="location";
	        	    				MEDIA_URI = null;
	        	    				
	        	    				
	        	    				try {
										// The stored marker is stripped from the text before
										// smiley codes are turned back into images.
										smileymessage = Tana_smileyprocessor.getSmiledText(getActivity().getApplicationContext(),message.replace("*chat_location*", ""));
				
									} catch (Exception e) {}
	        	    			}
	        	    			else if(!TextUtils.isEmpty(medialocal))
	        	    			{
	        	    				try{
					        	    		
					        	    		String mimetype = FileUtils.getMimeType(getActivity(), Uri.parse(medialocal));
					        	    		if(!TextUtils.isEmpty(mimetype)){
						        	    		if(mimetype.contains("image/*".replace("/*","")))
							        	    			{mChatSenderHandler.post(new Runnable() { public void run() {
							        	    			Picasso.with(mImageAttach.getContext())
						    							.load(Uri.parse(medialocal))
						    							.error(R.drawable.tanaattachmenticon)
						    							.into(mImageAttach.getImageView()); }});
						        	    		}
						        	    		else if(mimetype.contains("video/*".replace("/*","")))
						        	    			{
							        	    		try{
				        	    						Bitmap vidthumbnail = ThumbnailUtils.createVideoThumbnail(medialocal, MediaStore.Images.Thumbnails.MICRO_KIND);
				            	    					final Drawable vid = new BitmapDrawable(getActivity().getResources(),vidthumbnail);
				            	    					mChatSenderHandler.post(new Runnable() { public void run() {
				            	    					mImageAttach.getImageView().setImageDrawable(vid); }});}
						        	    				catch(Exception x)
						    							{
						    								mChatSenderHandler.post(new Runnable() { public void run() {
						    								Picasso.with(mImageAttach.getContext())
															.load(R.drawable.tanavideoicon)
															.into(mImageAttach.getImageView()); }});
						    							}
							        	    		}
						        	    		else
						        	    			{postattachicon(R.drawable.tanaattachmenticon);}
					        	    		}
					        	    		else
					        	    			{postattachicon(R.drawable.tanaattachmenticon);}
					        	    			
					        	    	} catch (Exception e)
					        	    	{postattachicon(R.drawable.tanaattachmenticon);}

	        	    				
	                				// The media attachment is set whether or not a preview could
	                				// be made.
	                				isMedia = true;
	                				MEDIA_TYPE="media";
	                				MEDIA_URI = Uri.parse(medialocal);
	                				
	        	    				try {
										smileymessage = Tana_smileyprocessor.getSmiledText(getActivity().getApplicationContext(),message.replace("*chat_media*", ""));
				
									} catch (Exception e) {}
	        	    			}
	        	    			else if(mediatype.equalsIgnoreCase("normal"))
	        	    			{
	        	    				try {
	        	    	        		isMedia=false;
										smileymessage = Tana_smileyprocessor.getSmiledText(getActivity().getApplicationContext(),message.replace("*chat_normal*", ""));
				
									} catch (Exception e) {}
	        	    			}
	        	    			
	        	    			if(actiontype.equalsIgnoreCase("resend")) 
	        	    				intentaddresses = address.replace("@taname", "");
	        	    		}
	        	    	
	        	    }
	        	    	
	        	    	try {
							vj.close();
						} catch (Exception e) { }
        	    }
        	    else if(!TextUtils.isEmpty(addresstemp))
        	    {
        	    	intentaddresses = addresstemp.replace("@taname", "");
        	    }
        	    
        	    }catch (Exception k) {k.printStackTrace();}

        	    // Set even when loading failed, so onResume does not queue this job again.
        	    intentsadded = true;
        	    
        	    mChatSenderHandler.post(new Runnable() {
					public void run() {
						if(isMedia){
							// Earlier posts already gave the preview its image, so here it is only
							// made visible. setText with a null message leaves the field empty.
							mImageAttach.setVisibility(View.VISIBLE);
						}
						
						mInputField.setText(smileymessage);
						 	
						
						if(!TextUtils.isEmpty(intentaddresses))
		        	  		{
							// Spaces are removed before splitting, and each address serves as both
							// token name and number.
							String[] addt = intentaddresses.replace(" ", "").split(",");
		        	  		 for(int s = 0 ; s < addt.length ; s++)
		        	  		 {
		        	  			TokenContact tc = new TokenContact(addt[s],addt[s],null,null);
		        	  			toText.addObject(tc);
		        	  		 }
		        	  		}
					        
							}});
           	  
           	  }
        	    });
    }
    
    /** Sets the attachment icon on the UI thread, as views may not be changed on the sender thread. */
    private void postattachicon(final int res)
    {
    	// Posts through the UI handler, not the worker's handler of the same name.
    	mChatSenderHandler.post(new Runnable() {
			public void run() {
				mImageAttach.getImageView().setImageResource(res);
			}});
    }
    
    /**
     * Checks a number with libphonenumber. Parsing with an empty region only succeeds for
     * international numbers with a leading plus; anything else throws and yields false. A valid
     * number is accepted when its type name contains MOBILE, PERSONAL, FIXED (covering FIXED_LINE
     * and FIXED_LINE_OR_MOBILE), UNKNOWN or VOIP, so types such as TOLL_FREE or PREMIUM_RATE are
     * rejected.
     */
    public boolean checkifvalidnumber(String phonenumber)
    {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber numtemp = phoneUtil.parse(phonenumber, "");
            final boolean validity = phoneUtil.isValidNumber(numtemp);
            if (validity)
            {
                PhoneNumberUtil.PhoneNumberType numbertype = phoneUtil.getNumberType(numtemp);
                if (numbertype.name().contains("MOBILE") || numbertype.name().contains("PERSONAL") || numbertype.name().contains("FIXED") || numbertype.name().contains("UNKNOWN") || numbertype.name().contains("VOIP"))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        catch (Exception e) {
        	e.printStackTrace();
    		return false;
        }
    }
    
    
}
