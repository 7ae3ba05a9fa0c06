/*
 * A fragment that shows a fixed set of emoticon images in a grid, returns the chosen image's
 * drawable resource id to the hosting activity, and then finishes that activity. The constructor
 * fills an insertion-ordered map from code keys to drawables. Both the adapter and the click
 * handler copy that map's entry set into one shared array. As a result, grid position N means the
 * Nth entry in insertion order both when a cell is drawn and when it is picked.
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

public class Tana_smileyfauna extends Fragment
{

	public final int CATEGORY_ID = 0;
	/**
	 * Insertion order sets the grid order. A key put twice, such as em_1f316, keeps its first
	 * place and counts once, so the grid has one cell per distinct key.
	 */
	LinkedHashMap<String, Integer> emoticons = new LinkedHashMap<String,Integer>();
	/**
	 * A live view of the map's entries, copied into test whenever a position has to be resolved to
	 * an entry.
	 */
	Set<Map.Entry<String, Integer>> mapValues;
	int maplength;
	/**
	 * Sized once to the entry count. Because it is exactly large enough, toArray fills it in place
	 * instead of allocating a new array on each call.
	 */
	Map.Entry<String, Integer>[] test;
	private Context mContext;

	public Tana_smileyfauna()
	{
		emoticons.put("e052",R.drawable.e052);
		emoticons.put("e52a",R.drawable.e52a);
		emoticons.put("e04f",R.drawable.e04f);
		emoticons.put("e053",R.drawable.e053);
		emoticons.put("e524",R.drawable.e524);
		emoticons.put("e52c",R.drawable.e52c);
		emoticons.put("e531",R.drawable.e531);
		emoticons.put("e050",R.drawable.e050);
		emoticons.put("e527",R.drawable.e527);
		emoticons.put("e051",R.drawable.e051);
		emoticons.put("e10b",R.drawable.e10b);
		emoticons.put("em_1f43d",R.drawable.em_1f43d);
		emoticons.put("e52b",R.drawable.e52b);
		emoticons.put("e52f",R.drawable.e52f);
		emoticons.put("e109",R.drawable.e109);
		emoticons.put("e528",R.drawable.e528);
		emoticons.put("e01a",R.drawable.e01a);
		emoticons.put("e529",R.drawable.e529);
		emoticons.put("e526",R.drawable.e526);
		emoticons.put("em_1f43c",R.drawable.em_1f43c);
		emoticons.put("e055",R.drawable.e055);
		emoticons.put("e521",R.drawable.e521);
		emoticons.put("e523",R.drawable.e523);
		emoticons.put("em_1f425",R.drawable.em_1f425);
		emoticons.put("em_1f423",R.drawable.em_1f423);
		emoticons.put("e52e",R.drawable.e52e);
		emoticons.put("e52d",R.drawable.e52d);
		emoticons.put("em_1f422",R.drawable.em_1f422);
		emoticons.put("e525",R.drawable.e525);
		emoticons.put("em_1f41d",R.drawable.em_1f41d);
		emoticons.put("em_1f41c",R.drawable.em_1f41c);
		emoticons.put("em_1f40c", R.drawable.em_1f40c);
		emoticons.put("e10a", R.drawable.e10a);
		emoticons.put("e441", R.drawable.e441);
		emoticons.put("e522", R.drawable.e522);
		emoticons.put("e019", R.drawable.e019);
		emoticons.put("e520",R.drawable.e520);
		emoticons.put("e054",R.drawable.e054);
		emoticons.put("em_1f40b",R.drawable.em_1f40b);
		emoticons.put("em_1f404",R.drawable.em_1f404);
		emoticons.put("em_1f40f",R.drawable.em_1f40f);
		emoticons.put("em_1f400",R.drawable.em_1f400);
		emoticons.put("em_1f403",R.drawable.em_1f403);
		emoticons.put("em_1f405",R.drawable.em_1f405);
		emoticons.put("em_1f407",R.drawable.em_1f407);
		emoticons.put("em_1f409",R.drawable.em_1f409);
		emoticons.put("e134",R.drawable.e134);
		emoticons.put("em_1f410",R.drawable.em_1f410);
		emoticons.put("em_1f413",R.drawable.em_1f413);
		emoticons.put("em_1f416",R.drawable.em_1f416);
		emoticons.put("em_1f401",R.drawable.em_1f401);
		emoticons.put("em_1f402",R.drawable.em_1f402);
		emoticons.put("em_1f421",R.drawable.em_1f421);
		emoticons.put("em_1f40a",R.drawable.em_1f40a);
		emoticons.put("e530",R.drawable.e530);
		emoticons.put("em_1f42a",R.drawable.em_1f42a);
		emoticons.put("em_1f406",R.drawable.em_1f406);
		emoticons.put("em_1f408",R.drawable.em_1f408);
		emoticons.put("em_1f429",R.drawable.em_1f429);
		emoticons.put("em_1f43e",R.drawable.em_1f43e);
		emoticons.put("e306", R.drawable.e306);
		emoticons.put("e030",R.drawable.e030);
		emoticons.put("e304", R.drawable.e304);
		emoticons.put("e110", R.drawable.e110);
		emoticons.put("e032", R.drawable.e032);
		emoticons.put("e305", R.drawable.e305);
		emoticons.put("e303",R.drawable.e303);
		emoticons.put("e118",R.drawable.e118);
		emoticons.put("e447",R.drawable.e447);
		emoticons.put("e119",R.drawable.e119);
		emoticons.put("em_1f33f",R.drawable.em_1f33f);
		emoticons.put("e444",R.drawable.e444);
		emoticons.put("em_1f344",R.drawable.em_1f344);
		emoticons.put("e308",R.drawable.e308);
		emoticons.put("e307",R.drawable.e307);
		emoticons.put("em_1f332",R.drawable.em_1f332);
		emoticons.put("em_1f333",R.drawable.em_1f333);
		emoticons.put("em_1f330",R.drawable.em_1f330);
		emoticons.put("em_1f331", R.drawable.em_1f331);
		emoticons.put("em_1f33c", R.drawable.em_1f33c);
		emoticons.put("em_1f31e", R.drawable.em_1f31e);
		emoticons.put("em_1f31d",R.drawable.em_1f31d);
		emoticons.put("em_1f31a",R.drawable.em_1f31a);
		emoticons.put("em_1f311",R.drawable.em_1f311);
		emoticons.put("em_1f312",R.drawable.em_1f312);
		emoticons.put("em_1f313",R.drawable.em_1f313);
		emoticons.put("em_1f314",R.drawable.em_1f314);
		emoticons.put("em_1f316",R.drawable.em_1f316);
		emoticons.put("em_1f317",R.drawable.em_1f317);
		emoticons.put("em_1f318",R.drawable.em_1f318);
		emoticons.put("em_1f316",R.drawable.em_1f316);
		emoticons.put("em_1f31c",R.drawable.em_1f31c);
		emoticons.put("e04c",R.drawable.e04c);
		emoticons.put("em_1f30d", R.drawable.em_1f30d);
		emoticons.put("em_1f30e", R.drawable.em_1f30e);
		emoticons.put("em_1f30f", R.drawable.em_1f30f);
		emoticons.put("em_1f30b", R.drawable.em_1f30b);
		emoticons.put("em_1f320",R.drawable.em_1f320);
		emoticons.put("e32f",R.drawable.e32f);
		emoticons.put("e04a",R.drawable.e04a);
		emoticons.put("em_26c5",R.drawable.em_26c5);
		emoticons.put("e049",R.drawable.e049);
		emoticons.put("e13d",R.drawable.e13d);
		emoticons.put("e04b",R.drawable.e04b);
		emoticons.put("em_2744",R.drawable.em_2744);
		emoticons.put("e048",R.drawable.e048);
		emoticons.put("e443",R.drawable.e443);
		emoticons.put("e44c",R.drawable.e44c);
		emoticons.put("e43e",R.drawable.e43e);

		// All entries must be added before this size is taken. A later put would outgrow test, and
		// toArray would then return a new array that the callers never read.
		mapValues = emoticons.entrySet();
		maplength = mapValues.size();
		test = new java.util.Map.Entry[maplength];
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		LinearLayout theLayout = null;
		// With no container, the fragment shows no view of its own and returns null.
		if (container == null) {
			return null;
		}

		theLayout = (LinearLayout) inflater.inflate(R.layout.smiley_dialog,container,false);

		GridView gridview = (GridView) theLayout.findViewById(R.id.gridview);
		gridview.setAdapter(new ImageAdapter(getActivity()));

		gridview.setOnItemClickListener(new GridView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View v,int position, long id) {

				// Refreshes the shared array so that position indexes the same entry the adapter
				// drew in that cell.
				mapValues.toArray(test);

				Integer smileycodetemp = test[position].getValue();

				Bundle bundle = new Bundle();
				// The extra holds the drawable resource id, not the code key.
				bundle.putInt("smiley", smileycodetemp);

				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);

				// When the activity is embedded in a parent, the result is set on the parent
				// instead.
				if(getActivity().getParent() == null) {
					getActivity().setResult(android.app.Activity.RESULT_OK, mIntent);
				}
				else {
					getActivity().getParent().setResult(android.app.Activity.RESULT_OK, mIntent);
				}

				// Finishing the activity delivers the result set above to whoever started it.
				getActivity().finish();
			}

		});


		return theLayout;
	}


	/**
	 * Each cell is an ImageView inflated from smiley_content. getItem and getItemId carry no data,
	 * so clicks rely on position alone.
	 */
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			// One cell for each distinct key in emoticons.
			return emoticons.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		class ViewHolder {
			ImageView icon;
			TextView title;
		}


		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			// A recycled view reuses the ViewHolder stored in its tag and skips findViewById. A
			// new view inflates smiley_content and stores a fresh holder in its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.smiley_content, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.smileyimage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// These settings are applied on every bind, so recycled cells and new cells look the
			// same.
			holder.icon.setAdjustViewBounds(true);
			holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.icon.setPadding(0, 0, 0, 0);

			mapValues.toArray(test);

			// The image comes from the entry at this position, which is the same entry a click on
			// this cell returns.
			holder.icon.setImageResource(test[position].getValue());

			return convertView;
		}
	}

}
