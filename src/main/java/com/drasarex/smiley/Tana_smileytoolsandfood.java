/*
 * Shows one category of emoticon drawables in a grid and returns the tapped drawable to the
 * hosting activity as its result. The constructor fills an insertion-ordered map of name to
 * drawable id, then sizes a shared entry array from it. onCreateView sets up a grid whose adapter
 * and click listener both copy the map's entries into that array and index it by grid position. As
 * long as the map is not changed after construction, position n in the grid, in the array and in
 * the map's iteration order refers to the same entry. A tap puts the drawable id under "smiley" in
 * a result Intent and finishes the activity.
 */
package com.drasarex.smiley;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasarex.tanatrial.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/*
 *  Smiley category: tools and food.
 */

public class Tana_smileytoolsandfood extends Fragment {
	public final int CATEGORY_ID = 0;

	// emoticon name -> drawable resource id
	LinkedHashMap<String, Integer> emoticons = new LinkedHashMap<String, Integer>();

	/**
	 * Live view of the map's entries, taken once in the constructor; it iterates in the map's
	 * insertion order, which fixes each emoticon's grid position.
	 */
	Set<Map.Entry<String, Integer>> mapValues;

	/**
	 * Entry count read after the last put, so it matches getCount as long as the map is not
	 * changed later.
	 */
	int maplength;

	/**
	 * Scratch array with exactly maplength slots; because it is never smaller than the set,
	 * toArray fills it in place instead of allocating a new array, so each getView and click
	 * reuses the same storage.
	 */
	Map.Entry<String, Integer>[] test;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Asks to receive options-menu callbacks from the host activity.
		setHasOptionsMenu(true);

		LinearLayout theLayout = null;

