/*
 * Moves chat media between the device and a file-transfer server, driven by chat rows in the
 * aggregator content provider. Pending outgoing media is uploaded, compressed unless it is audio
 * or video, and the returned key is passed to ChatPostman to send the push notification. Delivered
 * incoming media is downloaded into a folder on external storage, and its local URI is written
 * back through ChatsLibrarian. Before any transfer, each row looks for delivered rows in either
 * direction that share its remote or local URL, so a file already on the server or on disk is
 * reused instead of sent again. The OkHttp calls block, so the public entry points must run off
 * the main thread.
 */
package com.drasarex.messenger.postage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.drasarex.messenger.helpers.ChatsLibrarian;
import com.drasarex.tana.TanaApplication;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.utils.FileCompression;
import com.drasarex.tana.utils.ImageCompression;
import com.drasarex.tanatrial.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances keep no transfer state between calls; each pass re-queries the provider, so a row that
 * failed stays pending and is picked up again by the next pass.
 */
public class MediaTransferPostman {
    /**
     * Used for content-resolver queries, string resources, system services and file URI
     * resolution.
     */
    private Context mContext;
    /**
     * Set only when the constructor receives the application object itself; the public transfer
     * methods call it unconditionally, so callers must pass the application context.
     */
    private TanaApplication mApplication;

    /**
     * Construction never fails on storage problems, because any error while creating the media
     * folder is swallowed.
     */
    public MediaTransferPostman(Context cxt){

        //get the context
        mContext=cxt;

        if (mContext instanceof TanaApplication){
            mApplication=(TanaApplication)mContext;
        }

        //read the stored username
        SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(mContext);
        sharedPrefs.getString("username","");

        // mkdir creates only this last folder level; the Compressed subfolder is created later by
        // mkdirs in downloadMedia.
        try {
            //create the media filestore if it is not available
            File frec = new File(Environment.getExternalStorageDirectory().getPath(), "TanaMe");
            if (!frec.exists()) {
                frec.mkdir();
            }
        }catch (Exception e){

        }

    }

    /**
     * Sets the application's posting flag, uploads every pending outgoing media row, then clears
     * the flag, which brackets the whole synchronous pass.
     */
    public void postpendingmediatransfers(){

        //set the tracker
        mApplication.setPostingPendingFiles(true);

        //transfer the media
        transferpendingoutgoingmedia();

        //reset the tracker
        mApplication.setPostingPendingFiles(false);

    }

    /**
     * Same bracketing as the upload pass, but with the downloading flag around a download pass
     * over all incoming rows.
     */
    public void downloadpendingmediatransfers(){
        //set the tracker
        mApplication.setDownloadingPendingFiles(true);

        //transfer the media
        transferpendingincomingmedia();

        //reset the tracker
        mApplication.setDownloadingPendingFiles(false);


    }

    /**
     * For each incoming media row still lacking a local copy, first reuses a copy already on disk,
     * then falls back to downloading; audio and video are downloaded only over wifi.
     */
    private void transferpendingincomingmedia(){

        // An empty string and NULL both mean "not downloaded yet", which is why both are matched.
        Cursor cursor = mContext.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, null,
                "type= ? and deliverystatus = ? and typeextra = ? and direction = ? and (medialocalurl = ? or medialocalurl is null )",
                new String[]{"chat", "delivered","media","incoming", ""}, null);

