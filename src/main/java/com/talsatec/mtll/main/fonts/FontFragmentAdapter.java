/*
 * Feeds a ViewPager with a single font page; each getItem call builds a new FontFragment and
 * passes it the WordsActivity given to the constructor.
 */
package com.talsatec.mtll.main.fonts;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talsatec.mtll.activity.deal.WordsActivity;

@SuppressLint("NewApi")
public class FontFragmentAdapter extends FragmentStatePagerAdapter {
	private WordsActivity activity;
	
	public FontFragmentAdapter(FragmentManager fm, WordsActivity _activity) {
		super(fm);
		activity = _activity;
	}

	@Override
	public Fragment getItem(int position) {
		FontFragment font = new FontFragment();
		font.setActivity(activity);
		return font;
	}
	
	@Override
	public int getCount() {
		// Always exactly one page, so getItem never looks at position.
		return 1;
	}
}
