// Stand-in for the ImageWindow library's com.poliveira.apps.imagewindow.ImageWindow (not on
// Maven Central): an ImageView with a small close button in its top right corner.
package com.poliveira.apps.imagewindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ImageWindow extends RelativeLayout {
	private ImageView mImageView;
	private ImageView mCloseView;

	public ImageWindow(Context context) {
		super(context);
		init(context);
	}

	public ImageWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageWindow(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		int size = (int) (24 * context.getResources().getDisplayMetrics().density);
		mImageView = new ImageView(context);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mCloseView = new ImageView(context);
		mCloseView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		mCloseView.setContentDescription("Close");
		LayoutParams lp = new LayoutParams(size, size);
		lp.addRule(ALIGN_PARENT_TOP);
		lp.addRule(ALIGN_PARENT_RIGHT);
		addView(mCloseView, lp);
	}

	public ImageView getImageView() {
		return mImageView;
	}

	public void setOnCloseListener(final OnCloseListener listener) {
		mCloseView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCloseClick(ImageWindow.this);
			}
		});
	}

	public interface OnCloseListener {
		void onCloseClick(View imageWindow);
	}
}