        if (cursor.moveToFirst()){
            do{

                cursor.getString(cursor.getColumnIndex("msg"));
                cursor.getString(cursor.getColumnIndex("phone"));
                cursor.getString(cursor.getColumnIndex("phone"));
                cursor.getString(cursor.getColumnIndex("subject"));
                String chatmessageid=cursor.getString(cursor.getColumnIndex("_id"));
                String mediaremoteurl=cursor.getString(cursor.getColumnIndex("mediaremoteurl"));
                String medianame=cursor.getString(cursor.getColumnIndex("medianame"));
                String mediatype=cursor.getString(cursor.getColumnIndex("mediatype"));
                cursor.getString(cursor.getColumnIndex("mediasize"));
                String medialocalurl=null;

                //find out if there is a record of the file being downloaded already
                Cursor pre = mContext.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, null,
                        "type= ? and deliverystatus = ? and mediaremoteurl = ? and direction = ? and ( medialocalurl is not null and medialocalurl != ? )",
                        new String[]{"chat", "delivered",mediaremoteurl, "incoming",""}, null);

                // Only the first matching row is used; any delivered incoming row with the same
                // remote URL and a local URL counts as an earlier download of the same file.
                if(pre.moveToFirst()){
                    medialocalurl=pre.getString(pre.getColumnIndex("medialocalurl"));
                }

                try {
                    pre.close();
                }catch (Exception e){}

                // Falls back to outgoing rows: a file this device sent shares its remote URL with
                // the copy that comes back, so the sent file on disk can be reused.
                if(TextUtils.isEmpty(medialocalurl)){
                    //there is no duplicate record of the file being available existing.
                    //find out if there is an outgoing record of the file being downloaded existing.
                    Cursor frwd = mContext.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, null,
                            "type= ? and deliverystatus = ? and mediaremoteurl = ? and direction = ? and ( medialocalurl is not null and medialocalurl != ? )",
                            new String[]{"chat", "delivered",mediaremoteurl, "outgoing",""}, null);

                    if(frwd.moveToFirst()){
                        medialocalurl=frwd.getString(frwd.getColumnIndex("medialocalurl"));
                    }

                    try {
                        frwd.close();
                    }catch (Exception e){}
                }

