package com.ebay.kijiji.activity.discover;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBaySVPActivity;
import com.ebay.kijiji.activity.profile.EBayProfileResultFragment;
import com.ebay.kijiji.activity.search.EBayAdsResultFragment;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.event.BusUpdateRefreshEvent;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.model.search.EBaySearchQuery;
import com.ebay.kijiji.utils.ConstantUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.sectionedViewPager.SectionedViewPager;
import com.ebay.kijiji.view.sectionedViewPager.SectionedViewPagerContent;
import com.squareup.otto.Subscribe;

/**
 * Discover screen: two tabs of one pager, the ads of the default discover category and the users
 * of EBayProfileManager's discover list (no name filter). Both pages are MUITIPLE pages, so a pull
 * to refresh on either posts BusUpdateRefreshEvent and this screen reloads both.
 */
public class EBayDiscoverActivity extends EBaySVPActivity {

    private SectionedViewPager svp;
    private EBayAdsResultFragment adsPage;
    private EBayProfileResultFragment usersPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);
        setStyle(Style.HAS_TOOLBAR);
        getSupportActionBar().setTitle(R.string.Discover);
        BusManager.getInstance().register(this);

        adsPage = new EBayAdsResultFragment();
        EBaySearchQuery query = new EBaySearchQuery();
        query.setCategoryId(ConstantUtils.DEFAULT_DISCOVER_CATEGORY);
        Bundle ads = new Bundle();
        ads.putSerializable(EBayAdsResultFragment.QUERY, query);
        ads.putString(EBayAdsResultFragment.SCREENTYPE, GA.DiscoverAds);
        ads.putSerializable(EBayAdsResultFragment.TYPE, EBayAdsResultFragment.ToolbarStyle.TRANSLATEOFFSET);
        ads.putSerializable(EBayAdsResultFragment.PAGETYPE, EBayAdsResultFragment.PageType.MUITIPLE);
        ads.putInt(EBayAdsResultFragment.PAGEPOSITION, 0);
        adsPage.setArguments(ads);

        usersPage = new EBayProfileResultFragment();
        Bundle users = new Bundle();
        users.putString(EBayProfileResultFragment.SCREENTYPE, GA.DiscoverUsers);
        users.putSerializable(EBayProfileResultFragment.PAGETYPE, EBayProfileResultFragment.PageType.MUITIPLE);
        users.putInt(EBayProfileResultFragment.PAGEPOSITION, 1);
        usersPage.setArguments(users);

        // The pages pad their lists by the toolbar height plus the tab strip, so the pager's top
        // view is a toolbar-high spacer that scrolls away with the toolbar.
        View spacer = new View(this);
        spacer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UIUtils.getActionBarHeight()));

        svp = (SectionedViewPager) findViewById(R.id.discover_sectioned_viewpager);
        svp.init(getSupportFragmentManager(), spacer, true, new SectionedViewPager.SectionedViewPagerListener() {
            @Override
            public void OnPageChanged(int postion) {
            }

            @Override
            public int OnGetTotalTabNumber() {
                return 2;
            }

            @Override
            public SectionedViewPagerContent OnGetTabContent(int postion) {
                SectionedViewPagerContent page = postion == 0 ? adsPage : usersPage;
                page.setSectionedViewPager(svp);
                page.setTabPosition(postion);
                return page;
            }

            @Override
            public void OnScrollUp() {
            }

            @Override
            public void OnScrollDown() {
            }

            @Override
            public void OnScrollChanged(int topViewOffset) {
                getToolBar().setTranslationY(-topViewOffset);
            }

            @Override
            public void OnRefresh() {
            }
        });
        svp.setRefreshable(true);
        svp.setTabTitle(0, getString(R.string.DiscoverAdsTab));
        svp.setTabTitle(1, getString(R.string.DiscoverUsersTab));
    }

    @Subscribe
    public void onBusUpdateRefresh(BusUpdateRefreshEvent event) {
        if (event.refresh) {
            adsPage.refreshAll();
            usersPage.refreshAll();
        }
    }

    @Override
    protected void onDestroy() {
        BusManager.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public SectionedViewPager getSectionedViewPager() {
        return svp;
    }

    @Override
    public void setSectionedViewPager(SectionedViewPager pager) {
        svp = pager;
    }
}
