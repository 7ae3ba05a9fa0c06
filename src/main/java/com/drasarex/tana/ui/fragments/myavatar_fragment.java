/*
 * Shows the user's avatar, lets them replace it from the camera or gallery or delete it, and sends
 * the change to a server. onCreateView starts a looper worker thread and a one-off lookup thread;
 * the lookup posts the encrypted stored credentials, reads back an avatar URL and signals a
 * main-thread handler that loads the picture or gives up. A pick or camera result lands in
 * onActivityResult, which records a local file path in mAvatarPath and launches a crop whose
 * output replaces that path. Upload and delete run on the worker's handler, leave a toast in
 * mToast, and the main handler or worker shows it. The threads share mAvatarPath, mAvatarurl,
 * foundavatar and mToast.
 */
package com.drasarex.tana.ui.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;
import com.drasarex.tana.TanaMCrypt;
import com.drasarex.tana.aggregator.service.AggregatorManagementService;
import com.drasarex.tana.ui.GeneralFragmentActivity;
import com.drasarex.tana.utils.ImageCompression;
import com.drasarex.tanatrial.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields here are written by three threads: the main thread, the lookup thread in onCreateView and
 * the BackgroundChatSender worker.
 */
public class myavatar_fragment extends Fragment{

	private ImageView contactPicture;
	private Button mOk;
	private RelativeLayout mAvatar_layout;
	/**
	 * One listener serves the OK button, the picture and its layout; onClick tells them apart by
	 * view identity.
	 */
	private final View.OnClickListener mOnClickOk = new MyOnClickListener();

	private SharedPreferences mSettings;
	/**
	 * The request codes must all differ, since onActivityResult picks its branch by them alone.
	 */
	private static final int CAMERA_WITH_DATA = 0;
	private static final int PHOTO_PICKED_WITH_DATA = 1;
	private static final int PHOTO_PICKED_WITH_DATA_KITKAT = 2;

	private static final int CROP_WITH_DATA = 3452;


	private ArrayAdapter<CharSequence> mAdapter;
	private Toast mToastPassNoMatch;
	/**
	 * Local file path of the chosen image; null until a pick succeeds, and the OK button refuses
	 * to upload while it is null.
	 */
	private String mAvatarPath;
	private static final String KEY_CURRENT_PHOTO_FILE = "currentphotofile";
	private static final String CROPPED_IMAGE_NAME = "AvatarCropImage.jpeg";
    /**
     * Folder for the camera thumbnail when the camera returns a bitmap instead of a uri.
     */
    private static final File PHOTO_DIR = new File (Environment.getExternalStorageDirectory() + "/DCIM/Camera");
    private static final int ICON_SIZE = 80;
	/**
	 * Made in onCreateView on the main thread, so it is bound to the main looper; the worker uses
	 * it to post UI work back.
	 */
	private Handler mChatSenderHandler;
	/**
	 * File the crop activity writes to; after a crop, mAvatarPath points here.
	 */
	private Uri mDestinationUri;
	/**
	 * Written by the lookup thread, then read by the main handler after it gets the thread's
	 * message.
	 */
	private String mAvatarurl;
	private static final String TAG = myavatar_fragment.class.getSimpleName();
	boolean foundavatar = false;
	/**
	 * Last toast built by publishAvatar or deleteAvatar; it is null until one of them has run.
	 */
	Toast mToast;
	LinearLayout theLayout;
	private BackgroundChatSender mBackgroundChatSender;
	MaterialDialog publishdialog;
	public String MarketType = "android";


	/**
	 * Loaded from default preferences in onCreateView; usern is also sent unencrypted as the
	 * "user" form part on upload and delete.
	 */
	String usern, passw,status_check;

