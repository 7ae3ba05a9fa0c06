/*
 * Binds rows of a message cursor into list rows, where each row is an SMS, call, chat, money
 * transfer or email. newView inflates a row and stores a ViewCache of its child views as the row's
 * tag. bindView reads the row's columns, resets what a recycled row may still show, then fills in
 * the avatar, sender name, tags, unread marker, footer buttons and a preview chosen by message
 * type. Slow lookups go through four injected loaders, which return a cached value at once or
 * null/empty, and later call back with a lookup key. That key is compared with a tag set on the
 * target view, so results meant for a row that has since been rebound are dropped. Button clicks
 * are forwarded to the AggregatorCallback with an action name. Media thumbnails use one shared
 * listener that reads its data back from view tags set during binding.
 */
package com.drasarex.tana.aggregator.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.squareup.picasso.Picasso;
import com.drasarex.fsck.k9.FontSizes;
import com.drasarex.tana.TanaApplication;
import com.drasarex.tana.aggregator.database.AggregatorTableValues;
import com.drasarex.tana.loaders.AsyncTANAContactImageLoader;
import com.drasarex.tana.loaders.AsyncTANAContactImageLoader.ImageCallback;
import com.drasarex.tana.loaders.AsyncTANAGroupTagsLoader;
import com.drasarex.tana.loaders.AsyncTANAGroupTagsLoader.TaglistCallback;
import com.drasarex.tana.loaders.AsyncTANAReadLoader;
import com.drasarex.tana.loaders.AsyncTANAReadLoader.ReadCallback;
import com.drasarex.tana.loaders.AsyncTANATextLoader;
import com.drasarex.tana.loaders.AsyncTANATextLoader.TextCallback;
import com.drasarex.tanatrial.R;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;

import me.gujun.android.taggroup.TagGroup;

public class AggregatorMessagesAdapter extends SimpleCursorAdapter {

	/**
	 * Text sizes taken from the application once; they are applied to the date, name and preview
	 * views on every bind, so a recycled row picks up the current sizes.
	 */
	private FontSizes mFontSizes = TanaApplication.getFontSizes();
	private Context mContext;
	/**
	 * The loaders are handed in by the caller and called during bindView. Each call returns a
	 * cached result at once, or null/empty and answers later through a callback carrying a lookup
	 * key.
	 */
	private AsyncTANAContactImageLoader mAsyncTANAContactImageLoader;
	private AsyncTANAReadLoader mAsyncTANAReadLoader;
	private AsyncTANAGroupTagsLoader mAsyncTANAGroupTagsLoader;
	private AsyncTANATextLoader mAsyncTANATextLoader;
	/**
	 * Receives every footer, avatar, tag and preview click as one call with an action name.
	 * bindView does not check it for null, so it must be supplied.
	 */
	AggregatorCallback aggregatorcallback;
	/**
	 * Activity used by the thumbnail click listener to start map, contact and file intents.
	 */
	private Activity aggregatorsherlockfragactivity;
	private Bitmap mPlaceHolderBitmap;
	private ArrayList<String> selectedItems = new ArrayList<String>();
	private ArrayList<String> allItems = new ArrayList<String>();

