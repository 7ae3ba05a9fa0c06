/*
 * Composes a text message in a dialog fragment and posts it as JSON to a server whose URLs come
 * from string resources, then records the sent message in the SMS provider. Recipients come from a
 * token autocomplete view fed by the contacts provider, from the launching intent's extras or data
 * URI, and from a contact picker. Smiley image spans in the text are turned back into their text
 * codes in the shared builder resulta before the text is sent or saved. Each network call runs on
 * a worker thread that fills a list of maps; a Handler then reads that list on the thread that
 * created it. When the fragment is destroyed, DraftSavelocation decides whether the text is kept
 * as a draft or the matching drafts are deleted.
 */
package com.nortavik;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.drasarex.smiley.Tana_smileyActivity;
import com.drasarex.smiley.Tana_smileyprocessor;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.aggregator.database.AggregatorTableValues;
import com.drasarex.tana.loaders.AsyncTANAContactImageLoader;
import com.drasarex.tana.tokenautocomplete.ContactsCompletionView;
import com.drasarex.tana.tokenautocomplete.TokenAutoCompleteContactsAdapter;
import com.drasarex.tana.tokenautocomplete.TokenContact;
import com.drasarex.tana.ui.TanaGlobalSettings;
import com.drasarex.tanatrial.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own FilterQueryProvider for typed contact suggestions, and as the loader callbacks
 * that supply the initial contacts cursor to the same adapter.
 */
