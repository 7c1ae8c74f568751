package assist.ticketin.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One slide of the Help pager: its drawable, scaled to fit a square of the given side.
 */
public class DetailHelpFragment extends Fragment {
	private static final String ARG_DRAWABLE = "drawable";
	private static final String ARG_SIZE = "size";

	/** Needed by the fragment manager to recreate the page; the values come from its arguments. */
	public DetailHelpFragment() {
	}

	public DetailHelpFragment(int drawableResId, int imageSize) {
		Bundle args = new Bundle();
		args.putInt(ARG_DRAWABLE, drawableResId);
		args.putInt(ARG_SIZE, imageSize);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView imgSlide = new ImageView(getActivity());
		imgSlide.setImageResource(getArguments().getInt(ARG_DRAWABLE));
		imgSlide.setAdjustViewBounds(true);
		imgSlide.setMaxWidth(getArguments().getInt(ARG_SIZE));
		imgSlide.setMaxHeight(getArguments().getInt(ARG_SIZE));
		return imgSlide;
	}
}
