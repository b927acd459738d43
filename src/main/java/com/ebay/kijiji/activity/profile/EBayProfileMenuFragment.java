/*
 * Builds a navigation drawer menu: a cover image, round profile picture and nickname for the
 * signed-in user, followed by rows for sign-in or sign-out, home, discover, post ad, search,
 * profile, messages and settings. refreshList rebuilds everything after the container's first
 * child. It runs when the view is created, on each resume, after a confirmed logout and on every
 * login event, so the rows follow the current login state. Bus events and an Apptentive listener
 * put unread counts into bubbles on the messages and settings rows. A profile-picture event stores
 * local image paths that the next rebuild shows instead of the profile's own URLs.
 */
package com.ebay.kijiji.activity.profile;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.apptentive.android.sdk.module.messagecenter.UnreadMessagesListener;
import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.discover.EBayDiscoverActivity;
import com.ebay.kijiji.activity.home.HomePageActivity;
import com.ebay.kijiji.activity.postad.PostAdActivity;
import com.ebay.kijiji.activity.search.EBayRecentSearchActivity;
import com.ebay.kijiji.event.BusLoginEvent;
import com.ebay.kijiji.event.BusProfilePicUpdatedEvent;
import com.ebay.kijiji.event.BusUnreadMessageEvent;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.utils.handler.DialogResponseHandler;
import com.ebay.kijiji.view.EBayMorePageRowHeader;
import com.ebay.kijiji.view.EBayMorePageRowItem;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class EBayProfileMenuFragment extends Fragment {

    /**
     * Its one value, LOGOUT, is passed as a string tag with the logout request.
     */
    private enum RequestTag {
        LOGOUT
    }

    private LinearLayout settingsContainer;
    /**
     * Created in onCreateView and used only by the confirmed logout.
     */
    private EBayAPIRequestManager requestManager;
    private TextView versionNumber;
    /**
     * The messages row is replaced on every rebuild; onBusUnreadMessage sets its bubble.
     */
    private EBayMorePageRowItem messageRow;
    /**
     * Also replaced on every rebuild, so mListener always writes to the current settings row.
     */
    private EBayMorePageRowItem settingRow;

    private ImageView coverPic;
    private CircleImageView profileImage;
    private TextView profileName;

    /**
     * Holds paths from the last profile-picture event. A value not starting with "http" is loaded
     * as a local file; otherwise the profile's stored URL is used. Logout clears both.
     */
    private String tempProfilePic;
    private String tempCoverPic;

    /**
     * Created and registered with Apptentive in onCreateView.
     */
    private UnreadMessagesListener mListener;
    private CompoundButton notificationSwitch;

    /**
     * The last count from mListener; it stays 0 until the first callback.
     */
    int unread = 0;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Bus registration spans onCreate to onDestroy, so events can arrive while no view exists.
        BusManager.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Writes the count as text, including "0" when the count drops, and only when a settings
        // row already exists.
        mListener = new UnreadMessagesListener() {
            @Override
            public void onUnreadMessageCountChanged(int count) {
                unread = count;
                if(settingRow != null) {
                    settingRow.setBubble(unread + "");
                }
            }
        };

        // A new listener is registered every time a view is created.
        Apptentive.addUnreadMessagesListener(mListener);
        this.requestManager = new EBayAPIRequestManager(this.getActivity());

        View v = inflater.inflate(R.layout.fragment_profile_menu, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        settingsContainer = (LinearLayout) view.findViewById(R.id.fragment_profile_menu_container);

        coverPic = (ImageView) view.findViewById(R.id.fragment_profile_menu_cover);
        profileImage = (CircleImageView) view.findViewById(R.id.fragment_profile_menu_profile);
        profileName = (TextView) view.findViewById(R.id.fragment_profile_menu_name);

        // The cover reacts only when signed in: it closes the drawers and opens the profile
        // through the login-checked start.
        coverPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(EBayProfileManager.getInstance().isLogged()) {
                    ((EBayActivity)getActivity()).closeDrawers();
                    Intent profileIntent = new Intent(getContext(), ProfileActivity.class);
                    if(getActivity() != null) {
                        profileIntent.putExtra("FROM_HOME_ACTIVITIY", true);
                    }
                    ((EBayActivity)getContext()).startActivityWithLoginCheck(profileIntent);
                }
            }
        });

        // The first build happens here, once the header views are found; onResume then rebuilds
        // again.
        this.refreshList();
        this.setHasOptionsMenu(true);

    }

    public EBayMorePageRowHeader addRowHeader(String title) {
        EBayMorePageRowHeader header = new EBayMorePageRowHeader(this.getActivity());
        header.setTitle(title);
        // Rows are appended at the end, so the first child stays on top and refreshList can keep
        // it.
        settingsContainer.addView(header);
        return header;
    }

    public EBayMorePageRowItem addRow(String title, Drawable thumbnail) {
        EBayMorePageRowItem item = new EBayMorePageRowItem(this.getActivity());
        item.setTitle(title);

        if (thumbnail != null) {
            item.setThumbnail(thumbnail);
        }

        settingsContainer.addView(item);
        return item;
    }

    private void refreshList() {

        // Keep the first child, rebuild all rows after it
        if(settingsContainer != null && settingsContainer.getChildCount()>0) {
            // For example, children [header, r1, r2] give removeViews(1, 2), which leaves only the
            // header, so the rows added below don't duplicate the last build's rows.
            settingsContainer.removeViews(1, settingsContainer.getChildCount()-1);
        }

        String coverPath = null;
        // A local path from the last picture event wins. Otherwise the signed-in profile's cover
        // URL is used; signed out, a null path is passed along with the other-cover drawable.
        if(tempCoverPic != null && !tempCoverPic.startsWith("http")) {
            Picasso.with(getContext()).load(new File(tempCoverPic)).error(R.drawable.profile_cover_bg).into(coverPic);
        } else {
            if(EBayProfileManager.getInstance().isLogged()) {
                coverPath = EBayProfileManager.getInstance().getLoggedProfile().getCoverImage();
            }
            UIUtils.loadImageViewFromInternet(coverPic, coverPath, com.ebay.kijiji.R.drawable.profile_other_cover);
        }

        // Signed out, the header shows an empty name and the profile picture is hidden.
        if(EBayProfileManager.getInstance().isLogged()) {
            String profilePath = null;
            if(tempProfilePic != null && !tempProfilePic.startsWith("http")) {
                Picasso.with(getContext()).load(new File(tempProfilePic)).error(R.drawable.user_placeholder).into(profileImage);
            } else {

                if(EBayProfileManager.getInstance().getLoggedProfile() != null)
                {
                    profilePath = EBayProfileManager.getInstance().getLoggedProfile().getUserImagePic();
                }
                UIUtils.loadImageViewFromInternet(profileImage, profilePath, R.drawable.user_placeholder);
            }

            profileName.setText(EBayProfileManager.getInstance().getLoggedProfile().getNickname());
            profileImage.setVisibility(View.VISIBLE);
        } else {
            profileName.setText("");
            profileImage.setVisibility(View.GONE);
        }

        // The title is fixed at build time, while the click handler checks login state again when
        // tapped.
        String loginTitle = EBayProfileManager.getInstance().isLogged() ? getResources().getString(R.string.SignOut) : getResources().getString(R.string.SignIn);
        EBayMorePageRowItem loginItem = this.addRow(loginTitle, getResources().getDrawable(R.drawable.menu_signin));
        loginItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(EBayProfileManager.getInstance().isLogged()) {
                    logout();
                } else {
                    ((EBayActivity) getActivity()).closeDrawers();
                    ((EBayActivity) getActivity()).startSignInActivity(null,300);
                }
            }
        });
        loginItem.setActionMode();

        EBayMorePageRowItem homeItem = this.addRow(getResources().getString(R.string.Home), getResources().getDrawable(R.drawable.menu_home));
        homeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EBayActivity)getActivity()).closeDrawers();
                // Does nothing when the host already is the home activity. Otherwise CLEAR_TOP
                // returns to an existing home instance by finishing the activities above it.
                if(getActivity() != null && !(getActivity() instanceof HomePageActivity)) {
                    Intent intent = new Intent(getActivity(), HomePageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });

        EBayMorePageRowItem discoverItem = this.addRow(getResources().getString(R.string.Discover), getResources().getDrawable(R.drawable.menu_discover));
        discoverItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EBayActivity)getActivity()).closeDrawers();
                getContext().startActivity(new Intent(getContext(), EBayDiscoverActivity.class));
            }
        });

        EBayMorePageRowItem postADItem = this.addRow(getResources().getString(R.string.PostAd), getResources().getDrawable(R.drawable.menu_postad));
        postADItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EBayActivity)getContext()).startActivityWithLoginCheck(new Intent(getContext(), PostAdActivity.class));
            }
        });

        EBayMorePageRowItem lookForItem = this.addRow(getResources().getString(R.string.Search), getResources().getDrawable(R.drawable.menu_search));
        lookForItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), EBayRecentSearchActivity.class));
            }
        });


        EBayMorePageRowItem myProfileItem = this.addRow(getResources().getString(R.string.MyProfile), getResources().getDrawable(R.drawable.menu_profile));
        myProfileItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EBayActivity)getActivity()).closeDrawers();
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                // USER_ID and tab 0 are added only when a profile is loaded. The intent goes to
                // startSignInActivity with 300, the same value the sign-in row passes.
                if (EBayProfileManager.getInstance().getLoggedProfile() != null) {
                    intent.putExtra("USER_ID", EBayProfileManager.getInstance().getLoggedProfile().getId());
                    intent.putExtra("TABPOSITION", 0);
                }
                if (getActivity() != null) {
                    intent.putExtra("FROM_HOME_ACTIVITIY", true);
                }
                ((EBayActivity)getActivity()).startSignInActivity(intent,300);
            }
        });

        messageRow = this.addRow(getResources().getString(R.string.MyMessages), getResources().getDrawable(R.drawable.menu_msg));
        messageRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the host's message drawer when it has one. Otherwise it returns to home
                // with OPEN_MESSAGES set, clearing the activities above it.
                EBayActivity activity = (EBayActivity) getContext();
                if(activity instanceof  EBayActivity && activity.hasMessageDrawer()) {
                    activity.openMessageDrawer();
                } else {
                    Intent intent = new Intent(activity, HomePageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_MESSAGES", true);
                    startActivity(intent);
                }
            }
        });

        settingRow = this.addRow(getResources().getString(R.string.Settings), getResources().getDrawable(R.drawable.menu_settings));
        settingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EBayActivity)getActivity()).closeDrawers();
                getContext().startActivity(new Intent(getContext(), MoreActivity.class));
            }
        });
        // The count is read once per build; later changes arrive through mListener.
        Log.d("getUnreadMessageCount: " + Apptentive.getUnreadMessageCount());
        if(Apptentive.getUnreadMessageCount() > 0) {
            settingRow.setBubble(Apptentive.getUnreadMessageCount() + "");
        }



    }


    /**
     * On OK it sends the logout request, rebuilds the menu for the signed-out state, closes the
     * drawers, drops the stored local picture paths and shows a toast. The host activity stays
     * open.
     */
    private void logout() {

        UIUtils.showDialog("",
                getString(R.string.LogoutMessage),
                getString(R.string.OK),
                getString(R.string.cancel),
                new DialogResponseHandler() {
                    @Override
                    public void onPositiveAction(Object anObject) {
                        EBayProfileManager.getInstance().logout(requestManager, EBayProfileMenuFragment.RequestTag.LOGOUT.toString());
                        refreshList();
                        ((EBayActivity)getActivity()).closeDrawers();
                        tempCoverPic = null;
                        tempProfilePic = null;
                        Toast.makeText(getActivity(), getActivity().getString(R.string.SignOutMessage), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNegativeAction(Object anObject) {
                        // Nothing to do.
                    }
                }, getActivity(), true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Empties the menu handed to this fragment; setHasOptionsMenu(true) makes this callback
        // run.
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on each resume picks up login changes and picture paths stored while another
        // screen was shown.
        this.refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregisters before the superclass call, pairing with the registration in onCreate.
        BusManager.getInstance().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onBusUnreadMessage(BusUnreadMessageEvent event) {

        // A positive count shows on the messages row; zero or less clears the bubble by passing
        // null.
        if(event.unread > 0 && messageRow != null) {
            messageRow.setBubble(String.valueOf(event.unread));
        } else {
            if(messageRow != null) {
                messageRow.setBubble(null);
            }
        }
    }

    @Subscribe
    public void onBusLoginEvent(BusLoginEvent event) {
        // Rebuilds on every login event, whether or not the login succeeded.
        refreshList();
    }

    @Subscribe
    public void onBusProfilePicUpdatedEvent(BusProfilePicUpdatedEvent event) {

        // A null or empty path leaves the stored value unchanged. Nothing is redrawn here; the new
        // paths appear at the next refreshList, for example on resume.
        if(event.profilePic != null && !event.profilePic.isEmpty()) {
            tempProfilePic = event.profilePic;
        }

        if(event.coverPic != null && !event.coverPic.isEmpty()) {
            tempCoverPic = event.coverPic;
        }
    }

}
