// Stand-in for the Linphone VoIP engine's org.linphone.assistant.EchoCancellerCalibrationFragment
// (the engine is not part of this build): a plain screen that says what it is, whether it was
// told to send its result, and the arguments it was handed.
package org.linphone.assistant;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class EchoCancellerCalibrationFragment extends Fragment {
	private boolean mSendEcCalibrationResult;

	public void enableEcCalibrationResultSending(boolean enabled) {
		mSendEcCalibrationResult = enabled;
	}

	/**
	 * Starts no echo calibration, unlike Linphone's fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		StringBuilder text = new StringBuilder("Echo canceller calibration (the VoIP engine is not part of this build)");
		text.append("\nresult sending = ").append(mSendEcCalibrationResult);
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
