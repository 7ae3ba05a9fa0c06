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
 * Fragment for the misc smiley set; it works the same way as the general set, differing only in
 * its entries.
 */
public class Tana_smileymisc extends Fragment {

	/**
	 * Same value as in the general set, so this field does not tell the two sets apart.
	 */
	final public int CATEGORY_ID = 0;
	/**
	 * Insertion order decides grid order. Blank lines between puts have no effect on that order.
	 */
	LinkedHashMap<String, Integer> emoticons = new LinkedHashMap<String, Integer>();
	Set<Entry<String, Integer>> mapValues;
	int maplength;
	Entry<String, Integer>[] test;

	
	public Tana_smileymisc() {
		emoticons.put("e20a", R.drawable.e20a);
		emoticons.put("e20b", R.drawable.e20b);
		emoticons.put("e13a", R.drawable.e13a);


		emoticons.put("e20c", R.drawable.e20c);
		emoticons.put("e20d", R.drawable.e20d);
		emoticons.put("e20e", R.drawable.e20e);
		emoticons.put("e20f", R.drawable.e20f);

		// This key also appears in the general set; each fragment keeps its own map, so the two
		// entries do not clash.
		emoticons.put("e023", R.drawable.e023);
		emoticons.put("e138", R.drawable.e138);
		emoticons.put("e139", R.drawable.e139);
		emoticons.put("e151", R.drawable.e151);
		emoticons.put("e150", R.drawable.e150);
		emoticons.put("e149", R.drawable.e149);
		emoticons.put("e154", R.drawable.e154);
		emoticons.put("e309", R.drawable.e309);
		emoticons.put("e207", R.drawable.e207);
		emoticons.put("e208", R.drawable.e208);
		emoticons.put("em_1f4f5", R.drawable.em_1f4f5);
		emoticons.put("em_1f6af", R.drawable.em_1f6af);
		emoticons.put("em_1f6b1", R.drawable.em_1f6b1);
		emoticons.put("em_1f6b3", R.drawable.em_1f6b3);
		emoticons.put("em_1f6b7", R.drawable.em_1f6b7);
		emoticons.put("em_1f6b8", R.drawable.em_1f6b8);
		emoticons.put("em_267b", R.drawable.em_267b);
		// Read only after the last put, so the array length matches the map size and toArray fills
		// the given array without leaving gaps.
		mapValues = emoticons.entrySet();
		maplength = mapValues.size();
		// Raw array creation, since a generic array of Entry cannot be created directly.
		test = new Map.Entry[maplength];
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		LinearLayout theLayout = null;
		// No container means there is nowhere to attach the grid, so no view is returned.
		if (container == null) {
			return null;
		}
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
				// The grid count is the map size, so position is a valid index into the array.
				Integer smileycodetemp = test[position].getValue();

				Bundle bundle = new Bundle();
				// Callers read the drawable id under the key "smiley".
				bundle.putInt("smiley", smileycodetemp);

				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				// The result goes to the parent when this activity is embedded in another, so the
				// caller receives it.
				if (getActivity().getParent() == null) {
					getActivity().setResult(Activity.RESULT_OK, mIntent);
				} else {
					getActivity().getParent().setResult(Activity.RESULT_OK,
							mIntent);
				}
				// Finishing delivers the result and closes the picker on every tap.
				getActivity().finish();
			}
		});
		return theLayout;
	}

	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter(Context c) {
			mInflater = LayoutInflater.from(c);

		}

		public int getCount() {
			return emoticons.size();
		}

		/**
		 * Null for every position; cells are resolved through the test array instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			// Every id is 0; only position identifies a cell.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			
			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the convertView supplied
			// by the GridView is null.
			if (convertView == null) {
			// Inflated without a parent, so layout params from the XML root are not applied.
			convertView = mInflater.inflate(R.layout.smiley_content, null);

			// Creates a ViewHolder and stores a reference to the image view.
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.smileyimage);

			// Bind the ViewHolder to the view.
			convertView.setTag(holder);
			} else {
			// Get the ViewHolder back to get fast access to the ImageView.
			holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			holder.icon.setAdjustViewBounds(true);
			// Reapplied on each bind so recycled cells look the same as new ones.
			holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.icon.setPadding(0, 0, 0, 0);

			// Refills the array so index position maps to the same entry the click handler will
			// read.
			mapValues.toArray(test);
			holder.icon.setImageResource(test[position].getValue());
			return convertView;
		}

		class ViewHolder {
			ImageView icon;
			/**
			 * Never assigned; cells show only an image.
			 */
			TextView title;
		}
	}
}
