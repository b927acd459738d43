/*
 * Builds the settings screen by adding rows to a container from the inflated layout: an about
 * section whose terms, feedback and help rows open pages in a web activity, then a
 * history-clearing row and a sign-in or sign-out row. The fragment registers with the event bus in
 * onCreate and unregisters in onDestroy, so a login event can retitle the sign-in row while the
 * fragment exists. onCreateView creates the request manager that the sign-out dialog later passes
 * to the profile manager. onViewCreated binds the views, builds the rows once and ties the
 * notification switch to a stored flag that is also reported to analytics.
 */
package com.ebay.kijiji.activity.profile;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.WebActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.event.BusLoginEvent;
import com.ebay.kijiji.manager.ad.EBayAdManager;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.manager.search.EBaySuggestionManager;
import com.ebay.kijiji.utils.MemoryUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.utils.handler.DialogResponseHandler;
import com.ebay.kijiji.view.EBayMorePageRowHeader;
import com.ebay.kijiji.view.EBayMorePageRowItem;
import com.squareup.otto.Subscribe;

public class EBayMoreFragment extends Fragment {

    /**
     * Its one value, LOGOUT, is passed as a string tag with the sign-out request.
     */
    private enum RequestTag {
        LOGOUT
    }

    private LinearLayout settingsContainer;
    private CompoundButton notificationSwitch;
    /**
     * Created in onCreateView, before any row exists, and used only when sign-out is confirmed.
     */
    private EBayAPIRequestManager requestManager;
    private TextView versionNumber;
    /**
     * Kept in a field so a successful login event can retitle it after the rows are built.
     */
    private EBayMorePageRowItem loginItem;
    private EBayMorePageRowItem helpRow;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Registering here rather than in onCreateView lets login events arrive before a view
        // exists, which is why onBusLoginEvent checks loginItem for null.
        BusManager.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.requestManager = new EBayAPIRequestManager(this.getActivity());

