/*
 * Shows the members of one aggregator group as tags, using the group's stored color, for the group
 * named by the "groupname" extra on the host activity's intent. onCreateView inflates the layout
 * and reads that name, closing the activity if it is missing. It then loads the username and
 * password from default shared preferences and queries the content provider for the group's
 * members and its color. If no member has both a name and a color, a "no members" text replaces
 * the tag view. myDialog shows a MaterialDialog chosen by id: case 0 reads dialog_title and
 * dialog_message, and case 6 posts the credentials loaded in onCreateView.
 */
package com.drasarex.tana.ui.fragments;

import android.app.Fragment;
import com.drasarex.tana.ui.GeneralFragmentActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.ui.TanaGlobalSettings;
import com.drasarex.tanatrial.R;

import java.util.ArrayList;

import me.gujun.android.taggroup.TagGroup;

public class aggregatorgroup_viewcontentfragment extends Fragment {
    /**
     * Member names shown as tags; cleared in onCreateView so a recreated view does not show names
     * twice.
     */
    ArrayList<String> taglist = new ArrayList<>();
    TagGroup groupmembers;
    TextView nomembers;
    /**
     * Filled from default shared preferences in onCreateView, with "" when no value is stored, and
     * sent as form data by dialog case 6.
     */
    String usern, passw;
    /**
     * Read only by case 0 of myDialog, so they must be assigned before myDialog(0) is called.
     */
    String dialog_title, dialog_message;
    /**
     * GroupColor takes the color string seen with the last member added and is later parsed as an
     * int.
     */
    private String GroupName, GroupColor;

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

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Any id other than 0, 3 and 6 matches no case and shows nothing; the empty callbacks just let
     * the dialog close.
     */
    @SuppressWarnings("deprecation")
    protected void myDialog(int id) {

        switch (id) {
            case 0: {

                new MaterialDialog.Builder(getActivity())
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
                        })
                        .show();
                break;
            }

            case 3: {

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

                                // Opens the global settings screen so the user can pick the
                                // default country.
                                Intent showContent = new Intent(getActivity(), TanaGlobalSettings.class);
                                startActivity(showContent);

                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {

                            }
                        })
                        .show();
                break;
            }

            case 6: {

                new MaterialDialog.Builder(getActivity())
                        .contentColorRes(R.color.primarytext)
                        .content("Check your data connection or To use your Tana Account Credits please REGISTER your SENDER ID.\n To use Local Carrier please select 'Local Carrier' under SMS Route.\n\n You can register as many Sender IDs as you wish.")
                        .positiveText("Register")
                        .negativeText("Cancel")
                        .titleColorRes(R.color.primarycolor)
                        .title("Register Sender Id")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {

                                // The target fragment gets "httpview" as its type, the sender-id
                                // address from resources as the intent data, and the encoded
                                // credentials as the "postdata" extra.
                                Intent showContent = new Intent(getActivity(), GeneralFragmentActivity.class);
                                showContent.putExtra("fragtype", "httpview");
                                // Uri.encode escapes '&', '=' and similar characters, so stored
                                // credentials containing them cannot split the form body.
                                String extravar = "user=" + Uri.encode(usern) + "&pass=" + Uri.encode(passw);
                                showContent.setData(Uri.parse(getResources().getString(R.string.tana_accountsenderid)));
                                showContent.putExtra("postdata", extravar);
                                startActivity(showContent);

                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {

                            }
                        })
                        .show();
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        LinearLayout theLayout = null;

        // With no parent container there is nothing to attach to, so no view is created.
        if (container == null) {

            return null;
        }

        theLayout = (LinearLayout) inflater.inflate(R.layout.aggregatorgroup_viewcontent, container, false);

        // The name comes from the activity's intent, not fragment arguments; if reading it throws,
        // GroupName is left unset.
        Bundle extras = getActivity().getIntent().getExtras();
        if(extras !=null)
        {
            try {
                GroupName = extras.getString("groupname");
            } catch (Exception e) {}
        }
        // A null or empty name closes the activity, but the inflated layout is still returned so
        // the fragment has a view.
        if(TextUtils.isEmpty(GroupName)) {
            getActivity().finish();
            return theLayout;
        }

        TextView header_title = (TextView) theLayout.findViewById(R.id.dialog_title);
        // For a group named "Friends" the header reads "View Friends Group Content".
        header_title.setText("View ".concat(GroupName).concat(" Group Content"));


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        usern = prefs.getString("username", "");
        passw = prefs.getString("password", "");

        groupmembers = (TagGroup) theLayout.findViewById(R.id.groupmembers);
        nomembers = (TextView) theLayout.findViewById(R.id.nomembers);
        taglist.clear();
        try {
            String colortemp = null;
            // The group name is bound as a selection argument, and rows are sorted by membername
            // ascending, so tags appear in alphabetical order.
            Cursor groupmembers_cursor = getActivity().getContentResolver().query(AggregatorContentProvider.GROUPMEMBERS_CONTENT_URI, null, "groupname" + " =?", new String[]{GroupName}, "membername" + " ASC");
            if (groupmembers_cursor.moveToFirst()) {
                do {
                    String nametemp = groupmembers_cursor.getString(groupmembers_cursor.getColumnIndex("membername"));
                    // Look up the group's color; a member is only shown once a color is known
                    Cursor groupsetting_cursor = getActivity().getContentResolver().query(AggregatorContentProvider.GROUPS_CONTENT_URI, null, "name" + " =?", new String[]{GroupName}, "name" + " ASC");
                    // colortemp is declared outside the loop, so a color found for one member
                    // stays set for the next ones.
                    if (groupsetting_cursor.moveToFirst()) {
                        colortemp = groupsetting_cursor.getString(groupsetting_cursor.getColumnIndex("color"));
                    }
                    try {
                        groupsetting_cursor.close();
                    } catch (Exception e) {
                    }
                    // A member with an empty name is skipped; if no color was found, every member
                    // is skipped and the empty message is shown.
                    if (TextUtils.isEmpty(nametemp) || TextUtils.isEmpty(colortemp)) {
                    } else {
                        taglist.add(nametemp);
                        GroupColor = colortemp;
                    }
                } while (groupmembers_cursor.moveToNext());
            }
            try {
                groupmembers_cursor.close();
            }catch(Exception e){}
        } catch (Exception e) {
            // Any failure in the queries, such as a null cursor, ends loading here; names added
            // before the failure stay in taglist.
            e.printStackTrace();
        }

        if(!taglist.isEmpty()) {
            groupmembers.setTags(taglist);
            // The color is parsed as a decimal int, so it must be stored as a string such as
            // "-16776961", which is opaque blue as an ARGB int.
            if(!TextUtils.isEmpty(GroupColor))
                groupmembers.setBrightColor(Integer.parseInt(GroupColor));
            groupmembers.setBorderStrokeWidth(2);
        }
        else {
            // GONE removes the tag view from the layout entirely, so the empty message takes its
            // place.
            nomembers.setVisibility(View.VISIBLE);
            groupmembers.setVisibility(View.GONE);
        }

// The returned layout shows either the member tags or the empty message.
return theLayout;
    }
}
