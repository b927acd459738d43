package com.ebay.kijiji.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBaySVPActivity;
import com.ebay.kijiji.activity.message.MessageDetailActivity;
import com.ebay.kijiji.activity.search.EBayRecentSearchActivity;
import com.ebay.kijiji.manager.EBayNotificationManager;
import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.model.category.EBayCategory;
import com.ebay.kijiji.model.message.EBayConversation;
import com.ebay.kijiji.view.EBayBottomBar;
import com.ebay.kijiji.view.sectionedViewPager.SectionedViewPager;
import com.ebay.kijiji.view.sectionedViewPager.SectionedViewPagerContent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Home screen: one EBayCategoryFragment tab per cached top-level category, a search entry above
 * the tabs, the bottom bar, and the profile menu and message drawers.
 */
public class HomePageActivity extends EBaySVPActivity {

    private SectionedViewPager svp;
    private EBayBottomBar bottomBar;
    private ArrayList<EBayCategory> categories;
    private final HashMap<Integer, EBayCategoryFragment> tabs = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        setStyle(Style.HAS_TOOLBAR);
        getToolBar().setNavigationIcon(R.drawable.ic_menu_white);
        getSupportActionBar().setTitle(R.string.app_name);

        // A tapped message push opens the message drawer, as OPEN_MESSAGES does.
        if (isMessagePush(getIntent())) {
            getIntent().putExtra(OPEN_MESSAGES, true);
        }
        initDrawers(true, true);

        bottomBar = (EBayBottomBar) findViewById(R.id.home_bottom_bar);
        categories = EBayCategoryManager.getInstance().getCategoryFromCache();

        svp = (SectionedViewPager) findViewById(R.id.home_sectioned_viewpager);
        View search = LayoutInflater.from(this).inflate(R.layout.view_home_search, svp, false);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomePageActivity.this, EBayRecentSearchActivity.class);
                intent.putExtra(EBayRecentSearchActivity.SOURCE, "Homepage");
                startActivity(intent);
            }
        });

        svp.init(getSupportFragmentManager(), search, true, new SectionedViewPager.SectionedViewPagerListener() {
            @Override
            public void OnPageChanged(int postion) {
            }

            @Override
            public int OnGetTotalTabNumber() {
                return categories.size();
            }

            @Override
            public SectionedViewPagerContent OnGetTabContent(int postion) {
                // The pager asks for a position many times and expects the same page each time.
                EBayCategoryFragment tab = tabs.get(postion);
                if (tab == null) {
                    tab = EBayCategoryFragment.newInstance(categories.get(postion));
                    tab.setTabPosition(postion);
                    tabs.put(postion, tab);
                }
                tab.setSectionedViewPager(svp);
                return tab;
            }

            @Override
            public void OnScrollUp() {
                bottomBar.hide();
            }

            @Override
            public void OnScrollDown() {
                bottomBar.show();
            }

            @Override
            public void OnScrollChanged(int topViewOffset) {
            }

            @Override
            public void OnRefresh() {
            }
        });
        for (int i = 0; i < categories.size(); i++) {
            svp.setTabTitle(i, categories.get(i).getLocalizedName());
        }
        openPushedConversation(getIntent());
    }

    private boolean isMessagePush(Intent intent) {
        return EBayNotificationManager.PUSH_MESSAGE.equals(intent.getStringExtra(EBayNotificationManager.PUSH_TYPE));
    }

    /**
     * A tapped message push names its conversation (and ad): that conversation opens above home.
     */
    private void openPushedConversation(Intent intent) {
        String id = intent.getStringExtra(EBayNotificationManager.NOTIFICATION_META_MESSAGE_CONVERSATION_ID);
        if (isMessagePush(intent) && id != null) {
            EBayConversation conversation = new EBayConversation();
            conversation.setId(id);
            conversation.setAdId(intent.getStringExtra(EBayNotificationManager.NOTIFICATION_META_MESSAGE_AD_ID));
            startActivityWithLoginCheck(new Intent(this, MessageDetailActivity.class).putExtra("CONVERSATION", conversation));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (isMessagePush(intent) || intent.getBooleanExtra(OPEN_MESSAGES, false)) {
            openMessageDrawer();
        }
        openPushedConversation(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Other tabs light up when tapped and open their own screens; back here, Home is current.
        bottomBar.setActiveButton(EBayBottomBar.Tab.HOME);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            openProfileMenuDrawer();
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
