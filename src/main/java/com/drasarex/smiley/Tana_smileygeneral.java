/*
 * Shows a fixed set of smiley drawables in a grid and returns the tapped one's drawable resource
 * id to the hosting activity as its result. The constructor fills an insertion-ordered map from
 * key strings to drawable ids and sizes a reusable entry array to match. Both the adapter and the
 * click listener copy the map's entries into that array and index it by grid position, so map
 * order is grid order. A tap puts the id under "smiley" in the result intent, sets it on the
 * parent activity if there is one or else on the hosting activity, and then finishes the hosting
 * activity.
 */
package com.drasarex.smiley;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasarex.tanatrial.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * The fields are filled once in the constructor and only read afterwards, so every index taken
 * from a grid position stays within the map's size.
 */
public class Tana_smileygeneral extends Fragment {

	final public int CATEGORY_ID = 0;
	/**
	 * LinkedHashMap iterates in insertion order, which fixes each smiley's grid position; only the
	 * drawable ids are read later, never the String keys.
	 */
	LinkedHashMap<String, Integer> emoticons = new LinkedHashMap<String, Integer>();
	/**
	 * A live view of the map's entries rather than a copy; getView and the click listener both
	 * turn it into an array.
	 */
	Set<Entry<String, Integer>> mapValues;
	int maplength;
	/**
	 * Reusable target for toArray, sized to the map so the call fills it in place instead of
	 * allocating a new array.
	 */
	Entry<String, Integer>[] test;