public class Nortavik_freefragment extends DialogFragment implements FilterQueryProvider, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * onActivityResult acts only on the smiley and contact codes below, so a result with this code
	 * passes through untouched.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	private static final int CONTACT_PICKER_RESULT = 1001;

	private static final int SMILEY_PICKER_RESULT = 1014;
	Spanned smileymessage;
	EditText composeText;
	String sendmessage;
	/**
	 * Shared output of getnoSmiledText: each call clears it and refills it with the plain-text
	 * form of the given text, and callers then read sendmessage from it.
	 */
	SpannableStringBuilder resulta = new SpannableStringBuilder();
	ContactsCompletionView toText;

	String dialog_title;
	String dialog_message;
	private ProgressDialog mProgressDialog;
	/**
	 * Keeps the launching intent's recipients from being added a second time when onCreateView
	 * runs again on the same instance.
	 */
	private boolean intentsadded = false;
	private Dialog dialog = null;
	Spinner senderidText;
	ArrayAdapter<String> senderidadapter;
	TextView smsad;
   private AsyncTANAContactImageLoader mAsyncTANAContactImageLoader;
	public void onStop() {
		super.onStop();
	}

	public void onStart() {
		super.onStart();
	}

	/**
	 * The cursor closed here is the last one returned by runQuery; when none exists, the exception
	 * is ignored.
	 */
	public void onDestroy() {
		super.onDestroy();
		try {
			mContactsCursor.close();
		} catch (Exception e) {
		}
		// A configuration change recreates the screen, and the new one saves the draft.
		if (getActivity().isChangingConfigurations()) return;

		// DraftSavelocation is set only after the server confirms a send, so null here means the
		// text is unsent and should be kept as a type 3 draft.
		if (DraftSavelocation == null) {
			String sentto = getnumberfromTokenAutoCompleteField();

			try {
				// If the conversion throws, sendmessage keeps whatever value it last had.
				getnoSmiledText(composeText.getText());
				sendmessage = resulta.toString();
			} catch (Exception e) {
			}

			// Empty text saves nothing, so closing a blank screen leaves no draft behind.
			if (!TextUtils.isEmpty(sendmessage)) {
				ContentValues values = new ContentValues();
				values.put("address", sentto);
				values.put("body", sendmessage);
				values.put("type", "3");

				ContentValues aggvalues = new ContentValues();
				aggvalues.put("username", sentto);
				aggvalues.put("msg", sendmessage);

				// When the screen was opened with a body, the draft it came from is found by
				// prefix match and updated in place. Otherwise a new draft row is inserted.
				if (!TextUtils.isEmpty(intentmessage)) {
					Cursor drafta = getActivity().getContentResolver().query(
							Uri.parse("content://sms/"),
							null,
							"type =? and body like ? ",
							new String[] { "3", intentmessage + "%" },
							null);
					// moveToLast takes the last matching row in the provider's default order,
					// because the query gives no sort order.
					if (drafta.moveToLast()) {
						try {

							String did = drafta.getString(
									drafta.getColumnIndex("_id")).toString();
							// The aggregator row mirrors the SMS draft and is keyed by the SMS row
							// id, type "sms" and the DRAFT typeextra, so both rows get the same
							// recipient and text.
							getActivity()
									.getContentResolver()
									.update(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
											aggvalues,
											"thirdpartyid=? and type =? and typeextra =?",
											new String[] { did, "sms",
													AggregatorTableValues.DRAFT });
							getActivity()
									.getContentResolver()
									.update(Uri.parse("content://sms/"),
											values, "_id =?",
											new String[] { did });

						} catch (Exception h) {
							h.printStackTrace();
						}
					} else {
						// No draft matched the incoming body, so the text is stored as a new
						// draft.
						getActivity().getContentResolver().insert(
								Uri.parse("content://sms/"), values);
					}

					try {
						drafta.close();
					} catch (Exception e) {
					}

				} else {
					getActivity().getContentResolver().insert(
							Uri.parse("content://sms/"), values);
				}
			}
		} else {

			// With no incoming body only the drafts of the sent text match.
			if (TextUtils.isEmpty(intentmessage)) {
				intentmessage = sendmessage;
			}
			Uri drafturi = Uri.parse("content://sms/");
			// This removes every draft whose body starts with the intent text or with the sent
			// text.
			Cursor draftc = getActivity().getContentResolver().query(drafturi,
					null, "type =? and (body like ? or body like ?) ",
					new String[] { "3", intentmessage + "%", sendmessage + "%" },
					"date desc");

			// Each matching draft is deleted through its own id URI; a failure on one row is
			// ignored and the loop continues.
			if (draftc.moveToFirst()) {

				do {
					try {
						final String lastdraftid = draftc.getString(
								draftc.getColumnIndex("_id")).toString();
						final Uri deldrafturi = Uri.parse("content://sms/"
								+ lastdraftid);

						getActivity().getContentResolver().delete(deldrafturi,
								null, null);
					} catch (Exception e) {
					}

				} while (draftc.moveToNext());

			}

			try {
				draftc.close();
			} catch (Exception e) {
			}
		}
	}

	public void onPause() {
		super.onPause();

	}

	/**
	 * Blocks until the reply arrives, so the callers here only call it from worker threads. It
	 * posts the JSON text as one form field named "message", with a 4 second connect timeout. It
	 * returns the parsed reply, or null on a non-success status or any exception, which it logs.
	 * The callers then fail on getJSONArray, catch that, and leave their result lists empty.
	 */
	public JSONObject getJSONfromURL(String httplink, JSONObject json) {

		String result = "";
		JSONObject jArray = null;

		// http post
		try {

			OkHttpClient client = new OkHttpClient();
			client.setConnectTimeout(4, TimeUnit.SECONDS);

			RequestBody body = new FormEncodingBuilder().add("message",
					json.toString()).build();



			Request request = new Request.Builder().url(httplink).header(
					"Content-type", "application/json; charset=iso-8859-1")
					.post(body).build();


			final Response response = client.newCall(request).execute();

			if (response.isSuccessful() == true) {
				result = response.body().string();

				// try to parse the string to a JSON object
				jArray = new JSONObject(result);
			}

		} catch (Exception e) {
			Log.e("log_tag", "Error in http connection " + e.toString());
		}

		return jArray;
	}

	/**
	 * Returns false and shows a long toast when the recipient list is empty or contains anything
	 * other than digits and '+' after separators are removed. For example, "(555) 123-4567,+4470"
	 * becomes "5551234567+4470" and passes.
	 */
	public boolean checkentryfieldssend() {

		String to = getnumberfromTokenAutoCompleteField();
		String recerror = "";
		String Errorcount = "";
		String sendmsg = sendmessage;

		// A null list, which getnumberfromTokenAutoCompleteField returns when no number is found,
		// counts as empty here.
		if (TextUtils.isEmpty(to)) {
			if (!TextUtils.isEmpty(recerror)) {

			} else {
				recerror = "Recipient Number cannot be empty " + "\n";
				Errorcount = Errorcount + recerror;
			}
		} else {
			if (to.contains("+")) {
				to = to.replace("\\+", "");
			}

			// Dashes, parentheses, commas and spaces are removed before the character check, so
			// formatted numbers and multiple recipients still pass.
			to = to.replace("-", "");
			to = to.replace(")", "");
			to = to.replace("(", "");
			to = to.replace(",", "");
			to = to.replace(" ", "");

			if (to.matches("^[0-9,\\+]+$")) {

			} else {
				recerror = "Recipient Number should be digits only " + "\n";
				Errorcount = Errorcount + recerror;
			}
		}

		if (!TextUtils.isEmpty(Errorcount)) {
			Context context = getActivity().getApplicationContext();
			dialog_message = Errorcount;
			CharSequence text1 = dialog_message;
			int duration = Toast.LENGTH_LONG;

			final Toast toast = Toast.makeText(context, text1, duration);
			toast.show();

			return false;
		} else {
			return true;

		}
	}

	/**
	 * This id connects onCreateLoader, onLoadFinished and onLoaderReset to the one contacts
	 * loader.
	 */
	private static final int CONTACTSLIST_LOADER = 68254023; // some random
																// value

	public boolean checkentryfieldsdraft() {
		String comperror = "";
		String Errorcount = "";
		String sendmsg = sendmessage;

		if (TextUtils.isEmpty(sendmsg)) {
			if (!TextUtils.isEmpty(comperror)) {

			} else {
				comperror = "Message field cannot be empty " + "\n";
				Errorcount = Errorcount + comperror;
			}
		}

		if (!TextUtils.isEmpty(Errorcount)) {
			Context context = getActivity().getApplicationContext();
			dialog_message = Errorcount;
			CharSequence text1 = dialog_message;
			int duration = Toast.LENGTH_LONG;

			final Toast toast = Toast.makeText(context, text1, duration);
			toast.show();

			return false;
		} else {
			return true;
		}

	}

	/**
	 * The body the screen was opened with, taken from the "body" extra or EXTRA_TEXT; onDestroy
	 * uses it as a prefix to find the originating draft.
	 */
	String intentmessage;

	/**
	 * Code 0 shows dialog_title and dialog_message with an Ok button. Code 3 asks for a default
	 * country and opens the global settings screen on the positive button. Code 6 shows a
	 * connection error that cannot be cancelled, and its Ok button finishes the activity. Any
	 * other code does nothing.
	 */
	protected void myDialog(int mydialog) {

		switch (mydialog) {
		case 0:

			new MaterialDialog.Builder(getActivity()).contentColorRes(R.color.primarytext)
	 
					.content(dialog_message)
					.positiveText("Ok")
	 
					.titleColorRes(R.color.primarycolor)
					.title(dialog_title)
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog materialDialog) {

						}
						public void onNegative(MaterialDialog materialDialog) {

						}
					}).show();
			break;

		case 3:

			new MaterialDialog.Builder(getActivity()).contentColorRes(R.color.primarytext)
	 
					.content("Please select your default country. In future you can change this setting in the options menu -> settings section")
					.positiveText("Go to Settings")
					.negativeText("Cancel")
	 
					.titleColorRes(R.color.primarycolor)
					.title("Set Default Country")
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog materialDialog) {
							Intent showContent = new Intent(getActivity(), TanaGlobalSettings.class);
							startActivity(showContent);
						}

						public void onNegative(MaterialDialog materialDialog) {

						}
					}).show();
			break;
		case 6:

			new MaterialDialog.Builder(getActivity())
					.content("Unable to connect to server. Check your data connection for internet")
					.positiveText("Ok")
					.cancelable(false)
					.titleColorRes(R.color.primarycolor)
					.title("Connection Error")
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog materialDialog) {
							getActivity().finish();
						}
					}).show();

			break;

		default:
			break;

		}

	}

	String storedDefaultCountryCodePreference;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		// The blank square drawable is handed to the image loader for contact rows.
		mAsyncTANAContactImageLoader = new AsyncTANAContactImageLoader(
				getActivity(), getResources().getDrawable(
						R.drawable.picture_blank_square));
		 // Suggestions come from runQuery (set as the filter provider below), and the initial list
		 // comes from the loader; both return Contacts rows with TokenAutoCompleteContactsAdapter.PROJECTION.
		 mContactsAdapter = new TokenAutoCompleteContactsAdapter(
				 getActivity(), null, mAsyncTANAContactImageLoader,
	                R.layout.contact_item, new String[]{ContactsContract.Data.DISPLAY_NAME}, new int[]{R.id.ContactName});
		
		mContactsAdapter.setFilterQueryProvider(this);
		// Suggestions appear only after four characters are typed, and a token already present
		// cannot be added again.
		toText.setThreshold(4);
		toText.allowDuplicates(false);
		toText.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
		toText.setAdapter(mContactsAdapter);
		 // This runs after onCreateView, so toText is already bound. The loader fills the adapter
		 // with the initial list, while typed text goes through runQuery.
		 getLoaderManager().initLoader(CONTACTSLIST_LOADER, null, this);

	
	}

	/**
	 * The country is re-read here so that after returning from the settings screen opened by
	 * myDialog(3), the send button no longer stops at the country prompt.
	 */
	@Override
	public void onResume() {
		super.onResume();

		storedDefaultCountryCodePreference = PreferenceManager
				.getDefaultSharedPreferences(getActivity()).getString(
						"DefaultCountry", "");

	}
	String usern;
	String passw;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		LinearLayout theLayout = null;
		if (container == null) {
			// Without a container there is no view to build.
			return null;
		}
		theLayout = (LinearLayout) inflater.inflate(R.layout.tana_smsfree,
				container, false);
		TextView header_title = (TextView) theLayout
				.findViewById(R.id.dialog_title);
		header_title.setText("Free SMS (no charge)");
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// The stored username and password default to empty strings and are put into every request
		// body built below.
		usern = preferences.getString("username", "");

		passw = preferences.getString("password", "");

		senderidadapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item);

		senderidText = (Spinner) theLayout.findViewById(R.id.spinner1);
		senderidadapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		smsad = (TextView) theLayout.findViewById(R.id.textView1);
		// Starts the sender id fetch, which later triggers the ad fetch. It must follow the usern
		// and passw reads above, because its worker thread sends them.
		getsenderids();

		composeText = (EditText) theLayout.findViewById(R.id.editText2);

		toText = (ContactsCompletionView) theLayout
				.findViewById(R.id.MultiAutoCompleteTextView1);

		// The address extra has its spaces removed and is split on commas, and each number becomes
		// a token whose name and number are both the number. For example, "555 1234,5556789" gives
		// "5551234" and "5556789". A missing address throws, the exception is caught, and
		// intentsadded stays false.
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null && !intentsadded) {
			try {
				String numto = extras.getString("address").replace(" ", "");
				;
				String[] addt = numto.split(",");

				for (int s = 0; s < addt.length; s++) {
					TokenContact tc = new TokenContact(addt[s], addt[s], null,
							null);
					toText.addObject(tc);
				}
				intentsadded = true;

			} catch (Exception z) {
			}

			try {
				smileymessage = Tana_smileyprocessor.getSmiledText(getActivity()
						.getApplicationContext(), extras.getString("body"));

				composeText.setText(smileymessage);
				intentmessage = extras.getString("body");

			} catch (Exception q) {
			}
		}

		Intent extintent = getActivity().getIntent();

		// Shared text overrides the body extra. A missing EXTRA_TEXT makes toString throw, which
		// is caught, so the composer keeps its current text.
		try {
			String sharedText = extintent
					.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
			if (sharedText != null) {
				smileymessage = Tana_smileyprocessor.getSmiledText(getActivity()
						.getApplicationContext(), sharedText);
				composeText.setText(smileymessage);
				intentmessage = sharedText;
			}
		} catch (Exception e) {
		}

		// For a data URI such as "smsto:5551234", the scheme-specific part "5551234" is split into
		// tokens exactly like the address extra. Recipients from the extras take precedence
		// through intentsadded.
		try {

			String sharedAddress = extintent.getData()
					.getSchemeSpecificPart();
			if ((sharedAddress != null) && !intentsadded) {

				String numto = sharedAddress.replace(" ", "");
				;
				String[] addt = numto.split(",");

				for (int s = 0; s < addt.length; s++) {
					TokenContact tc = new TokenContact(addt[s], addt[s], null, null);
					toText.addObject(tc);
				}
				intentsadded = true;
			}
		} catch (Exception e) {
		}

		storedDefaultCountryCodePreference = preferences.getString(
				"DefaultCountry", "");

		ImageButton getContacts = (ImageButton) theLayout
				.findViewById(R.id.imageButton1);
		// Opens the system picker over phone-number rows; onActivityResult turns the chosen row
		// into a token.
		getContacts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Define the URI to run the query against
				Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
				// define an Intent to handle the action
				Intent i = new Intent(Intent.ACTION_PICK, contactUri);
				startActivityForResult(i, CONTACT_PICKER_RESULT);
			}

		});
		ImageView sendButton = (ImageView) theLayout
				.findViewById(R.id.button2);

		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// No default country means the server request is never built; the country prompt
				// is shown instead.
				if (storedDefaultCountryCodePreference
						.equalsIgnoreCase("")) {
					myDialog(3);

				} else {
					Spinner sendername = (Spinner) getView().findViewById(
							R.id.spinner1);

					EditText msgText = (EditText) getView().findViewById(
							R.id.editText2);

					// The text is converted before validation, because the checks and the request
					// both read sendmessage.
					getnoSmiledText(msgText.getText());

			    sendmessage = resulta.toString();

					
					

					if (checkentryfieldssend()) {
						String senid = null;
						// With an empty spinner the selection is null and toString throws, leaving
						// senid null, which leads to the connection error dialog that finishes the
						// activity.
						try {
							senid = sendername.getSelectedItem().toString()
									;
						} catch (Exception q) {

						}
						if (senid != null) {

						

							// autoDismiss is off, so the progress dialog stays up until the
							// handler below cancels it.
							final MaterialDialog pd = new MaterialDialog.Builder(
									getActivity()).content("communicating with server...")
					
									.progress(true, 0)
							
									.autoDismiss(false).show();

							 // Runs on the main thread after the worker finishes. getActivity can
							 // be null if the fragment was detached during the request, and then
							 // the reply is dropped. A first entry with status "0" means success;
							 // anything else shows the server's "result" text, and an empty list
							 // means no usable reply.
							 final Handler myhandler = new Handler() {

									@Override
									public void handleMessage(Message msg) {
										pd.cancel();
										if (getActivity() == null) return;

										if (!mylist.isEmpty()) {

											dialog_title = getActivity()
													.getResources().getString(
															R.string.info_title);

											HashMap<String, String> Whatresult = mylist
													.get(0);
											if (Whatresult.get("status")
													.toString().equals("0")) {

												ContentValues values = new ContentValues();
												values.put(
														"address",
														getnumberfromTokenAutoCompleteField());
												values.put("body", sendmessage);
												values.put("type", "2");

												// Recording the sent message as type 2 and keeping
												// its URI makes onDestroy delete the matching drafts
												// instead of saving a new one.
												DraftSavelocation = getActivity()
														.getContentResolver()
														.insert(Uri
																.parse("content://sms/"),
																values);

												Toast.makeText(
														getActivity(),
														"SMS successfully sent",
														Toast.LENGTH_SHORT)
														.show();
												getActivity().finish();
											} else {
												dialog_message = Whatresult
														.get("result")
														.toString();
												try {

													myDialog(0);
												} catch (Exception w) {
												}
											}

										} else {
											dialog_message = "Unable to Connect to Tana Server";

											try {
												myDialog(0);
											} catch (Exception w) {
											}
										}

									}

								};
							

								// Each comma-separated recipient is trimmed, formatted through
								// getphonenumberformatted, and rejoined with commas and no
								// trailing separator. For example, "a, b" becomes "A,B", where A
								// and B are the formatted numbers. The request carries the
								// credentials, recipients, text, the ad line shown on screen and
								// the sender id.
								Thread mycheckUpdate = new Thread() {

									@Override
									public void run() {

										// mylist is shared with the handler, so it is cleared
										// before each request so that only this reply is read.
										mylist.clear();

										String totemp = 
												getnumberfromTokenAutoCompleteField();
												String from = sendername
														.getSelectedItem()
														.toString();
												String to = "";
												String tosplit[] = totemp
														.split(",");
												for (int i = 0; i < tosplit.length; i++) {
													tosplit[i] = AggregatorTableValues
															.getphonenumberformatted(
																	tosplit[i].trim(),
																	getActivity()
																			.getApplicationContext());
													if (i == tosplit.length - 1) {
														to = to.concat(tosplit[i]);
													} else {
														to = to.concat(
																tosplit[i]).concat(
																",");
													}

												}

												JSONObject sendjson = new JSONObject();

												try {
													sendjson.put("user", usern);
													sendjson.put("pass", passw);
													sendjson.put("to", to);
													sendjson.put("message",
															sendmessage);
													sendjson.put("ad", smsad
															.getText().toString());
													sendjson.put("senderid", from);

												} catch (Exception p) {

												}
												try {

													JSONObject jsonmessage = getJSONfromURL(
															getActivity()
																	.getResources()
																	.getString(
																			R.string.tana_sendfreesms),
															sendjson);

													JSONArray arrmessage = jsonmessage
															.getJSONArray("message");

													// Each element of the reply's "message" array
													// becomes one map holding its index, "result" and
													// "status"; only the first one is read afterward.
													for (int i = 0; i < arrmessage
															.length(); i++) {

														HashMap<String, String> map = new HashMap<String, String>();

														JSONObject c = arrmessage
																.getJSONObject(i);

														// Storing each json
														// item
														// in variable
														map.put("id",
																String.valueOf(i));
														map.put("result",
																c.getString("result"));
														map.put("status",
																c.getString("status"));

														mylist.add(map);

													}

												} catch (JSONException e) {

												} catch (Exception z) {
												}
										// Sent even after a failure, so the progress dialog always
										// closes and the handler can report an empty list.
										myhandler.sendEmptyMessage(0);
									}
									

								};

								mycheckUpdate.start();

								} else {

									try {
										myDialog(6);
									} catch (Exception w) {
									}

								}



							}
					}
				}

			

		});

		ImageView smileyButton = (ImageView) theLayout
				.findViewById(R.id.imageView1);
		smileyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				startSmileyActivity();

			}
		});

	
			return theLayout;
		}

	/**
	 * Replies from the send, ad and sender id requests, each filled by a worker thread and read by
	 * the matching handler.
	 */
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> adslist = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> mysenderidlist = new ArrayList<HashMap<String, String>>();
	HashMap<String, String> countrycodes = new HashMap<String, String>();
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		
		
		super.onActivityResult(reqCode, resultCode, data);
		
		// The "smiley" extra is a drawable resource id. The ImageGetter ignores the img source and
		// returns that drawable at its intrinsic size, so fromHtml yields a single image span.
		if (reqCode == SMILEY_PICKER_RESULT & getActivity().RESULT_OK == resultCode) {
			
		
			final EditText smileymsg = (EditText) getView()
					.findViewById(R.id.editText2);
 
			Bundle extras = data.getExtras();
	        if (extras != null) {
	        	
				final Integer smiley = extras.getInt("smiley");

				Spanned text = smileymsg.getText();

		
				SpannableStringBuilder result = new SpannableStringBuilder();
				Html.ImageGetter imageGetter = new Html.ImageGetter() {
					@Override
					public Drawable getDrawable(String source) {

						Drawable d = getResources().getDrawable(smiley.intValue());
						d.setBounds(0, 0, d.getIntrinsicWidth(),
								d.getIntrinsicHeight());
						return d;

					}
				};

				Spanned cs = Html.fromHtml("<img src='"
						+ getResources().getDrawable(smiley) + "'/>",
						imageGetter, null);

				result.append(text);
				// The span is appended when the text is empty or the cursor is at the end;
				// otherwise it is inserted at the cursor. The cursor is then moved to the end.
				if (result.length() == 0 || smileymsg.getSelectionStart() == smileymsg.length()) {
					result.append(cs);

				} else {
					result.insert(smileymsg.getSelectionStart(), cs);
				}
				smileymsg.setText(result);
				smileymsg.setSelection(smileymsg.length());


	        }
		}




		
		
		if (resultCode == getActivity().RESULT_OK) {
			switch (reqCode) {
			case CONTACT_PICKER_RESULT:
			Cursor cursor = null;
				try {

			    // The picker returns a phone-row URI whose last segment is that row's _ID, which
			    // is used to read the number, display name and lookup key for the token.
			    Uri result = data.getData();
			    String id = result.getLastPathSegment();
			    cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
			            null,
			            ContactsContract.CommonDataKinds.Phone._ID + " = ? ",
			            new String[] { id },
			            null);

			    int numberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			    

			    if (cursor.moveToFirst()) {
			        String tokennum = cursor.getString(numberIdx);
			        String tokenname = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				    String  tokenphonelookupkey = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
							          
			             TokenContact tc = new TokenContact(tokenname, tokennum, id, tokenphonelookupkey);
					     ContactsCompletionView numberEditText = (ContactsCompletionView) getView().findViewById(R.id.MultiAutoCompleteTextView1);
					     numberEditText.addObject(tc);
				
				    }
				} catch (Exception ex) {

				} finally {
				    if (cursor != null) {
				        cursor.close();
				    }
				}
				break;
			}
		}
	}

	/**
	 * Asks for free-form speech with up to five results, tagged with this class's package name.
	 */
	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass()
				.getPackage().getName());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Add text from Speech");
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	private void startSmileyActivity() {
		Intent intent = new Intent(getActivity().getApplicationContext(), Tana_smileyActivity.class);

		startActivityForResult(intent, SMILEY_PICKER_RESULT);
	}
	 Uri DraftSavelocation;
	/**
	 * Each image span is compared with a span built from each emoticon drawable, and the first
	 * match, in the map's insertion order, is replaced by its key. For example, "hi " followed by
	 * a span at [3,4) and a matching two-character key gives a five-character string. The return
	 * value is always false.
	 */
	public boolean getnoSmiledText(Spanned cs) {
		Tana_smileyprocessor processor = new Tana_smileyprocessor();
		
		LinkedHashMap<String, Integer> emoticons = Tana_smileyprocessor.getemoticons();
		ImageSpan imageSpancs[] = cs.getSpans(0, cs.length(), ImageSpan.class);

	
		resulta.clear();
		resulta.append(cs);

		// Replace each smiley image with its text code
		for (int cnt = 0; cnt < imageSpancs.length; cnt++) {
			for (Map.Entry<String, Integer> entry : emoticons.entrySet()) {
				ImageSpan mSpan = new ImageSpan(getResources().getDrawable(
						entry.getValue()));
				boolean result = processor.compareImageSpans(mSpan,imageSpancs[cnt]);

				if (result) {
					String smileycode = entry.getKey();
					int start = cs.getSpanStart(imageSpancs[cnt]);
					int end = cs.getSpanEnd(imageSpancs[cnt]);

					resulta.replace(start, end, "");
					resulta.insert(start, smileycode);
					// After the first replacement, positions for later spans are read from
					// resulta, where the earlier replacements have already shifted them.
					cs = resulta;
				
					break;
				}

			

			}
		}
		
		return false;
	}

	/**
	 * Builds a comma-joined recipient list from the tokens, plus every valid typed number among
	 * the comma-split raw text. Returns null when nothing is found; otherwise the result goes
	 * through removeUniversalduplicates.
	 */
	public String getnumberfromTokenAutoCompleteField() {
		
		String to = null;
		// Double commas left between tokens are removed, so the split yields only typed entries,
		// and only those that pass isvalidphonenumber are kept.
		String nontokennum = toText.getText().toString().replace(",,", "").trim();
		if (!TextUtils.isEmpty(nontokennum)) {
			String vsplit[] = nontokennum.split(",");
			for (int x = 0; x < vsplit.length; x++) {
				if (AggregatorTableValues.isvalidphonenumber(vsplit[x], getActivity().getApplicationContext())) {
					to = (to == null) ? vsplit[x] : to.concat(",").concat(vsplit[x]);
				}
			}

		}

		// Tokens can be TokenContact objects or plain strings; a token with a null number is
		// skipped, and spaces are removed from the rest.
		List<Object> toobjectstemp = toText.getObjects();
		int toobcount = toobjectstemp.size();
		for (int u = 0; u < toobcount; u++) {
			String tokennum;

			Object temp = toobjectstemp.get(u);

			if (temp instanceof TokenContact) {
				TokenContact tokenc = (TokenContact) temp;
				tokennum = tokenc.getNumber();

			} else {
				tokennum = (String) temp;
			}

			if (tokennum != null) {
				tokennum = tokennum.trim().replace(" ", "");
				if (to == null) {
					to = tokennum;
				} else {
					to = to.concat(",").concat(tokennum);
				}

			}
		}

		if (!TextUtils.isEmpty(to)) {
			to = AggregatorTableValues
					.removeUniversalduplicates(to);
		}
		
		return to;
	}

	/**
	 * The adapter is cleared and bound at once, so the spinner stays empty until the reply
	 * arrives. The handler fills it only when the first entry has status "0", then calls getsmsad
	 * in every case, so the ad request always comes after the sender id request.
	 */
	public void getsenderids() {
		senderidadapter.clear();
		Handler senderidhandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				try {

					if (!mysenderidlist.isEmpty()) {

						dialog_title = getActivity().getResources().getString(
								R.string.info_title);

						HashMap<String, String> Whatresult = mysenderidlist
								.get(0);
						if (Whatresult.get("status").toString().equals("0")) {

							for (int i = 0; i < mysenderidlist.size(); i++) {

								String result = mysenderidlist.get(i)
										.get("result").toString();

								final String single_senderid = result;

								senderidadapter.add(single_senderid);
							}
							senderidText.setAdapter(senderidadapter);
						}

					}
				} catch (Exception e) {
				}

				getsmsad();

			}

		};

		Thread checksenderid = new Thread() {

			@Override
			public void run() {

				mysenderidlist.clear();

				JSONObject sendjson = new JSONObject();

				try {
					sendjson.put("user", usern);
					sendjson.put("pass", passw);

				} catch (Exception a) {

				}
				try {

					JSONObject jsonmessage = getJSONfromURL(getActivity()
							.getResources()
							.getString(R.string.tana_senderidsms), sendjson);

					JSONArray arrmessage = jsonmessage.getJSONArray("message");

					for (int i = 0; i < arrmessage.length(); i++) {

						HashMap<String, String> senderidmap = new HashMap<String, String>();

						JSONObject c = arrmessage.getJSONObject(i);

						// Storing each json item
						// in variable
						senderidmap.put("id", String.valueOf(i));
						senderidmap.put("result", c.getString("result"));
						senderidmap.put("status", c.getString("status"));

						mysenderidlist.add(senderidmap);

					}

				} catch (JSONException e) {

				} catch (Exception a) {

				}
				// Always sent, so getsmsad is reached even when the request or parsing fails.
				senderidhandler.sendEmptyMessage(0);

			}

		};

		checksenderid.start();

		senderidText.setAdapter(senderidadapter);

	}

	/**
	 * Posts the username, ad type "freesms" and the stored default country, then shows the first
	 * reply entry's "result" in the ad line, whatever its status. An empty reply leaves the ad
	 * text unchanged.
	 */
	public void getsmsad() {

		Handler adhandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				try {
					if (!adslist.isEmpty()) {

						HashMap<String, String> Whatresult = adslist.get(0);
						smsad.setText(Whatresult.get("result"));

					}
				} catch (Exception a) {

				}
			}

		};

		Thread checkad = new Thread() {

			@Override
			public void run() {

				adslist.clear();

				JSONObject sendjson = new JSONObject();

				try {
					sendjson.put("user", usern);
					sendjson.put("adtype", "freesms");
					sendjson.put("country", storedDefaultCountryCodePreference);

				} catch (Exception a) {

				}
				try {

					JSONObject jsonmessage = getJSONfromURL(getActivity()
							.getResources().getString(R.string.tana_ads),
							sendjson);

					JSONArray arrmessage = jsonmessage.getJSONArray("message");

					for (int i = 0; i < arrmessage.length(); i++) {

						HashMap<String, String> admap = new HashMap<String, String>();

						JSONObject c = arrmessage.getJSONObject(i);

						admap.put("id", String.valueOf(i));
						admap.put("result", c.getString("result"));
						admap.put("status", c.getString("status"));

						adslist.add(admap);

					}

				} catch (JSONException e) {

				} catch (Exception a) {

				}
				adhandler.sendEmptyMessage(0);

			}

		};

		checkad.start();

	}

	private  TokenAutoCompleteContactsAdapter mContactsAdapter;
	  private android.database.Cursor mContactsCursor;

	/**
	 * An empty constraint returns every contact with a phone number, starred contacts first and
	 * then by name. Otherwise each digit becomes its entry in the t9lookup array at that digit's
	 * index, '+' stays as it is, and any other character becomes a two-case class, because GLOB is
	 * case-sensitive. For example, "ab" becomes "[aA][bB]*", a prefix match.
	 */
	public Cursor runQuery(CharSequence constraint) {
		String SEARCH_STRING;

		if (constraint == null || constraint.length() == 0) {
			SEARCH_STRING = "has_phone_number=1";

			mContactsCursor = getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, TokenAutoCompleteContactsAdapter.PROJECTION,
					SEARCH_STRING, null, "starred DESC, display_name");
			return mContactsCursor;
		}

		final String[] T9_LOOKUP = getActivity().getResources().getStringArray(
				R.array.t9lookup);

		final StringBuilder s = new StringBuilder();
		final String constraintString = constraint.toString();
		// form the wildcard SQL query
		final int constraintLength = constraintString.length();
		for (int i = 0; i < constraintLength; i++) {
			final char c = constraintString.charAt(i);
			if (c >= '0' && c <= '9')
				s.append(T9_LOOKUP[c - '0']);
			else if (c == '+')
				s.append(c);
			else
				// any other characters are not part of t9 and must be matched
				// as is
				s.append("[" + Character.toLowerCase(c)
						+ Character.toUpperCase(c) + "]");
		}

		// construct the search string
		final String PERCENT = "";
		SEARCH_STRING = "(has_phone_number = 1) AND display_name GLOB ?";
		String[] Select_arguments = { PERCENT + s.toString() + "*" };
		// Starred contacts come first, then the most contacted, then the most recently contacted,
		// with name as the final tie-breaker.
		StringBuilder mSortOrder = new StringBuilder();
		mSortOrder.append(ContactsContract.Contacts.STARRED);
		mSortOrder.append(" DESC,");
		mSortOrder.append(ContactsContract.Contacts.TIMES_CONTACTED);
		mSortOrder.append(" DESC,");
		mSortOrder.append(ContactsContract.Contacts.LAST_TIME_CONTACTED);
		mSortOrder.append(" DESC, ");
		mSortOrder.append(ContactsContract.Contacts.DISPLAY_NAME);

		// Each call replaces mContactsCursor with the new cursor, and onDestroy closes only the
		// last one.
		mContactsCursor = getActivity().getContentResolver()
				.query(ContactsContract.Contacts.CONTENT_URI, TokenAutoCompleteContactsAdapter.PROJECTION, SEARCH_STRING,
						Select_arguments, mSortOrder.toString());

		return mContactsCursor;
	}

	/**
	 * Uses the same selection and order as the empty-constraint branch of runQuery, so the initial
	 * list matches what an empty filter returns. Any other id returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader contactsLoader = null;
		switch (id) {
		case CONTACTSLIST_LOADER: {
				contactsLoader = new CursorLoader(getActivity(),
						ContactsContract.Contacts.CONTENT_URI,   
						TokenAutoCompleteContactsAdapter.PROJECTION, 
						"has_phone_number=1",
 						null,
						"starred DESC, display_name"); 
				 break;
		}

		}

		return contactsLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor contactsCursor) {
		try {

			switch (loader.getId()) {
			case CONTACTSLIST_LOADER: {
				// The loaded cursor becomes the adapter's data, and swapCursor does not close the
				// previous one.
				mContactsAdapter.swapCursor(contactsCursor);

				break;
			}

			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		try {
			switch (loader.getId()) {
			case CONTACTSLIST_LOADER: {
				// The adapter lets go of the cursor, so the list is empty until the loader
				// delivers again.
				mContactsAdapter.swapCursor(null);

				break;
			}

			}
		} catch (Exception e) {
		}
	}

	
}
