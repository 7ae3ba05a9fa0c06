/*
 * Shows contacts as tokens in a token-completing text field. Each TokenContact becomes a small
 * inflated view that shows its name, and typed text that matches no suggestion becomes a
 * TokenContact of its own.
 */
package com.drasarex.tana.tokenautocomplete;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasarex.tanatrial.R;
import com.tokenautocomplete.TokenCompleteTextView;

public class ContactsCompletionView extends TokenCompleteTextView {
    public ContactsCompletionView(Context context) {
        super(context);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	public static final int COLUMN_LOOKUP_KEY = 1;
    public static final int COLUMN_DISPLAY_NAME = 2;

	@Override
    protected View getViewForObject(Object object) {
        // Every object held as a token must be a TokenContact, because any other type fails this
        // cast.
        TokenContact p = (TokenContact) object;

        String displayName = p.getName();

        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attachToRoot false lets the layout params resolve against it
        // without adding the view to it.
        LinearLayout view = (LinearLayout)l.inflate(R.layout.token_contact, (ViewGroup)getParent(), false);
        TextView tkn = (TextView)view.findViewById(R.id.name);
        tkn.setText(displayName);
        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        // Typed text, such as a raw address, fills both the name and the number, and the id and
        // lookup key stay null because no contact row backs it.
        return new TokenContact(completionText, completionText, null, null);
    }
	
}