        View v = inflater.inflate(R.layout.fragment_more, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        notificationSwitch = (Switch) view.findViewById(R.id.PageMore_notificationSwitch);
        versionNumber = (TextView) view.findViewById(R.id.PageMore_versionNumber);
        versionNumber.setText(this.getString(R.string.VersionLabel) + ' ' + this.getString(R.string.VersionNumber));
        settingsContainer = (LinearLayout) view.findViewById(R.id.PageMore_container);

        // Rows are built only after settingsContainer is found, because addRow and addRowHeader
        // insert into it.
        this.refreshList();
        this.setHasOptionsMenu(true);

        // The stored flag is applied before the listener is attached, so restoring it neither
        // saves the value again nor sends a toggle event.
        notificationSwitch.setChecked(MemoryUtils.getBooleanData("NOTIFICATION_ENABLED"));
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                toggleNotification(b);
            }
        });
    }

    /**
     * Each header lands after the ones added before it, and the container's last child stays at
     * the bottom; for example, with children [A, F], adding header H gives [A, H, F].
     */
    public EBayMorePageRowHeader addRowHeader(String title) {
        EBayMorePageRowHeader header = new EBayMorePageRowHeader(this.getActivity());
        header.setTitle(title);
        // Rows go above the last child of the container
        settingsContainer.addView(header, settingsContainer.getChildCount()-1);
        return header;
    }

    /**
     * Uses the same placement as addRowHeader; a null thumbnail leaves the row's default in place.
     */
    public EBayMorePageRowItem addRow(String title, Drawable thumbnail) {
        EBayMorePageRowItem item = new EBayMorePageRowItem(this.getActivity());
        item.setTitle(title);

        if (thumbnail != null) {
            item.setThumbnail(thumbnail);
        }

        settingsContainer.addView(item, settingsContainer.getChildCount()-1);
        return item;
    }

    private void refreshList() {

        // Rows appear in the order of these calls, since each is inserted just above the
        // container's last child.
        this.addRowHeader(getString(R.string.AboutGumtree));

        EBayMorePageRowItem tr = this.addRow(getResources().getString(R.string.TermsAndConditions), null);
        tr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), WebActivity.class);
                intent.putExtra("url", "https://info.classifieds.example/mobile/privacy/index.html");
                intent.putExtra("title",getString(R.string.TermsAndConditions));
                getActivity().startActivity(intent);
            }
        });

        EBayMorePageRowItem fb = this.addRow(getResources().getString(R.string.Feedback), null);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), WebActivity.class);
                // Nickname and email are URI-encoded so characters like '&' or '+' cannot split
                // the query. Signed out, the page is told neither.
                String user = !EBayProfileManager.getInstance().isLogged() ? ""
                        : "username="+Uri.encode(EBayProfileManager.getInstance().getLoggedProfile().getNickname())
                        +"&email="+ Uri.encode(EBayProfileManager.getInstance().getLoggedProfile().getEmail())+"&";
                intent.putExtra("url",
                "https://info.classifieds.example/mobile/feedback/index.html?"
                        +user
                        +"version="+getString(R.string.VersionNumber)
                        +"&platform=Android"
                        +"&appCode=ANDROID");
                getActivity().startActivity(intent);


            }
        });

        helpRow = this.addRow(getResources().getString(R.string.Help), null);
        helpRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), WebActivity.class);
                intent.putExtra("url", "https://help.classifieds.example/");
                getActivity().startActivity(intent);
            }
        });

        // The unread count is read once while the rows are built; nothing in this fragment updates
        // the bubble afterwards.
        if(Apptentive.getUnreadMessageCount() > 0) {
            helpRow.setBubble(Apptentive.getUnreadMessageCount() + "");
        }

        // An empty title gives an untitled header that separates the about rows from the account
        // rows.
        this.addRowHeader("");

        EBayMorePageRowItem ch = this.addRow(getResources().getString(R.string.ClearBrowsingHistory), null);
        ch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing runs only on OK. It removes recent searches, recent browses and the two
                // stored post-ad values, then confirms with a toast and an analytics event.
                UIUtils.showDialog("",
                        getString(R.string.ClearBrowsingHistoryMessage),
                        getString(R.string.OK),
                        getString(R.string.cancel),
                        new DialogResponseHandler() {
                            @Override
                            public void onPositiveAction(Object anObject) {
                                EBaySuggestionManager.getInstance().deleteAllRecentSearches();
                                EBayAdManager.getInstance().deleteAllRecentBrowses();
                                MemoryUtils.removeData("POSTAD_LOCATION");
                                MemoryUtils.removeData("POSTAD_ADDRESS");
                                Toast.makeText(getContext(), getString(R.string.BrowseHistoryRemoved), Toast.LENGTH_SHORT).show();
                                GA.trackEvent("Settings", "ClearHistorySuccess", getActivity());
                            }

                            @Override
                            public void onNegativeAction(Object anObject) {
                                // Nothing to do
                            }
                        }, getContext(), true);
            }
        });
        ch.setActionMode();

        String loginTitle = EBayProfileManager.getInstance().isLogged() ? getResources().getString(R.string.SignOut)+" - "+EBayProfileManager.getInstance().getLoggedProfile().getEmail() : getResources().getString(R.string.SignIn);
        loginItem = this.addRow(loginTitle, null);
        loginItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login state is checked at click time, so the row behaves correctly after a login
                // event even though that event only changes its title.
                if(EBayProfileManager.getInstance().isLogged()) {
                    logout();
                } else {
                    ((EBayActivity)getActivity()).startSignInActivity(null, 0);
                    GA.trackEvent("Login", "LoginBegin", getActivity());
                }
            }
        });
        loginItem.setActionMode();

    }


    /**
     * Shows a confirm dialog. On OK it sends the logout request tagged LOGOUT, shows a toast and
     * finishes the host activity rather than rebuilding the rows.
     */
    private void logout() {

        UIUtils.showDialog("",
                getString(R.string.LogoutMessage),
                getString(R.string.OK),
                getString(R.string.cancel),
                new DialogResponseHandler() {
                    @Override
                    public void onPositiveAction(Object anObject) {
                        EBayProfileManager.getInstance().logout(requestManager, EBayMoreFragment.RequestTag.LOGOUT.toString());
                        Toast.makeText(getContext(), getString(R.string.SignOutMessage), Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                        GA.trackEvent("Settings", "LogoutSuccess", getActivity());
                    }

                    @Override
                    public void onNegativeAction(Object anObject) {
                        // Nothing to do.
                    }
                }, getActivity(), true);
    }


    /**
     * Saves the switch state under NOTIFICATION_ENABLED, the same key that onViewCreated reads,
     * and reports it as YES or NO.
     */
    private void toggleNotification(boolean state) {
        MemoryUtils.saveData("NOTIFICATION_ENABLED", state);
        GA.trackEvent("Settings", "NotificationToggle", state? "YES":"NO", getActivity());
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Empties the menu handed to this fragment; setHasOptionsMenu(true) in onViewCreated is
        // what makes this callback run.
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a screen view on every resume, so each return to this screen is counted again.
        GA.trackScreenView("Settings", this.getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        BusManager.getInstance().unregister(this);
    }

    @Subscribe
    public void onBusLoginEvent(BusLoginEvent event) {

        // Only a successful login retitles the row; a failed one leaves it unchanged. The null
        // check covers events that arrive before onViewCreated.
        if(event.result) {
            if(loginItem != null) {
                loginItem.setTitle(getString(R.string.SignOut)+" - "+EBayProfileManager.getInstance().getLoggedProfile().getEmail());
            }
        }
    }
}
