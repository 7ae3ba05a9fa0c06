// Stand-in for the Linphone VoIP engine's org.linphone.AccountPreferencesFragment (the engine is not part of this
// build): a plain screen that says what it is and shows the arguments it was handed.
package org.linphone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AccountPreferencesFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		StringBuilder text = new StringBuilder("VoIP account settings (the VoIP engine is not part of this build)");
		Bundle args = getArguments();
		if (args != null) {
			for (String key : args.keySet()) {
				text.append('\n').append(key).append(" = ").append(args.get(key));
			}
		}
		TextView view = new TextView(getActivity());
		view.setText(text);
		return view;
	}
}