	/**
	 * Passes flags 0 to SimpleCursorAdapter, so it neither requeries nor registers a content
	 * observer by itself. newView inflates its own fixed layout, so contentitemlayout only reaches
	 * the superclass.
	 */
	public AggregatorMessagesAdapter(Context context, Cursor cursors,
			AsyncTANAContactImageLoader asyncTANAContactImageLoader,
			AsyncTANATextLoader asyncTANATextLoader,
			AsyncTANAReadLoader asyncTANAReadLoader,
			AsyncTANAGroupTagsLoader asyncTANAGroupTagsLoader,
			AggregatorCallback callback, int contentitemlayout,
			String[] columnnames, int[] layoutitemids,
			Activity sherlockfragactivity) {

		super(context, contentitemlayout, cursors, columnnames, layoutitemids,
				0);
		mContext = context;
		// Decoded once per adapter from a drawable resource, not per row.
		mPlaceHolderBitmap = BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.tanapicicon);
		aggregatorsherlockfragactivity = sherlockfragactivity;
		mAsyncTANAContactImageLoader = asyncTANAContactImageLoader;
		mAsyncTANATextLoader = asyncTANATextLoader;
		mAsyncTANAReadLoader = asyncTANAReadLoader;
		mAsyncTANAGroupTagsLoader = asyncTANAGroupTagsLoader;
		aggregatorcallback = callback;
	}

	/**
	 * Ids are reported as not stable, so the list does not rely on getItemId to keep rows matched
	 * across cursor changes.
	 */
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Every row maps to view type 0, matching getViewTypeCount of 1. Any recycled row can
	 * therefore be rebound to any message type, which is why bindView resets per-type state.
	 */
	private int getItemViewType(Cursor cursor) {
		return 0;

	}

	@Override
	public int getItemViewType(int position) {
		// getItem returns the adapter's cursor already moved to this position.
		Cursor cursor = (Cursor) getItem(position);
		return getItemViewType(cursor);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		Cursor cursor = (Cursor) getItem(position);
		// The id comes from the _id column, which CursorAdapter needs in the cursor.
		return cursor.getLong(cursor.getColumnIndex("_id"));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// Inflates against the parent without attaching, so the list can add it with correct
		// layout params. The ViewCache tag lets bindView skip repeated findViewById calls.
		View view = LayoutInflater.from(context).inflate(
				R.layout.aggregatormessages_msg_row2, parent, false);
		ViewCache viewCache = new ViewCache(view);
		view.setTag(viewCache);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// Only views created by newView carry a ViewCache; a view without one is left as it is.
		final ViewCache viewCache = (ViewCache) view.getTag();
		if (viewCache != null) {
			// Every column is read as a string by name, including numeric ones such as datemilli,
			// readdate and groupcolor, which are parsed only where they are used.
			String phone = cursor
					.getString(cursor.getColumnIndex("phone"));
			final String address = cursor.getString(cursor.getColumnIndex("username"));
			String date = cursor.getString(cursor.getColumnIndex("date"));
			String datemilli = cursor.getString(cursor
					.getColumnIndex("datemilli"));
			final String type = cursor.getString(cursor.getColumnIndex("type"));
			final String thirdpartyid = cursor.getString(cursor
					.getColumnIndex("thirdpartyid"));
			final String ID = cursor.getString(cursor.getColumnIndex("_id"));
			final String typeextra = cursor.getString(cursor
					.getColumnIndex("typeextra"));
			final String direction = cursor.getString(cursor
					.getColumnIndex("direction"));
			final String localmediaurl = cursor.getString(cursor
					.getColumnIndex("medialocalurl"));
			final String remotemediaurl = cursor.getString(cursor
					.getColumnIndex("mediaremoteurl"));
			final String mediatype = cursor.getString(cursor
					.getColumnIndex("mediatype"));

			final String reference = cursor.getString(cursor
					.getColumnIndex("packetid"));
			final String read = cursor.getString(cursor
					.getColumnIndex("read"));
			String readmarkedmilli = cursor.getString(cursor
					.getColumnIndex("readdate"));
			String deliverystatus = cursor.getString(cursor
					.getColumnIndex("deliverystatus"));
			String amount = cursor.getString(cursor.getColumnIndex("amount"));
			String accname = cursor.getString(cursor
					.getColumnIndex("bankaccountname"));
			String accnum = cursor.getString(cursor
					.getColumnIndex("bankaccountnumber"));
			String branch = cursor.getString(cursor
					.getColumnIndex("bankbranch"));
			String bankcountry = cursor.getString(cursor
					.getColumnIndex("bankcountry"));
			String bankiban = cursor.getString(cursor
					.getColumnIndex("bankiban"));
			String bankname = cursor.getString(cursor
					.getColumnIndex("bankname"));
			String bankswift = cursor.getString(cursor
					.getColumnIndex("bankswift"));
			String city = cursor.getString(cursor.getColumnIndex("city"));
			String country = cursor
					.getString(cursor.getColumnIndex("country"));
			String contactname = cursor.getString(cursor
					.getColumnIndex("contactname"));
			String street = cursor.getString(cursor.getColumnIndex("street"));
			String suburb = cursor.getString(cursor.getColumnIndex("suburb"));
			String branchcode = cursor.getString(cursor
					.getColumnIndex("bankbranchcode"));

			final String subject = cursor.getString(cursor
					.getColumnIndex("subject"));
			String messagetemp = cursor.getString(cursor
					.getColumnIndex("msg"));
			String account = cursor.getString(cursor.getColumnIndex("account"));
			final String lat = cursor.getString(cursor.getColumnIndex("lat"));
			final String lon = cursor.getString(cursor.getColumnIndex("lon"));
			final String vcard = cursor.getString(cursor
					.getColumnIndex("vcard"));
			final String groupname = cursor.getString(cursor
					.getColumnIndex("groupname"));
			final String groupcolor = cursor.getString(cursor
					.getColumnIndex("groupcolor"));
			final String serverresponse = cursor.getString(cursor
					.getColumnIndex("serverresponse"));
			final String mediasize = cursor.getString(cursor
					.getColumnIndex("mediasize"));
			
			final String recipreadstatus = cursor.getString(cursor
					.getColumnIndex("recipreadstatus"));
			final String recipdeliverystatus = cursor.getString(cursor
					.getColumnIndex("recipdeliverystatus"));
			
			// A null or empty msg becomes "". This keeps later concat calls and the resend and
			// forward listeners from receiving null.
			String message;
			if (!TextUtils.isEmpty(messagetemp)) {
				message = messagetemp;
			} else {
				message = "";
			}

			// The group tag shows only when both name and colour are present. The colour is parsed
			// as a signed decimal int, and a non-numeric value makes parseInt throw out of
			// bindView.
			if ((!TextUtils.isEmpty(groupname))
					&& (!TextUtils.isEmpty(groupcolor))) {
				viewCache.groupcontainer.setVisibility(View.VISIBLE);
				viewCache.grouptags.setTags(groupname);
				if (!TextUtils.isEmpty(groupcolor)) {
					viewCache.grouptags.setBrightColor(Integer
							.parseInt(groupcolor));
				}
				viewCache.grouptags.setBorderStrokeWidth(2);
			} else {

				// Hides the group area and clears its tags, so a recycled row shows none. The
				// hashtag step further down may show the container again.
				viewCache.groupcontainer.setVisibility(View.GONE);
				viewCache.grouptags.setTags();
			}

			// Listeners are replaced on every bind so they capture this row's final values instead
			// of those of the row the view last showed.
			viewCache.grouptags.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					aggregatorcallback.messageactions(v, address, type, ID,
							typeextra, thirdpartyid, remotemediaurl, "",
							groupname, "filtergroupaddress");
				}
			});

			// datemilli is epoch milliseconds and is rendered relative to now, for example as
			// minutes or days ago. A null or non-numeric value is caught and the date text is not
			// set in this bind.
			try {
				long mmdate = Long.parseLong(datemilli);
				viewCache.date.setText(DateUtils.getRelativeTimeSpanString(context, mmdate));
			} catch (Exception e) {
			}
		
			// Recycled rows may still show the preview text, media preview, video overlay or ticks
			// of an earlier message. These are reset to empty or hidden first, and each message type
			// below sets only what it needs.
			viewCache.preview.setText("");
			viewCache.preview_image.setVisibility(View.GONE);
			viewCache.preview_videooverlay.setVisibility(View.GONE);
			viewCache.ticks.setVisibility(View.GONE);
			// Font sizes are reapplied on every bind, after the resets and before any text is set.
			mFontSizes.setViewTextSize(viewCache.date, mFontSizes.getMessageListDate());
			mFontSizes.setViewTextSize(viewCache.from, mFontSizes.getMessageListSender());
			mFontSizes.setViewTextSize(viewCache.preview, mFontSizes.getMessageListPreview());
			
			// Sets the colour chip. For outgoing rows, an empty or "ok" server response gets one
			// fixed colour and any other response gets the parsed colour. Incoming rows get a
			// third colour. The money, chat and sms branches below may override it.
			if (direction.equalsIgnoreCase("outgoing")) {
				if (!TextUtils.isEmpty(serverresponse)) {

					if (serverresponse.equalsIgnoreCase("ok")) {
						viewCache.colorcode.setBackgroundColor(0XFF00C853);
					} else {
						viewCache.colorcode.setBackgroundColor(Color
								.parseColor("#f44336"));
					}
				} else {
					viewCache.colorcode.setBackgroundColor(0XFF00C853);
				}
			} else {
				viewCache.colorcode.setBackgroundColor(0XFF00B8D4);
			}
			// Only these five types set an icon; any other type keeps the icon the view last
			// showed.
			if (type.equalsIgnoreCase("sms")) {
				viewCache.type.setImageResource(R.drawable.menu_newsms);
			} else if (type.equalsIgnoreCase("call")) {
				viewCache.type.setImageResource(R.drawable.menu_newphone);
			} else if (type.equalsIgnoreCase("chat")) {
				viewCache.type.setImageResource(R.drawable.menu_newchat);
			} else if (type.equalsIgnoreCase("money")) {
				viewCache.type.setImageResource(R.drawable.menu_newtransfer);
			} else if (type.equalsIgnoreCase("email")) {
				viewCache.type.setImageResource(R.drawable.menu_newemail);
			}
			// The address is stored as the avatar's tag before the lookup, and the callback
			// applies its drawable only if the tag still equals its lookup key. A late image for
			// an address this view no longer shows is ignored.
			if (!TextUtils.isEmpty(address)) {
				viewCache.avatar.setTag(address);
				Drawable d = mAsyncTANAContactImageLoader
						.loadDrawableForAggregateNumber(address, type,address,
								new ImageCallback() {

									public void imageLoaded(Drawable imageDrawable,
											String lookupKey) {

										if (lookupKey.equals(viewCache.avatar
												.getTag())) {
											viewCache.avatar
													.setImageDrawable(imageDrawable);
										}

									}
								});
				// A non-null result is a cache hit and is shown at once. Otherwise a blank square
				// stays until the callback delivers an image.
				if (d != null) {
					viewCache.avatar.setImageDrawable(d);
					viewCache.avatar.setVisibility(View.VISIBLE);
				} else {

					viewCache.avatar
							.setImageResource(R.drawable.picture_blank_square);
				}
			} else {
				viewCache.avatar
						.setImageResource(R.drawable.picture_blank_square);
			}

			// Hashtags are keyed by the row id. The loader's value is "name,colour": for
			// "work,123" the text becomes "#work" and the text colour becomes 123. A value without
			// a comma makes index 1 throw.
			if (!TextUtils.isEmpty(ID)) {

				viewCache.hashtagtags.setTag(ID);
				String d = mAsyncTANAGroupTagsLoader
						.loadHashTagsTagsForAggregateNumber(ID, address,
								new TaglistCallback() {

									public void TaglistLoaded(
											String tags, String lookupKey) {

										if (lookupKey
												.equals(viewCache.hashtagtags
														.getTag())) {
											String[] tgsplit = tags
													.split(",");
											viewCache.hashtagtags
													.setText("#"
															.concat(tgsplit[0]));
											viewCache.hashtagtags
													.setTextColor(Integer
															.parseInt(tgsplit[1]));
											// A late hashtag also reveals the container, even on a
											// row with no group name.
											viewCache.groupcontainer
													.setVisibility(View.VISIBLE);
										}
										

									}
								});
				// Same parsing as in the callback, applied at once when the loader had the tags
				// cached.
				if (!TextUtils.isEmpty(d)) {

					String[] tgsplit = d.split(",");
					viewCache.hashtagtags.setText("#".concat(tgsplit[0]));
					viewCache.hashtagtags.setTextColor(Integer
							.parseInt(tgsplit[1]));
					viewCache.groupcontainer.setVisibility(View.VISIBLE);
				} else {
					// A single space clears the old hashtag. The container is hidden only when
					// there is no group either, so a group tag shown above stays visible.
					viewCache.hashtagtags.setText(" ");
					if ((TextUtils.isEmpty(groupname))
							&& (TextUtils.isEmpty(groupcolor))) {
						viewCache.groupcontainer.setVisibility(View.GONE);
					}
				}
			} else {
				viewCache.hashtagtags.setText(" ");
				if ((TextUtils.isEmpty(groupname))
						&& (TextUtils.isEmpty(groupcolor))) {
					viewCache.groupcontainer.setVisibility(View.GONE);
				}
			}

			// Same action as the group tag but with a different action name, so the callback can
			// filter by hashtag instead of group.
			viewCache.hashtagtags.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					aggregatorcallback.messageactions(v, address, type, ID,
							typeextra, thirdpartyid, remotemediaurl, "",
							groupname, "filterhashtagaddress");
				}
			});

			// The background is first set to the read colour from the theme attribute, or to
			// transparent. The recently-read case below may switch it to the unread colour.
			if (TanaApplication.useBackgroundAsUnreadIndicator()) {
				int res = R.attr.messageListReadItemBackgroundColor;
				TypedValue outValue = new TypedValue();
				mContext.getTheme().resolveAttribute(res, outValue, true);
				view.setBackgroundColor(outValue.data);

			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}

			// Incoming rows not marked "read" show the new-message area. Read rows show it only
			// while readdate is within NEWMESG_LENGTH of now. Outgoing rows never show it.
			if (direction.equalsIgnoreCase("incoming")) {
				if (!read.equalsIgnoreCase("read")) {
					// UNREAD MESSAGE
					viewCache.newmessagearea.setVisibility(View.VISIBLE);

				} else {
					// MESSAGE READ ALREADY?
					if (TextUtils.isEmpty(readmarkedmilli)) {
						// Message read previously
						viewCache.newmessagearea.setVisibility(View.GONE);
					} else {
						// Still show as new while the read mark is within
						// NEWMESG_LENGTH of now
						long currenttime = new Date().getTime();
						long neweval = currenttime
								- AggregatorTableValues.NEWMESG_LENGTH;
						// Worked case for a window of 60000 ms: now 1000000 gives neweval 940000,
						// so a readdate of 950000 still shows as new and 930000 does not. readdate
						// must be numeric, or parseLong throws.
						if (neweval <= Long.parseLong(readmarkedmilli)) {
							viewCache.newmessagearea.setVisibility(View.VISIBLE);

							// Only this recently-read case changes the background to the unread
							// colour. A row whose read column is not "read" keeps the read colour
							// set above.
							if (TanaApplication.useBackgroundAsUnreadIndicator()) {
								int res = R.attr.messageListUnreadItemBackgroundColor;
								TypedValue outValue = new TypedValue();
								mContext.getTheme().resolveAttribute(res, outValue,
										true);
								view.setBackgroundColor(outValue.data);

							} else {
								view.setBackgroundColor(Color.TRANSPARENT);
							}

						} else {
							viewCache.newmessagearea.setVisibility(View.GONE);
						}

					}

				}
			} else {
				// outgoing hide newmsgicon
				viewCache.newmessagearea.setVisibility(View.GONE);
			}

			// The area is tagged with the row id. Each bind passes this message's id, read value,
			// type, third-party id and remote URL to the read loader. The callback only compares
			// its key with this tag.
			viewCache.newmessagearea.setTag(ID);
			mAsyncTANAReadLoader.markasreadForAggregateMessage(ID,
					read, type,thirdpartyid, remotemediaurl, new ReadCallback() {

						public void readLoaded(String lookupKey) {
							if (lookupKey.equals(viewCache.newmessagearea
									.getTag())) {
							}
							

						}
					});

			// Avatar clicks go to the callback with the action name "avatar". The badge itself is
			// not given a contact to open here.
			viewCache.avatar.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					aggregatorcallback.messageactions(v, address, type, ID,
							typeextra, thirdpartyid, remotemediaurl, "",
							groupname, "avatar");
				}
			});
		
			// The marker is evaluated again with the same time-window rule, this time after the
			// read loader call, and without touching the background.
			if (direction.equalsIgnoreCase("incoming")) {
				if (!read.equalsIgnoreCase("read")) {
					// UNREAD MESSAGE
					viewCache.newmessagearea.setVisibility(View.VISIBLE);

				} else {
					// MESSAGE READ ALREADY?
					if (TextUtils.isEmpty(readmarkedmilli)) {
						// EMPTY READ MILLI MARK Message read previously
						viewCache.newmessagearea.setVisibility(View.GONE);
					} else {
						// Still show as new while the read mark is within
						// NEWMESG_LENGTH of now
						long currenttime = new Date().getTime();
						long neweval = currenttime
								- AggregatorTableValues.NEWMESG_LENGTH;
						if (neweval <= Long.parseLong(readmarkedmilli)) {
							viewCache.newmessagearea.setVisibility(View.VISIBLE);
						} else {
							viewCache.newmessagearea.setVisibility(View.GONE);
						}

					}

				}
			} else {
				// outgoing hide newmsgicon
				viewCache.newmessagearea.setVisibility(View.GONE);
			}
		

			viewCache.newmessagearea.setTag(ID);

			mAsyncTANAReadLoader
					.markasreadForAggregateMessage(ID, read, type, thirdpartyid,
							remotemediaurl, new ReadCallback() {

								public void readLoaded(String lookupKey) {
									if (lookupKey
											.equals(viewCache.newmessagearea
													.getTag())) {

									}

								}
							});

			// Reply passes the address with "@taname" removed. An empty or null address is passed
			// as it is, so replace is never called on null.
			viewCache.replyaction.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (TextUtils.isEmpty(address)) {
						aggregatorcallback.messageactions(v, address, type,
								ID, typeextra, thirdpartyid, remotemediaurl, "",
								groupname, "replyaction");
					} else {
						aggregatorcallback.messageactions(v,
								address.replace("@taname", ""), type, ID,
								typeextra, thirdpartyid, remotemediaurl, "",
								groupname, "replyaction");
					}

				}
			});

			// Call passes the raw address, including any "@taname" suffix.
			viewCache.callaction.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					aggregatorcallback.messageactions(v, address, type, ID,
							typeextra, thirdpartyid, remotemediaurl, "",
							groupname, "callaction");
					
				}
			});

			// Final copy of the message text captured by the resend, forward and expand listeners.
			// The other actions pass "" as the message.
			final String s = message;
			// Resend strips the "@taname" suffix like reply, and also carries the message text.
			viewCache.resendaction.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					if (TextUtils.isEmpty(address)) {
						aggregatorcallback.messageactions(v, address, type,
								ID, typeextra, thirdpartyid, remotemediaurl, s,
								groupname, "resendaction");
					} else {
						aggregatorcallback.messageactions(v,
								address.replace("@taname", ""), type, ID,
								typeextra, thirdpartyid, remotemediaurl, s,
								groupname, "resendaction");
					}
					
				}
			});

			// Forward carries the message text but keeps the raw address.
			viewCache.forwardaction.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					aggregatorcallback.messageactions(v, address, type, ID,
							typeextra, thirdpartyid, remotemediaurl, s,
							groupname, "forwardaction");
					
				}
			});

			// Delete and more-actions are never hidden by setupfooteractions; only their listeners
			// are refreshed here.
			viewCache.deleteaction.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					aggregatorcallback.messageactions(v, address, type, ID,
							typeextra, thirdpartyid, remotemediaurl, "",
							groupname, "deleteaction");
				}
			});

			viewCache.moreactions.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					aggregatorcallback.messageactions(v, address, type, ID,
							typeextra, thirdpartyid, remotemediaurl, "",
							groupname, "moreactions");
				}
			});
			// Footer visibility is decided after all listeners are attached. Only the call, reply,
			// resend and forward buttons depend on type and direction.
			setupfooteractions(viewCache, type, direction);

			/*
			 * MESSAGES PREVIEW FOR MONEY, CHAT, SMS, CALL, EMAIL
			 */
			if (type.equalsIgnoreCase("money")) {

				// A transfer whose delivery status is not "delivered" gets the pending chip
				// colour, overriding the direction colour set above.
				if (!deliverystatus.equalsIgnoreCase("delivered")) {
					viewCache.colorcode.setBackgroundColor(0xffffea00);
				}

				// For money rows, the raw address is used both for the emptiness check and for the
				// name lookup.
				setfromtext(viewCache, ID, address, address, direction, type);
				String msgbody = "";
				// typeextra picks the recipient detail lines. For "atm" with contact A, phone 123,
				// city C and country D, the text is "recipient name: A\nrecipient phone:
				// 123\ncity: C\ncountry: D". Any null field makes concat throw.
				if (typeextra.equalsIgnoreCase("atm")) {
					msgbody = "recipient name: ".concat(contactname)
							.concat("\nrecipient phone: ").concat(address)
							.concat("\ncity: ").concat(city)
							.concat("\ncountry: ").concat(country);
				} else if (typeextra.equalsIgnoreCase("bank")) {
					msgbody = "recipient phone: ".concat(address)
							.concat("\naccount name: ").concat(accname)
							.concat("\naccount number: ").concat(accnum)
							.concat("\nbank name: ").concat(bankname)
							.concat("\nbranch: ").concat(branch)
							.concat("\nbranch routing code: ")
							.concat(branchcode).concat("\ncountry: ")
							.concat(bankcountry);
				} else if (typeextra.equalsIgnoreCase("cashdelivery")) {
					msgbody = "recipient name: ".concat(contactname)
							.concat("\nrecipient phone: ").concat(address)
							.concat("\nstreet: ").concat(street)
							.concat("\nsuburb: ").concat(suburb)
							.concat("\ncity: ").concat(city)
							.concat("\ncountry: ").concat(country);
				} else if (typeextra.equalsIgnoreCase("mobilewallet")) {
					msgbody = "recipient name: ".concat(contactname).concat(
							"\nrecipient phone: ").concat(address);
				} else if (typeextra.equalsIgnoreCase("otheruser")) {
					msgbody = "recipient username: ".concat(address);

				}
				// An unknown typeextra leaves msgbody "". The preview then stays cleared, and a
				// click expands an empty text.
				if (TextUtils.isEmpty(msgbody)) {
					msgbody = "";
				}

				viewCache.preview.setTag(ID);
				if (!TextUtils.isEmpty(msgbody)) {
					// Adds the reference and amount on top. Reference R1 and amount 50 give
					// "Transaction Ref: R1\nTransfer Amount: 50 credits\n" before the recipient
					// lines.
					msgbody = "Transaction Ref: ".concat(reference).concat("\n")
							.concat("Transfer Amount: ").concat(amount)
							.concat(" credits").concat("\n").concat(msgbody);
					// The preview was tagged with the row id just above, so a late result is
					// applied only if this view still shows the same message. A cached result is
					// applied at once below.
					SpannableStringBuilder processtext = mAsyncTANATextLoader
							.loadTextForAggregateMessage(ID, msgbody,
									new TextCallback() {

										public void textLoaded(
												SpannableStringBuilder processedtext,
												String lookupKey) {

											if (lookupKey
													.equals(viewCache.preview
															.getTag())) {
												viewCache.preview
														.setText(processedtext);
											}

										}
									});
					if (!TextUtils.isEmpty(processtext)) {
						Log.d("cached msg", processtext.toString());
						viewCache.preview.setText(processtext);
					}

				}

				// Expanding a transfer sends the built body as the message and "" instead of the
				// remote media URL.
				final String moneymsg = msgbody;
				viewCache.preview.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						aggregatorcallback.messageactions(v, address, type, ID,
								typeextra, thirdpartyid, "", moneymsg,
								groupname, "expandmessage");
					}
				});

			} else if (type.equalsIgnoreCase("chat")) {

				// The emptiness check uses the raw address, but the name lookup uses the address
				// with "@taname" removed.
				setfromtext(viewCache, ID, address, address.replace("@taname", ""), direction, type);
				
				// Ticks for outgoing chats are set in order, and the last match wins. A pending
				// status only colours the chip; otherwise the sent tick shows. A delivered
				// recipient status replaces it with the delivered tick, and a recipient read
				// status of "delivered" replaces that with the read tick.
				if (direction.equalsIgnoreCase("outgoing")) {
					if (deliverystatus.equalsIgnoreCase("pending")) {
						viewCache.colorcode.setBackgroundColor(0xffffea00);
					} else {
						viewCache.ticks.setImageResource(R.drawable.tick_msg_sent);
						viewCache.ticks.setVisibility(View.VISIBLE);
					}
					if (recipdeliverystatus.equalsIgnoreCase("delivered")) {
						viewCache.ticks.setImageResource(R.drawable.tick_msg_delivered);
						viewCache.ticks.setVisibility(View.VISIBLE);
					} 
					if (recipreadstatus.equalsIgnoreCase("delivered")) {
						viewCache.ticks.setImageResource(R.drawable.tick_msg_read);
						viewCache.ticks.setVisibility(View.VISIBLE);
					}

				}
				// On click, outgoing chats are reformatted with the AggregatorTableValues display
				// helper for their typeextra. Incoming chats, or unknown typeextra values, pass
				// the raw text.
				viewCache.preview.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						String msgt = s;
						if (direction.equalsIgnoreCase("outgoing")) {
							if (typeextra.equalsIgnoreCase("location")) {
								msgt = AggregatorTableValues
										.createdisplaylocationmsg(s);
							} else if (typeextra.equalsIgnoreCase("vcard")) {
								msgt = AggregatorTableValues
										.createdisplayvcardmsg(s);
							} else if (typeextra.equalsIgnoreCase("normal")) {
								msgt = AggregatorTableValues
										.createdisplaychatmsg(s);
							} else if (typeextra.equalsIgnoreCase("media")) {
								msgt = AggregatorTableValues
										.createdisplaymediamsg(s);
							}

						}
						aggregatorcallback.messageactions(v, address, type, ID,
								typeextra, thirdpartyid, "", msgt, groupname,
								"expandmessage");
					}
				});

				/*
				 * DOWNLOADED FILE PREVIEWS IN CHAT BLOCK
				 */
				if (!TextUtils.isEmpty(mediatype)) {
					// Rows start as downloaded. Each branch that finds no local file switches the
					// flag to "false" and shows the download icon, which the thumbnail listener
					// turns into a re-download request.
					viewCache.preview_image.setTag(R.string.TANA_ISDOWNLOADED, "true");
					// A "normal" chat hides the image and overlay even when a media type is
					// recorded.
					if (!typeextra.equalsIgnoreCase("normal")) {
						/*
						 * still load preview thumb if file actual PICTURE
						 * OTHERWISE load specific icon per type
						 */
						if (mediatype.contains("png")
								|| mediatype.contains("jpg")
								|| mediatype.contains("gif")) {
							try {
								if (TextUtils.isEmpty(localmediaurl)) {
									Picasso.with(mContext)
											.load(R.drawable.tanadownloadicon)
											.into(viewCache.preview_image);
									viewCache.preview_image.setTag(R.string.TANA_ISDOWNLOADED, "false");
								} else {
									Picasso.with(mContext)
											.load(localmediaurl)
											.error(R.drawable.tanapicicon)
											.placeholder(R.drawable.tanapicicon)
											.into(viewCache.preview_image);
								}
							} catch (Exception e) {

							}

						} else if (mediatype.contains("mp4")) {
							// Videos without a local file show the download icon and are marked
							// not downloaded.
							if (TextUtils.isEmpty(localmediaurl)) {
								Picasso.with(mContext)
										.load(R.drawable.tanadownloadicon)
										.into(viewCache.preview_image);
								viewCache.preview_image.setTag(R.string.TANA_ISDOWNLOADED, "false");
							} else {
								// The local URL must parse as a URI that File accepts, such as a
								// file: URI. Otherwise the catch shows the video icon instead of a
								// thumbnail.
								try {
									File f = new File(
											new URI(localmediaurl));
									String pth = f.getPath();
									Bitmap vidthumbnail = ThumbnailUtils
											.createVideoThumbnail(
													pth,
													MediaStore.Video.Thumbnails.MINI_KIND);
									// The play overlay is shown only when a real thumbnail was
									// made. The icon fallbacks leave it hidden from the reset at
									// the top.
									if (vidthumbnail != null) {
										Drawable vid = new BitmapDrawable(
												mContext.getResources(),
												vidthumbnail);
										viewCache.preview_image
												.setImageDrawable(vid);
										viewCache.preview_videooverlay.setVisibility(View.VISIBLE);
									} else {
										Picasso.with(mContext)
												.load(R.drawable.tanavideoicon)
												.into(viewCache.preview_image);
									}
								} catch (Exception e) {
									Picasso.with(mContext)
											.load(R.drawable.tanavideoicon)
											.into(viewCache.preview_image);

								}

							}
						} else {
							/*
							 * Pick an icon per file type
							 */
							int d = R.drawable.tanaattachmenticon;
							// The first matching substring picks the icon, for example
							// "application/pdf" gives the pdf icon. A type matching none keeps the
							// generic attachment icon.
							if (mediatype.contains("pdf")) {
								d = R.drawable.tanapdficon;
							} else if (mediatype.contains("doc")
									|| mediatype.contains("txt")) {
								d = R.drawable.tanadocicon;
							} else if (mediatype.contains("xls")
									|| mediatype.contains("csv")) {
								d = R.drawable.tanaxlsicon;
							} else if (mediatype.contains("txt")) {
								d = R.drawable.tananoteicon;
							} else if (mediatype.contains("ppt")) {
								d = R.drawable.tanappticon;
							} else if (mediatype.contains("zip")
									|| mediatype.contains("rar")) {
								d = R.drawable.tanazipicon;
							} else if (mediatype.contains("m4a")
									|| mediatype.contains("mp3")
									|| mediatype.contains("wav")
									|| mediatype.contains("3gp")) {
								d = R.drawable.tanaaudioicon;
							} else if (mediatype.contains("png")
									|| mediatype.contains("jpg")
									|| mediatype.contains("gif")) {
								d = R.drawable.tanapicicon;
							} else if (mediatype.contains("vcard")) {
								d = R.drawable.tanacontacticon;
							} else if (mediatype.contains("location")) {
								d = R.drawable.tanalocationicon;
							}

							// Contact cards and locations need no file, so they show their own
							// icon even without a local URL and stay marked as downloaded.
							if (TextUtils.isEmpty(localmediaurl)
									&& !mediatype.contains("vcard")
									&& !mediatype.contains("location")) {
								Picasso.with(mContext)
										.load(R.drawable.tanadownloadicon)
										.into(viewCache.preview_image);
								viewCache.preview_image.setTag(R.string.TANA_ISDOWNLOADED, "false");
							} else {
								Picasso.with(mContext).load(d)
										.into(viewCache.preview_image);
							}
						}
						// The click data is stored as keyed tags on both the image and the
						// overlay, so the one shared listener works whichever of the two is
						// tapped.
						viewCache.preview_image.setVisibility(View.VISIBLE);
						viewCache.preview_image.setTag(R.string.TANAFTRANSFILE_LAT,lat);
						viewCache.preview_image.setTag(R.string.TANAFTRANSFILE_LON,lon);
						viewCache.preview_image.setTag(R.string.TANAFTRANSFILE_VCARD,vcard);
						viewCache.preview_image.setTag(R.string.TANAFTRANSFILE_URI,localmediaurl);
						viewCache.preview_image.setTag(R.string.TANA_ID,ID);
						viewCache.preview_image.setOnClickListener(mOnImageClickListener);
						viewCache.preview_videooverlay.setTag(R.string.TANAFTRANSFILE_LAT,lat);
						viewCache.preview_videooverlay.setTag(R.string.TANAFTRANSFILE_LON,lon);
						viewCache.preview_videooverlay.setTag(R.string.TANAFTRANSFILE_VCARD,vcard);
						viewCache.preview_videooverlay.setTag(R.string.TANAFTRANSFILE_URI,localmediaurl);
						viewCache.preview_videooverlay.setTag(R.string.TANA_ID,ID);
						viewCache.preview_videooverlay.setOnClickListener(mOnImageClickListener);

					} else {
						viewCache.preview_image.setVisibility(View.GONE);
						viewCache.preview_videooverlay.setVisibility(View.GONE);
					}
				}

				// Tagged with the row id before the text load, so the callback can tell whether
				// the view was rebound in the meantime.
				viewCache.preview.setTag(ID);
				String msgtemp = message;
				if (TextUtils.isEmpty(msgtemp)) {
					// A sent contact card is saved with no text, so its card gives the "VCARD
					// for" text built below.
					msgtemp = typeextra.equalsIgnoreCase("vcard") && vcard != null ? vcard : "";
				}
				// For incoming rows, a location appends " @lat,lon" only when both are present.
				// Text "Here" with lat 1.5 and lon 2.5 becomes "Here @1.5,2.5".
				if (direction.equalsIgnoreCase("incoming")) {
					if (typeextra.equalsIgnoreCase("location")) {
						if (!TextUtils.isEmpty(lat)
								&& !TextUtils.isEmpty(lon)) {
							msgtemp = msgtemp.concat(" @").concat(lat)
									.concat(",").concat(lon);
						}
					} else if (typeextra.equalsIgnoreCase("vcard")) {
						// The card text has its "Contact VCARD:" label removed and is appended as
						// "VCARD for " plus the remaining name.
						if (!TextUtils.isEmpty(vcard)) {
							String displayname = vcard.replace(
									"Contact VCARD:", "").trim();
							msgtemp = msgtemp.concat("VCARD for ").concat(
									displayname);
						}

					}else if (typeextra.equalsIgnoreCase("media")) {
						// The local URL is resolved to a file path with FileUtils. The file name
						// is appended only when the file exists on disk.
						if (!TextUtils.isEmpty(localmediaurl)) {
					
							String path = FileUtils.getPath(mContext, Uri.parse(localmediaurl));
							File file = new File(path);
							if (file.exists()) {
								String realname = file.getName();
								msgtemp = msgtemp.concat(" @").concat(realname);
							}
						}
					}
				}
				// Outgoing text goes through the same typeextra-to-helper mapping as the click
				// handler. Incoming text is used exactly as built above.
				if (!TextUtils.isEmpty(msgtemp)) {

					String msgt = msgtemp;
					if (direction.equalsIgnoreCase("outgoing")) {
						if (typeextra.equalsIgnoreCase("location")) {
							msgt = AggregatorTableValues
									.createdisplaylocationmsg(msgtemp);
						} else if (typeextra.equalsIgnoreCase("vcard")) {
							msgt = AggregatorTableValues
									.createdisplayvcardmsg(msgtemp);
						} else if (typeextra.equalsIgnoreCase("normal")) {
							msgt = AggregatorTableValues
									.createdisplaychatmsg(msgtemp);
						} else if (typeextra.equalsIgnoreCase("media")) {
							msgt = AggregatorTableValues
									.createdisplaymediamsg(msgtemp);
						}

					}

					// Chat text is keyed by row id in the text loader, the same way as the money
					// preview.
					SpannableStringBuilder processtext = mAsyncTANATextLoader
							.loadTextForAggregateMessage(ID, msgt,
									new TextCallback() {

										public void textLoaded(
												SpannableStringBuilder processedtext,
												String lookupKey) {

											if (lookupKey
													.equals(viewCache.preview
															.getTag())) {
												viewCache.preview
														.setText(processedtext);
											}

										}
									});
					if (!TextUtils.isEmpty(processtext)) {
						Log.d("cached msg", processtext.toString());
						viewCache.preview.setText(processtext);
					}

				}

			} else if (type.equalsIgnoreCase("sms")) {

				// SMS rows expand the raw message text and pass "" as the remote URL.
				setfromtext(viewCache, ID, address, address, direction, type);
				

				viewCache.preview.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						aggregatorcallback.messageactions(v, address, type, ID,
								typeextra, thirdpartyid, "", s, groupname,
								"expandmessage");
					}
				});

				// Drafts get the pending chip colour, overriding the direction colour.
				if (typeextra.equalsIgnoreCase(AggregatorTableValues.DRAFT)) {
					viewCache.colorcode.setBackgroundColor(0xffffea00);
				}

				viewCache.preview.setTag(ID);
				// An empty SMS body leaves the preview cleared, because no load is started.
				if (!TextUtils.isEmpty(message)) {

					SpannableStringBuilder processtext = mAsyncTANATextLoader
							.loadTextForAggregateMessage(ID, message,
									new TextCallback() {

										public void textLoaded(
												SpannableStringBuilder processedtext,
												String lookupKey) {

											if (lookupKey
													.equals(viewCache.preview
															.getTag())) {
												viewCache.preview
														.setText(processedtext);
											}

										}
									});
					if (!TextUtils.isEmpty(processtext)) {
						Log.d("cached msg", processtext.toString());
						viewCache.preview.setText(processtext);
					}

				}

			} else if (type.equalsIgnoreCase("call")) {

				setfromtext(viewCache, ID, address, address, direction, type);
			
				
				// The call preview is built by the loader from the address, direction and
				// typeextra rather than from the msg column, and only when an address exists.
				viewCache.preview.setTag(ID);
				if (!TextUtils.isEmpty(address)) {
					SpannableStringBuilder processtext = mAsyncTANATextLoader
							.loadTextForAggregateCallMessage(ID, address, direction, typeextra, new TextCallback() {

								public void textLoaded(
										SpannableStringBuilder processedtext,
										String lookupKey) {
									
									if (lookupKey.equals(viewCache.preview
											.getTag())) {
										viewCache.preview.setText(processedtext);
									}

								}
							});
					if (!TextUtils.isEmpty(processtext)) {
						Log.d("cached msg", processtext.toString());
						viewCache.preview.setText(processtext);
					}
				}

			} else if (type.equalsIgnoreCase("email")) {

				setfromtext(viewCache, ID, address, address, direction, type);
				// The email subject is preferred over the body and set directly, without the text
				// loader.
				if (!TextUtils.isEmpty(subject)) {
					viewCache.preview.setText(subject);
				} else if (!TextUtils.isEmpty(message)) {
					viewCache.preview.setText(message);
				}

				// Email expansion passes the remote media URL and "" as the message, unlike the
				// SMS and chat rows.
				viewCache.preview.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						aggregatorcallback.messageactions(v, address, type, ID,
								typeextra, thirdpartyid, remotemediaurl, "",
								groupname, "expandmessage");
					}
				});
			}

		}
	} 

	/**
	 * Tags the name line with the row id and sets it from the text loader: at once when the text
	 * is cached, else when it loads, if the view still shows this row. The row's address is
	 * checked, the lookup address is loaded.
	 */
	private void setfromtext(final ViewCache viewCache, String ID, String address,
			String lookupaddress, String direction, String type) {
		// The tag is set before the lookup, so a late name is applied only while this view still
		// shows the same row id.
		viewCache.from.setTag(ID);
		// With an empty address no lookup is made and the name text is not set here.
		if (!TextUtils.isEmpty(address)) {
			SpannableStringBuilder processtext = mAsyncTANATextLoader
					.loadTextForAddressNameMessage(ID, lookupaddress,
							direction, type, new TextCallback() {

								public void textLoaded(
										SpannableStringBuilder processedtext,
										String lookupKey) {

									if (lookupKey
											.equals(viewCache.from
													.getTag())) {
										viewCache.from
												.setText(processedtext);
									}

								}
							});
			// A cached name is applied at once; otherwise the callback above fills it in later.
			if (!TextUtils.isEmpty(processtext)) {
				Log.d("cached msg", processtext.toString());
				viewCache.from.setText(processtext);
			}
		}
	}

	/**
	 * Shows or hides the call, reply, resend and forward buttons by type and direction. Calls show
	 * only call, money shows none, incoming sms, email and chat show reply and forward, and
	 * outgoing ones show only resend.
	 */
	private void setupfooteractions(ViewCache viewCache, String type,
			String direction) {

		// Any direction other than "incoming" is treated as outgoing. A type not listed leaves the
		// four buttons as the recycled row had them.
		if (direction.equalsIgnoreCase("incoming")) {
			if (type.equalsIgnoreCase("call")) {
				viewCache.callaction.setVisibility(View.VISIBLE);
				viewCache.replyaction.setVisibility(View.GONE);
				viewCache.resendaction.setVisibility(View.GONE);
				viewCache.forwardaction.setVisibility(View.GONE);

			} else if (type.equalsIgnoreCase("sms")
					|| type.equalsIgnoreCase("email")) {
				viewCache.callaction.setVisibility(View.GONE);
				viewCache.replyaction.setVisibility(View.VISIBLE);
				viewCache.resendaction.setVisibility(View.GONE);
				viewCache.forwardaction.setVisibility(View.VISIBLE);

			} else if (type.equalsIgnoreCase("money")) {
				viewCache.callaction.setVisibility(View.GONE);
				viewCache.replyaction.setVisibility(View.GONE);
				viewCache.resendaction.setVisibility(View.GONE);
				viewCache.forwardaction.setVisibility(View.GONE);

			} else if (type.equalsIgnoreCase("chat")) {
				viewCache.callaction.setVisibility(View.GONE);
				viewCache.replyaction.setVisibility(View.VISIBLE);
				viewCache.resendaction.setVisibility(View.GONE);
				viewCache.forwardaction.setVisibility(View.VISIBLE);

			}

		} else {
			if (type.equalsIgnoreCase("call")) {
				viewCache.callaction.setVisibility(View.VISIBLE);
				viewCache.replyaction.setVisibility(View.GONE);
				viewCache.resendaction.setVisibility(View.GONE);
				viewCache.forwardaction.setVisibility(View.GONE);

			} else if (type.equalsIgnoreCase("sms")
					|| type.equalsIgnoreCase("email")) {
				viewCache.callaction.setVisibility(View.GONE);
				viewCache.replyaction.setVisibility(View.GONE);
				viewCache.resendaction.setVisibility(View.VISIBLE);
				viewCache.forwardaction.setVisibility(View.GONE);

			} else if (type.equalsIgnoreCase("money")) {
				viewCache.callaction.setVisibility(View.GONE);
				viewCache.replyaction.setVisibility(View.GONE);
				viewCache.resendaction.setVisibility(View.GONE);
				viewCache.forwardaction.setVisibility(View.GONE);

			} else if (type.equalsIgnoreCase("chat")) {
				viewCache.callaction.setVisibility(View.GONE);
				viewCache.replyaction.setVisibility(View.GONE);
				viewCache.resendaction.setVisibility(View.VISIBLE);
				viewCache.forwardaction.setVisibility(View.GONE);

			}

		}

	}

	/**
	 * Child views of one inflated row, looked up once in newView and reused on every bind of that
	 * view.
	 */
	private class ViewCache {

		public TextView from;
		public TextView hashtagtags;
		public LinearLayout groupcontainer;
		public TagGroup grouptags;
		public TextView date;
		public QuickContactBadge avatar;
		public View colorcode;
		public TextView preview;
		public ImageView ticks;
		public ImageView type;
		public LinearLayout newmessagearea;
		public ImageView preview_image;
		public ImageView preview_videooverlay;
		public ImageView resendaction;
		public ImageView replyaction;
		public ImageView forwardaction;
		public ImageView deleteaction;
		public ImageView callaction;
		public ImageView moreactions;

		/**
		 * Several fields map to differently named ids: from is R.id.subject, colorcode is
		 * R.id.chip and type is R.id.flagged_bottom_right.
		 */
		public ViewCache(View base) {

			from = (TextView) base.findViewById(R.id.subject);
			hashtagtags = (TextView) base.findViewById(R.id.hashtagtags);
			groupcontainer = (LinearLayout) base
					.findViewById(R.id.groupcontainer);
			grouptags = (TagGroup) base.findViewById(R.id.grouptags);
			date = (TextView) base.findViewById(R.id.date);
			avatar = (QuickContactBadge) base
					.findViewById(R.id.contact_badge);
			colorcode = base.findViewById(R.id.chip);
			preview = (TextView) base.findViewById(R.id.preview);
			ticks = (ImageView) base.findViewById(R.id.ticks);
			type = (ImageView) base.findViewById(R.id.flagged_bottom_right);
			newmessagearea = (LinearLayout) base
					.findViewById(R.id.newmessagearea);
			preview_image = (ImageView) base.findViewById(R.id.image);
			preview_videooverlay = (ImageView) base.findViewById(R.id.videooverlay);
				
			resendaction = (ImageView) base.findViewById(R.id.resendaction);
			replyaction = (ImageView) base.findViewById(R.id.replyaction);
			forwardaction = (ImageView) base.findViewById(R.id.forwardaction);
			deleteaction = (ImageView) base.findViewById(R.id.deleteaction);
			callaction = (ImageView) base.findViewById(R.id.callaction);
			moreactions = (ImageView) base.findViewById(R.id.moreactions);

		}
	}

	/**
	 * Single entry point for row actions. actiontype names the action, one of filtergroupaddress,
	 * filterhashtagaddress, avatar, replyaction, callaction, resendaction, forwardaction,
	 * deleteaction, moreactions and expandmessage.
	 */
	public interface AggregatorCallback {

		public abstract void messageactions(View v, String address, String type,
				String id, String typeextra, String thirdpartyid,
				String remotemediaurl, String message, String groupname,
				String actiontype);
	}

	/**
	 * Shared by the image and overlay of every row. It carries no row state, so it reads
	 * everything from the tags set in bindView.
	 */
	private OnClickListener mOnImageClickListener = new OnClickListener() {
		public void onClick(View v) {
			String fpathuri = null;
			String isdownloaded = "true";
			String flat = null;
			String flon = null;
			String fvcard = null;
			String ID = null;
			// findViewById also matches the view itself, so a tap on the image finds it here. A
			// tap on the overlay finds no image and falls back to the overlay's own id.
			ImageView fileimg = (ImageView) v.findViewById(R.id.image);
			if (fileimg == null){
				fileimg = (ImageView) v.findViewById(R.id.videooverlay);
			}
			
			// Each tag read has its own try, so a missing tag leaves that value null while the
			// others are still read. The downloaded flag defaults to "true".
			try {
				fpathuri =  fileimg.getTag(R.string.TANAFTRANSFILE_URI).toString();
			} catch (Exception e) {

			}
			try {
				flat = fileimg.getTag(R.string.TANAFTRANSFILE_LAT).toString();
				flon = fileimg.getTag(R.string.TANAFTRANSFILE_LON).toString();
			} catch (Exception e) {

			}
			try {
				fvcard = fileimg.getTag(R.string.TANAFTRANSFILE_VCARD).toString();
			} catch (Exception e) {

			}
			// The downloaded flag and id share one try, so a missing downloaded tag also leaves
			// the id null.
			try {
				isdownloaded = fileimg.getTag(R.string.TANA_ISDOWNLOADED).toString();
				ID = fileimg.getTag(R.string.TANA_ID).toString();
			} catch (Exception e) {

			}
			String filemime= "";
			// The MIME type is derived only when a file URI is present; otherwise it stays "".
			if (!TextUtils.isEmpty(fpathuri)) {
				filemime = FileUtils.getMimeType(mContext.getApplicationContext(),
						Uri.parse(fpathuri));
			}
			
			// A file that was not downloaded yet is asked for again instead of opened.
			if (isdownloaded.equalsIgnoreCase("true")) {
				/*
				 * This is an already transferred file, so load it
				 */
				if (!TextUtils.isEmpty(flat)) {
					// Coordinates become a map query URI opened with ACTION_VIEW. When no app can
					// handle it, a toast is shown instead of crashing.
					String mappayload = "http://maps.google.com/maps?q=loc:"
							+ flat + "," + flon + "+(Location)";

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(mappayload));
					try {
						aggregatorsherlockfragactivity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(
								mContext.getApplicationContext(),
								"No application found to open location with",
								Toast.LENGTH_SHORT).show();
					}
				} else if (!TextUtils.isEmpty(fvcard)) {

					// The card text has its "*chat_vcard*" marker removed, then is split on a
					// separator string into name, phone, email and address at indexes 0 to 3.
					// Fewer than four parts throws, and the outer catch drops the tap silently.
					try {
						fvcard = fvcard
								.replace("*chat_vcard*", "");
						String[] contactdetails = fvcard.split("v12tana12v");
						String name = contactdetails[0].replace(
								"Contact VCARD:", "").trim();
						String haddress = contactdetails[3].replace(
								"Address:", "").trim();
						String phone = contactdetails[1].replace(
								"Phone:", "").trim();
						String email = contactdetails[2].replace(
								"Email:", "").trim();

						// Opens the contacts insert-or-edit screen prefilled with the parsed
						// fields. finishActivityOnSaveCompleted asks the contacts app to return
						// here after saving.
						Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
						intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
						intent.putExtra("name", name)
								.putExtra("postal",
								haddress)
								.putExtra(
										"email",
										email)
								.putExtra(
										"email_type",
										ContactsContract.CommonDataKinds.Email.TYPE_WORK)
								.putExtra("phone",
										phone)
								.putExtra(
										"phone_type",
										ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)
								.putExtra(
										"finishActivityOnSaveCompleted",
										true);
						try {
							aggregatorsherlockfragactivity.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(
									mContext.getApplicationContext(),
									"No application found to add contact",
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {

					}
				}
				// This check is separate from the location and contact branches, so it runs
				// whenever a URI tag is present. The file is offered through a chooser with the
				// derived MIME type.
				if (!TextUtils.isEmpty(fpathuri)) {
					Uri mfileuri = Uri.parse(fpathuri);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(mfileuri, filemime);
					Intent j = Intent.createChooser(i, "Open File with:");
					try {
						aggregatorsherlockfragactivity.startActivity(j);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(mContext,
								"No application found to open file with",
								Toast.LENGTH_SHORT).show();
					}
				}

			} else {
				/*
				 * Attempt to download this file again
				 */
				Intent downintent = new Intent(
						"NEWSINGLEPENDINGFILES");
				// Requests the file again by broadcasting its row id under the
				// NEWSINGLEPENDINGFILES action to whatever receiver listens for it.
				downintent.putExtra("id", ID);
				mContext.sendBroadcast(downintent);
			}

		}
	};


}
