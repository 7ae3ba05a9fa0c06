/*
 * Shows a grid of emoticon images and hands the chosen image's drawable resource ID back to
 * whatever started the hosting activity. The constructor fills an insertion-ordered map from key
 * to drawable ID. It then keeps the map's entry set and an entry array of the same size, which the
 * grid adapter and the click listener both use. Grid position n stands for the nth map entry: the
 * adapter draws its image, and a click puts its ID into an Intent under "smiley", sets RESULT_OK
 * on the activity or its parent, and finishes the activity.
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasarex.tanatrial.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Tana_smileytransport extends Fragment {
	
	//An integer value to identify each category
	public final int CATEGORY_ID =0;
	/**
	 * Iteration order is insertion order and grid positions follow it, so reordering the put calls
	 * below reorders the grid.
	 */
	LinkedHashMap<String,Integer> emoticons = new LinkedHashMap<String,Integer>();  

	/**
	 * A live view of the map's entries, copied into test whenever an entry must be found by
	 * position.
	 */
	Set<Map.Entry<String, Integer>> mapValues;
	int maplength;
	/**
	 * Sized to the map once in the constructor; because it is exactly large enough, toArray fills
	 * this same array instead of returning a new one.
	 */
	Map.Entry<String, Integer>[] test;

	  public Tana_smileytransport()
	  {
		  emoticons.put("e036",R.drawable.e036);
		  emoticons.put("em_1f3e1",R.drawable.em_1f3e1);
		  emoticons.put("e157",R.drawable.e157);
		  emoticons.put("e038",R.drawable.e038);
		  emoticons.put("e153",R.drawable.e153);
		  emoticons.put("e155",R.drawable.e155);
		  emoticons.put("e158",R.drawable.e158);
		  emoticons.put("e156",R.drawable.e156);
		  emoticons.put("e501",R.drawable.e501);
		  // Putting a key that is already present only replaces its value and keeps its first
		  // position, so this line and the repeated em_1f6a3 below add no grid cell: 73 puts leave
		  // 71 entries.
		  emoticons.put("e158",R.drawable.e158);
		  emoticons.put("e43d",R.drawable.e43d);
		  emoticons.put("e037",R.drawable.e037);
		  emoticons.put("e504",R.drawable.e504);
		  emoticons.put("em_1f3e4",R.drawable.em_1f3e4);
		  emoticons.put("e44a",R.drawable.e44a);
		  emoticons.put("e146",R.drawable.e146);
		  emoticons.put("e505",R.drawable.e505);
		  emoticons.put("e506",R.drawable.e506);
		  emoticons.put("e122",R.drawable.e122);
		  emoticons.put("e508",R.drawable.e508);
		  emoticons.put("e509",R.drawable.e509);
		  emoticons.put("e03b",R.drawable.e03b);
		  emoticons.put("e04d",R.drawable.e04d);
		  emoticons.put("e449",R.drawable.e449);
		  emoticons.put("e44b",R.drawable.e44b);
		  emoticons.put("e51d",R.drawable.e51d);
		  emoticons.put("em_1f3a0",R.drawable.em_1f3a0);
		  emoticons.put("e124",R.drawable.e124);
		  emoticons.put("e121",R.drawable.e121);
		  emoticons.put("e433",R.drawable.e433);
		  emoticons.put("e202",R.drawable.e202);
		  emoticons.put("e01c",R.drawable.e01c);
		  emoticons.put("e135",R.drawable.e135);
		  emoticons.put("em_1f6a3",R.drawable.em_1f6a3);
		  emoticons.put("em_2693",R.drawable.em_2693);
		  emoticons.put("e10d",R.drawable.e10d);
		  emoticons.put("e01d",R.drawable.e01d);
		  emoticons.put("e11f",R.drawable.e11f);
		  emoticons.put("em_1f681",R.drawable.em_1f681);
		  emoticons.put("em_1f682",R.drawable.em_1f682);
		  emoticons.put("em_1f68a",R.drawable.em_1f68a);
		  emoticons.put("em_1f309",R.drawable.em_1f309);
		  emoticons.put("em_1f69e",R.drawable.em_1f69e);
		  emoticons.put("em_1f686",R.drawable.em_1f686);
		  emoticons.put("em_1f688",R.drawable.em_1f688);
		  emoticons.put("em_1f6a3",R.drawable.em_1f6a3);
		  emoticons.put("em_1f68d",R.drawable.em_1f68d);
		  emoticons.put("em_1f69d",R.drawable.em_1f69d);
		  emoticons.put("em_1f69c",R.drawable.em_1f69c);
		  emoticons.put("em_1f696",R.drawable.em_1f696);
		  emoticons.put("em_1f694",R.drawable.em_1f694);
		  emoticons.put("em_1f698",R.drawable.em_1f698);
		  emoticons.put("em_1f6b4",R.drawable.em_1f6b4);
		  emoticons.put("em_1f6a1",R.drawable.em_1f6a1);
		  emoticons.put("e430",R.drawable.e430);
		  emoticons.put("e431",R.drawable.e431);
		  emoticons.put("em_1f690",R.drawable.em_1f690);
		  emoticons.put("e432",R.drawable.e432);
		  emoticons.put("e01b",R.drawable.e01b);
		  emoticons.put("e03a",R.drawable.e03a);
		  emoticons.put("em_1f6a0",R.drawable.em_1f6a0);
		  emoticons.put("e42e",R.drawable.e42e);
		  emoticons.put("e42f",R.drawable.e42f);
		  emoticons.put("e15a",R.drawable.e15a);
		  emoticons.put("e125",R.drawable.e125);
		  emoticons.put("em_1f6a6",R.drawable.em_1f6a6);
		  emoticons.put("em_1f5ff",R.drawable.em_1f5ff);
		  emoticons.put("e252",R.drawable.e252);
		  emoticons.put("e137",R.drawable.e137);
		  emoticons.put("em_1f3ee",R.drawable.em_1f3ee);
		  emoticons.put("em_26d4",R.drawable.em_26d4);
		  emoticons.put("em_1f3ad",R.drawable.em_1f3ad);
		  emoticons.put("em_1f6a9",R.drawable.em_1f6a9);
		  
		  // Must come after the last put, since maplength and the array size are fixed here and
		  // later lookups by position rely on them matching the map.
		  mapValues = emoticons.entrySet();
		  maplength = mapValues.size();
		  test = new Map.Entry[maplength];

	  }
	  
	  @Override
	  public View onCreateView( LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState ) {
		  
	  setHasOptionsMenu(true);
	  LinearLayout theLayout=null;
		  // With no container the fragment has no view, and neither grid nor listener is set up.
		  if(container == null)
		  {
		      //No container, so no view
		      return null;
		  }
		  else
		  {
			    // The root of smiley_dialog must be a LinearLayout for this cast; attachToRoot is
			    // false because the fragment manager adds the returned view itself.
			    theLayout = (LinearLayout) inflater.inflate(R.layout.smiley_dialog,container,false);
				GridView gridview = (GridView) theLayout.findViewById(R.id.gridview);
				gridview.setAdapter(new ImageAdapter(getActivity()));

				gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
						
						// Refreshes the array from the map in the same order the adapter used, so
						// position here selects the image the user tapped.
						mapValues.toArray(test);
						Integer smileycodetemp = test[position].getValue();
						Bundle bundle = new Bundle();
	            		// The caller reads the drawable resource ID under the key "smiley".
	            		bundle.putInt("smiley", smileycodetemp);
	            		Intent mIntent = new Intent();
	            		mIntent.putExtras(bundle);
	            		// An activity embedded in a parent activity has a non-null parent, and the
	            		// result is then set on that parent so it reaches the activity that
	            		// started it.
	            		if (getActivity().getParent() == null) {
	            			getActivity().setResult(Activity.RESULT_OK, mIntent);
	            		} else {
	            			getActivity().getParent().setResult(Activity.RESULT_OK, mIntent);
	            		}
	            		// Finishing delivers the result set above to the caller.
	            		getActivity().finish();
					}
				});
		  }
	    return theLayout;
	  }
	  
	  /**
	   * An inner class, so it reads the fragment's map and entry array directly.
	   */
	  public class ImageAdapter extends BaseAdapter {
		    private LayoutInflater mInflater;
		    public ImageAdapter(Context context) {
				mInflater = LayoutInflater.from(context);
			}

			/**
			 * Equals the array length as long as no entries are added after construction, which
			 * keeps every position a valid index into test.
			 */
			public int getCount() {
				return emoticons.size();
			}

			/**
			 * The click listener looks entries up by position, so neither item nor ID is used.
			 */
			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return 0;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// A recycled cell keeps its ViewHolder in the tag, which avoids a findViewById on
				// every bind.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.smiley_content,null);
					holder = new ViewHolder();
					holder.icon = (ImageView) convertView.findViewById(R.id.smileyimage);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Applied on each bind, so recycled cells get the same scaling as new ones.
				holder.icon.setAdjustViewBounds(true);
				holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				holder.icon.setPadding(0,0,0,0);
				
				mapValues.toArray(test);
				
				holder.icon.setImageResource(test[position].getValue());
				return convertView;
			}

			class ViewHolder {
				ImageView icon;
				TextView title;
			}
		}
}
