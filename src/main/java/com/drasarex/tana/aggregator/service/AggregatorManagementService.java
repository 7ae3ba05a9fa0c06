/*
 * Runs as a started Android service that copies SMS, call-log and email entries into the
 * aggregator content provider and drives a set of periodic background jobs. onCreate registers
 * content observers on the SMS and call-log providers, attaches a listener to the mail controller,
 * registers broadcast receivers and arms eleven repeating alarms, each of which sends an action
 * back to onStart. onStart dispatches each action to a worker method. Most workers test a busy
 * flag on the shared application object before starting a thread, so a trigger that arrives while
 * that job is marked busy is dropped. Email rows come in through listener callbacks rather than a
 * return value: processemail starts a local search, and the listener writes what it finds. Whether
 * the service was started is kept in preferences, so a recreated instance can tell a restart from
 * a first launch.
 */
package com.drasarex.tana.aggregator.service;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.drasarex.fsck.k9.Account;
import com.drasarex.fsck.k9.AccountStats;
import com.drasarex.fsck.k9.activity.ActivityListener;
import com.drasarex.fsck.k9.activity.FolderInfoHolder;
import com.drasarex.fsck.k9.activity.MessageInfoHolder;
import com.drasarex.fsck.k9.controller.MessagingController;
import com.drasarex.fsck.k9.helper.MessageHelper;
import com.drasarex.fsck.k9.mail.Message;
import com.drasarex.fsck.k9.mailstore.LocalFolder;
import com.drasarex.fsck.k9.mailstore.LocalMessage;
import com.drasarex.fsck.k9.search.SearchAccount;
import com.drasarex.messenger.postage.ChatNotificationPostman;
import com.drasarex.messenger.postage.ChatPostman;
import com.drasarex.messenger.postage.GCMTokenPostman;
import com.drasarex.messenger.postage.MediaTransferPostman;
import com.drasarex.tana.TanaApplication;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.aggregator.database.AggregatorTableValues;
import com.drasarex.tana.aggregator.helpers.HashTagsLibrarian;
import com.drasarex.tana.aggregator.observers.CallObserver;
import com.drasarex.tana.aggregator.observers.SMSObserver;
import com.drasarex.tana.aggregator.postage.ContactSyncPostman;
import com.drasarex.tana.ui.TanaHome;
import com.drasarex.tanamoney.helper.MoneyDetailsCollector;
import com.drasarex.tanatrial.R;

import java.util.Date;
import java.util.List;

/**
 * This class handles aggregation.
 */
public class AggregatorManagementService extends Service {

    private static final String TAG = "Aggregator Service";
    /**
     * Preference key under which setStarted saves the started flag. wasStarted reads it back in a
     * new instance so handleCrashedService can choose between resuming and a first aggregation
     * pass.
     */
    private static final String PREF_STARTED = "AggregatorServiceisStarted";
    /**
     * 18 h in milliseconds: 18 * 3,600,000 = 64,800,000. The product is computed in int before
     * widening to long. The largest interval here stays well below 2,147,483,647, so none of these
     * constants overflow.
     */
    private static final long AGGREGATE_INTERVAL = 18 * 60 * 60 * 1000;
    /**
     * 8 h = 28,800,000 ms between hash-tag group retrievals.
     */
    private static final long RETRIEVEHASHTAGSGROUPS_INTERVAL = 8 * 60 * 60 * 1000;
    /**
     * 13 h = 46,800,000 ms between contacts sync requests.
     */
    private static final long CONTACTSSYNC_INTERVAL = 13 * 60 * 60 * 1000;
    /**
     * 4 h = 14,400,000 ms between ACTION_PENDINGCONTACTS triggers, which run PostContacts.
     */
    private static final long PENINDINGCONTACTS_INTERVAL = 4 * 60 * 60 * 1000;
    /**
     * 4 * 60 * 1000 = 240,000 ms, i.e. four minutes between money detail retrievals.
     */
    private static final long MONEYDETAILSDELIVERY_INTERVAL = 4 * 60 * 1000;
    /**
     * 10 * 4 * 1000 = 40,000 ms, so the notification status job is triggered every 40 seconds.
     */
    private static final long NOTIFICATIONSTATUS_INTERVAL = 10 * 4 * 1000;
    /**
     * Three minutes (180,000 ms) between retries of pending outgoing chats.
     */
    private static final long TRANSFERPENDINGCHATS_RETRY_INTERVAL = 3 * 60 * 1000;
    /**
     * Five minutes (300,000 ms) between retries of pending media uploads.
     */
    private static final long TRANSFERPENDINGFILES_RETRY_INTERVAL = 5 * 60 * 1000;
    /**
     * Four minutes (240,000 ms) between retries of pending media downloads.
     */
    private static final long DOWNLOADPENDINGFILES_RETRY_INTERVAL = 4 * 60 * 1000;
    /**
     * 2 * 60 * 1000 + 30 * 1000 = 150,000 ms, i.e. two and a half minutes between pending token
     * postings.
     */
    private static final long TRANSFERPENDINGGCMTOKEN_RETRY_INTERVAL = 2 * 60 * 1000 + 30 * 1000;
    /**
     * Twenty minutes (1,200,000 ms) between unread reminders.
     */
    private static final long REMINDUNREAD_RETRY_INTERVAL = 20 * 60 * 1000;
    /**
     * The ACTION_ strings are the actions that the alarms deliver back to this service. onStart
     * compares each one with equals, so every value must stay distinct and must match exactly what
     * the matching start and stop monitor methods set on their intents.
     */
    public static final String ACTION_TRANSFERPENDINGGCMTOKEN = "com.drasarex.tana.messenger.TRANSFERPENDINGGCMTOKEN";
    public static final String ACTION_POSTPENDINGCHATS = "com.drasarex.tana.messenger.POSTPENDINGCHATS";
    public static final String ACTION_TRANSFERPENDINGFILES = "com.drasarex.tana.messenger.TRANSFERPENDINGFILES";
    public static final String ACTION_DOWNLOADPENDINGFILES = "com.drasarex.tana.messenger.DOWNLOADPENDINGFILES";
    public static final String ACTION_RETRIEVEHASHTAGGROUPS = "com.drasarex.tana.aggregator.RETRIEVEHASHTAGS";
    public static final String ACTION_REMINDUNREAD = "com.drasarex.tana.aggregatormanagement.REMINDUNREAD";
    public static final String ACTION_NOTIFICATIONSTATUS = "com.drasarex.tana.messenger.NOTIFICATIONSTATUS";
    /**
     * The NEW* strings are broadcast actions. onCreate registers a receiver for five of them, and
     * this service itself sends NEWEMAILRECEIVED when it inserts a row for a new inbox email.
     */
    public static final String NEWPENDINGCHATS = "AGGREGATOR_NEWPENDINGCHATS";
    public static final String NEWPENDINGFILES = "AGGREGATOR_NEWPENDINGFILES";
    public static final String NEWPENDINGGCMTOKEN = "AGGREGATOR_NEWPENDINGGCMTOKEN";
    public static final String NEWPENDINGDOWNLOADFILES = "AGGREGATOR_NEWPENDINGDOWNLOADFILES";
    public static final String NEWSINGLEPENDINGFILES = "NEWSINGLEPENDINGFILES";
    public static final String NEWINCOMINGNORMALCHAT = "AGGREGATOR_NEWINCOMINGNORMALCHAT";
    public static final String NEWEMAILRECEIVED = "AGGREGATOR_NEWEMAILRECEIVED";
    public static final String ACTION_START = "com.drasarex.tana.aggregator.aggregatormanagement.START";
    public static final String ACTION_STOP = "com.drasarex.tana.aggregator.aggregatormanagement.STOP";
    public static final String ACTION_AGGREGATE = "com.drasarex.tana.aggregator.aggregatormanagement.AGGREGATOR";
    public static final String ACTION_CONTACTSSYNC = "com.drasarex.tana.aggregator.aggregatormanagement.CONTACTSSYNC";
    public static final String ACTION_PENDINGCONTACTS = "com.drasarex.tana.aggregator.aggregatormanagement.PENDINGCONTACTS";
    public static final String ACTION_RETRIEVEMONEYTDETAILS = "com.drasarex.tanamoney.moneymanagement.RETRIEVEMONEYDETAILS";
    public static final String RETRIEVEMESSENGERAVATARS = "RETRIEVEMESSENGERAVATARS";
    /**
     * In-memory copy of the started state. setStarted writes it together with PREF_STARTED. start
     * and stop test it so that a repeated call only logs a warning and does not redo the work.
     */
    private boolean mStarted;
    private NotificationManager mNotificationManager;
    private MessageHelper mMessageHelper;
    private MessagingController mController;
    /**
     * Default shared preferences. The "username" and "password" entries read from here decide
     * whether the network workers run.
     */
    private SharedPreferences mSettings;
    /**
     * Assigned in onCreate only when the application context is a TanaApplication. It holds the
     * busy flags that keep the worker methods from starting a second thread for a job already
     * marked as running.
     */
    TanaApplication mApplication;
    /**
     * Loaded in onCreate. The token and hash-tag workers reload both values from preferences right
     * before testing them for emptiness.
     */
    private String mLogin, mPassword;
    /**
     * Sync extras built once in onCreate. They mark each contacts sync request as manual and
     * expedited.
     */
    Bundle settingsBundle;
    /**
     * Sync account named after the app-name string resource, with the contacts account type
     * resource as its type. contactssync adds it and requests a contacts sync on it.
     */
    android.accounts.Account maccount;
    /**
     * The observer instances are kept in fields so that unregisterobservers can pass the same
     * objects that registerobservers registered.
     */
    private SMSObserver smsob;
    private CallObserver callob;
    private AggregatorManagementServicePreferenceListener mPreferenceListener = new AggregatorManagementServicePreferenceListener();

