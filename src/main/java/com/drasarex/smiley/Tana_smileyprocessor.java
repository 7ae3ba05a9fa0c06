package com.drasarex.smiley;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns smiley text codes into smiley images and back. A message carries each smiley as its bare
 * code, for example "e418"; the composers swap every smiley ImageSpan for that code before
 * sending, and getSmiledText puts the images back over the codes.
 */
public class Tana_smileyprocessor {

	/**
	 * Null until the first call. It is written only inside getemoticons, under that method's lock.
	 */
	private static LinkedHashMap<String, Integer> sEmoticons;

	/**
	 * All smileys of the five picker fragments, in the order general, fauna, tools and food,
	 * transport, misc. Each fragment fills its map in its constructor, so building the fragments
	 * is enough; no activity is needed. A code found in two sets keeps its first position. The map
	 * is built once and shared: the message list turns codes into smileys for every row it shows,
	 * and the callers only read it.
	 */
	public static synchronized LinkedHashMap<String, Integer> getemoticons() {
		if (sEmoticons == null) {
			sEmoticons = new LinkedHashMap<String, Integer>();
			// putAll with a key that is already present keeps the key's position but takes the
			// later set's drawable.
			sEmoticons.putAll(new Tana_smileygeneral().emoticons);
			sEmoticons.putAll(new Tana_smileyfauna().emoticons);
			sEmoticons.putAll(new Tana_smileytoolsandfood().emoticons);
			sEmoticons.putAll(new Tana_smileytransport().emoticons);
			sEmoticons.putAll(new Tana_smileymisc().emoticons);
		}
		return sEmoticons;
	}

	/**
	 * Returns the text with an ImageSpan over every smiley code in it. The code text stays under
	 * the image, so the composers' getnoSmiledText turns the span back into the same code.
	 */
	public static Spanned getSmiledText(Context context, String text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		// Codes are tried in map order, so where two codes overlap, the one earlier in the map
		// gets the image.
		for (Map.Entry<String, Integer> entry : getemoticons().entrySet()) {
			String smileycode = entry.getKey();
			// Positions found in text are also valid in builder, because spans never change the
			// characters.
			int start = text.indexOf(smileycode);
			while (start >= 0) {
				int end = start + smileycode.length();
				// Text already under a smiley is left as it is.
				if (builder.getSpans(start, end, ImageSpan.class).length == 0) {
					Drawable d = context.getResources().getDrawable(entry.getValue());
					// An ImageSpan draws its drawable inside the drawable's bounds; with no bounds
					// set, nothing would show.
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					builder.setSpan(new ImageSpan(d), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// The search resumes at the end of the match, so back-to-back codes such as
				// "e418e418" each get an image.
				start = text.indexOf(smileycode, end);
			}
		}
		return builder;
	}

	/**
	 * Two spans show the same smiley when their drawables come from the same resource: drawables
	 * loaded from one resource share its cached constant state.
	 */
	public boolean compareImageSpans(ImageSpan first, ImageSpan second) {
		Drawable.ConstantState firststate = first.getDrawable().getConstantState();
		return firststate != null && firststate.equals(second.getDrawable().getConstantState());
	}
}
