/*
 * Base class for pager pages; it holds a link back to the pager and its own tab position.
 * Subclasses implement the padding, positioning, refresh and settled-scroll hooks that the pager
 * calls.
 */
package com.ebay.kijiji.view.sectionedViewPager;

import android.support.v4.app.Fragment;

import com.ebay.kijiji.activity.EBaySVPActivity;

public abstract class SectionedViewPagerContent extends Fragment {
	protected SectionedViewPager sectionedViewPager;
	protected int tabPosition;

	public void setTabPosition(int position) {
		this.tabPosition = position;
	}

	/**
	 * Posts to the UI thread, so it may be called from a background thread; it does nothing once
	 * detached from an activity.
	 */
	protected void setTabTitle(final String title) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getSectionedViewPager().setTabTitle(tabPosition, title);
					getSectionedViewPager().refreshTabTitles();
				}
			});
		}
	}

	protected abstract void initContentAdjustment();

	/**
	 * Without an injected pager, it falls back to the hosting activity, which must be of the
	 * activity class cast here.
	 */
	public SectionedViewPager getSectionedViewPager() {
		if(sectionedViewPager!=null)
		return sectionedViewPager;
		else
			return ((EBaySVPActivity) getActivity()).getSectionedViewPager();
	}


	public void setSectionedViewPager(SectionedViewPager sectionedViewPager) {
		this.sectionedViewPager = sectionedViewPager;
	}

	public abstract void setTopPadding(int height);

	public abstract void adjustContentPosition(int minHeight, int topViewY);

	public abstract void OnRefresh();
	public abstract void OnScrollActionDone();
}