	public Tana_smileygeneral() {
		// Position follows the first put of each key: this entry is position 0, e417 is position 1
		// and em_1f617 is position 2.
		emoticons.put("e418", R.drawable.e418);
		emoticons.put("e417", R.drawable.e417);
		emoticons.put("em_1f617", R.drawable.em_1f617);
		emoticons.put("em_1f619", R.drawable.em_1f619);
		emoticons.put("e105", R.drawable.e105);
		emoticons.put("e409", R.drawable.e409);
		emoticons.put("em_1f61b", R.drawable.em_1f61b);
		emoticons.put("e415", R.drawable.e415);
		emoticons.put("e057", R.drawable.e057);
		emoticons.put("em_1f600", R.drawable.em_1f600);
		emoticons.put("e056", R.drawable.e056);
		emoticons.put("e414", R.drawable.e414);
		emoticons.put("e405", R.drawable.e405);
		emoticons.put("e106", R.drawable.e106);
		emoticons.put("e40d", R.drawable.e40d);
		emoticons.put("e404", R.drawable.e404);
		emoticons.put("e403", R.drawable.e403);
		emoticons.put("e40a", R.drawable.e40a);
		emoticons.put("e40e", R.drawable.e40e);
		emoticons.put("e058", R.drawable.e058);
		emoticons.put("e406", R.drawable.e406);
		emoticons.put("e413", R.drawable.e413);
		emoticons.put("e412", R.drawable.e412);
		emoticons.put("e411", R.drawable.e411);
		emoticons.put("e408", R.drawable.e408);
		emoticons.put("e40f", R.drawable.e40f);
		emoticons.put("em_1f605", R.drawable.em_1f605);
		emoticons.put("e108", R.drawable.e108);
		emoticons.put("em_1f629", R.drawable.em_1f629);
		emoticons.put("em_1f62b", R.drawable.em_1f62b);
		emoticons.put("e40b", R.drawable.e40b);
		emoticons.put("e107", R.drawable.e107);
		emoticons.put("e059", R.drawable.e059);
		emoticons.put("e416", R.drawable.e416);
		emoticons.put("em_1f624", R.drawable.em_1f624);
		emoticons.put("e407", R.drawable.e407);
		emoticons.put("em_1f606", R.drawable.em_1f606);
		emoticons.put("em_1f60b", R.drawable.em_1f60b);
		emoticons.put("e40c", R.drawable.e40c);
		// Putting an existing key again only replaces its value and keeps its first position (6),
		// so it adds no cell; em_1f634 on the next line lands at position 39, not 40.
		emoticons.put("em_1f61b", R.drawable.em_1f61b);
		emoticons.put("em_1f634", R.drawable.em_1f634);
		emoticons.put("em_1f635", R.drawable.em_1f635);
		emoticons.put("e410", R.drawable.e410);
		emoticons.put("em_1f61f", R.drawable.em_1f61f);
		emoticons.put("em_1f626", R.drawable.em_1f626);
		emoticons.put("em_1f627", R.drawable.em_1f627);
		emoticons.put("em_1f608", R.drawable.em_1f608);
		emoticons.put("e11a", R.drawable.e11a);
		emoticons.put("em_1f62e", R.drawable.em_1f62e);
		emoticons.put("em_1f62c", R.drawable.em_1f62c);
		emoticons.put("em_1f610", R.drawable.em_1f610);
		emoticons.put("em_1f615", R.drawable.em_1f615);
		emoticons.put("em_1f636", R.drawable.em_1f636);
		emoticons.put("em_1f607", R.drawable.em_1f607);
		emoticons.put("e402", R.drawable.e402);
		emoticons.put("em_1f611", R.drawable.em_1f611);
		emoticons.put("e516", R.drawable.e516);
		emoticons.put("e517", R.drawable.e517);
		emoticons.put("e152", R.drawable.e152);
		emoticons.put("e51b", R.drawable.e51b);
		emoticons.put("e51e", R.drawable.e51e);
		emoticons.put("e51a", R.drawable.e51a);
		emoticons.put("e001", R.drawable.e001);
		emoticons.put("e002", R.drawable.e002);
		emoticons.put("e004", R.drawable.e004);
		emoticons.put("e005", R.drawable.e005);
		emoticons.put("e518", R.drawable.e518);
		emoticons.put("e519", R.drawable.e519);
		emoticons.put("e515", R.drawable.e515);
		emoticons.put("e04e", R.drawable.e04e);
		emoticons.put("e51c", R.drawable.e51c);
		emoticons.put("em_1f63a", R.drawable.em_1f63a);
		emoticons.put("em_1f638", R.drawable.em_1f638);
		emoticons.put("em_1f63b", R.drawable.em_1f63b);
		emoticons.put("em_1f63d", R.drawable.em_1f63d);
		emoticons.put("em_1f63c", R.drawable.em_1f63c);
		emoticons.put("em_1f640", R.drawable.em_1f640);
		emoticons.put("em_1f63f", R.drawable.em_1f63f);
		emoticons.put("em_1f639", R.drawable.em_1f639);
		emoticons.put("em_1f63e", R.drawable.em_1f63e);
		emoticons.put("em_1f479", R.drawable.em_1f479);
		emoticons.put("em_1f47a", R.drawable.em_1f47a);
		emoticons.put("em_1f648", R.drawable.em_1f648);
		emoticons.put("em_1f649", R.drawable.em_1f649);
		emoticons.put("em_1f64a", R.drawable.em_1f64a);
		emoticons.put("e11c", R.drawable.e11c);
		emoticons.put("e10c", R.drawable.e10c);
		emoticons.put("e05a", R.drawable.e05a);
		emoticons.put("e11d", R.drawable.e11d);
		emoticons.put("e32e", R.drawable.e32e);
		emoticons.put("e335", R.drawable.e335);
		emoticons.put("em_1f4ab", R.drawable.em_1f4ab);
		emoticons.put("em_1f4a5", R.drawable.em_1f4a5);
		emoticons.put("e331", R.drawable.e331);
		emoticons.put("em_1f4a7", R.drawable.em_1f4a7);
		emoticons.put("e13c", R.drawable.e13c);
		emoticons.put("e330", R.drawable.e330);
		emoticons.put("e41b", R.drawable.e41b);
		emoticons.put("e419", R.drawable.e419);
		emoticons.put("e41a", R.drawable.e41a);
		emoticons.put("em_1f445", R.drawable.em_1f445);
		emoticons.put("e41c", R.drawable.e41c);
		emoticons.put("e00e", R.drawable.e00e);
		emoticons.put("e421", R.drawable.e421);
		emoticons.put("e420", R.drawable.e420);
		emoticons.put("e00d", R.drawable.e00d);
		emoticons.put("e010", R.drawable.e010);
		emoticons.put("e011", R.drawable.e011);
		emoticons.put("e41e", R.drawable.e41e);
		emoticons.put("e012", R.drawable.e012);
		emoticons.put("e22e", R.drawable.e22e);
		emoticons.put("e22f", R.drawable.e22f);
		emoticons.put("e231", R.drawable.e231);
		emoticons.put("e230", R.drawable.e230);
		emoticons.put("e427", R.drawable.e427);
		emoticons.put("e41d", R.drawable.e41d);
		emoticons.put("e00f", R.drawable.e00f);
		emoticons.put("e41f", R.drawable.e41f);
		emoticons.put("e14c", R.drawable.e14c);
		emoticons.put("e201", R.drawable.e201);
		emoticons.put("e115", R.drawable.e115);
		emoticons.put("e51f", R.drawable.e51f);
		emoticons.put("e428", R.drawable.e428);
		emoticons.put("em_1f46a", R.drawable.em_1f46a);
		emoticons.put("em_1f46c", R.drawable.em_1f46c);
		emoticons.put("em_1f46d", R.drawable.em_1f46d);
		emoticons.put("e111", R.drawable.e111);
		emoticons.put("e425", R.drawable.e425);
		emoticons.put("e429", R.drawable.e429);
		emoticons.put("e424", R.drawable.e424);
		emoticons.put("e423", R.drawable.e423);
		emoticons.put("e253", R.drawable.e253);
		emoticons.put("em_1f64b", R.drawable.em_1f64b);
		emoticons.put("e31e", R.drawable.e31e);
		emoticons.put("e31f", R.drawable.e31f);
		emoticons.put("e31d", R.drawable.e31d);
		emoticons.put("em_1f470", R.drawable.em_1f470);
		emoticons.put("em_1f64e", R.drawable.em_1f64e);
		emoticons.put("em_1f64d", R.drawable.em_1f64d);
		emoticons.put("e426", R.drawable.e426);
		emoticons.put("e503", R.drawable.e503);
		emoticons.put("e10e", R.drawable.e10e);
		emoticons.put("e318", R.drawable.e318);
		emoticons.put("e007", R.drawable.e007);
		emoticons.put("em_1f45e", R.drawable.em_1f45e);
		emoticons.put("e31a", R.drawable.e31a);
		emoticons.put("e31b", R.drawable.e31b);
		emoticons.put("e13e", R.drawable.e13e);
		emoticons.put("e006", R.drawable.e006);
		emoticons.put("e302", R.drawable.e302);
		emoticons.put("em_1f45a", R.drawable.em_1f45a);
		emoticons.put("e319", R.drawable.e319);
		emoticons.put("em_1f3bd", R.drawable.em_1f3bd);
		emoticons.put("em_1f456", R.drawable.em_1f456);
		emoticons.put("e321", R.drawable.e321);
		emoticons.put("e322", R.drawable.e322);
		emoticons.put("e11e", R.drawable.e11e);
		emoticons.put("e323", R.drawable.e323);
		emoticons.put("em_1f45d", R.drawable.em_1f45d);
		emoticons.put("em_1f45b", R.drawable.em_1f45b);
		emoticons.put("em_1f453", R.drawable.em_1f453);
		emoticons.put("e314", R.drawable.e314);
		emoticons.put("e43c", R.drawable.e43c);
		emoticons.put("e31c", R.drawable.e31c);
		emoticons.put("e32c", R.drawable.e32c);
		emoticons.put("e32a", R.drawable.e32a);
		emoticons.put("e32d", R.drawable.e32d);
		emoticons.put("e32b", R.drawable.e32b);
		emoticons.put("e022", R.drawable.e022);
		emoticons.put("e023", R.drawable.e023);
		emoticons.put("e328", R.drawable.e328);
		emoticons.put("e327", R.drawable.e327);
		emoticons.put("em_1f495", R.drawable.em_1f495);
		emoticons.put("em_1f496", R.drawable.em_1f496);
		emoticons.put("em_1f49e", R.drawable.em_1f49e);
		emoticons.put("e329", R.drawable.e329);
		emoticons.put("em_1f48c", R.drawable.em_1f48c);
		emoticons.put("e003", R.drawable.e003);
		emoticons.put("e034", R.drawable.e034);
		emoticons.put("e035", R.drawable.e035);
		emoticons.put("em_1f4ac", R.drawable.em_1f4ac);
		emoticons.put("em_1f4ad", R.drawable.em_1f4ad);
		emoticons.put("e536", R.drawable.e536);
		
		// These three steps must follow every put, because the array length is taken from the
		// final size; a later put would leave test too short, and toArray would then return a new
		// array and leave test unfilled.
		mapValues = emoticons.entrySet();
		maplength = mapValues.size();
		// Java cannot create an array of the generic type Entry<String, Integer> directly, so a
		// raw Map.Entry array is created and assigned with an unchecked conversion.
		test = new Map.Entry[maplength];
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		LinearLayout theLayout = null;
		// Without a container the fragment has no place in a layout, so no grid is built and no
		// click listener is set.
		if (container == null) {
			return null;
		}
		// attachToRoot is false because the fragment machinery adds the returned view to container
		// itself; the cast requires the layout's root to be a LinearLayout.
		theLayout = (LinearLayout) inflater.inflate(R.layout.smiley_dialog,
				container, false);
		GridView gridview = (GridView) theLayout.findViewById(R.id.gridview);
		gridview.setAdapter(new ImageAdapter(getActivity()));
		gridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Entries follow the insertion order of the map, matching the grid positions
				mapValues.toArray(test);
				// Refreshes test in map order, then takes the drawable id at the tapped position,
				// e.g. position 2 gives R.drawable.em_1f617; getItem and getItemId play no part
				// here.
				Integer smileycodetemp = test[position].getValue();

				Bundle bundle = new Bundle();
				// Only the drawable resource id is sent, under the key "smiley"; the map's key
				// string is not included.
				bundle.putInt("smiley", smileycodetemp);

				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				// When the hosting activity is embedded in a parent activity, the result is set on
				// the parent; otherwise it is set on the hosting activity itself.
				if (getActivity().getParent() == null) {
					getActivity().setResult(Activity.RESULT_OK, mIntent);
				} else {
					getActivity().getParent().setResult(Activity.RESULT_OK,
							mIntent);
				}
				// Closes the picker right after the tap, so one opening returns at most one
				// smiley.
				getActivity().finish();
			}
		});
		return theLayout;
	}

	/**
	 * Supplies the grid's cells; positions run from 0 to getCount() - 1, and each maps to the same
	 * entry index the click listener uses.
	 */
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter(Context c) {
			mInflater = LayoutInflater.from(c);

		}

		public int getCount() {
			// This equals maplength because the map does not change after construction, so every
			// position the grid asks for is a valid index into test.
			return emoticons.size();
		}

		public Object getItem(int position) {
			// Neither this value nor the id below is read in this file; getView and the click
			// handler work from the position alone.
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			if (convertView == null) {
				// Inflated without a parent, so the layout_ attributes on the root of
				// smiley_content are not applied when it is inflated.
				convertView = mInflater.inflate(R.layout.smiley_content, null);

				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.smileyimage);

				// The tag lets a recycled cell give back its ImageView without another
				// findViewById.
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			holder.icon.setAdjustViewBounds(true);
			// Applied on every bind, not only when a cell is created, so a recycled cell always
			// shows its image fitted to the view with no padding.
			holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.icon.setPadding(0, 0, 0, 0);

			// Refills test from the map each time a cell is bound, then picks the drawable for
			// this position; e.g. position 39 shows em_1f634.
			mapValues.toArray(test);
			holder.icon.setImageResource(test[position].getValue());
			return convertView;
		}

		/**
		 * One holder exists per inflated cell; it is stored as that cell's tag and reused whenever
		 * GridView passes the cell back as convertView.
		 */
		class ViewHolder {
			ImageView icon;
			TextView title;
		}
	}
}