	/**
	 * Reads dialog_message and dialog_title, so callers set them first; id 1 finishes the host
	 * activity on Ok, id 2 only closes the dialog.
	 */
	protected void myDialog(int id) {
		switch (id) {
		case 1:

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
						}
					})

					.show();



			break;
		case 2:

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
		}

	}


       String dialog_message;
	   String dialog_title;

	/**
	 * Blocks on the network, so it must run off the main thread; returns the parsed reply, or null
	 * on a non-2xx status, bad JSON or any I/O error.
	 */
	public JSONObject getJSONfromURL(String httplink,JSONObject json){
        JSONObject jArray = null;
		try {


			OkHttpClient client = new OkHttpClient();
			// The 4-second limit covers only connecting; reading the reply keeps the client's
			// default timeout.
			client.setConnectTimeout(4, TimeUnit.SECONDS);


			// The whole JSON object travels as one url-encoded form field named "message".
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
				String result = response.body().string();

				jArray = new JSONObject(result);


			}
		}catch(Exception e){
			Log.e("log_tag", "Error in http connection " + e.toString());
		}

		return jArray;
	}


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		setHasOptionsMenu(true);
		// With no container the fragment has no view, so nothing is built and no lookup thread
		// starts.
		if (container == null) {

			return null;
		}
		theLayout = (LinearLayout ) inflater
				.inflate(R.layout.myavatar, container, false);

		// The cast requires the host to be a GeneralFragmentActivity.
		final ActionBar ab = ((GeneralFragmentActivity)getActivity()).getActionBar();
		ab.setSubtitle(getActivity().getString(R.string.ManageStatus));

		mDestinationUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory()
				.getPath(), "TanaMe".concat("/").concat(CROPPED_IMAGE_NAME)));
		// Handler() takes the calling thread's looper, here the main one.
		mChatSenderHandler = new Handler();
		mBackgroundChatSender = new BackgroundChatSender();
		// The worker's handler is created inside its run, so it is set only once the thread has
		// begun.
		mBackgroundChatSender.start();
		contactPicture = (ImageView) theLayout.findViewById(R.id.contact_picture);

		contactPicture.setOnClickListener(mOnClickOk);

		mOk = (Button) theLayout.findViewById(R.id.ok);
		mOk.setOnClickListener(mOnClickOk);
		mAvatar_layout = (RelativeLayout) theLayout.findViewById(R.id.avatar_layout);
		mAvatar_layout.setOnClickListener(mOnClickOk);




		mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Missing credentials become empty strings, which are still encrypted and sent.
		usern = mSettings.getString("username", "");
		passw = mSettings.getString("password", "");

		// autoDismiss is off; senderidhandler dismisses this dialog when the lookup ends.
		final MaterialDialog pd = new MaterialDialog.Builder(getActivity())

				.content("communicating with server...")

				.progress(true, 0)

				.autoDismiss(false)

				.show();

		// Runs on the main thread, after the lookup thread sends message 0.
		final Handler senderidhandler = new Handler() {


			public void handleMessage(Message msg) {

				try {

					pd.dismiss();

				} catch (Exception e) {

					// nothing

				}

				// The fragment may have been detached while the request was running; nothing is
				// shown then.
				if (getActivity() == null) return;


				// foundavatar stays false when the request failed, returned null or came back with
				// an empty "message" array.
				if (foundavatar == false) {

					dialog_message = "Unable to retrieve your avatar. Please check your data connection";

					try {

						myDialog(1);

					} catch (Exception e) {

					}

				}
				else{
					// An empty URL keeps the layout's default picture.
					if(!TextUtils.isEmpty(mAvatarurl)) {
						Picasso.with(getActivity()).load(mAvatarurl)
								.error(R.drawable.ic_contact_picture_180_holo_light)
								.placeholder(R.drawable.ic_contact_picture_180_holo_light)
								.into(contactPicture);

					}

				}
			}


		};



		Thread checksenderid = new Thread() {
			public void run() {


				JSONObject sendjson = new JSONObject();

				TanaMCrypt mcrypt = new TanaMCrypt();

				try {

					// Each credential is encrypted and hex-encoded; if encryption throws, the
					// field is left out and the request is still sent.
					sendjson.put("user", TanaMCrypt.bytesToHex(mcrypt.encrypt(usern)));

					sendjson.put("pass", TanaMCrypt.bytesToHex(mcrypt.encrypt(passw)));

				} catch (Exception e) {

				}





				try {

					JSONObject jarray = null;

					// A null reply makes getJSONArray throw a NullPointerException, which the
					// catch below swallows, leaving foundavatar false.
					jarray = getJSONfromURL(getString(R.string.tana_getstatus), sendjson);

					JSONArray productsids = jarray.getJSONArray("message");


					// With several entries, the last one's URL wins.
					for (int i = 0; i < productsids.length(); i++) {


						JSONObject e = productsids.getJSONObject(i);
						mAvatarurl = e.getString("avatarurl");
						foundavatar = true;


					}



				}catch (JSONException e1) {

				}catch
						(Exception e1) {
				}





				// Sent on every path, success or failure, so the progress dialog is always
				// dismissed.
				senderidhandler.sendEmptyMessage(0);


			}
		};
		checksenderid.start();

		return theLayout;
	}

	  // LifeCycle
    @Override
    public void onResume () {
        super.onResume ();

		// Start Aggregator Management Service
		Intent intent = new Intent ("com.drasarex.tana.aggregator.aggregatormanagement.START");
		// Set on each resume, so the service is started again every time the screen returns.
		intent.setPackage (getActivity().getPackageName());
		intent.setClass (getActivity(), AggregatorManagementService.class);
		getActivity().startService (intent);

    }

    @Override
    public void onPause () {
        super.onPause ();

    }

    @Override
    public void onDestroy () {
        super.onDestroy ();
        // Quitting the worker's looper ends its thread; uploads or deletes still queued are
        // dropped without running.
        mBackgroundChatSender.mChatSenderHandler.getLooper().quit();

    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState (outState);

    }
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled picks, and any result without an intent, change nothing, so mAvatarPath keeps
		// its earlier value.
		if (resultCode != Activity.RESULT_OK || data == null)
			return;

		String contentPath;
		Uri imgUri;
		switch (requestCode) {

			case CAMERA_WITH_DATA:

				imgUri = data.getData();

				contentPath = null;



				if(imgUri !=null) {


					// A camera result rarely carries a persistable grant; taking one it lacks throws
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
							&& (data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
						final int takeFlags = data.getFlags()
								& (Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						// Keep access to the picked image
						getActivity().getContentResolver().takePersistableUriPermission(imgUri, takeFlags);
					}

					// The DATA column gives the file path that publishAvatar later opens.
					String[] filePathColumn = {MediaStore.Images.Media.DATA,MediaStore.Images.ImageColumns.MIME_TYPE};

					Cursor cursor = getActivity().getApplicationContext().getContentResolver().query(imgUri,filePathColumn, null, null, null);
					cursor.moveToFirst();

					 int  columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						 contentPath = cursor.getString(columnIndex);

					int fileType = cursor.getColumnIndex(filePathColumn[1]);
					String mMimeType = cursor.getString(fileType);

					cursor.close();



					// The preview shows the uncropped image until a crop result arrives.
					contactPicture.setImageURI(imgUri);
					mAvatarPath = contentPath;


				}
				else if (data.getParcelableExtra("data") instanceof Bitmap) {
					// No uri: the camera gave only its thumbnail, which is kept as the photo
					File photo = new File(PHOTO_DIR, getPhotoFileName());
					try {
						// If the folder cannot be made or the write fails, the exception is
						// swallowed and mAvatarPath stays unchanged.
						PHOTO_DIR.mkdirs();
						FileOutputStream out = new FileOutputStream(photo);
						((Bitmap) data.getParcelableExtra("data")).compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.close();
						imgUri = Uri.fromFile(photo);
						contactPicture.setImageURI(imgUri);
						mAvatarPath = photo.getPath();
					} catch (Exception e) {
					}
				}

				// The crop starts with whatever uri the branches above produced.
				doCrop(imgUri);
				break;


			case PHOTO_PICKED_WITH_DATA:
				contentPath = null;


				imgUri = data.getData();


				// A null cursor means the provider has no table for this uri, so its own path is
				// used as the file path.
				Cursor c1 = getActivity().getContentResolver().query(imgUri, null, null, null, null);
				if (c1 == null) {
					// If it's null, the path can be obtained directly
					// from the uri.
					mAvatarPath = imgUri.getPath();
				} else {

					c1.moveToFirst();
					// The cursor is read at its first row, so only the first match sets the path.
					int idx = c1.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					// If it's not null, the path can be obtained from the Media Store.
					mAvatarPath = c1.getString(idx);
					c1.close();
				}


				contactPicture.setImageURI(data.getData());
				doCrop(imgUri);

				break;


			case PHOTO_PICKED_WITH_DATA_KITKAT:
				contentPath = null;


				imgUri = data.getData();

				// Older releases get no persistable grant and no media-store lookup here, so
				// mAvatarPath is left as it was.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					final int takeFlags = data.getFlags()
							& (Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					// Keep access to the picked image
					getActivity().getContentResolver().takePersistableUriPermission(imgUri, takeFlags);


					String wholeID = data.getData().getLastPathSegment();

					// Split at colon, use second item in the array; an id without one (downloads and
					// other providers) names no media store row
					String id = wholeID.contains(":") ? wholeID.split(":")[1] : "";

					String[] column = {MediaStore.Images.Media.DATA};

					// where id is equal to
					String sel = MediaStore.Images.Media._ID + "=?";

					String extStore = Environment.getExternalStorageState();

					String orderBy = null;

					Uri allImageURI;

					// The media store is queried on internal storage when external storage is not
					// mounted.
					if(!extStore.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
						allImageURI = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
					} else {
						allImageURI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					}

					Cursor cursor = getActivity().getContentResolver().
							query(allImageURI, column, sel, new String[] { id }, orderBy);

					// No matching row leaves mAvatarPath unchanged, possibly null or an earlier
					// pick.
					if (cursor != null && cursor.moveToFirst()) {
						mAvatarPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

					}
					if (cursor != null) cursor.close();

				}

				contactPicture.setImageURI(imgUri);
				doCrop(imgUri);

				break;



			// The path is taken from mDestinationUri, where the crop was told to write, not from
			// the returned uri.
			case CROP_WITH_DATA:
				if (data != null) {
					Uri resultUri = data.getData();
					if (resultUri != null) {
						contactPicture.setImageURI(resultUri);
						mAvatarPath = mDestinationUri.getPath();

					}
				}

				break;
			default:
				Log.w(TAG, "onActivityResult : invalid request code");
		}

	}

	  // Worker thread with its own looper for server requests
	  private class BackgroundChatSender extends Thread {
		  /**
		   * Assigned on the worker thread in run, then read from the main thread when requests are
		   * posted.
		   */
		  public Handler mChatSenderHandler;

		  public void run() {
			  // prepare must come before the Handler so the handler binds to this thread's looper;
			  // loop then blocks until onDestroy quits it.
			  Looper.prepare();

			  mChatSenderHandler = new Handler();

			  Looper.loop();
		  }
	  }

	/**
	 * Runs on the worker thread; uploads the file, or a compressed copy when it is an image, with
	 * type "update", and leaves the outcome in mToast without showing it.
	 */
	private void publishAvatar(String mediapath) {

		// The toasts are made after the request, when the user may have left the screen
		final Context appcontext = getActivity().getApplicationContext();
		try {

			final MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/x-markdown; charset=UTF-8");

			String urlServer = getActivity().getString(R.string.tana_changeavatarmobile);

			OkHttpClient client = new OkHttpClient();

			File sourceFile = new File(mediapath);

			// A missing file yields the failure toast without any request.
			if ( sourceFile.exists() ){
				final String MEDIA_TYPE_IMAGE = "image/*";

				String sourceFileName = sourceFile.getName();

				String compressedimage = null;

				String mimeType = FileUtils.getMimeType(sourceFile);

				String extension = sourceFileName.substring(sourceFileName.lastIndexOf(".")+1);

				if (!TextUtils.isEmpty(mimeType) && mimeType.contains(MEDIA_TYPE_IMAGE.replace("/*", ""))) {

					ImageCompression compressimage = new ImageCompression(getActivity());

					compressedimage = compressimage.compressImage("", mediapath);

					File compfile1 = new File(compressedimage);

					sourceFileName = compfile1.getName();

				}

				RequestBody requestBody = null;

				// When compression produced no path, the original file is sent.
				if (!TextUtils.isEmpty(compressedimage)) {

					File compfile = new File(compressedimage);

					requestBody = new MultipartBuilder()
							.type(MultipartBuilder.FORM)
							.addFormDataPart("uploadedfile", compfile.getName(), RequestBody.create(MEDIA_TYPE_MARKDOWN, compfile))
                            .addPart(
                                    Headers.of("Content-Disposition", "form-data; name=\"user\""),
                                    RequestBody.create(null, usern))
                            .addPart(
                                    Headers.of("Content-Disposition", "form-data; name=\"type\""),
                                    RequestBody.create(null, "update"))
							.build();
				}
				else{

					requestBody = new MultipartBuilder()
							.type(MultipartBuilder.FORM)
							.addFormDataPart("uploadedfile", sourceFile.getName(), RequestBody.create(MEDIA_TYPE_MARKDOWN, sourceFile))
                            .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"user\""),
                                RequestBody.create(null, usern))
                            .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"type\""),
                                RequestBody.create(null, "update"))
							.build();

				}



				Request request = new Request.Builder()     //instantiate request builder
						.url(urlServer)                   //set the target url
						.header("Content-type", "application/json; charset=iso-8859-1")    // add the header
						.post(requestBody)                                  // attach the request body
						.build();

				Response response = client.newCall(request).execute();

				// Status "0" gives the success toast; any other status shows the server's "result"
				// text; with several entries the last one decides.
				if (response.isSuccessful()) {
					String result = response.body().string();
					JSONObject jArray = new JSONObject(result);
					JSONArray productsids = jArray.getJSONArray("message");

					for (int i = 0; i < productsids.length(); i++) {

						JSONObject e = productsids.getJSONObject(i);
						String ptem = e.getString("status");
						String strNew_name = e.getString("result");

						if (ptem.contentEquals("0")) {
							mToast = Toast.makeText(appcontext, "Avatar / Status updated successfully", Toast.LENGTH_SHORT);

						} else {
							mToast = Toast.makeText(appcontext, strNew_name, Toast.LENGTH_SHORT);
						}
					}
				}else {
					mToast = Toast.makeText(appcontext, "Unable to update Avatar / Status. Check your data connection", Toast.LENGTH_SHORT);
				}

			} else {
				mToast = Toast.makeText(appcontext, "Unable to update Avatar / Status. Check your data connection", Toast.LENGTH_SHORT);

			}
		} catch (final Exception ex) {
			ex.printStackTrace();
			mToast = Toast.makeText(appcontext, "Unable to update Avatar / Status. Check your data connection", Toast.LENGTH_SHORT);
		}


	}

	/**
	 * Same endpoint as publishAvatar, with type "delete" and no file part; also blocks, so it runs
	 * on the worker.
	 */
	private void deleteAvatar() {

		// The toasts are made after the request, when the user may have left the screen
		final Context appcontext = getActivity().getApplicationContext();
		try {

			final MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/x-markdown; charset=UTF-8");

			String urlServer = getActivity().getString(R.string.tana_changeavatarmobile);

			OkHttpClient client = new OkHttpClient();

			RequestBody		requestBody = new MultipartBuilder()
					.type(MultipartBuilder.FORM)
						.addPart(
								Headers.of("Content-Disposition", "form-data; name=\"type\""),
								RequestBody.create(null, "delete"))
						.addPart(
                    			Headers.of("Content-Disposition", "form-data; name=\"user\""),
                    			RequestBody.create(null, usern))
					.build();


				Request request = new Request.Builder()     //instantiate request builder
						.url(urlServer)                   //set the target url
						.header("Content-type", "application/json; charset=iso-8859-1")    // add the header
						.post(requestBody)                                  // attach the request body
						.build();

				Response response = client.newCall(request).execute();

				if (response.isSuccessful()) {
					String result = response.body().string();
					JSONObject jArray = new JSONObject(result);
					JSONArray productsids = jArray.getJSONArray("message");

					for (int i = 0; i < productsids.length(); i++) {

						JSONObject e = productsids.getJSONObject(i);
						String ptem = e.getString("status");
						String strNew_name = e.getString("result");

						if (ptem.contentEquals("0")) {
							mToast = Toast.makeText(appcontext, "Avatar / Status deleted successfully", Toast.LENGTH_SHORT);

						} else {
							mToast = Toast.makeText(appcontext, strNew_name, Toast.LENGTH_SHORT);
						}
					}
				}else {
					mToast = Toast.makeText(appcontext, "Unable to delete Avatar / Status. Check your data connection", Toast.LENGTH_SHORT);
				}


		} catch (final Exception ex) {
			ex.printStackTrace();
			mToast = Toast.makeText(appcontext, "Unable to delete Avatar / Status. Check your data connection", Toast.LENGTH_SHORT);
		}



	}


  	 private class MyOnClickListener implements View.OnClickListener {

		 public MyOnClickListener(){

		 }

		 public void onClick (View v) {
			 if(v == mOk){

				 // A null path means no image was picked or resolved yet.
				 if (mAvatarPath != null ) {

					 publishdialog = new MaterialDialog.Builder(getActivity())

							.content("updating avatar / status...")

							.progress(true, 0)

							.autoDismiss(false)

							.show();

					 // postAtFrontOfQueue runs the upload ahead of any queued delete.
					 mBackgroundChatSender.mChatSenderHandler.postAtFrontOfQueue(new Runnable() {
						 @Override
						 public void run() {
							 publishAvatar(mAvatarPath);
							 // mChatSenderHandler here is the fragment's main-thread handler, so
							 // the toast and dialog are handled on the UI thread once
							 // publishAvatar has set mToast.
							 mChatSenderHandler.post(new Runnable() {
								 @Override
								 public void run() {
									 try {
										 mToast.show();
									 } catch (Exception e) {
										 // nothing
									 }

									 try {
										 publishdialog.dismiss();
									 } catch (Exception e) {
										 //  nothing
									 }
								 }
							 });
						 }
					 });
				 }
				 else{
					 Toast.makeText(getActivity(),"No Avatar Selected", Toast.LENGTH_SHORT).show();

				 }

			 }
			 else if (v == contactPicture || v == mAvatar_layout) {

				 createPickPhotoDialog ();

			 }

		 }
	 }


		private void createPickPhotoDialog () {


			// The array's order maps to the indexes below: 0 camera, 1 gallery, 2 delete.
			CharSequence[] items = getActivity().getResources().getStringArray(R.array.pick_photo_items);

			new MaterialDialog.Builder(getActivity())
					.title(R.string.select_avatar)
					.titleColorRes(R.color.primarycolor)
					.items(items)
				 .itemsCallback(new MaterialDialog.ListCallback() {
					 @Override
					 public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {


						 if (which == 0) {
							 doTakePhoto();
						 } else if (which == 1) {
							 doPickPhotoFromGallery();
						 } else if (which == 2) {
							 // The preview is cleared at once, before the server answers.
							 contactPicture.setImageURI(null);
							 // Sent from the sender thread, as the upload is: the main thread may not use the network.
							 mBackgroundChatSender.mChatSenderHandler.post(new Runnable() {
								 @Override
								 public void run() {
									 deleteAvatar();
									 try {
										 mToast.show();
									 } catch (Exception e) {
									 }
								 }
							 });
						 }


					 }
				 }).show();
		}


	/**
	 * Names files as IMG_ followed by date and time to the second, then .jpg, so two photos in the
	 * same second get the same name.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}


	/**
	 * No EXTRA_OUTPUT is given, so the camera returns a content uri or a thumbnail bitmap, the two
	 * cases CAMERA_WITH_DATA handles.
	 */
	protected void doTakePhoto() {
		try {
			// Launch camera to take a photo
			final Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (final ActivityNotFoundException e) {
			Toast.makeText(getActivity(), R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Without a crop activity nothing happens, and mAvatarPath keeps the uncropped path, so the
	 * upload still works.
	 */
	protected void doCrop(Uri sourceUri) {
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(sourceUri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 0);
			intent.putExtra("aspectY", 0);
			intent.putExtra("return-data", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mDestinationUri);
			startActivityForResult(intent, CROP_WITH_DATA);
		} catch(final ActivityNotFoundException e) {

		}
	}

    /**
     * Below KitKat a GET_CONTENT chooser returns under PHOTO_PICKED_WITH_DATA; later releases use
     * OPEN_DOCUMENT, whose result can carry a persistable grant.
     */
    protected void doPickPhotoFromGallery() {
        try {

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

				final Intent chooseIntent = new Intent();
				chooseIntent.setType("image/*");
				chooseIntent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(chooseIntent, getResources().getString(R.string.pick_photo)),
						PHOTO_PICKED_WITH_DATA);

			}
			else {
				// ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
				// browser.
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

				// Filter to only show results that can be "opened", such as a
				// file (as opposed to a list of contacts or timezones)
				intent.addCategory(Intent.CATEGORY_OPENABLE);

				// Filter to show only images, using the image MIME data type.
				intent.setType("image/*");

				startActivityForResult(intent, PHOTO_PICKED_WITH_DATA_KITKAT);

			}

        } catch (final ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
        }
	}

}
