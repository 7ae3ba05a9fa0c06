// Stand-in for the material-dialogs library's com.afollestad.materialdialogs.MaterialDialog
// (the real one needs AppCompat/RecyclerView, which are not on Maven Central): a plain
// android.app.Dialog built from framework views, with the Builder calls the app makes.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MaterialDialog extends Dialog {

	private final Builder mBuilder;

	private MaterialDialog(Builder builder) {
		super(builder.mContext);
		mBuilder = builder;
		Context context = builder.mContext;
		int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad / 2);

		if (builder.mTitle != null) {
			TextView title = new TextView(context);
			title.setText(builder.mTitle);
			title.setTextSize(20);
			title.setTypeface(Typeface.DEFAULT_BOLD);
			if (builder.mTitleColor != null) title.setTextColor(builder.mTitleColor);
			title.setPadding(0, 0, 0, pad / 2);
			root.addView(title);
		}

		LinearLayout body = new LinearLayout(context);
		body.setOrientation(LinearLayout.HORIZONTAL);
		body.setGravity(Gravity.CENTER_VERTICAL);
		if (builder.mProgress) {
			ProgressBar spinner = new ProgressBar(context);
			spinner.setIndeterminate(true);
			spinner.setPadding(0, 0, pad / 2, 0);
			body.addView(spinner);
		}
		if (builder.mContent != null) {
			TextView content = new TextView(context);
			content.setText(builder.mContent);
			content.setTextSize(16);
			if (builder.mContentColor != null) content.setTextColor(builder.mContentColor);
			body.addView(content);
		}
		if (body.getChildCount() > 0) root.addView(body);

		if (builder.mItems != null) {
			final CharSequence[] items = builder.mItems;
			ListView list = new ListView(context);
			list.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, items));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mBuilder.mListCallback != null)
						mBuilder.mListCallback.onSelection(MaterialDialog.this, view, position, items[position]);
					if (mBuilder.mAutoDismiss) dismiss();
				}
			});
			root.addView(list);
		}

		if (builder.mNegativeText != null || builder.mPositiveText != null) {
			LinearLayout buttons = new LinearLayout(context);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			buttons.setGravity(Gravity.END);
			if (builder.mNegativeText != null) buttons.addView(button(builder.mNegativeText, false));
			if (builder.mPositiveText != null) buttons.addView(button(builder.mPositiveText, true));
			root.addView(buttons);
		}

		setContentView(root);
		setCancelable(builder.mCancelable);
		if (builder.mCancelListener != null) setOnCancelListener(builder.mCancelListener);
	}

	private Button button(CharSequence text, final boolean positive) {
		Button b = new Button(mBuilder.mContext);
		b.setText(text);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBuilder.mCallback != null) {
					if (positive) mBuilder.mCallback.onPositive(MaterialDialog.this);
					else mBuilder.mCallback.onNegative(MaterialDialog.this);
				}
				if (mBuilder.mAutoDismiss) dismiss();
			}
		});
		return b;
	}

	public static class Builder {
		private final Context mContext;
		private CharSequence mTitle;
		private CharSequence mContent;
		private Integer mTitleColor;
		private Integer mContentColor;
		private CharSequence mPositiveText;
		private CharSequence mNegativeText;
		private ButtonCallback mCallback;
		private boolean mProgress;
		private boolean mAutoDismiss = true;
		private boolean mCancelable = true;
		private CharSequence[] mItems;
		private ListCallback mListCallback;
		private DialogInterface.OnCancelListener mCancelListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder title(CharSequence title) {
			mTitle = title;
			return this;
		}

		public Builder title(int titleRes) {
			return title(mContext.getText(titleRes));
		}

		public Builder content(CharSequence content) {
			mContent = content;
			return this;
		}

		public Builder titleColorRes(int colorRes) {
			mTitleColor = color(colorRes);
			return this;
		}

		public Builder contentColorRes(int colorRes) {
			mContentColor = color(colorRes);
			return this;
		}

		// A colour id the resources do not hold leaves the text in the theme's colour.
		private Integer color(int colorRes) {
			try {
				// A colour id that does not exist is swallowed here, whereas the library lets the
				// lookup's Resources.NotFoundException through.
				return mContext.getResources().getColor(colorRes);
			} catch (Exception e) {
				return null;
			}
		}

		public Builder positiveText(CharSequence text) {
			mPositiveText = text;
			return this;
		}

		public Builder positiveText(int textRes) {
			return positiveText(mContext.getText(textRes));
		}

		public Builder negativeText(CharSequence text) {
			mNegativeText = text;
			return this;
		}

		public Builder callback(ButtonCallback callback) {
			mCallback = callback;
			return this;
		}

		/** An indeterminate spinner beside the content; max is unused for indeterminate. */
		public Builder progress(boolean indeterminate, int max) {
			// Passing false shows no bar at all here, and max is ignored in every case. The
			// library instead shows a determinate bar that counts up to max when indeterminate is
			// false.
			mProgress = indeterminate;
			return this;
		}

		public Builder autoDismiss(boolean autoDismiss) {
			mAutoDismiss = autoDismiss;
			return this;
		}

		public Builder cancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		public Builder items(CharSequence... items) {
			mItems = items;
			return this;
		}

		public Builder items(int arrayRes) {
			return items(mContext.getResources().getTextArray(arrayRes));
		}

		public Builder itemsCallback(ListCallback callback) {
			mListCallback = callback;
			return this;
		}

		public Builder cancelListener(DialogInterface.OnCancelListener listener) {
			mCancelListener = listener;
			return this;
		}

		public MaterialDialog show() {
			MaterialDialog dialog = new MaterialDialog(this);
			dialog.show();
			return dialog;
		}
	}

	public static abstract class ButtonCallback {
		public void onPositive(MaterialDialog dialog) {
		}

		public void onNegative(MaterialDialog dialog) {
		}
	}

	public interface ListCallback {
		void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
	}
}