                try {

                    boolean fileexistsinstorage=false;
                    // A recorded URL alone is not enough; the file must still exist, otherwise the
                    // code falls through to a fresh download.
                    if(!TextUtils.isEmpty(medialocalurl)) {
                        //check if the file exists on the local storage
                        String newfile = FileUtils.getPath(mContext, Uri.parse(medialocalurl));
                        File file = new File(newfile);
                        if (file.exists()) {
                            fileexistsinstorage = true;
                        }
                    }

                    // Reuse path: the message is pointed at the existing file and no network call
                    // is made.
                    if ((!TextUtils.isEmpty(medialocalurl)) && (fileexistsinstorage )){
                        ChatsLibrarian chatmessages=new ChatsLibrarian(mContext);
                        chatmessages.updatemediamessagedownload(chatmessageid,medialocalurl);
                    }else {

                        //set an exception for large files being downloaded
                        //only download large files when wifi is connected
                        if ((mediatype.contains("mp4")) || (mediatype.contains("m4a"))|| (mediatype.contains("mp3"))
                                || (mediatype.contains("wav"))|| (mediatype.contains("3gp"))
                                ) {

                            // Example: mediatype "video/mp4" contains "mp4", so it is fetched only
                            // while wifi is connected; "image/jpeg" matches none of the extensions
                            // and is fetched on any network. A null mediatype throws here, and the
                            // row is skipped by the catch below.
                            ConnectivityManager mConnManager = (ConnectivityManager)mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
                            NetworkInfo info = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            if (info != null && info.isConnected()) {
                                // When wifi is off and no earlier URL was found, medialocalurl
                                // stays null, so the row stays pending and is retried on a later
                                // pass.
                                medialocalurl = downloadMedia(mediaremoteurl, medianame);
                            }
                        } else {
                            medialocalurl = downloadMedia(mediaremoteurl, medianame);
                        }


                        // downloadMedia returns null on any failure, and then no update is
                        // written.
                        if (!TextUtils.isEmpty(medialocalurl)) {

                            //update the local media url
                            ChatsLibrarian chatmessages=new ChatsLibrarian(mContext);
                            chatmessages.updatemediamessagedownload(chatmessageid,medialocalurl);
                        }
                    }
                }catch (Exception e){
                    // An error on one row is logged and the loop moves on to the next row.
                    e.printStackTrace();
                }

            }while (cursor.moveToNext());
        }

        // The outer cursor is closed only after the loop, because each row's nested queries are
        // opened and closed inside it.
        try {
            cursor.close();
        }catch (Exception e){}

    }

    /**
     * Downloads a single message by id, with the same flag bracketing as the bulk download.
     */
    public void downloadsinglependingmediatransfers(String myid){
        //set the tracker
        mApplication.setDownloadingPendingFiles(true);

        //transfer the media
        transfersinglependingincomingmedia(myid);

        //reset the tracker
        mApplication.setDownloadingPendingFiles(false);


    }

    /**
     * Same reuse-then-download logic as the bulk incoming pass, but limited to one _id and with no
     * wifi check, so large audio or video is fetched on any network.
     */
    private void transfersinglependingincomingmedia(String myid){

        // The _id filter comes first; the other conditions still apply, so an id that is already
        // downloaded, outgoing or undelivered matches nothing and the method does nothing.
        Cursor cursor = mContext.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, null,
                "_id= ? and type= ? and deliverystatus = ? and typeextra = ? and direction = ? and (medialocalurl = ? or medialocalurl is null )",
                new String[]{myid,"chat", "delivered","media","incoming", ""}, null);

        if (cursor.moveToFirst()){
            do{

                cursor.getString(cursor.getColumnIndex("msg"));
                cursor.getString(cursor.getColumnIndex("username"));
                cursor.getString(cursor.getColumnIndex("phone"));
                cursor.getString(cursor.getColumnIndex("threadid"));
                cursor.getString(cursor.getColumnIndex("subject"));
                String chatmessageid=cursor.getString(cursor.getColumnIndex("_id"));
                String mediaremoteurl=cursor.getString(cursor.getColumnIndex("mediaremoteurl"));
                String medianame=cursor.getString(cursor.getColumnIndex("medianame"));
                String medialocalurl=null;

                //find out if there is a record of the file being downloaded already
                Cursor pre = mContext.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, null,
                        "type= ? and deliverystatus = ? and mediaremoteurl = ? and direction = ? and ( medialocalurl is not null and medialocalurl != ? )",
                        new String[]{"chat", "delivered",mediaremoteurl, "incoming",""}, null);

                // As in the bulk pass, the first delivered incoming row with the same remote URL
                // and a local URL is reused.
                if(pre.moveToFirst()){
                    medialocalurl=pre.getString(pre.getColumnIndex("medialocalurl"));
                }

                try {
                    pre.close();
                }catch (Exception e){}

                // Outgoing rows with the same remote URL are checked only when no incoming copy
                // was found.
                if(TextUtils.isEmpty(medialocalurl)){
                    //there is no duplicate record of the file being available existing.
                    //find out if there is an outgoing record of the file being downloaded existing.
                    Cursor frwd = mContext.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, null,
                            "type= ? and deliverystatus = ? and mediaremoteurl = ? and direction = ? and ( medialocalurl is not null and medialocalurl != ? )",
                            new String[]{"chat", "delivered",mediaremoteurl, "outgoing",""}, null);

                    if(frwd.moveToFirst()){
                        medialocalurl=frwd.getString(frwd.getColumnIndex("medialocalurl"));
                    }

                    try {
                        frwd.close();
                    }catch (Exception e){}
                }

                try {
                    boolean fileexistsinstorage=false;
                    if(!TextUtils.isEmpty(medialocalurl)) {
                        //check if the file exists on the local storage
                        String newfile = FileUtils.getPath(mContext, Uri.parse(medialocalurl));
                        File file = new File(newfile);
                        if (file.exists()) {
                            fileexistsinstorage = true;
                        }
                    }

                    if ((!TextUtils.isEmpty(medialocalurl)) && (fileexistsinstorage )){
                        ChatsLibrarian chatmessages=new ChatsLibrarian(mContext);
                        chatmessages.updatemediamessagedownload(chatmessageid,medialocalurl);
                    }else {
                        // Downloaded on any network; downloadMedia picks the folder and
                        // decompresses.
                        medialocalurl = downloadMedia(mediaremoteurl, medianame);
                        if (!TextUtils.isEmpty(medialocalurl)) {

                            //update the local media url
                            ChatsLibrarian chatmessages=new ChatsLibrarian(mContext);
                            chatmessages.updatemediamessagedownload(chatmessageid,medialocalurl);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }while (cursor.moveToNext());
        }

        try {
            cursor.close();
        }catch (Exception e){}

    }

    /**
     * For each pending outgoing media row, reuses a remote key already known for the same local
     * file; otherwise uploads the file, then sends the notification carrying the key.
     */
    private void transferpendingoutgoingmedia(){

        // A NULL or empty mediaremoteurl both mean "not uploaded yet".
        Cursor cursor = mContext.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, null,
                "type= ? and deliverystatus = ?  and typeextra = ?  and direction = ? and ( mediaremoteurl is null or mediaremoteurl = ? )",
                new String[]{"chat", "pending","media","outgoing",""}, null);

        if (cursor.moveToFirst()){
            do{

                String chatmessage=cursor.getString(cursor.getColumnIndex("msg"));
                cursor.getString(cursor.getColumnIndex("phone"));
                cursor.getString(cursor.getColumnIndex("phone"));
                cursor.getString(cursor.getColumnIndex("subject"));
                String chatmessageid=cursor.getString(cursor.getColumnIndex("_id"));
                cursor.getString(cursor.getColumnIndex("mediatype"));
                cursor.getString(cursor.getColumnIndex("mediasize"));
                String medialocalurl=cursor.getString(cursor.getColumnIndex("medialocalurl"));
                String medianame=cursor.getString(cursor.getColumnIndex("medianame"));
                String mediaremoteurl=null;

                //find out if there is a record of the file being uploaded
                Cursor pre = mContext.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, null,
                        "type= ? and deliverystatus = ? and medialocalurl = ? and direction = ? and ( mediaremoteurl is not null and mediaremoteurl != ? )",
                        new String[]{"chat", "delivered",medialocalurl, "outgoing",""}, null);

                if (TextUtils.isEmpty(chatmessage)){

                }

                // A delivered outgoing row with the same local URL means this file was already
                // uploaded, so its remote key can be resent without a second upload.
                if(pre.moveToFirst()){
                    mediaremoteurl=pre.getString(pre.getColumnIndex("mediaremoteurl"));
                }

                try {
                    pre.close();
                }catch (Exception e){}

                // Falls back to incoming rows: forwarding a received file reuses the key it was
                // downloaded from.
                if(TextUtils.isEmpty(mediaremoteurl)){
                    //there is no duplicate record of the file being available existing.
                    //find out if there is an incoming record of the same file existing.
                    Cursor frwd = mContext.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, null,
                            "type= ? and deliverystatus = ? and medialocalurl = ? and direction = ? and ( mediaremoteurl is not null and mediaremoteurl != ? )",
                            new String[]{"chat", "delivered",medialocalurl, "incoming",""}, null);

                    if(frwd.moveToFirst()){
                        mediaremoteurl=frwd.getString(frwd.getColumnIndex("mediaremoteurl"));
                    }

                    // Close errors are ignored so that one cursor cannot stop the loop.
                    try {
                        frwd.close();
                    }catch (Exception e){}
                }

                try {


                        //check if the media has already been uploaded
                        if (!TextUtils.isEmpty(mediaremoteurl) && (!TextUtils.isEmpty(medianame))) {
                            //the file has been uploaded already, just send the push notification

                            ChatPostman postnote = new ChatPostman(mContext);
                            // Reuse path: only the notification is sent; the existing key stands
                            // in for an upload result.
                            postnote.sendingmediachatnotification(chatmessageid, mediaremoteurl);

                        } else {

                            //upload the file; the result holds the remote key and the file name
                            String output = uploadMedia(medialocalurl);
                            // uploadMedia returns "key,name" or null; on null nothing is sent and
                            // the row stays pending for the next pass.
                            if (!TextUtils.isEmpty(output)) {
                                // Example: "k9,IMG_1.jpg" splits to ["k9","IMG_1.jpg"]; only index
                                // 0 is sent, so commas inside the file name do not change the key.
                                String[] usplit = output.split(",");

                                ChatPostman postnote = new ChatPostman(mContext);
                                postnote.sendingmediachatnotification(chatmessageid, usplit[0]);
                            }

                        }
                }catch (Exception e){
                    // A failure on one row is logged and the loop continues with the next.
                    e.printStackTrace();
                }

            }while (cursor.moveToNext());
        }

        try {
            cursor.close();
        }catch (Exception e){}

    }

    /**
     * Resolves the content URI to a file path, compresses by MIME family, posts the file as
     * multipart field "uploadedfile", and returns "key,realname" from the JSON reply. It returns
     * null when the file is missing, the reply is not successful, the status is not "0" or
     * anything throws.
     */
    private String uploadMedia(String mediaurl){

        String result=null;

        try {

            // Every uploaded part is labelled with this media type, whatever the real content is.
            final MediaType MEDIA_TYPE_MARKDOWN
                    = MediaType.parse("text/x-markdown; charset=UTF-8");

            // The upload endpoint comes from a string resource, not from code.
            String urlServer = mContext.getString(R.string.taname_messemger_filetransferupload);
            OkHttpClient client = new OkHttpClient();
            RequestBody requestBody=null;
            String path=FileUtils.getPath(mContext, Uri.parse(mediaurl));
            File file = new File(path);
            Request request=null;
            // A missing file skips the request entirely, so the method returns null.
            if (file.exists()) {

                String realname=file.getName();
                String mimetype=FileUtils.getMimeType(file);
                realname.substring(realname.lastIndexOf(".") + 1);
                String compressedimage=null;

                //compress the file to be uploaded
                if(!TextUtils.isEmpty(mimetype)) {

                    if (mimetype.contains("image/*".replace("/*", ""))) {
                        ImageCompression compressimage = new ImageCompression(mContext);
                        compressedimage = compressimage.compressImage(mediaurl, "");

                        File imgfile = new File(compressedimage);
                        realname = imgfile.getName();
                    } else if ((mimetype.contains("video/*".replace("/*", ""))) ||
                            (mimetype.contains("audio/*".replace("/*", ""))) ||
                            (mimetype.contains("image/*".replace("/*", "")))
                            ) {
                        //the file is an audio or video file, upload it uncompressed
                    } else {
                        // Types that are not image, audio or video, such as documents, go through
                        // FileCompression; realname keeps the original name so the receiver can
                        // decompress back to it.
                        FileCompression compressimage = new FileCompression(mContext);
                        compressedimage = compressimage.compressFile(mediaurl);
                    }
                }else{
                    // A file with no detectable MIME type is also compressed.
                    FileCompression compressimage = new FileCompression(mContext);
                    compressedimage = compressimage.compressFile(mediaurl);
                }

                // The compressed file is sent when one was produced; otherwise the original file
                // is sent, as happens for audio and video.
                if(!TextUtils.isEmpty(compressedimage)) {
                    File compfile = new File(compressedimage);
                    requestBody = new MultipartBuilder()
                            .type(MultipartBuilder.FORM)
                            .addFormDataPart("uploadedfile", compfile.getName(), RequestBody.create(MEDIA_TYPE_MARKDOWN, compfile))
                            .build();
                }else{
                    requestBody = new MultipartBuilder()
                            .type(MultipartBuilder.FORM)
                            .addFormDataPart("uploadedfile", file.getName(), RequestBody.create(MEDIA_TYPE_MARKDOWN, file))
                            .build();
                }

                request = new Request.Builder()
                        .url(urlServer)
                        .header("Content-type", "application/json; charset=iso-8859-1")
                        .post(requestBody)
                        .build();

                //parse the response body to get the remote file name
                Response response = client.newCall(request).execute();

                // A non-2xx reply leaves result null.
                if (response.isSuccessful()) {
                    String responseStr = response.body().string();

                    JSONObject jRoot = new JSONObject(responseStr);
                    // The reply must be an object holding a "message" array whose entries have
                    // "status" and "result"; any other shape throws and is caught below.
                    JSONArray jsonMainArr = jRoot.getJSONArray("message");
                    //only the first entry is used
                    for (int i = 0; i < jsonMainArr.length(); i++) {
                        JSONObject child = jsonMainArr.getJSONObject(i);
                        String status=child.getString("status");

                        String uniqkey = child.getString("result");

                        // Status "0" is the only success value; any other leaves result null.
                        if(status.contentEquals("0")){
                            //result will be the unique key, append the realname of the file
                            result=null;
                            if(!TextUtils.isEmpty(uniqkey)){
                                // Example: result "k9" and realname "IMG_1.jpg" give
                                // "k9,IMG_1.jpg"; an empty key gives null.
                                result=uniqkey.concat(",").concat(realname);
                            }
                        }
                        // The loop always stops after the first element, so only that entry
                        // counts.
                        break;
                    }

                }
            }


        }catch (Exception e){
            // Every failure, including JSON and IO errors, ends here and returns null.
            e.printStackTrace();
        }


        return result;

    }

    /**
     * Fetches server folder plus remote name, saves the bytes under the media folder, decompresses
     * when needed, and returns a file URI string, or null on failure.
     */
    private String downloadMedia(String mediaurl,String realfilename){

        String result=null;

        // Spaces are removed from both names before they are used in the URL and compared; for
        // example "my file.pdf" becomes "myfile.pdf".
        String tmpmediaurl=mediaurl.replace(" ","");
        // This runs outside the try, so a null name throws to the caller, whose catch logs it and
        // skips the row.
        String tmprealfilename=realfilename.replace(" ","");

        String urlServer =mContext.getString(R.string.taname_messenger_filetransferdir);
        try {

            OkHttpClient client = new OkHttpClient();
            // Only the connect timeout is shortened to 4 seconds; the read timeout is left at the
            // client default.
            client.setConnectTimeout(4, TimeUnit.SECONDS);

            Request request = new Request.Builder()
                    .url(urlServer.concat(tmpmediaurl))
                    .build();

            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                InputStream in = null;
                OutputStream out = null;

                try {
                    String basestorepath = Environment.getExternalStorageDirectory().getPath();
                    String localfilestore=null;
                    String storefolder=null;
                    // Example: remote "k9_IMG_1.jpg" with real name "IMG_1.jpg" goes to the media
                    // folder as-is; remote "k9" with real name "doc.pdf" goes to the Compressed
                    // subfolder and is decompressed below.
                    if(tmpmediaurl.contains(tmprealfilename)){
                        storefolder = basestorepath.concat("/").concat("TanaMe");
                    }else{
                        storefolder = basestorepath.concat("/").concat("TanaMe/Compressed");
                    }
                    // The remote name is appended unchanged, so a value holding ".." or separators
                    // could point outside the folder; the check below rejects that.
                    localfilestore = storefolder.concat("/").concat(tmpmediaurl);

                    // The IOException is caught by the inner catch before any file is opened, so
                    // nothing is written and the result stays null.
                    if (!isInsideFolder(new File(storefolder), new File(localfilestore))) {
                        throw new IOException("media path resolves outside the media store");
                    }

                    // mkdirs also creates the Compressed subfolder and any missing parents.
                    new File(storefolder).mkdirs();
                    out = new FileOutputStream(localfilestore);

                    // A 1 MiB buffer is used; the loop copies until read returns -1 at end of
                    // stream.
                    byte[] byteArr = new byte[1024 * 1024];
                    int n = 0;
                    in = response.body().byteStream();
                    while ((n = in.read(byteArr, 0, byteArr.length)) >= 0) {
                        out.write(byteArr, 0, n);
                    }

                    File file = new File(localfilestore);
                    // The result is set only when the file exists after writing; otherwise it
                    // stays null.
                    if (file.exists()) {

                        if(tmpmediaurl.contains(tmprealfilename)){

                            // The file URI string is what the transfer methods later turn back
                            // into a path with FileUtils.getPath.
                            result = FileUtils.getUri(file).toString();
                        }else {
                            //decompress the file downloaded
                            FileCompression decompressimage = new FileCompression(mContext);
                            // Decompresses into a file named after the real file name.
                            String decompressedfilepath = decompressimage.decompressFile(localfilestore, tmprealfilename);

                            File decfile = new File(decompressedfilepath);
                            // If no decompressed file exists, the compressed download itself is
                            // returned so that the message still gets a local copy.
                            if (decfile.exists()) {
                                result = FileUtils.getUri(decfile).toString();
                            }else{
                                result = FileUtils.getUri(file).toString();
                            }
                        }
                    }


                } catch (Exception e) {
                    //some error occurred with the download
                    if(out!=null){
                        out.close();
                    }
                } finally {
                    // Both streams are closed here on success and on error.
                    if(out!=null){
                        out.close();
                    }
                    if(in!=null){
                        in.close();
                    }
                }

            }

        }catch (Exception e){
            // Network and response errors are logged and the method returns null.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns true only when target resolves, after ".." and links are resolved, to a path under
     * folder.
     */
    private static boolean isInsideFolder(File folder, File target) throws IOException {
        String base = folder.getCanonicalPath();
        // The trailing separator stops sibling prefixes from matching; for example base
        // "/sd/TanaMe/" rejects "/sd/TanaMeX/a", which plain startsWith("/sd/TanaMe") would
        // accept.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        // getCanonicalPath can throw IOException, which the caller treats like a rejected path.
        return target.getCanonicalPath().startsWith(base);
    }

}
