/*
 * A bottom tab bar that inflates its own layout and sends taps on five tab areas to one shared
 * click listener. That listener highlights the tapped tab through setActiveButton and then opens
 * the matching screen: Discover directly, Post Ad, Messages and Profile through the hosting
 * EBayActivity's login check, while Home only changes the highlight. While the bar is attached to
 * a window it is registered on the event bus, and unread-message events update a count bubble on
 * the Messages tab. hide and show slide the bar down and back, and a flag keeps either animation
 * from being restarted while the bar is already in that state.
 */
package com.ebay.kijiji.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.discover.EBayDiscoverActivity;
import com.ebay.kijiji.activity.message.MessageListActivity;
import com.ebay.kijiji.activity.postad.PostAdActivity;
import com.ebay.kijiji.activity.profile.ProfileActivity;
import com.ebay.kijiji.event.BusUnreadMessageEvent;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.utils.UIUtils;
import com.squareup.otto.Subscribe;

/**
 * Customized bottom bar for the project.
 */
public class EBayBottomBar extends LinearLayout {

    private RelativeLayout tabBtnMessageContainer;
    private TextView tabBtnMessageBubble;
    private ImageView tabBtnHome;
    private ImageView tabBtnPostAd;
    private ImageView tabBtnMessage;
    private ImageView tabBtnProfile;
    private ImageView tabBtnDiscover;

    private TextView tabBtnHomeText;
    private TextView tabBtnMessageText;
    private TextView tabBtnProfileText;
    private TextView tabBtnDiscoverText;

    private View tabBtnHomeLty;
    private View tabBtnDiscoverLty;
    private View tabBtnSellLty;
    private View tabBtnMessageLty;
    private View tabBtnProfileLty;

    /**
     * POSTAD has no highlight of its own; selecting it only resets the other tabs.
     */
    public enum Tab {HOME, DISCOVER, POSTAD, MESSAGE, PROFILE}

    private LinearLayout tabBar;
    private Context mContext;
    /**
     * Starts as null, so the first tap on Home or Profile is never skipped as a repeat.
     */
    private Tab currentIndex;
    /**
     * True once hide has started the slide-down and false again after show. It starts false,
     * meaning the bar is shown.
     */
    private boolean hiding;

