/*
 * Adds SectionedViewPager accessors to EBayActivity; the getter returns null and the setter does
 * nothing.
 */
package com.ebay.kijiji.activity;

import com.ebay.kijiji.view.sectionedViewPager.SectionedViewPager;

public class EBaySVPActivity extends EBayActivity {

    public SectionedViewPager getSectionedViewPager() {
        return null;
    }

    public void setSectionedViewPager(SectionedViewPager pager) {
    }

}
