/*
 * Shows a swipeable help screen built from a fixed list of slide drawables. onCreate builds the
 * list and passes it to MyAdapter, which creates one DetailHelpFragment per slide, then binds the
 * pager to a circle page indicator. The slide image size is computed once from the window and kept
 * in a static field, so the static adapter class can read it.
 */
package assist.ticketin.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import assist.ticketin.android.bitmaputils.Utils;
import assist.ticketin.android.utils.Utililities;
import assist.ticketin.viewpagerindicator.CirclePageIndicator;
import assist.ticketin.viewpagerindicator.IconPagerAdapter;
import assist.ticketin.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

public class Help extends FragmentActivity {
	private static int imageSize;	
	private MyAdapter mAdapter;
	private ViewPager mPager;
	private PageIndicator mIndicator;
	private ArrayList<Integer> mSlides;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
		setContentView(R.layout.help_pager);
		imageSize = Utils.computeLongestImageSize(getWindowManager());

		mSlides = new ArrayList<Integer>();
		mSlides.add(R.drawable.image_slide_01);
		mSlides.add(R.drawable.image_slide_02);
		
		mAdapter = new MyAdapter(getSupportFragmentManager(), mSlides);

		mPager = (ViewPager) findViewById(R.id.help_pager);
		mPager.setAdapter(mAdapter);

		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		}catch(Exception e){
			// Any setup failure, such as a missing view or a failed cast, is reported through
			// handleError instead of crashing the activity.
			Utililities.handleError(getApplicationContext(), "Help.onCreate", e, getResources().getString(R.string.GenericError));
		}
	}


	/**
	 * The page count follows the size of the slide list, so adding a drawable to mSlides adds a
	 * page. getIconResId returns the same icon for every index.
	 */
	public static class MyAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
		private final ArrayList<Integer> mSlides;

		public MyAdapter(FragmentManager fm, ArrayList<Integer> slides) {
			super(fm);
			mSlides = slides;
		}

		@Override
		public int getCount() {
			return mSlides.size();
		}

		@Override
		public Fragment getItem(int position) {
			return new DetailHelpFragment(mSlides.get(position),	imageSize);
		}

		@Override
		public int getIconResId(int index) {
			return R.drawable.ico_circle_on;
		}

	}
}