    public EBayBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setUpViews();
    }

    public EBayBottomBar(Context context) {
        super(context);
        mContext = context;
        setUpViews();
    }

    /**
     * set up views
     */
    private void setUpViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated straight into this LinearLayout, so the lookups below find its
        // children on this view.
        inflater.inflate(R.layout.view_bottom_bar, this);
        tabBtnHome = (ImageView) findViewById(R.id.MainPage_tabBtnHome);
        tabBtnMessageContainer = (RelativeLayout) findViewById(R.id.MainPage_tabBtnMessageContainer);
        tabBtnMessageBubble = (TextView) findViewById(R.id.MainPage_tabBtnBubble);
        tabBtnPostAd = (ImageView) findViewById(R.id.MainPage_tabBtnPostAd);
        tabBtnMessage = (ImageView) findViewById(R.id.MainPage_tabBtnMessage);
        tabBtnProfile = (ImageView) findViewById(R.id.MainPage_tabBtnProfile);
        tabBtnDiscover = (ImageView) findViewById(R.id.MainPage_tabBtnDiscover);

        tabBtnHomeText = (TextView) findViewById(R.id.MainPage_tabBtnHomeText);
        tabBtnMessageText = (TextView) findViewById(R.id.MainPage_tabBtnMessageText);
        tabBtnProfileText = (TextView) findViewById(R.id.MainPage_tabBtnProfileText);
        tabBtnDiscoverText = (TextView) findViewById(R.id.MainPage_tabBtnDiscoverText);

        tabBtnHomeLty = findViewById(R.id.MainPage_tabHomeLty);
        tabBtnDiscoverLty = findViewById(R.id.MainPage_tabDiscoverLty);
        tabBtnSellLty = findViewById(R.id.MainPage_tabPostAdLty);
        // The Messages tab area is the same view as tabBtnMessageContainer, so the click switch
        // matches it by the container's id.
        tabBtnMessageLty = findViewById(R.id.MainPage_tabBtnMessageContainer);
        tabBtnProfileLty = findViewById(R.id.MainPage_tabProfileLty);

        OnClickListener tabClickListener = new OnClickListener() {

            @Override
            public void onClick(View view) {

                switch (view.getId()) {
                    case R.id.MainPage_tabHomeLty:
                        // Home and Profile ignore a tap on the tab that is already current.
                        // Discover, Post Ad and Messages highlight and start their activity again
                        // on every tap.
                        if (currentIndex == Tab.HOME)
                            return;
                        setActiveButton(Tab.HOME);
                        break;
                    case R.id.MainPage_tabDiscoverLty:
                        setActiveButton(Tab.DISCOVER);
                        getContext().startActivity(new Intent(getContext(), EBayDiscoverActivity.class));
                        break;
                    case R.id.MainPage_tabPostAdLty:
                        setActiveButton(Tab.POSTAD);
                        ((EBayActivity) getContext()).startActivityWithLoginCheck(new Intent(getContext(), PostAdActivity.class));
                        break;
                    case R.id.MainPage_tabBtnMessageContainer:
                        setActiveButton(Tab.MESSAGE);
                        ((EBayActivity) getContext()).startActivityWithLoginCheck(new Intent(getContext(), MessageListActivity.class));
                        break;
                    case R.id.MainPage_tabProfileLty:
                        if (currentIndex == Tab.PROFILE)
                            return;
                        setActiveButton(Tab.PROFILE);
                        ((EBayActivity) getContext()).startActivityWithLoginCheck(new Intent(getContext(), ProfileActivity.class));
                        break;
                }
            }
        };
        tabBtnHomeLty.setOnClickListener(tabClickListener);
        tabBtnDiscoverLty.setOnClickListener(tabClickListener);
        tabBtnSellLty.setOnClickListener(tabClickListener);
        tabBtnMessageLty.setOnClickListener(tabClickListener);
        tabBtnProfileLty.setOnClickListener(tabClickListener);
    }

    /**
     * Highlights the given tab and resets the others.
     */
    public void setActiveButton(Tab index) {
        // The current tab is recorded before the colours change, so the click listener's repeat
        // checks see the new tab straight away.
        currentIndex = index;
        // Every icon filter and label colour is reset first, so only the selected tab ends up in
        // the theme colour. The Post Ad icon is cleared, but it has no label to reset.
        tabBtnHome.clearColorFilter();
        tabBtnDiscover.clearColorFilter();
        tabBtnPostAd.clearColorFilter();
        tabBtnMessage.clearColorFilter();
        tabBtnProfile.clearColorFilter();

        tabBtnHomeText.setTextColor(getResources().getColor(R.color.text_dark));
        tabBtnDiscoverText.setTextColor(getResources().getColor(R.color.text_dark));
        tabBtnMessageText.setTextColor(getResources().getColor(R.color.text_dark));
        tabBtnProfileText.setTextColor(getResources().getColor(R.color.text_dark));

        switch (index) {
            case HOME:
                tabBtnHome.setColorFilter(getResources().getColor(R.color.theme_color));
                tabBtnHomeText.setTextColor(getResources().getColor(R.color.theme_color));
                break;
            case DISCOVER:
                tabBtnDiscover.setColorFilter(getResources().getColor(R.color.theme_color));
                tabBtnDiscoverText.setTextColor(getResources().getColor(R.color.theme_color));
                break;
            case POSTAD:
                break;
            case MESSAGE:
                tabBtnMessage.setColorFilter(getResources().getColor(R.color.theme_color));
                tabBtnMessageText.setTextColor(getResources().getColor(R.color.theme_color));
                break;
            case PROFILE:
                tabBtnProfile.setColorFilter(getResources().getColor(R.color.theme_color));
                tabBtnProfileText.setTextColor(getResources().getColor(R.color.theme_color));
                break;
        }
    }

    /**
     * Hide this bar with animation.
     */
    public void hide() {
        if (!hiding) {
            // The bar slides down by 55 dp, converted to pixels through UIUtils.dip2px, with an
            // accelerating motion. The flag is set when the animation starts, not when it ends.
            animate().translationY(UIUtils.dip2px(55)).setInterpolator(new AccelerateInterpolator(2));
            hiding = true;
        }
    }

    /**
     * Show this bar with animation.
     */
    public void show() {
        // Only acts after a hide, so calling show on a bar that is already shown does not start a
        // new animation.
        if (hiding) {
            hiding = false;
            clearAnimation();
            // A translation of 0 returns the bar to its laid-out position.
            animate().translationY(0).setInterpolator(new AccelerateInterpolator(2));
        }
    }

    private void updateMessageNo(int unread) {
        // A count of zero hides the bubble. Any other value, negative numbers included, is shown
        // as plain text.
        if (unread == 0)
            tabBtnMessageBubble.setVisibility(GONE);
        else {
            tabBtnMessageBubble.setVisibility(VISIBLE);
            tabBtnMessageBubble.setText(String.valueOf(unread));
        }
    }

    @Subscribe
    public void onBusUnreadMessage(BusUnreadMessageEvent event) {
        // The bus calls this only while the bar is registered, that is, between attach and detach.
        updateMessageNo(event.unread);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach keeps the bus from holding the bar
        // after it leaves the window, and matches each register with one unregister.
        BusManager.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BusManager.getInstance().unregister(this);
    }
}