    /**
     * Handles NEWSINGLEPENDINGFILES broadcasts by starting a download of the one media item whose
     * identifier arrives in the "id" extra.
     */
    private BroadcastReceiver mNewSinglePendingMedia = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(NEWSINGLEPENDINGFILES)) {
                String mediaid = intent.getStringExtra("id");
                DownloadSinglePendingFiles(mediaid);
            }
        }
    };
    /**
     * Mail controller listener, added in registerobservers and removed in unregisterobservers. Its
     * callbacks mirror the local email store into the aggregator provider. Each email row is found
     * by type "email", message uid, message uri, account email and folder name; inserts and
     * updates also match on the derived address stored as username.
     */
    private final ActivityListener mListener = new ActivityListener() {

        @Override
        public void sendPendingMessagesCompleted(Account account) {
            super.sendPendingMessagesCompleted(account);
        }

        @Override
        public void informUserOfStatus() {
        }

        @Override
        public void synchronizeMailboxStarted(Account account,
                                              String folder) {
            super.synchronizeMailboxStarted(account, folder);
        }

        @Override
        public void synchronizeMailboxFinished(Account account, String folder, int totalMessagesInMailbox, int numNewMessages) {
            super.synchronizeMailboxFinished(account, folder, totalMessagesInMailbox, numNewMessages);
            if (totalMessagesInMailbox <= 0) {
                try {
                    getContentResolver().delete(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, "type = ? and account = ? and foldername = ? ",
                            new String[]{"email", account.getEmail(), folder});
                } catch (Exception ee) {

                }
            }
        }

        @Override
        public void synchronizeMailboxFailed(Account account,
                                             String folder, String message) {
            super.synchronizeMailboxFailed(account, folder, message);
        }

        @Override
        public void synchronizeMailboxAddOrUpdateMessage(final Account account,
                                                         String folder, final Message message) {
            if (message != null) {
                Cursor cursor = null;
                try {
                    Message emailtemp = message;
                    MessageInfoHolder messageInfoHolder = new MessageInfoHolder();
                    LocalFolder messageFolder = account.getLocalStore().getFolder(folder);
                    // populate fills the holder fields read below. The message must be a
                    // LocalMessage for the cast to succeed; a ClassCastException lands in the
                    // catch below like any other failure.
                    mMessageHelper.populate(messageInfoHolder, (LocalMessage) emailtemp, new FolderInfoHolder(AggregatorManagementService.this, messageFolder, account), account);
                    String foldername = messageInfoHolder.folder.name;
                    String sendername = messageInfoHolder.sender.toString();
                    String msgbody = messageInfoHolder.message.getPreview();
                    String id = messageInfoHolder.message.getUid();
                    String saddress = messageInfoHolder.senderAddress;
                    String[] recipients = messageInfoHolder.recipients;
                    // The sent date is stored twice: as epoch milliseconds in datemilli and as
                    // Date.toString text in date.
                    String dte = String.valueOf(messageInfoHolder.message.getSentDate().getTime());
                    String datetemp = messageInfoHolder.message.getSentDate().toString();
                    String type = null;
                    String address = null;
                    // The folder picks a type code that follows the SMS numbering used in
                    // processsms: "1" for sent, "3" for drafts, "2" for inbox. For sent and draft
                    // mail the address is the sender display text with any "To:" removed. For
                    // inbox mail it is the sender address.
                    if (!TextUtils.isEmpty(foldername)) {
                        if (foldername.equalsIgnoreCase(account.getSentFolderName())) {
                            type = "1";
                            address = sendername.replace("To:", "");
                        } else if (foldername.equalsIgnoreCase(account.getDraftsFolderName())) {
                            type = "3";
                            if (!TextUtils.isEmpty(sendername)) {
                                address = sendername.replace("To:", "");
                            }
                        } else if (foldername.equalsIgnoreCase(account.getInboxFolderName())) {
                            type = "2";
                            address = saddress;
                        }
                    }
                    // An empty or null address becomes "", so the username column and the lookup
                    // argument below always carry the same non-null text for a given message.
                    if (TextUtils.isEmpty(address)) {
                        address = "";
                    }
                    Boolean read = messageInfoHolder.read;
                    String acc = account.getEmail();
                    String accname = account.getName();
                    String subject = messageInfoHolder.message.getSubject();
                    String uri = messageInfoHolder.uri;
                    // The lookup includes username, so a message whose derived address changes
                    // between calls no longer matches its earlier row and is inserted as a new
                    // one.
                    cursor = getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
                            null, "type = ? and thirdpartyid = ? and mediaremoteurl = ? and account = ? and foldername = ? and username = ? ",
                            new String[]{"email", id, uri, acc, foldername, address}, null);
                    if (!cursor.moveToFirst()) {
                        ContentValues mvalues = new ContentValues();
                        // Sent and draft mail count as outgoing and everything else as incoming. A
                        // message is marked "read" if the holder says so, or if it is outgoing
                        // whether read or not. For example, an unread inbox message gets
                        // incoming/pending and an unread draft gets outgoing/read.
                        if ((type.equalsIgnoreCase("1")) || (type.equalsIgnoreCase("3"))) {
                            mvalues.put("direction", "outgoing");
                        } else {
                            mvalues.put("direction", "incoming");
                        }
                        if (read) {
                            mvalues.put("read", "read");
                        } else if ((type.equalsIgnoreCase("1")) || (type.equalsIgnoreCase("3"))) {
                            mvalues.put("read", "read");
                        } else {
                            mvalues.put("read", "pending");
                        }
                        mvalues.put("type", "email");
                        mvalues.put("thirdpartyid", id);
                        mvalues.put("date", datetemp);
                        mvalues.put("datemilli", dte);
                        mvalues.put("msg", msgbody);
                        mvalues.put("username", address);
                        mvalues.put("account", acc);
                        mvalues.put("medianame", accname);
                        mvalues.put("foldername", foldername);
                        if (!TextUtils.isEmpty(sendername)) {
                            mvalues.put("contactname", sendername);
                        }
                        mvalues.put("subject", subject);
                        mvalues.put("mediaremoteurl", uri);
                        getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, mvalues);
                        // Only a newly inserted inbox message is broadcast, with its account and
                        // address. Updates and sent or draft mail never announce new mail.
                        if (type.equalsIgnoreCase("2")) {
                            Intent intent = new Intent(NEWEMAILRECEIVED);
                            intent.putExtra("account", acc);
                            intent.putExtra("address", address);
                            sendBroadcast(intent);
                        }
                    } else {
                        // Update path: the matched row's _id selects it, and every mapped column
                        // is rewritten, so fields changed on the server replace the stored values.
                        String ID = cursor.getString(cursor.getColumnIndex("_id"));
                        ContentValues mvalues = new ContentValues();
                        if ((type.equalsIgnoreCase("1")) || (type.equalsIgnoreCase("3"))) {
                            mvalues.put("direction", "outgoing");
                        } else {
                            mvalues.put("direction", "incoming");
                        }
                        if (read) {
                            mvalues.put("read", "read");
                        } else if ((type.equalsIgnoreCase("1")) || (type.equalsIgnoreCase("3"))) {
                            mvalues.put("read", "read");
                        } else {
                            mvalues.put("read", "pending");
                        }
                        mvalues.put("type", "email");
                        mvalues.put("thirdpartyid", id);
                        mvalues.put("date", datetemp);
                        mvalues.put("datemilli", dte);
                        mvalues.put("msg", msgbody);
                        mvalues.put("username", address);
                        mvalues.put("account", acc);
                        mvalues.put("medianame", accname);
                        mvalues.put("foldername", foldername);
                        if (!TextUtils.isEmpty(sendername)) {
                            mvalues.put("contactname", sendername);
                        }
                        mvalues.put("subject", subject);
                        mvalues.put("mediaremoteurl", uri);
                        getContentResolver().update(
                                AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
                                mvalues, "_id = ?", new String[]{ID});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                try {
                    cursor.close();
                } catch (Exception ee) {
                }
            }

        }

        @Override
        public void synchronizeMailboxRemovedMessage(final Account account,
                                                     String folder, Message message) {
            if (message != null) {
                Cursor cursor = null;
                try {
                    Message emailtemp = message;
                    MessageInfoHolder messageInfoHolder = new MessageInfoHolder();
                    LocalFolder messageFolder = account.getLocalStore().getFolder(folder);
                    mMessageHelper.populate(messageInfoHolder, (LocalMessage) emailtemp, new FolderInfoHolder(AggregatorManagementService.this, messageFolder, account), account);
                    String sendername = messageInfoHolder.sender.toString();
                    String id = messageInfoHolder.message.getUid();
                    String saddress = messageInfoHolder.senderAddress;
                    String[] recipients = messageInfoHolder.recipients;
                    String address = null;
                    if (!TextUtils.isEmpty(folder)) {
                        if (folder.equalsIgnoreCase(account.getSentFolderName())) {
                            address = sendername.replace("To:", "");
                        } else if (folder.equalsIgnoreCase(account.getDraftsFolderName())) {
                            if (!TextUtils.isEmpty(sendername)) {
                                address = sendername.replace("To:", "");
                            }
                        } else if (folder.equalsIgnoreCase(account.getInboxFolderName())) {
                            address = saddress;
                        }
                    }
                    if (TextUtils.isEmpty(address)) {
                    }
                    String acc = account.getEmail();
                    String uri = messageInfoHolder.uri;
                    cursor = getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
                            null, "type = ? and thirdpartyid = ? and mediaremoteurl = ? and account = ? and foldername = ? ",
                            new String[]{"email", id, uri, acc, folder}, null);
                    // moveToFirst returns false when nothing matches, so removing a message that
                    // was never stored has no effect.
                    if (cursor.moveToFirst()) {
                        String ID = cursor.getString(cursor.getColumnIndex("_id"));
                        getContentResolver().delete(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, "_id = ?", new String[]{ID});
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                    return;
                }
                try {
                    cursor.close();
                } catch (Exception ee) {
                }
            }
        }

        @Override
        public void listLocalMessagesStarted(Account account,
                                             String folder) {
        }

        @Override
        public void listLocalMessagesFailed(Account account,
                                            String folder, String message) {
        }

        @Override
        public void listLocalMessagesFinished(Account account,
                                              String folder) {
        }

        @Override
        public void listLocalMessagesRemoveMessage(Account account,
                                                   String folder, Message message) {
            if (message != null) {
                Cursor cursor = null;
                try {
                    Message emailtemp = message;
                    MessageInfoHolder messageInfoHolder = new MessageInfoHolder();
                    LocalFolder messageFolder = account.getLocalStore().getFolder(folder);
                    mMessageHelper.populate(messageInfoHolder, (LocalMessage) emailtemp, new FolderInfoHolder(AggregatorManagementService.this, messageFolder, account), account);
                    String sendername = messageInfoHolder.sender.toString();
                    String id = messageInfoHolder.message.getUid();
                    String saddress = messageInfoHolder.senderAddress;
                    String[] recipients = messageInfoHolder.recipients;
                    String address = null;
                    if (!TextUtils.isEmpty(folder)) {
                        if (folder.equalsIgnoreCase(account.getSentFolderName())) {
                            address = sendername.replace("To:", "");
                        } else if (folder.equalsIgnoreCase(account.getDraftsFolderName())) {
                            if (!TextUtils.isEmpty(sendername)) {
                                address = sendername.replace("To:", "");
                            }
                        } else if (folder.equalsIgnoreCase(account.getInboxFolderName())) {
                            address = saddress;
                        }
                    }
                    if (TextUtils.isEmpty(address)) {
                    }
                    String acc = account.getEmail();
                    String uri = messageInfoHolder.uri;
                    cursor = getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
                            null, "type = ? and thirdpartyid = ? and mediaremoteurl = ? and account = ? and foldername = ? ",
                            new String[]{"email", id, uri, acc, folder}, null);
                    if (cursor.moveToFirst()) {
                        String ID = cursor.getString(cursor.getColumnIndex("_id"));
                        getContentResolver().delete(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, "_id = ?", new String[]{ID});
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                    return;
                }
                try {
                    cursor.close();
                } catch (Exception ee) {
                }
            }
        }

        @Override
        public void listLocalMessagesAddMessages(final Account account,
                                                 String folder, List<LocalMessage> messages) {

            if (messages != null) {
                for (int i = 0; i < messages.size(); i++) {
                    Cursor cursor = null;
                    Message emailtemp = messages.get(i);
                    try {
                        MessageInfoHolder messageInfoHolder = new MessageInfoHolder();
                        LocalFolder messageFolder = account.getLocalStore().getFolder(folder);
                        mMessageHelper.populate(messageInfoHolder, (LocalMessage) emailtemp, new FolderInfoHolder(AggregatorManagementService.this, messageFolder, account), account);
                        String foldername = messageInfoHolder.folder.name;
                        String sendername = messageInfoHolder.sender.toString();
                        String msgbody = messageInfoHolder.message.getPreview();
                        String id = messageInfoHolder.message.getUid();
                        String saddress = messageInfoHolder.senderAddress;
                        String[] recipients = messageInfoHolder.recipients;
                        String dte = String.valueOf(messageInfoHolder.message.getSentDate().getTime());
                        String datetemp = messageInfoHolder.message.getSentDate().toString();
                        String type = null;
                        String address = null;
                        // Same folder-to-type and address rules as
                        // synchronizeMailboxAddOrUpdateMessage, applied to the folder name held by
                        // the holder.
                        if (!TextUtils.isEmpty(foldername)) {
                            if (foldername.equalsIgnoreCase(account.getSentFolderName())) {
                                type = "1";
                                address = sendername.replace("To:", "");
                            } else if (foldername.equalsIgnoreCase(account.getDraftsFolderName())) {
                                type = "3";
                                if (!TextUtils.isEmpty(sendername)) {
                                    address = sendername.replace("To:", "");
                                }
                            } else if (foldername.equalsIgnoreCase(account.getInboxFolderName())) {
                                type = "2";
                                address = saddress;
                            }
                        }
                        if (TextUtils.isEmpty(address)) {
                            address = "";
                        }
                        Boolean read = messageInfoHolder.read;
                        String acc = account.getEmail();
                        String accname = account.getName();
                        String subject = messageInfoHolder.message.getSubject();
                        String uri = messageInfoHolder.uri;
                        cursor = getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
                                null, "type = ? and thirdpartyid = ? and mediaremoteurl = ? and account = ? and foldername = ? and username = ? ",
                                new String[]{"email", id, uri, acc, foldername, address}, null);
                        // Insert-only branch: a message already present keeps its stored row
                        // unchanged, so a changed read state reaches the provider through the
                        // update callbacks, not through this listing.
                        if (!cursor.moveToFirst()) {
                            ContentValues mvalues = new ContentValues();
                            if ((type.equalsIgnoreCase("1")) || (type.equalsIgnoreCase("3"))) {
                                mvalues.put("direction", "outgoing");
                            } else {
                                mvalues.put("direction", "incoming");
                            }
                            if (read) {
                                mvalues.put("read", "read");
                            } else if ((type.equalsIgnoreCase("1")) || (type.equalsIgnoreCase("3"))) {
                                mvalues.put("read", "read");
                            } else {
                                mvalues.put("read", "pending");
                            }
                            mvalues.put("type", "email");
                            mvalues.put("thirdpartyid", id);
                            mvalues.put("date", datetemp);
                            mvalues.put("datemilli", dte);
                            mvalues.put("msg", msgbody);
                            mvalues.put("username", address);
                            mvalues.put("account", acc);
                            mvalues.put("medianame", accname);
                            mvalues.put("foldername", foldername);
                            if (!TextUtils.isEmpty(sendername)) {
                                mvalues.put("contactname", sendername);
                            }
                            mvalues.put("subject", subject);
                            mvalues.put("mediaremoteurl", uri);
                            getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, mvalues);
                            // As in the sync path, only newly inserted inbox messages produce a
                            // NEWEMAILRECEIVED broadcast.
                            if (type.equalsIgnoreCase("2")) {
                                Intent intent = new Intent(NEWEMAILRECEIVED);
                                intent.putExtra("account", acc);
                                intent.putExtra("address", address);
                                sendBroadcast(intent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (cursor != null) {
                            cursor.close();
                        }
                        // continue moves on to the next message; the cursor was already closed
                        // just above.
                        continue;
                    }
                    try {
                        cursor.close();
                    } catch (Exception ee) {
                    }
                }
            }
        }

        @Override
        public void listLocalMessagesUpdateMessage(final Account account,
                                                   String folder, Message message) {
            if (message != null) {
                Cursor cursor = null;
                try {
                    Message emailtemp = message;
                    MessageInfoHolder messageInfoHolder = new MessageInfoHolder();
                    LocalFolder messageFolder = account.getLocalStore().getFolder(folder);
                    mMessageHelper.populate(messageInfoHolder, (LocalMessage) emailtemp, new FolderInfoHolder(AggregatorManagementService.this, messageFolder, account), account);
                    String foldername = messageInfoHolder.folder.name;
                    String sendername = messageInfoHolder.sender.toString();
                    String msgbody = messageInfoHolder.message.getPreview();
                    String id = messageInfoHolder.message.getUid();
                    String saddress = messageInfoHolder.senderAddress;
                    String[] recipients = messageInfoHolder.recipients;
                    String dte = String.valueOf(messageInfoHolder.message.getSentDate().getTime());
                    String datetemp = messageInfoHolder.message.getSentDate().toString();
                    String type = null;
                    String address = null;
                    if (!TextUtils.isEmpty(folder)) {
                        if (folder.equalsIgnoreCase(account.getSentFolderName())) {
                            type = "1";
                            address = sendername.replace("To:", "");
                        } else if (folder.equalsIgnoreCase(account.getDraftsFolderName())) {
                            type = "3";
                            if (!TextUtils.isEmpty(sendername)) {
                                address = sendername.replace("To:", "");
                            }
                        } else if (folder.equalsIgnoreCase(account.getInboxFolderName())) {
                            type = "2";
                            address = saddress;
                        }
                    }
                    if (TextUtils.isEmpty(address)) {
                        address = "";
                    }
                    Boolean read = messageInfoHolder.read;
                    String acc = account.getEmail();
                    String accname = account.getName();
                    String subject = messageInfoHolder.message.getSubject();
                    String uri = messageInfoHolder.uri;
                    cursor = getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
                            null, "type = ? and thirdpartyid = ? and mediaremoteurl = ? and account = ? and foldername = ? and username = ? ",
                            new String[]{"email", id, uri, acc, foldername, address}, null);
                    // Only an existing row is updated. A message that was never aggregated is left
                    // for the add callbacks to insert.
                    if (cursor.moveToFirst()) {
                        String ID = cursor.getString(cursor.getColumnIndex("_id"));
                        ContentValues mvalues = new ContentValues();
                        if ((type.equalsIgnoreCase("1")) || (type.equalsIgnoreCase("3"))) {
                            mvalues.put("direction", "outgoing");
                        } else {
                            mvalues.put("direction", "incoming");
                        }
                        if (read) {
                            mvalues.put("read", "read");
                        } else if ((type.equalsIgnoreCase("1")) || (type.equalsIgnoreCase("3"))) {
                            mvalues.put("read", "read");
                        } else {
                            mvalues.put("read", "pending");
                        }
                        mvalues.put("type", "email");
                        mvalues.put("thirdpartyid", id);
                        mvalues.put("date", datetemp);
                        mvalues.put("datemilli", dte);
                        mvalues.put("msg", msgbody);
                        mvalues.put("username", address);
                        mvalues.put("account", acc);
                        mvalues.put("medianame", accname);
                        mvalues.put("foldername", foldername);
                        if (!TextUtils.isEmpty(sendername)) {
                            mvalues.put("contactname", sendername);
                        }
                        mvalues.put("subject", subject);
                        mvalues.put("mediaremoteurl", uri);
                        getContentResolver().update(
                                AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
                                mvalues, "_id = ?", new String[]{ID});
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                try {
                    cursor.close();
                } catch (Exception ee) {
                }
            }
        }

        @Override
        public void searchStats(AccountStats stats) {
            super.searchStats(stats);
        }

        @Override
        public void folderStatusChanged(Account account, String folder, int unreadMessageCount) {
            super.folderStatusChanged(account, folder, unreadMessageCount);
        }

        @Override
        public void messageUidChanged(Account account, String folder, String oldUid, String newUid) {
            String foldername = folder;
            String newid = newUid;
            String acc = account.getEmail();
            Cursor cursor = getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
                    null, "type = ? and thirdpartyid = ? and account = ? and foldername = ?  ",
                    new String[]{"email", oldUid, acc, foldername}, null);
            if (cursor.moveToFirst()) {
                String ID = cursor.getString(cursor.getColumnIndex("_id"));
                ContentValues mvalues = new ContentValues();
                mvalues.put("thirdpartyid", newid);
                getContentResolver().update(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, mvalues, "_id = ?", new String[]{ID});
            }
            try {
                cursor.close();
            } catch (Exception ee) {
            }

        }

    };
    /**
     * Handles NEWPENDINGCHATS broadcasts by running PostPendingChats, so a newly queued chat is
     * sent without waiting for the three-minute alarm.
     */
    private BroadcastReceiver mNewPendingChat = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(NEWPENDINGCHATS)) {
                PostPendingChats();
            }
        }
    };

    /**
     * Handles NEWPENDINGGCMTOKEN broadcasts by running PostPendingGCMToken right away instead of
     * waiting for the 150-second alarm.
     */
    private BroadcastReceiver mNewPendingGCMToken = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(NEWPENDINGGCMTOKEN)) {
                PostPendingGCMToken();
            }
        }
    };

    /**
     * Handles NEWPENDINGFILES broadcasts by starting a pending media upload pass.
     */
    private BroadcastReceiver mNewPendingMedia = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(NEWPENDINGFILES)) {
                PostPendingFiles();

            }
        }
    };

    /**
     * Handles NEWPENDINGDOWNLOADFILES broadcasts by starting a pending media download pass.
     */
    private BroadcastReceiver mNewPendingDownloadMedia = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(NEWPENDINGDOWNLOADFILES)) {
                DownloadPendingFiles();

            }
        }
    };

    /**
     * Registered in onCreate for connectivity changes. It only logs whether the delivered
     * NetworkInfo reports a connection; a missing extra counts as not connected.
     */
    private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            boolean hasConnectivity = (info != null && info.isConnected()) ? true : false;
            log("Connecting changed: connected=" + hasConnectivity);
        }
    };

    /**
     * Both helpers go through startService with an explicit component, so the request arrives in
     * onStart. For a stop, onStart calls stop and then stopSelf.
     */
    public static void actionStart(Context ctx) {
        Intent i = new Intent(ctx, AggregatorManagementService.class);
        i.setAction(ACTION_START);
        ctx.startService(i);
    }

    public static void actionStop(Context ctx) {
        Intent i = new Intent(ctx, AggregatorManagementService.class);
        i.setAction(ACTION_STOP);
        ctx.startService(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        mLogin = mSettings.getString("username", "");
        mPassword = mSettings.getString("password", "");
        // If the application is some other class, mApplication stays null, and the worker methods
        // that read its busy flags cannot run.
        if (getApplicationContext() instanceof TanaApplication) {
            mApplication = (TanaApplication) getApplicationContext();
        }
        registerobservers();
        // The account object is created on each onCreate; contactssync adds it to the account
        // manager before requesting a sync.
        maccount = new android.accounts.Account(getString(R.string.app_name), getString(R.string.TANACONTACTSACCOUNT_TYPE));
        settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        registerReceiver(mNewPendingChat, new IntentFilter(NEWPENDINGCHATS));
        registerReceiver(mNewPendingMedia, new IntentFilter(NEWPENDINGFILES));
        registerReceiver(mNewPendingDownloadMedia, new IntentFilter(NEWPENDINGDOWNLOADFILES));
        registerReceiver(mNewPendingGCMToken, new IntentFilter(NEWPENDINGGCMTOKEN));
        registerReceiver(mNewSinglePendingMedia, new IntentFilter(NEWSINGLEPENDINGFILES));
        registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Kept for sendNotification and for the cancelAll in onDestroy.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        startaggregatormonitor();
        startcontactssyncmonitor();
        startmoneydetailspostagemonitor();
        startcontactsmonitor();
        startnotificationstatusmonitor();
        startgcmtokenmonitor();
        starttransferpendingchatsmonitor();
        starttransferpendingfilesmonitor();
        startdownloadpendingfilesmonitor();
        startretrievehashtagsgroupsmonitor();
        startremindunreadmonitor();
        // Called last, once observers, receivers and alarms are in place, because both of its
        // branches depend on them.
        handleCrashedService();
    }

    /**
     * Decides between two paths using the persisted flag. If a previous instance was started and
     * never stopped, start marks this one started again. Otherwise SMS, call and email aggregation
     * and a contacts sync run at once.
     */
    private void handleCrashedService() {
        if (wasStarted() == true) {
            // We only stopped because of some crash (or onCreate was called
            // because it was called from one of the broadcast receivers).
            // so we'll start ourselves:
            start();
        } else {
            Aggregate();
            contactssync();
        }
    }

    @Override
    public void onDestroy() {
        log("Service destroyed (started=" + mStarted + ")");
        unregisterobservers();
        mNotificationManager.cancelAll();
        unregisterReceiver(mNewPendingChat);
        unregisterReceiver(mNewPendingMedia);
        unregisterReceiver(mNewPendingDownloadMedia);
        unregisterReceiver(mNewSinglePendingMedia);
        unregisterReceiver(mNewPendingGCMToken);
        mSettings.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
        if (mStarted == true) {
            stop();
        }
    }

    private void log(final String message) {
        Log.i(TAG, message);
    }

    /**
     * Reads the persisted flag, which may come from a previous process. It is independent of
     * mStarted, which always starts as false in a new instance.
     */
    private boolean wasStarted() {
        return mSettings.getBoolean(PREF_STARTED, false);
    }

    /**
     * commit writes synchronously, so the flag is on disk before this returns, and a process
     * killed right after still leaves the new value for wasStarted.
     */
    private void setStarted(boolean started) {
        mSettings.edit().putBoolean(PREF_STARTED, started).commit();
        mStarted = started;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Handle the start intent
        log("Service started with intent=" + intent);
        super.onStart(intent, startId);
        if (intent != null) {
            if (intent.getAction().equals(ACTION_STOP) == true) {
                stop();
                stopSelf();
            } else if (intent.getAction().equals(ACTION_START) == true) {
                start();
            } else if (intent.getAction().equals(ACTION_AGGREGATE) == true) {
                Aggregate();
            } else if (intent.getAction().equals(ACTION_CONTACTSSYNC) == true) {
                contactssync();
            } else if (intent.getAction().equals(ACTION_PENDINGCONTACTS) == true) {
                PostContacts();
            } else if (intent.getAction().equals(ACTION_RETRIEVEMONEYTDETAILS) == true) {
                RetrievePendingMoneyDetails();
            } else if (intent.getAction().equals(ACTION_POSTPENDINGCHATS) == true) {
                PostPendingChats();
            } else if (intent.getAction().equals(ACTION_TRANSFERPENDINGFILES) == true) {
                PostPendingFiles();
            } else if (intent.getAction().equals(ACTION_DOWNLOADPENDINGFILES) == true) {
                DownloadPendingFiles();
            } else if (intent.getAction().equals(ACTION_RETRIEVEHASHTAGGROUPS) == true) {
                retrieveHshTagsGroups();
            } else if (intent.getAction().equals(ACTION_REMINDUNREAD) == true) {
                RemindUnread();
            } else if (intent.getAction().equals(ACTION_TRANSFERPENDINGGCMTOKEN) == true) {
                PostPendingGCMToken();
            } else if (intent.getAction().equals(ACTION_NOTIFICATIONSTATUS) == true) {
                processnotificationsstatus();
            }
        } else {
            start();
        }
    }

    /**
     * Only flips the started state and saves it. The alarms were already armed in onCreate
     * whatever this method does.
     */
    private synchronized void start() {
        if (mStarted == true) {
            Log.w(TAG, "is already active");
        } else {
            setStarted(true);
            Log.d(TAG, "Aggregator Action START");
        }
    }

    /**
     * Cancels all eleven alarms armed in onCreate, saves the flag as false and unregisters the
     * connectivity receiver. The mStarted test means a second call only logs a warning.
     */
    private synchronized void stop() {
        if (mStarted == false) {
            Log.w(TAG, "not active.");
        } else {
            stopaggregatormonitor();
            stopcontactssyncmonitor();
            stopcontactsmonitor();
            stopmoneydetailspostagemonitor();
            stopnotificationsstatusmonitor();
            stopgcmtokenmonitor();
            stoptransferpendingchatsmonitor();
            stoptransferpendingfilesmonitor();
            stopdownloadpendingfilesmonitor();
            stopremindunreadmonitor();
            stopretrievehashtagsgroupsmonitor();
            setStarted(false);
            unregisterReceiver(mConnectivityChanged);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Log.d(TAG, "ONBIND()");
        return null;
    }

    public SharedPreferences getServicePreference() {
        return mSettings;
    }

    /**
     * SMS and call-log observers are registered with notifyForDescendants set, so changes to
     * individual entries under those URIs also notify them. The message helper and controller are
     * obtained here because the listener callbacks and processemail depend on them.
     */
    private void registerobservers() {
        smsob = new SMSObserver(null, this);
        Uri urisms = Uri.parse("content://sms/");
        getContentResolver().registerContentObserver(urisms, true, smsob);
        callob = new CallObserver(null, this);
        getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callob);
        mMessageHelper = MessageHelper.getInstance(this);
        mController = MessagingController.getInstance(getApplication());
        mController.addListener(mListener);
    }

    /**
     * Each unregister call uses the same object registered in registerobservers. Without these
     * calls the provider and the controller would keep references to this destroyed service.
     */
    private void unregisterobservers() {
        getContentResolver().unregisterContentObserver(smsob);
        getContentResolver().unregisterContentObserver(callob);
        mController.removeListener(mListener);
    }

    /**
     * Runs one full aggregation pass on a background thread, guarded by the application's
     * isaggregating flag so overlapping passes are skipped. Each step has its own try block, so a
     * failure in one step does not stop the rest, and the flag is cleared after all five. Email
     * rows are written later by the listener, after this thread has already cleared the flag.
     */
    public void Aggregate() {
        if (mApplication.isaggregating() == false) {
            mApplication.setisaggregating(true);
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        processsms();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        processcall();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        processdeletesms();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        processdeletecall();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        processemail();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mApplication.setisaggregating(false);

                }
            });
            t.start();
        }
    }

    /**
     * Scans the whole SMS provider and inserts one aggregator row for each message not yet stored.
     * Existing rows are left unchanged, so later read-state changes on the phone are not copied
     * here.
     */
    private void processsms() {
        Uri uriaddress = Uri.parse("content://sms/");
        Cursor cursor = getContentResolver().query(uriaddress, null, null, null,
                null);
        if (cursor.moveToFirst()) {
            do {
                String msgbody = cursor.getString(cursor.getColumnIndex("body"));
                String id = cursor.getString(cursor.getColumnIndex("_id"));
                String address = cursor.getString(cursor.getColumnIndex("address"));
                String dte = cursor.getString(cursor.getColumnIndex("date"));
                // The provider's date column holds epoch milliseconds as text. It is stored raw in
                // datemilli, and its Date.toString form goes into date.
                String datetemp = new Date(Long.parseLong(dte)).toString();
                String type = cursor.getString(cursor.getColumnIndex("type"));
                String read = cursor.getString(cursor.getColumnIndex("read"));
                if (TextUtils.isEmpty(address)) {
                    address = "";
                }
                // Only SMS type codes 1 (inbox), 2 (sent) and 3 (draft) are copied. Any other code
                // is skipped.
                if ((type.equalsIgnoreCase("2")) || (type.equalsIgnoreCase("3")) || (type.equalsIgnoreCase("1"))) {
                    // A message counts as already stored when a row with type "sms", the same
                    // provider _id and the same address exists.
                    Cursor existing = getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
                            null, "type = ? and thirdpartyid = ?  and username = ? ", new String[]{"sms", id, address}, null);
                    if (!existing.moveToFirst()) {
                        ContentValues mvalues = new ContentValues();
                        // Sent is outgoing, draft is outgoing with the DRAFT marker, and inbox is
                        // incoming. A message is marked read if the provider's read flag is "1" or
                        // if it is sent or a draft. For example, an unread inbox message becomes
                        // incoming/pending.
                        if (type.equalsIgnoreCase("2")) {
                            mvalues.put("direction", "outgoing");
                            mvalues.put("typeextra", "outgoing");
                        } else if (type.equalsIgnoreCase("3")) {
                            mvalues.put("direction", "outgoing");
                            mvalues.put("typeextra", AggregatorTableValues.DRAFT);
                        } else {
                            mvalues.put("direction", "incoming");
                            mvalues.put("typeextra", "incoming");
                        }
                        if (read.equalsIgnoreCase("1")) {
                            mvalues.put("read", "read");
                        } else if ((type.equalsIgnoreCase("2")) || (type.equalsIgnoreCase("3"))) {
                            mvalues.put("read", "read");
                        } else {
                            mvalues.put("read", "pending");
                        }
                        mvalues.put("type", "sms");
                        mvalues.put("thirdpartyid", id);
                        mvalues.put("date", datetemp);
                        mvalues.put("datemilli", dte);
                        mvalues.put("msg", msgbody);
                        mvalues.put("username", address);
                        getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, mvalues);
                    }
                    try {
                        existing.close();
                    } catch (Exception ee) {
                    }
                }
            } while (cursor.moveToNext());
        }
        try {
            cursor.close();
        } catch (Exception ee) {

        }
    }

    /**
     * Deletes aggregator SMS rows whose source message no longer exists. Each stored row is looked
     * up in the SMS provider by its saved _id, and the aggregator row is deleted when that lookup
     * comes back empty.
     */
    public void processdeletesms() {
        Cursor cursor = getContentResolver()
                .query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, null,
                        "type = ? ", new String[]{"sms"},
                        "date".concat(" DESC"));
        String id = null;
        String thirdpartyid = null;
        if (cursor.moveToFirst()) {
            do {
                id = cursor.getString(cursor.getColumnIndex("_id"));
                thirdpartyid = cursor.getString(cursor.getColumnIndex("thirdpartyid"));
                Uri uriaddress = Uri.parse("content://sms/");
                Cursor cursor2 = this.getContentResolver().query(uriaddress, null, "_id = ?", new String[]{thirdpartyid},
                        "date DESC");
                if (!cursor2.moveToFirst()) {
                    getContentResolver().delete(
                            AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
                            "_id = ?", new String[]{id});
                }
                try {
                    cursor2.close();
                } catch (Exception ee) {

                }
            } while (cursor.moveToNext());
        } else {
            // Runs only when the first query returned no SMS rows.
            getContentResolver()
                    .delete(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, "type = ?",
                            new String[]{"sms"});
        }
        try {
            cursor.close();
        } catch (Exception ee) {

        }
    }

    /**
     * Starts a local search over the unified inbox account. Results are not returned here: the
     * controller hands them to mListener, whose listLocalMessagesAddMessages inserts the rows. Any
     * exception from starting the search is swallowed.
     */
    private void processemail() {
        SearchAccount integratedInboxAccount = SearchAccount.createUnifiedInboxAccount(this);
        try {
            mController.searchLocalMessages(integratedInboxAccount.getRelatedSearch(), mListener);
        } catch (Exception e) {
        }

    }

    /**
     * Copies the call log into the aggregator, but only when READ_CALL_LOG is granted; without it
     * the method does nothing. As with SMS, only missing rows are inserted, and existing ones are
     * never changed.
     */
    private void processcall() {

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
        } else {
            Cursor cursor1 = getContentResolver().query(
                    CallLog.Calls.CONTENT_URI, null, null, null, null);
            if (cursor1.moveToFirst()) {
                do {
                    String id = cursor1.getString(cursor1
                            .getColumnIndex(CallLog.Calls._ID));
                    String address = cursor1.getString(cursor1
                            .getColumnIndex(CallLog.Calls.NUMBER));
                    String name = cursor1.getString(cursor1
                            .getColumnIndex(CallLog.Calls.CACHED_NAME));
                    String dte = cursor1.getString(cursor1
                            .getColumnIndex(CallLog.Calls.DATE));
                    // As for SMS, the millisecond date is kept raw in datemilli and as
                    // Date.toString text in date.
                    String datetemp = new Date(Long.parseLong(dte)).toString();

                    int type = cursor1.getInt(cursor1
                            .getColumnIndex(CallLog.Calls.TYPE));
                    String read = cursor1.getString(cursor1
                            .getColumnIndex(CallLog.Calls.NEW));
                    if (TextUtils.isEmpty(address)) {
                        address = "";
                    }
                    // Call rows are matched only on type "call" and the call-log _id. The number
                    // is not part of the key, unlike the SMS key.
                    Cursor existing = getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
                            null, "type = ? and thirdpartyid = ? ",
                            new String[]{"call", id}, null);
                    if (!existing.moveToFirst()) {
                        ContentValues mvalues = new ContentValues();
                        // Outgoing and incoming calls keep their direction. Every other call type
                        // is stored as incoming with the MISSED marker, and that marker is what
                        // RemindUnread counts.
                        if (type == CallLog.Calls.OUTGOING_TYPE) {
                            mvalues.put("direction", "outgoing");
                            mvalues.put("typeextra", "outgoing");
                        } else if (type == CallLog.Calls.INCOMING_TYPE) {
                            mvalues.put("direction", "incoming");
                            mvalues.put("typeextra", "incoming");
                        } else {
                            mvalues.put("direction", "incoming");
                            mvalues.put("typeextra", AggregatorTableValues.MISSED);
                        }
                        // The call log's NEW column is "1" for calls not yet acknowledged, so any
                        // other value counts as read. Outgoing calls are always read. For example,
                        // a new missed call becomes pending.
                        if (!read.equalsIgnoreCase("1")) {
                            mvalues.put("read", "read");
                        } else if (type == CallLog.Calls.OUTGOING_TYPE) {
                            mvalues.put("read", "read");
                        } else {
                            mvalues.put("read", "pending");
                        }
                        mvalues.put("type", "call");
                        mvalues.put("thirdpartyid", id);
                        mvalues.put("date", datetemp);
                        mvalues.put("datemilli", dte);
                        mvalues.put("username", address);
                        // msg always holds the number. contactname is added only when the call log
                        // has a cached name.
                        if (TextUtils.isEmpty(name)) {
                            mvalues.put("msg", address);
                        } else {
                            mvalues.put("msg", address);
                            mvalues.put("contactname", name);
                        }
                        getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, mvalues);
                    }
                    try {
                        existing.close();
                    } catch (Exception ee) {

                    }

                } while (cursor1.moveToNext());
            }
            try {
                cursor1.close();
            } catch (Exception ee) {

            }

        }
    }

    /**
     * Same cleanup as processdeletesms, applied to the call log: an aggregator call row is deleted
     * when its saved _id is no longer found in the call log. Without READ_CALL_LOG the method
     * returns as soon as the first row is read, and nothing is deleted.
     */
    public void processdeletecall() {
        Cursor cursor = getContentResolver()
                .query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, null,
                        "type = ? ", new String[]{"call"},
                        "date".concat(" DESC"));
        String id = null;
        String thirdpartyid = null;
        if (cursor.moveToFirst()) {
            do {
                id = cursor.getString(cursor.getColumnIndex("_id"));
                thirdpartyid = cursor.getString(cursor.getColumnIndex("thirdpartyid"));
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                Cursor cursor2 = this.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "_id = ?", new String[]{thirdpartyid},
                        "date DESC");
                if (!cursor2.moveToFirst()) {
                    getContentResolver().delete(
                            AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
                            "_id = ?", new String[]{id});
                }
                try {
                    cursor2.close();
                } catch (Exception ee) {

                }
            } while (cursor.moveToNext());
        } else {
            getContentResolver()
                    .delete(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, "type = ?",
                            new String[]{"call"});
        }
        try {
            cursor.close();
        } catch (Exception ee) {

        }
    }

    /**
     * Only when a username is stored, a thread adds the app's sync account and requests an
     * expedited manual contacts sync for it. addAccountExplicitly just returns false when the
     * account already exists, so repeated calls still reach requestSync.
     */
    public void contactssync() {
        String mLogin = mSettings.getString("username", "");
        if (!TextUtils.isEmpty(mLogin)) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Log.d(TAG, "Tana Account Sync Created");
                        AccountManager.get(AggregatorManagementService.this).addAccountExplicitly(maccount, null, null);
                        ContentResolver.requestSync(maccount, ContactsContract.AUTHORITY, settingsBundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }

    }

    /**
     * Arms a repeating RTC_WAKEUP alarm whose first trigger is now and which then repeats every 18
     * hours, each time delivering ACTION_AGGREGATE to onStart. nextTime is only used for the log
     * line.
     */
    public void startaggregatormonitor() {
        long now = System.currentTimeMillis();
        long nextTime = AGGREGATE_INTERVAL;
        log("Rescheduling next aggregation cycle in " + nextTime + "ms.");
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_AGGREGATE);
        // All alarms use request code 0 with flag 0. Their PendingIntents still differ because the
        // intents carry different actions. The same action gives back the same PendingIntent, so
        // calling this again replaces the alarm rather than adding a second one.
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, now, AGGREGATE_INTERVAL, pi);
    }

    /**
     * Rebuilds an intent equal to the one in startaggregatormonitor, with the same class, action
     * and request code. That makes getService return the matching PendingIntent, which cancel then
     * removes.
     */
    public void stopaggregatormonitor() {
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_AGGREGATE);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }

    /**
     * Same alarm pattern with ACTION_CONTACTSSYNC, triggering contactssync now and then every 13
     * hours.
     */
    public void startcontactssyncmonitor() {
        long now = System.currentTimeMillis();
        long nextTime = CONTACTSSYNC_INTERVAL;
        log("Rescheduling next contacts sync cycle in " + nextTime + "ms.");
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_CONTACTSSYNC);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, now, CONTACTSSYNC_INTERVAL, pi);

    }

    /**
     * Cancels the ACTION_CONTACTSSYNC alarm by rebuilding its matching PendingIntent.
     */
    public void stopcontactssyncmonitor() {
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_CONTACTSSYNC);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }

    /**
     * Same alarm pattern with ACTION_PENDINGCONTACTS, which runs PostContacts now and then every 4
     * hours.
     */
    public void startcontactsmonitor() {
        long now = System.currentTimeMillis();
        long nextTime = PENINDINGCONTACTS_INTERVAL;
        log("Rescheduling next contacts cycle in " + nextTime + "ms.");
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_PENDINGCONTACTS);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, now, PENINDINGCONTACTS_INTERVAL, pi);
    }

    /**
     * Cancels the ACTION_PENDINGCONTACTS alarm by rebuilding its matching PendingIntent.
     */
    public void stopcontactsmonitor() {
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_PENDINGCONTACTS);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }

    /**
     * Same alarm pattern with ACTION_NOTIFICATIONSTATUS, triggering processnotificationsstatus now
     * and then every 40 seconds.
     */
    public void startnotificationstatusmonitor() {
        long now = System.currentTimeMillis();
        long nextTime = NOTIFICATIONSTATUS_INTERVAL;
        log("Rescheduling next notification status cycle in " + nextTime + "ms.");
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_NOTIFICATIONSTATUS);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, now, NOTIFICATIONSTATUS_INTERVAL, pi);
    }

    /**
     * Cancels the notification status alarm by rebuilding its matching PendingIntent.
     */
    public void stopnotificationsstatusmonitor() {
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_NOTIFICATIONSTATUS);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }

    /**
     * Requires a stored username and a clear busy flag. The flag is set before the thread starts,
     * so a second trigger in the meantime is skipped. The collector receives the application
     * context and the username. If it throws, the flag is cleared here so a later alarm can try
     * again.
     */
    public void RetrievePendingMoneyDetails() {
        final String mLogin = mSettings.getString("username", "");
        if (mApplication.isRetrievependingmoneytransactionstatus() == false && !TextUtils.isEmpty(mLogin)) {
            mApplication.setRetrievependingmoneytransactionstatus(true);
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        MoneyDetailsCollector collector = new MoneyDetailsCollector(getApplicationContext(), mLogin);
                        collector.retrievependingmoneydetails();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mApplication.setRetrievependingmoneytransactionstatus(false);
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Same guard pattern as RetrievePendingMoneyDetails: a username must be stored and the posting
     * flag must be clear. The flag is set before the worker thread starts and cleared here if the
     * postman throws.
     */
    public void processnotificationsstatus() {
        final String mLogin = mSettings.getString("username", "");
        if (mApplication.isPostingPendingNotifications() == false && !TextUtils.isEmpty(mLogin)) {
            mApplication.setPostingPendingNotifications(true);
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        ChatNotificationPostman postman = new ChatNotificationPostman(getApplicationContext());
                        postman.sendingpendingnotifications();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mApplication.setPostingPendingNotifications(false);
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Counts aggregator rows that are incoming and still pending and that are missed calls, SMS,
     * email or chat. If any exist, all of this app's notifications are replaced by a single
     * reminder that opens TanaHome. Any failure is logged and nothing is shown.
     */
    public void RemindUnread() {
        String title = "New Messages";
        int msgcnt = 0;
        try {
            // The selection groups the type tests in parentheses so that direction and read apply
            // to all of them. For calls it also requires the MISSED marker, so incoming calls that
            // were answered never count.
            Cursor c = getApplicationContext().getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_WITHGROUPS_CONTENT_URI,
                    null, "direction =? and read =? and (  ( type = ? and typeextra = ? ) or type = ? or type = ? or type = ? ) ", new String[]{"incoming", "pending", "call", AggregatorTableValues.MISSED, "sms", "email", "chat"}, null);
            // The count is taken before the cursor is closed. Only the number of rows is used, not
            // their contents.
            msgcnt = c.getCount();
            try {
                c.close();
            } catch (Exception ee) {
            }
            if (msgcnt > 0) {
                NotificationManager notifManager = (NotificationManager) getApplicationContext().getSystemService(Service.NOTIFICATION_SERVICE);
                // Clears every notification this app has showing before the reminder is posted.
                notifManager.cancelAll();
                // For example, 3 matching rows give the text "3 unread messages".
                String ticketmsg = String.valueOf(msgcnt).concat(" unread messages");
                try {
                    Intent chatIntent = new Intent(this, TanaHome.class);
                    chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The request code 589432 is also the notification id below, so each reminder
                    // replaces the last one.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 589432, chatIntent, 0);
                    NotificationCompat.Builder notif = new NotificationCompat.Builder(getApplicationContext());
                    notif.setTicker(title)
                            .setContentTitle(title);
                    notif.setContentText(ticketmsg);
                    notif.setSmallIcon(R.drawable.ic_notify_new_mail);
                    notif.setAutoCancel(true)
                            .setWhen(System.currentTimeMillis());
                    notif.setContentIntent(contentIntent);
                    Notification nottemp = notif.build();
                    // Vibration and lights are added to the built notification's defaults with OR,
                    // and the sound is set to the system default notification sound.
                    nottemp.defaults |= Notification.DEFAULT_VIBRATE;
                    nottemp.defaults |= Notification.DEFAULT_LIGHTS;
                    String ringtoneStr = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
                    nottemp.sound = Uri.parse(ringtoneStr);
                    this.sendNotification(589432, nottemp);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same alarm pattern with ACTION_RETRIEVEMONEYTDETAILS, running RetrievePendingMoneyDetails
     * now and then every 4 minutes.
     */
    public void startmoneydetailspostagemonitor() {
        long now = System.currentTimeMillis();
        long nextTime = MONEYDETAILSDELIVERY_INTERVAL;
        log("Rescheduling next hotspot details postage cycle in " + nextTime + "ms.");
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_RETRIEVEMONEYTDETAILS);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, now, MONEYDETAILSDELIVERY_INTERVAL, pi);
    }

    /**
     * Cancels the money details alarm by rebuilding its matching PendingIntent.
     */
    public void stopmoneydetailspostagemonitor() {
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_RETRIEVEMONEYTDETAILS);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }

    /**
     * Posts through the manager obtained in onCreate. Posting again with the same id replaces the
     * earlier notification.
     */
    public void sendNotification(int id, Notification notif) {
        mNotificationManager.notify(id, notif);
    }

    /**
     * Runs only while the application's token flag is clear. The worker thread reloads username
     * and password from preferences and posts the token only when both are non-empty. If the
     * postman throws, the flag is cleared.
     */
    public synchronized void PostPendingGCMToken() {
        if (mApplication.isPostingPendingGCMToken() == false) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    mLogin = mSettings.getString("username", "");
                    mPassword = mSettings.getString("password", "");
                    if (!mLogin.equalsIgnoreCase("") && !mPassword.equalsIgnoreCase("")) {
                        try {
                            GCMTokenPostman cpman = new GCMTokenPostman(getApplicationContext());
                            cpman.sendingpendinggcmtoken();
                        } catch (Exception e) {
                            e.printStackTrace();
                            mApplication.setPostingPendingGCMToken(false);
                        }
                    }
                }
            });
            t.start();
        }
    }

    /**
     * synchronized on the service, so the test and set of the chats flag cannot interleave with
     * another synchronized caller. The flag is set before the thread starts and cleared here if
     * sending throws.
     */
    public synchronized void PostPendingChats() {
        if (mApplication.isPostingPendingChats() == false) {
            mApplication.setPostingPendingChats(true);
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        ChatPostman cpman = new ChatPostman(getApplicationContext());
                        cpman.sendingpendingoutgoingchatmessages();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mApplication.setPostingPendingChats(false);
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Same guarded-thread pattern for contact upload, using the application's isPostingContacts
     * flag.
     */
    public synchronized void PostContacts() {
        if (mApplication.isPostingContacts() == false) {
            mApplication.setPostingContacts(true);
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        ContactSyncPostman cpman = new ContactSyncPostman(getApplicationContext());
                        cpman.synccontacts();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mApplication.setPostingContacts(false);
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Same guarded-thread pattern for pending media uploads, using the isPostingPendingFiles flag.
     */
    public synchronized void PostPendingFiles() {
        if (mApplication.isPostingPendingFiles() == false) {
            mApplication.setPostingPendingFiles(true);
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        MediaTransferPostman mpman = new MediaTransferPostman(getApplicationContext());
                        mpman.postpendingmediatransfers();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mApplication.setPostingPendingFiles(false);
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Same guarded-thread pattern for pending media downloads, using the isDownloadingPendingFiles
     * flag.
     */
    public synchronized void DownloadPendingFiles() {
        if (mApplication.isDownloadingPendingFiles() == false) {
            mApplication.setDownloadingPendingFiles(true);
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        MediaTransferPostman mpman = new MediaTransferPostman(getApplicationContext());
                        mpman.downloadpendingmediatransfers();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mApplication.setDownloadingPendingFiles(false);
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Uses the same downloading flag as DownloadPendingFiles, so a single-item request is skipped
     * while a full download pass is marked as running, and the reverse.
     */
    public synchronized void DownloadSinglePendingFiles(final String id) {
        if (mApplication.isDownloadingPendingFiles() == false) {
            mApplication.setDownloadingPendingFiles(true);
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        MediaTransferPostman mpman = new MediaTransferPostman(getApplicationContext());
                        mpman.downloadsinglependingmediatransfers(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mApplication.setDownloadingPendingFiles(false);
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Same alarm pattern with ACTION_TRANSFERPENDINGGCMTOKEN, running PostPendingGCMToken now and
     * then every 150,000 ms.
     */
    public void startgcmtokenmonitor() {
        long now = System.currentTimeMillis();
        long nextTime = TRANSFERPENDINGGCMTOKEN_RETRY_INTERVAL;
        log("Rescheduling next tana messenger login cycle in " + nextTime + "ms.");
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_TRANSFERPENDINGGCMTOKEN);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, now, TRANSFERPENDINGGCMTOKEN_RETRY_INTERVAL, pi);
    }

    /**
     * Cancels the token alarm by rebuilding its matching PendingIntent.
     */
    public void stopgcmtokenmonitor() {
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_TRANSFERPENDINGGCMTOKEN);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }

    /**
     * Same alarm pattern with ACTION_POSTPENDINGCHATS, retrying pending chats now and then every
     * three minutes.
     */
    public void starttransferpendingchatsmonitor() {
        long now = System.currentTimeMillis();
        long nextTime = TRANSFERPENDINGCHATS_RETRY_INTERVAL;
        log("Rescheduling next tana messenger post pending chats cycle in " + nextTime + "ms.");
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_POSTPENDINGCHATS);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, now, TRANSFERPENDINGCHATS_RETRY_INTERVAL, pi);
    }

    /**
     * Cancels the pending chats alarm by rebuilding its matching PendingIntent.
     */
    public void stoptransferpendingchatsmonitor() {
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_POSTPENDINGCHATS);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }

    /**
     * Same alarm pattern with ACTION_TRANSFERPENDINGFILES, retrying uploads now and then every
     * five minutes.
     */
    public void starttransferpendingfilesmonitor() {
        long now = System.currentTimeMillis();
        long nextTime = TRANSFERPENDINGFILES_RETRY_INTERVAL;
        log("Rescheduling next tana messenger transfer pending files cycle in " + nextTime + "ms.");
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_TRANSFERPENDINGFILES);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, now, TRANSFERPENDINGFILES_RETRY_INTERVAL, pi);
    }

    /**
     * Cancels the pending uploads alarm by rebuilding its matching PendingIntent.
     */
    public void stoptransferpendingfilesmonitor() {
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_TRANSFERPENDINGFILES);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }

    /**
     * Same alarm pattern with ACTION_DOWNLOADPENDINGFILES, retrying downloads now and then every
     * four minutes.
     */
    public void startdownloadpendingfilesmonitor() {
        long now = System.currentTimeMillis();
        long nextTime = DOWNLOADPENDINGFILES_RETRY_INTERVAL;
        log("Rescheduling next tana messenger download pending files cycle in " + nextTime + "ms.");
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_DOWNLOADPENDINGFILES);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, now, DOWNLOADPENDINGFILES_RETRY_INTERVAL, pi);
    }

    /**
     * Cancels the pending downloads alarm by rebuilding its matching PendingIntent.
     */
    public void stopdownloadpendingfilesmonitor() {
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_DOWNLOADPENDINGFILES);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }

    /**
     * Same alarm pattern with ACTION_REMINDUNREAD, running RemindUnread now and then every twenty
     * minutes.
     */
    public void startremindunreadmonitor() {
        long now = System.currentTimeMillis();
        long nextTime = REMINDUNREAD_RETRY_INTERVAL;
        log("Rescheduling next unread cha tmessages cycle in " + nextTime + "ms.");
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_REMINDUNREAD);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, now, REMINDUNREAD_RETRY_INTERVAL, pi);
    }

    /**
     * Cancels the unread reminder alarm by rebuilding its matching PendingIntent.
     */
    public void stopremindunreadmonitor() {
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_REMINDUNREAD);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }

    /**
     * Same alarm pattern with ACTION_RETRIEVEHASHTAGGROUPS, running retrieveHshTagsGroups now and
     * then every eight hours.
     */
    public void startretrievehashtagsgroupsmonitor() {
        long now = System.currentTimeMillis();
        long nextTime = RETRIEVEHASHTAGSGROUPS_INTERVAL;
        log("Rescheduling next retrieve hashtags groups cycle in " + nextTime + "ms.");
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_RETRIEVEHASHTAGGROUPS);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, now, RETRIEVEHASHTAGSGROUPS_INTERVAL, pi);
    }

    /**
     * Cancels the hash-tag alarm by rebuilding its matching PendingIntent.
     */
    public void stopretrievehashtagsgroupsmonitor() {
        Intent i = new Intent();
        i.setClass(this, AggregatorManagementService.class);
        i.setAction(ACTION_RETRIEVEHASHTAGGROUPS);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }

    /**
     * Runs only while the keywords-groups flag is clear. Like PostPendingGCMToken, the thread
     * reloads both credentials and continues only when both are non-empty. It then builds the
     * librarian with the username and asks it to create the hash-tag groups, clearing the flag if
     * that throws.
     */
    public synchronized void retrieveHshTagsGroups() {
        if (mApplication.isRetrievingKeywordsGroups() == false) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    mLogin = mSettings.getString("username", "");
                    mPassword = mSettings.getString("password", "");
                    if (!mLogin.equalsIgnoreCase("") && !mPassword.equalsIgnoreCase("")) {
                        HashTagsLibrarian keywordslibrary = new HashTagsLibrarian(getApplicationContext(), mLogin);
                        try {
                            keywordslibrary.createhashtaggroup();
                        } catch (Exception e) {
                            mApplication.setRetrievingKeywordsGroups(false);
                        }
                    }
                }
            });
            t.start();
        }
    }

    private class AggregatorManagementServicePreferenceListener implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("username".equals(key)) {
            } else if ("password".equals(key)) {
            }
        }
    }

}
