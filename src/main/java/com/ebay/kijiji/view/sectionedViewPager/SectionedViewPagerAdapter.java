/*
 * Supplies the pager's fragments by passing count and item requests to the listener, so the
 * listener decides what content exists and whether instances are reused. Tab titles are kept in a
 * map keyed by "title_" plus the position.
 */
package com.ebay.kijiji.view.sectionedViewPager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.HashMap;
import java.util.List;

public class SectionedViewPagerAdapter extends FragmentStatePagerAdapter {
	private final List<SectionedViewPagerContent> mTabContents = null;
	private HashMap<String, String> mTabTitles;
	private final SectionedViewPager.SectionedViewPagerListener mListener;

	SectionedViewPagerAdapter(FragmentManager fragmentManager,
			SectionedViewPager.SectionedViewPagerListener listener) {
		super(fragmentManager);
		this.mListener = listener;
		this.mTabTitles = new HashMap<>();
	}

	@Override
	public Fragment getItem(int position) {
		return mListener.OnGetTabContent(position);
	}

	@Override
	public int getCount() {
		return mListener.OnGetTotalTabNumber();
	}

	@Override
	public CharSequence getPageTitle(int postion) {
		// A missing title is stored and returned as an empty string, so the tab strip never
		// receives null.
		if (mTabTitles.get("title_" + postion) == null) {
			mTabTitles.put("title_" + postion, "");
		}
		return mTabTitles.get("title_" + postion);
	}

	public void setTabTitle(int postion, String title) {
		mTabTitles.put("title_" + postion, title);
	}
}