		// With no container, nothing is inflated and null is returned: the fragment has no UI, and
		// the grid and listener are never set up.
		if (container == null) {

		} else {

			// attachToRoot is false because the framework adds the returned view to the container
			// itself; container is still passed so the XML root's layout params are resolved
			// against it.
			theLayout = (LinearLayout) inflater.inflate(
					R.layout.smiley_dialog, container, false);

			GridView gridview = (GridView) theLayout
					.findViewById(R.id.gridview);

			// The adapter inflates cells with the host activity's context, and its getCount comes
			// from the same map the click handler reads.
			gridview.setAdapter(new ImageAdapter(getActivity()));

			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Refills the shared array so test[position] matches the tapped cell; for
					// example, tapping the first cell yields the entry inserted first, e436.
					mapValues.toArray(test);

					// The value is the drawable resource id, not the name; the name key is never
					// put into the result.
					Integer smileycodetemp = test[position].getValue();

					Bundle bundle = new Bundle();
					bundle.putInt("smiley", smileycodetemp);

					Intent mIntent = new Intent();
					mIntent.putExtras(bundle);

					// getParent is non-null only when this activity is embedded in another
					// activity; in that case the result is set on the parent instead of on this
					// activity.
					if (getActivity().getParent() == null) {
						getActivity().setResult(getActivity().RESULT_OK,
								mIntent);
					} else {
						getActivity().getParent().setResult(
								getActivity().RESULT_OK, mIntent);
					}
					// Finishing delivers RESULT_OK and the Intent to the activity that started
					// this one for a result.
					getActivity().finish();
				}
			});

		}
		return theLayout;
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them; all map
	 * filling happens here, before any view exists.
	 */
	public Tana_smileytoolsandfood() {
		emoticons.put("e436", R.drawable.e436);
		emoticons.put("e437", R.drawable.e437);
		emoticons.put("e438", R.drawable.e438);
		emoticons.put("e43a", R.drawable.e43a);
		emoticons.put("e117", R.drawable.e117);
		emoticons.put("e440", R.drawable.e440);
		emoticons.put("e445", R.drawable.e445);
		emoticons.put("e11b", R.drawable.e11b);
		emoticons.put("e448", R.drawable.e448);
		emoticons.put("e033", R.drawable.e033);
		emoticons.put("e112", R.drawable.e112);
		emoticons.put("e312", R.drawable.e312);
		emoticons.put("em_1f38a", R.drawable.em_1f38a);
		emoticons.put("e310", R.drawable.e310);
		emoticons.put("em_1f52e", R.drawable.em_1f52e);
		emoticons.put("e03d", R.drawable.e03d);
		emoticons.put("e008", R.drawable.e008);
		emoticons.put("em_1f4f9", R.drawable.em_1f4f9);
		emoticons.put("e129", R.drawable.e129);
		emoticons.put("e126", R.drawable.e126);
		emoticons.put("e127", R.drawable.e127);
		emoticons.put("e316", R.drawable.e316);
		emoticons.put("em_1f4be", R.drawable.em_1f4be);
		emoticons.put("e00c", R.drawable.e00c);
		emoticons.put("e00a", R.drawable.e00a);
		emoticons.put("e009", R.drawable.e009);
		emoticons.put("em_1f4de", R.drawable.em_1f4de);
		emoticons.put("em_1f4df", R.drawable.em_1f4df);
		emoticons.put("e00b", R.drawable.e00b);
		emoticons.put("e14b", R.drawable.e14b);
		emoticons.put("e12a", R.drawable.e12a);
		emoticons.put("e128", R.drawable.e128);
		emoticons.put("e141", R.drawable.e141);
		emoticons.put("em_1f509", R.drawable.em_1f509);
		emoticons.put("em_1f508", R.drawable.em_1f508);
		emoticons.put("em_1f507", R.drawable.em_1f507);
		emoticons.put("e325", R.drawable.e325);
		emoticons.put("em_1f515", R.drawable.em_1f515);
		emoticons.put("e142", R.drawable.e142);
		emoticons.put("e317", R.drawable.e317);
		emoticons.put("em_23f3", R.drawable.em_23f3);
		emoticons.put("em_231b", R.drawable.em_231b);
		emoticons.put("em_23f0", R.drawable.em_23f0);
		emoticons.put("em_231a", R.drawable.em_231a);
		emoticons.put("e145", R.drawable.e145);
		emoticons.put("e144", R.drawable.e144);
		emoticons.put("em_1f50f", R.drawable.em_1f50f);
		emoticons.put("em_1f510", R.drawable.em_1f510);
		emoticons.put("e03f", R.drawable.e03f);
		emoticons.put("em_1f50e", R.drawable.em_1f50e);
		emoticons.put("e10f", R.drawable.e10f);
		emoticons.put("em_1f526", R.drawable.em_1f526);
		emoticons.put("em_1f506", R.drawable.em_1f506);
		emoticons.put("em_1f505", R.drawable.em_1f505);
		emoticons.put("em_1f50c", R.drawable.em_1f50c);
		emoticons.put("em_1f50b", R.drawable.em_1f50b);
		emoticons.put("em_1f6c1", R.drawable.em_1f6c1);
		emoticons.put("e13f", R.drawable.e13f);
		emoticons.put("em_1f6bf", R.drawable.em_1f6bf);
		emoticons.put("e140", R.drawable.e140);
		emoticons.put("em_1f527", R.drawable.em_1f527);
		emoticons.put("em_1f529", R.drawable.em_1f529);
		emoticons.put("e116", R.drawable.e116);
		emoticons.put("em_1f6aa", R.drawable.em_1f6aa);
		emoticons.put("e30e", R.drawable.e30e);
		emoticons.put("e311", R.drawable.e311);
		emoticons.put("e113", R.drawable.e113);
		emoticons.put("em_1f52a", R.drawable.em_1f52a);
		emoticons.put("e30f", R.drawable.e30f);
		emoticons.put("e13b", R.drawable.e13b);
		emoticons.put("e12f", R.drawable.e12f);
		emoticons.put("em_1f4b4", R.drawable.em_1f4b4);
		emoticons.put("em_1f4b5", R.drawable.em_1f4b5);
		emoticons.put("em_1f4b7", R.drawable.em_1f4b7);
		emoticons.put("em_1f4b6", R.drawable.em_1f4b6);
		emoticons.put("em_1f4b3", R.drawable.em_1f4b3);
		emoticons.put("em_1f4b8", R.drawable.em_1f4b8);
		emoticons.put("e104", R.drawable.e104);
		
		// Putting a key already in a LinkedHashMap only replaces its value; the entry keeps its
		// first position and the size does not grow, so these two lines add no cells.
		emoticons.put("em_1f4b8", R.drawable.em_1f4b8);
		emoticons.put("e104", R.drawable.e104);
		emoticons.put("em_1f4e7", R.drawable.em_1f4e7);
		emoticons.put("em_1f4e5", R.drawable.em_1f4e5);
		emoticons.put("em_1f4e4", R.drawable.em_1f4e4);
		emoticons.put("em_2709", R.drawable.em_2709);
		emoticons.put("e103", R.drawable.e103);
		emoticons.put("em_1f4e8", R.drawable.em_1f4e8);
		emoticons.put("em_1f4ef", R.drawable.em_1f4ef);
		emoticons.put("e101", R.drawable.e101);
		emoticons.put("em_1f4ea", R.drawable.em_1f4ea);
		emoticons.put("em_1f4ec", R.drawable.em_1f4ec);
		emoticons.put("em-1f4ed", R.drawable.em_1f4ed);
		emoticons.put("e102", R.drawable.e102);
		emoticons.put("em-1f4e6", R.drawable.em_1f4e6);
		emoticons.put("e301", R.drawable.e301);
		emoticons.put("em_1f4c4", R.drawable.em_1f4c4);
		emoticons.put("em_1f4c3", R.drawable.em_1f4c3);
		emoticons.put("em_1f4d1", R.drawable.em_1f4d1);
		emoticons.put("em_1f4c8", R.drawable.em_1f4c8);
		emoticons.put("em_1f4c9", R.drawable.em_1f4c9);
		emoticons.put("em_1f4dc", R.drawable.em_1f4dc);
		emoticons.put("em_1f4cb", R.drawable.em_1f4cb);
		emoticons.put("em_1f4c5", R.drawable.em_1f4c5);
		emoticons.put("em_1f4e6", R.drawable.em_1f4e6);
		emoticons.put("em_1f4c7", R.drawable.em_1f4c7);
		emoticons.put("em_1f4c1", R.drawable.em_1f4c1);
		emoticons.put("em_1f4c2", R.drawable.em_1f4c2);
		emoticons.put("e313", R.drawable.e313);
		emoticons.put("em_1f4cc", R.drawable.em_1f4cc);
		emoticons.put("em_1f4ce", R.drawable.em_1f4ce);
		emoticons.put("em_2712", R.drawable.em_2712);
		emoticons.put("em_270f", R.drawable.em_270f);
		emoticons.put("em_1f4cf", R.drawable.em_1f4cf);
		emoticons.put("em_1f4d0", R.drawable.em_1f4d0);
		emoticons.put("em_1f4d5", R.drawable.em_1f4d5);
		emoticons.put("em_1f4d7", R.drawable.em_1f4d7);
		emoticons.put("em_1f4d8", R.drawable.em_1f4d8);
		emoticons.put("em_1f4d9", R.drawable.em_1f4d9);
		emoticons.put("em_1f4d3", R.drawable.em_1f4d3);
		emoticons.put("em_1f4d4", R.drawable.em_1f4d4);
		emoticons.put("em_1f4d2", R.drawable.em_1f4d2);
		emoticons.put("em_1f4da", R.drawable.em_1f4da);
		emoticons.put("e148", R.drawable.e148);
		emoticons.put("em_1f516", R.drawable.em_1f516);
		emoticons.put("em_1f4db", R.drawable.em_1f4db);
		emoticons.put("em_1f52c", R.drawable.em_1f52c);
		emoticons.put("em_1f52d", R.drawable.em_1f52d);
		emoticons.put("em_1f4f0", R.drawable.em_1f4f0);
		emoticons.put("e502", R.drawable.e502);
		emoticons.put("e324", R.drawable.e324);
		emoticons.put("e03c", R.drawable.e03c);
		emoticons.put("e30a", R.drawable.e30a);
		emoticons.put("em_1f3bc", R.drawable.em_1f3bc);
		emoticons.put("e03e", R.drawable.e03e);
		emoticons.put("e326", R.drawable.e326);
		emoticons.put("em_1f3b9", R.drawable.em_1f3b9);
		emoticons.put("em_1f3bb", R.drawable.em_1f3bb);
		emoticons.put("e042", R.drawable.e042);
		emoticons.put("e040", R.drawable.e040);
		emoticons.put("e041", R.drawable.e041);
		emoticons.put("em_1f3ae", R.drawable.em_1f3ae);
		emoticons.put("em_1f0cf", R.drawable.em_1f0cf);
		emoticons.put("em_1f3b4", R.drawable.em_1f3b4);
		// The second put of this key likewise leaves a single entry and a single cell.
		emoticons.put("em_1f3b4", R.drawable.em_1f3b4);
		emoticons.put("em_1f3b2", R.drawable.em_1f3b2);
		emoticons.put("e130", R.drawable.e130);
		emoticons.put("e42b", R.drawable.e42b);
		emoticons.put("e42a", R.drawable.e42a);
		emoticons.put("e018", R.drawable.e018);
		emoticons.put("e016", R.drawable.e016);
		emoticons.put("e015", R.drawable.e015);
		emoticons.put("e42c", R.drawable.e42c);
		emoticons.put("em_1f3c9", R.drawable.em_1f3c9);
		emoticons.put("em_1f3b3", R.drawable.em_1f3b3);
		emoticons.put("e014", R.drawable.e014);
		emoticons.put("em_1f6b5", R.drawable.em_1f6b5);
		emoticons.put("e132", R.drawable.e132);
		emoticons.put("em_1f3c7", R.drawable.em_1f3c7);
		emoticons.put("e131", R.drawable.e131);
		emoticons.put("e013", R.drawable.e013);
		emoticons.put("em_1f3c2", R.drawable.em_1f3c2);
		emoticons.put("e42d", R.drawable.e42d);
		emoticons.put("e017", R.drawable.e017);
		emoticons.put("em_1f3a3", R.drawable.em_1f3a3);
		emoticons.put("e045", R.drawable.e045);
		emoticons.put("e338", R.drawable.e338);
		emoticons.put("e30b", R.drawable.e30b);
		emoticons.put("em_1f37c", R.drawable.em_1f37c);
		emoticons.put("e047", R.drawable.e047);
		emoticons.put("e30c", R.drawable.e30c);
		emoticons.put("e044", R.drawable.e044);
		emoticons.put("em_1f379", R.drawable.em_1f379);
		emoticons.put("em_1f377", R.drawable.em_1f377);
		emoticons.put("e043", R.drawable.e043);
		emoticons.put("em_1f355", R.drawable.em_1f355);
		emoticons.put("e120", R.drawable.e120);
		emoticons.put("e33b", R.drawable.e33b);
		emoticons.put("em_1f357", R.drawable.em_1f357);
		emoticons.put("em_1f356", R.drawable.em_1f356);
		emoticons.put("e33f", R.drawable.e33f);
		emoticons.put("e341", R.drawable.e341);
		emoticons.put("em_1f364", R.drawable.em_1f364);
		emoticons.put("e344", R.drawable.e344);
		emoticons.put("e33e", R.drawable.e33e);
		emoticons.put("e340", R.drawable.e340);
		emoticons.put("e34d", R.drawable.e34d);
		emoticons.put("e434", R.drawable.e343);
		emoticons.put("e33c", R.drawable.e33c);
		emoticons.put("e147", R.drawable.e147);
		emoticons.put("e339", R.drawable.e339);
		emoticons.put("em_1f369", R.drawable.em_1f369);
		emoticons.put("em_1f36e", R.drawable.em_1f36e);
		emoticons.put("e33a", R.drawable.e33a);
		emoticons.put("em_1f368", R.drawable.em_1f368);
		emoticons.put("e34b", R.drawable.e34b);
		emoticons.put("e046", R.drawable.e046);
		emoticons.put("em_1f36a", R.drawable.em_1f36a);
		emoticons.put("em_1f36c", R.drawable.em_1f36c);
		emoticons.put("em_1f36d", R.drawable.em_1f36d);
		emoticons.put("em_1f36f", R.drawable.em_1f36f);
		emoticons.put("e346", R.drawable.e346);
		emoticons.put("em_1f34b", R.drawable.em_1f34b);
		emoticons.put("em_1f352", R.drawable.em_1f352);
		emoticons.put("em_1f347", R.drawable.em_1f347);
		emoticons.put("e348", R.drawable.e348);
		emoticons.put("e347", R.drawable.e347);
		emoticons.put("em_1f351", R.drawable.em_1f351);
		emoticons.put("em_1f348", R.drawable.em_1f348);
		emoticons.put("em_1f34c", R.drawable.em_1f34c);
		emoticons.put("em_1f350", R.drawable.em_1f350);
		emoticons.put("em_1f34d", R.drawable.em_1f34d);
		emoticons.put("em_1f360", R.drawable.em_1f360);
		emoticons.put("e34a", R.drawable.e34a);
		emoticons.put("e349", R.drawable.e349);
		emoticons.put("em_1f33d", R.drawable.em_1f33d);
		emoticons.put("e133", R.drawable.e133);



		// Taken after the last put, so the size and order reflect the full list.
		mapValues = emoticons.entrySet();
		maplength = mapValues.size();

		// Raw array creation, because Java does not allow creating arrays of a generic type; it is
		// used as an array of Map.Entry<String, Integer>.
		test = new Map.Entry[maplength];

	}

	// adapter for emoticon list and set the view
	public class ImageAdapter extends BaseAdapter {

		/**
		 * Created once per adapter from the activity context and reused for every cell.
		 */
		private LayoutInflater mInflater;

		public ImageAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * One cell per distinct map key.
		 */
		@Override
		public int getCount() {
			return emoticons.size();
		}

		/**
		 * Neither item lookups nor ids are used in this fragment; the click listener works only
		 * from the position.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Recycles grid cells with the holder pattern: a cell is inflated only when the grid
		 * passes none to reuse, and its ImageView is looked up once and cached in the cell's tag.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {

				// Inflated without a parent, so the XML root's layout params are not applied; the
				// grid assigns its own when it adds the cell.
				convertView = mInflater.inflate(R.layout.smiley_content, null);
				holder = new ViewHolder();

				holder.icon = (ImageView) convertView
						.findViewById(R.id.smileyimage);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Scaling and padding are set on every bind, so a recycled cell ends up configured the
			// same as a fresh one.
			holder.icon.setAdjustViewBounds(true);

			holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

			holder.icon.setPadding(0, 0, 0, 0);

			// copy the entries into an array for lookup by position

			mapValues.toArray(test);

			// Same refill-and-index step as the click handler, so the image shown at a position is
			// the drawable returned when that position is tapped.
			holder.icon.setImageResource(test[position].getValue());

			return convertView;
		}

		/**
		 * Caches the views of one cell; stored as the cell's tag so findViewById runs only when
		 * the cell is inflated.
		 */
		class ViewHolder {
			ImageView icon;
			TextView title;
		}

	}
}
