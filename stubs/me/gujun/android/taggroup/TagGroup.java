// Stand-in for the TagGroup library's me.gujun.android.taggroup.TagGroup (the app used a
// fork with setBrightColor/setBorderStrokeWidth that is not published): one rounded
// TextView per tag, laid out in rows that wrap.
package me.gujun.android.taggroup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class TagGroup extends ViewGroup {
	private final float mDensity;
	private int mColor = Color.DKGRAY;
	private boolean mBright;
	private float mBorderStrokeWidth = 1;

	public TagGroup(Context context) {
		this(context, null);
	}

	public TagGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The attrs go only to ViewGroup: the XML attributes that the library's TagGroup reads, such
	 * as its border and text colours or append mode, are ignored in this stub, so only the setters
	 * style the tags.
	 */
	public TagGroup(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	public void setTags(List<String> tags) {
		setTags(tags.toArray(new String[tags.size()]));
	}

	public void setTags(String... tags) {
		removeAllViews();
		for (String tag : tags) {
			TextView tv = new TextView(getContext());
			tv.setText(tag);
			tv.setTextSize(13);
			tv.setSingleLine(true);
			tv.setPadding((int) (10 * mDensity), (int) (3 * mDensity), (int) (10 * mDensity), (int) (3 * mDensity));
			addView(tv);
			style(tv);
		}
	}

	/** Fills the tags with this colour (white text) instead of outlining them. */
	public void setBrightColor(int color) {
		mColor = color;
		mBright = true;
		restyle();
	}

	/** Border width of each tag, in pixels. */
	public void setBorderStrokeWidth(float width) {
		mBorderStrokeWidth = width;
		restyle();
	}

	private void restyle() {
		for (int i = 0; i < getChildCount(); i++) {
			style((TextView) getChildAt(i));
		}
	}

	private void style(TextView tv) {
		GradientDrawable bg = new GradientDrawable();
		bg.setCornerRadius(12 * mDensity);
		bg.setStroke(Math.round(mBorderStrokeWidth), mColor);
		bg.setColor(mBright ? mColor : Color.TRANSPARENT);
		tv.setBackground(bg);
		tv.setTextColor(mBright ? Color.WHITE : mColor);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int gap = (int) (4 * mDensity);
		int x = 0, y = 0, rowHeight = 0, usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
				y += rowHeight + gap;
				x = 0;
				rowHeight = 0;
			}
			x += child.getMeasuredWidth();
			usedWidth = Math.max(usedWidth, x);
			x += gap;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int gap = (int) (4 * mDensity);
		int x = 0, y = 0, rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			if (x > 0 && x + w > maxWidth) {
				y += rowHeight + gap;
				x = 0;
				rowHeight = 0;
			}
			child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
			x += w + gap;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
