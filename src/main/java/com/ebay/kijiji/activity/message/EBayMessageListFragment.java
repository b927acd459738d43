/*
 * Shows the signed-in user's conversations as a paged, pull-to-refresh list inside the message
 * drawer, with a delete mode for removing conversations. refresh loads page 0, and the scroll
 * listener asks for later pages of MESSAGES_PER_PAGE. getConversations merges each result into the
 * shared MessageListState by conversation id, and the adapter then redraws from it. A delete takes
 * the conversation out of the list first and keeps its id in mRemovingConversationIds so later
 * merges do not re-add it; only then does it ask the server. The fragment registers with the bus
 * in onResume and unregisters in onPause, so login and unread-count events only trigger refreshes
 * while it is resumed. Network callbacks post their UI work to the activity's UI thread and skip
 * it when the fragment has no activity.
 */
package com.ebay.kijiji.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.search.EBayRecentSearchActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.event.BusLoginEvent;
import com.ebay.kijiji.event.BusUnreadMessageEvent;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.message.EBayMessageManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.message.EBayConversation;
import com.ebay.kijiji.model.message.EBayConversationsList;
import com.ebay.kijiji.model.message.EBayMessage;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.utils.BitmapUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.EBayMessageListItem;
import com.ebay.kijiji.view.EBayPlaceholderView;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class EBayMessageListFragment extends Fragment {

    /**
     * Page size for every conversation request. It also gives the next page index from the loaded
     * count: 80 loaded conversations give page 80 / 40 = 2.
     */
    public static final int MESSAGES_PER_PAGE = 40;
    public static final String KEY_MESSAGE_DETAIL = "KEY_MESSAGE_DETAIL";

    private SwipeRefreshLayout mRefreshLyt;
    private ConversationsAdapter mAdapter;
    /**
     * Ids of conversations the user deleted that the server may still return. The merge in
     * getConversations skips them, and an id is removed only when its delete request fails.
     */
    private ArrayList<String> mRemovingConversationIds;
    // A later page that failed is asked for again only after the user scrolls.
    private int mFailedPage = -1;
    private ImageView mImgDiscard;
    private ImageView mImgRefresh;
    private TextView mClose;
    private RelativeLayout mNoRecordLty;
    /**
     * Created in onCreate and passed with every request; onDestroy cancels all its pending
     * requests.
     */
    private EBayAPIRequestManager requestManager;
    /**
     * Created on the first getConversations call and added once as the list footer. Later calls
     * only change its visibility.
     */
    private ProgressBar footerLoadingBar;
    private TextView mHeaderText;
    /**
     * Delete Mode
     */
    private boolean mDeleteMode = false;

    /**
     * The list view to show messages
     */
    private ObservableListView conversationsView;

    /**
     * State object of message list fragment
     */
    private MessageListState mState;

    /**
     * Blocks scroll-triggered page loads while a later page is being fetched. Both response
     * callbacks clear it.
     */
    private boolean mIsLoading;
    /**
     * Set when opening a conversation lowers the local unread counts. The next refresh then forces
     * a server update and clears the flag.
     */
    private boolean needToRefresh = false;
    /**
     * Last unread count received from the bus. It starts at 0, so the first event with a non-zero
     * count triggers a refresh.
     */
    private int mUnRead;
    private MenuItem refreshItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // Init request manager
        requestManager = new EBayAPIRequestManager(this.getActivity());
    }

    /**
     * Tag prefixes for requests. Fetch tags get a random suffix, so each fetch has its own tag,
     * while delete tags get the conversation id.
     */
    private enum RequestTag {
        GETCONVERSATION,
        DELETECONVERSATION
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_message_list, container, false);
        mRefreshLyt = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_messagelist_listContainer);
        conversationsView = (ObservableListView) rootView.findViewById(R.id.fragment_messagelist_listView);
        mNoRecordLty = (RelativeLayout) rootView.findViewById(R.id.fragment_messagelist_noRecord);

        // Rebuilt here because the placeholder text and button depend on whether the user is
        // logged in when the view is created.
        mNoRecordLty.removeAllViews();
        mNoRecordLty.addView(getHeaderView());

        mImgDiscard = (ImageView) rootView.findViewById(R.id.button_discard);
        mImgRefresh = (ImageView) rootView.findViewById(R.id.button_refresh);
        mClose = (TextView) rootView.findViewById(R.id.button_close);
        mHeaderText = (TextView) rootView.findViewById(R.id.fragment_messagelist_headerText);

        mAdapter = new ConversationsAdapter();
        mRemovingConversationIds = new ArrayList<>();
        conversationsView.setAdapter(mAdapter);
        // Set list view listener for item click
        conversationsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> p, View v, int position, long id) {
                // Guards clicks before the first load and clicks on the footer spinner, whose
                // position equals the list size.
                if (mState.conversationList == null || position >= mState.conversationList.size()) {
                    return;
                }
                // Opening an unread conversation lowers its unread count by one (3 becomes 2) and
                // lowers the manager's unread conversation count by one. needToRefresh makes the
                // next refresh fetch fresh counts from the server.
                if (mState.conversationList.get(position).getNumUnreadMsg() > 0) {
                    mState.conversationList.get(position).setNumUnreadMsg(mState.conversationList.get(position).getNumUnreadMsg() - 1);
                    EBayMessageManager.getInstance().setUnreadConversationCount(EBayMessageManager.getInstance().getUnreadConversationCount() - 1);
                    needToRefresh = true;
                    mAdapter.notifyDataSetChanged();
                }

                loadMessage(mState.conversationList.get(position));
            }
        });

        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves delete mode before closing the drawer, so the list shows normal items
                // when the drawer opens again.
                if (mDeleteMode) {
                    switchDeleteMode();
                }

                ((EBayActivity) getActivity()).closeMessageDrawer();
            }
        });

        mRefreshLyt.setColorSchemeColors(getResources().getColor(R.color.theme_color));
        mRefreshLyt.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(false, true);
            }
        });

        conversationsView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public int currentFirstVisibleItem;
            public int currentVisibleItemCount;
            public int currentScrollState;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;

                // Paging rule: with 80 conversations loaded and currentPage 1, nextPage is 2. It
                // is requested only if it is past currentPage, is not the page that last failed,
                // and fewer than totalConversationCount conversations are loaded. A logged-out
                // user gets a refresh instead, which shows the placeholder.
                if (!mIsLoading && mState != null && mState.conversationList != null) {
                    int nextPage = mState.conversationList.size() / MESSAGES_PER_PAGE;
                    if (nextPage > mState.currentPage && nextPage != mFailedPage
                            && mState.conversationList.size() < mState.totalConversationCount) {
                        if (EBayProfileManager.getInstance().isLogged()) {
                            getConversations(nextPage, MESSAGES_PER_PAGE, true);
                            // Set after the request is issued. Later onScroll calls skip loading
                            // until a callback clears it.
                            mIsLoading = true;
                        } else {
                            refresh(false, true);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                // A new touch scroll clears the failed page, so the next onScroll can ask for it
                // again.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    mFailedPage = -1;
                }
                this.isScrollCompleted();
            }

            private void isScrollCompleted() {
                if (this.currentVisibleItemCount > 0 && this.currentScrollState == SCROLL_STATE_IDLE) {
                }
            }
        });

        mImgDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchDeleteMode();
                GA.trackEvent("MessageCenter", "MessageDeleteBegin", getActivity());
            }
        });

        mImgRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh(false, true);
            }
        });

        // If the state has not set, then the fragment may be newly created. So create the state.
        if (mState == null) {
            mState = new MessageListState();
        } else if (mState.conversationList != null) {
            // The state survived while the view was recreated, so the adapter redraws the list it
            // already holds.
            mAdapter.notifyDataSetChanged();
        }

        // Starts the spinner here because the refresh from onResume does not turn it on; the
        // response callbacks turn it off.
        toggleRefreshUI(true);

        // In the NO_TOOLBAR style, the result text layout is collapsed to zero size.
        if (((EBayActivity) getActivity()).getStyle() == EBayActivity.Style.NO_TOOLBAR) {
            RelativeLayout textLayout = (RelativeLayout) rootView.findViewById(R.id.fragment_messagelist_resultTextLayout);
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(0, 0);
            textLayout.setLayoutParams(layoutParams);
        }

        return rootView;
    }

    /**
     * Shows the list with a footer spinner and requests one page of conversations. On success the
     * page is merged into mState; on a failed first page the empty placeholder is shown.
     */
    private void getConversations(final int page, int size, boolean forceUpdate) {
        // Shows the list and hides the placeholder while loading, so the footer spinner is
        // visible.
        this.mNoRecordLty.setVisibility(View.GONE);
        this.conversationsView.setVisibility(View.VISIBLE);
        if (footerLoadingBar == null) {
            footerLoadingBar = new ProgressBar(getContext());
            footerLoadingBar.setPadding(10, 10, 10, 10);
            conversationsView.addFooterView(footerLoadingBar);
        } else {
            footerLoadingBar.setVisibility(View.VISIBLE);
        }
        EBayMessageManager.getInstance().getConversations(page, size, forceUpdate, new ObjectResponseHandler<EBayConversationsList>() {
            @Override
            public void onSuccess(final EBayConversationsList result) {
                mIsLoading = false;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // currentPage follows the last page that loaded, even on a page 0
                            // reload, so scroll paging starts again from there.
                            mState.currentPage = page;
                            // A page 0 response replaces the whole list; later pages are merged
                            // into it.
                            if (page == 0 && mState.conversationList != null) {
                                mState.conversationList.clear();
                            }
                            if (mState.conversationList == null) {
                                mState.conversationList = result.getConversationList();
                            } else {
                                // Merge by id: a conversation already in the list is replaced in
                                // place, and a new one is appended. Existing A, B plus result B',
                                // C gives A, B', C.
                                for (EBayConversation conversation : result.getConversationList()) {
                                    boolean replace = false;
                                    for (ListIterator<EBayConversation> iterator = mState.conversationList.listIterator(); iterator.hasNext(); ) {
                                        EBayConversation value = iterator.next();
                                        if (!value.getId().equals(conversation.getId())) {
                                            continue;
                                        }
                                        iterator.set(conversation);
                                        replace = true;
                                        break;
                                    }
                                    // Ids in mRemovingConversationIds were removed locally by the
                                    // user. They are not added back even if the server still
                                    // returns them before the delete takes effect. These ids are
                                    // cleared only when the delete fails.
                                    if (!replace && !mRemovingConversationIds.contains(conversation.getId())) {
                                        mState.conversationList.add(conversation);
                                    }
                                }
                            }
                            mState.totalConversationCount = result.getTotalConversationCount();

                            // An empty list after the merge shows the placeholder and hides the
                            // discard button.
                            if (mState.conversationList.size() == 0) {
                                mNoRecordLty.setVisibility(View.VISIBLE);
                                mImgDiscard.setVisibility(View.GONE);
                            } else {
                                mImgDiscard.setVisibility(View.VISIBLE);
                            }

                            // The unread conversation count comes from the server, replacing any
                            // local decrements made on click.
                            EBayMessageManager.getInstance().setUnreadConversationCount(result.getTotalUnreadConversations());
                            mAdapter.notifyDataSetChanged();
                            toggleRefreshUI(false);
                            // The footer spinner is hidden after each response.
                            footerLoadingBar.setVisibility(View.GONE);

                            // The screen view is tracked only when a later page loads.
                            if (page > 0) {
                                GA.trackScreenView("MessageCenter", getActivity());
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(EBayResponseException ex) {
                mIsLoading = false;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            footerLoadingBar.setVisibility(View.GONE);

                            // A failed first page leaves nothing to show, so the list is replaced
                            // by the placeholder. A failed later page is remembered, so onScroll
                            // does not ask for it again until the next touch scroll.
                            if (page == 0) {
                                mNoRecordLty.setVisibility(View.VISIBLE);
                                mImgDiscard.setVisibility(View.GONE);
                                conversationsView.setVisibility(View.GONE);
                            } else {
                                mFailedPage = page;
                            }
                            toggleRefreshUI(false);
                        }
                    });
                }
            }
        }, this.requestManager, RequestTag.GETCONVERSATION.toString() + Math.random());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister bus object.
        BusManager.getInstance().unregister(this);

        // The action-bar spinner is stopped here because a response arriving after the pause may
        // not be able to stop it.
        stopAnimateRefreshIconOnActionbar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register bus object
        BusManager.getInstance().register(this);
        // Every resume reloads page 0 without starting the spinner. It forces a server update only
        // if needToRefresh is set.
        refresh(true, false);
    }

    /**
     * To switch delete mode of conversation list.
     * <p/>
     * Toggles the delete mode, redraws the message items so they follow the new mode and
     * updates the discard button icon.
     */
    private void switchDeleteMode() {
        mDeleteMode = !mDeleteMode;
        mAdapter.notifyDataSetChanged();
        // The icon shows whether delete mode is on; each list item gets the mode on its next bind.
        mImgDiscard.setImageDrawable(getResources().getDrawable(mDeleteMode ? R.drawable.ic_discard_on : R.drawable.ic_discard));
    }

    /**
     * Delete a conversation.
     *
     * @param conversation the converstaion which should be deleted.
     */
    private void deleteMessage(final EBayConversation conversation) {

        // The list no longer holds the conversation when this is called. On success the current
        // page is reloaded with a forced update, and the id stays in mRemovingConversationIds, so
        // a stale server copy is still skipped.
        EBayMessageManager.getInstance().removeConversation(conversation.getId(), new ObjectResponseHandler() {
            @Override
            public void onSuccess(Object result) {
                // UI thread
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                            getConversations(mState.currentPage, MESSAGES_PER_PAGE, true);
                        }
                    });
                }
                GA.trackEvent("MessageCenter", "MessageDeleteSuccess", getActivity());
            }

            @Override
            public void onFailure(EBayResponseException ex) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the id is dropped from the removing set and page 0 is
                            // reloaded with a forced update, so the conversation can appear again.
                            mRemovingConversationIds.remove(conversation.getId());
                            refresh(true, true);
                        }
                    });
                }
            }
        }, this.requestManager, RequestTag.DELETECONVERSATION.toString() + conversation.getId());

        // Logged right after the request is sent, whatever its outcome.
        GA.trackEvent("MessageCenter", "MessageDeleteAttempt", getActivity());
    }

    /**
     * isEntered true skips starting the spinner, as on resume. The request forces an update when
     * forceRefresh or needToRefresh is set. When logged out, no request is made: the placeholder
     * is shown and the list is hidden.
     */
    public void refresh(boolean isEntered, boolean forceRefresh) {
        if (!isEntered) {
            toggleRefreshUI(true);
        }

        // The placeholder is rebuilt because its text and button depend on the current login
        // state.
        if (this.mNoRecordLty != null) {
            this.mNoRecordLty.removeAllViews();
            this.mNoRecordLty.addView(getHeaderView());
        }

        if (EBayProfileManager.getInstance().isLogged()) {
            getConversations(0, MESSAGES_PER_PAGE, forceRefresh || needToRefresh);
            if (needToRefresh) {
                needToRefresh = false;
            }
        } else {
            mNoRecordLty.setVisibility(View.VISIBLE);
            mImgDiscard.setVisibility(View.GONE);
            conversationsView.setVisibility(View.GONE);

            toggleRefreshUI(false);
        }
    }

    /**
     * Keeps the action-bar icon and the pull-to-refresh indicator in step.
     */
    private void toggleRefreshUI(boolean refresh) {
        if (refresh) {
            animateRefreshIconOnActionbar();
        } else {
            stopAnimateRefreshIconOnActionbar();
        }
        mRefreshLyt.setRefreshing(refresh);
    }

    /**
     * Load message detail for conversation.
     *
     * @param conversation - conversation
     */
    private void loadMessage(EBayConversation conversation) {
        // Opens the detail screen with the conversation as the "CONVERSATION" extra, only when a
        // conversation is given and the list is not empty.
        if (conversation != null
                && mState.conversationList != null
                && mState.conversationList.size() > 0) {
            Intent intent = new Intent(getContext(), MessageDetailActivity.class);
            intent.putExtra("CONVERSATION", conversation);
            startActivity(intent);
        }
    }

    /**
     * Binds rows straight from mState.conversationList. Item clicks use the row position to index
     * into that list.
     */
    private class ConversationsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return (mState != null && mState.conversationList != null) ? mState.conversationList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final EBayMessageListItem view;
            if (convertView == null) {
                view = new EBayMessageListItem(getActivity());
            } else {
                view = (EBayMessageListItem) convertView;
            }

            if (mState.conversationList.size() <= position) {
                return null;
            }

            // The row shows the date, sender and content of the first message in the
            // conversation's message list.
            List<EBayMessage> messageList = mState.conversationList.get(position).getMessageList();
            if (messageList != null && messageList.size() > 0) {
                view.setMessageDate(messageList.get(0).getPostDatetime());
                view.setMessage(messageList.get(0).getSenderName(), messageList.get(0).getMsgContent());
            }

            // With more than two images the third one (index 2) is the thumbnail; otherwise the
            // first one is. With 3 images, index 2 is loaded; with 2 images, index 0.
            if (mState.conversationList.get(position).getImageList() != null && mState.conversationList.get(position).getImageList().size() > 0) {
                if (mState.conversationList.get(position).getImageList().size() > 2) {
                    UIUtils.loadImageViewFromInternet(view.getThumbnail(), (String) mState.conversationList.get(position).getImageList().get(2), R.drawable.placeholder);
                } else {
                    UIUtils.loadImageViewFromInternet(view.getThumbnail(), (String) mState.conversationList.get(position).getImageList().get(0), R.drawable.placeholder);
                }
            } else {
                // With no images, the placeholder is decoded at 70dp square, which is 140x140 px
                // at density 2.0. Once the thumbnail has been laid out, its measured size is used
                // instead.
                int widthInPx = (int) (70 * getResources().getDisplayMetrics().density);
                int heightInPx = widthInPx;
                if (view.getThumbnail().getHeight() > 0) {
                    heightInPx = view.getThumbnail().getHeight();
                    widthInPx = view.getThumbnail().getWidth();
                }
                view.getThumbnail().setImageBitmap(BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.placeholder, widthInPx, heightInPx));
            }
            view.setTitle(mState.conversationList.get(position).getSubject());
            view.setDeleteMode(mDeleteMode);
            view.setConversation(mState.conversationList.get(position));
            // A fresh listener is set on each bind, because views are reused. The loop finds the
            // same object by identity and records its id before removing it. It stops right after
            // the removal, so the iterator is not advanced past the change.
            view.setMessageListItemListener(new EBayMessageListItem.MessageListItemListener() {
                @Override
                public void OnConversationDeleted(EBayConversation conversation) {
                    for (EBayConversation removedConversaton : mState.conversationList) {
                        if (removedConversaton != conversation) {
                            continue;
                        }
                        mRemovingConversationIds.add(removedConversaton.getId());
                        mState.conversationList.remove(removedConversaton);
                        mAdapter.notifyDataSetChanged();
                        deleteMessage(removedConversaton);
                        break;
                    }
                }
            });
            // Unread badge for the conversation's current unread message count, which click
            // handling may have lowered locally.
            view.showUnReadView(mState.conversationList.get(position).getNumUnreadMsg());
            return view;
        }
    }

    /**
     * Message list state object
     */
    public class MessageListState {
        public List<EBayConversation> conversationList;
        public int totalConversationCount;
        public int currentPage;
    }

    /**
     * Animate refresh icon on action bar
     */
    private void animateRefreshIconOnActionbar() {
        // The loading layout replaces the refresh item's action view while a load runs.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_loading);
        }
    }

    /**
     * Stop animate refresh icon on action bar
     */
    private void stopAnimateRefreshIconOnActionbar() {
        // Clears only when both the item and its action view exist.
        if (refreshItem != null && refreshItem.getActionView() != null) {
            refreshItem.getActionView().clearAnimation();
            refreshItem.setActionView(null);
        }
    }

    /**
     * Placeholder for an empty list or a logged-out user. When logged in, its button closes the
     * drawer and opens recent searches through the login check; otherwise it opens sign-in.
     */
    public EBayPlaceholderView getHeaderView() {
        EBayPlaceholderView headerView = new EBayPlaceholderView(getActivity());
        headerView.setPlaceholderImage(R.drawable.zero_msg);
        if (EBayProfileManager.getInstance().isLogged()) {
            headerView.setPlaceholderDescription(getString(R.string.ZeroMessageDescription));
            headerView.setPlaceholderButtonTitle(getString(R.string.ZeroMessageButton));
        } else {
            headerView.setPlaceholderDescription(getString(R.string.ZeroMessageDescription2));
            headerView.setPlaceholderButtonTitle(getString(R.string.ZeroMessageButton2));
        }
        headerView.setPlaceholderButtonAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    if (EBayProfileManager.getInstance().isLogged()) {
                        ((EBayActivity) getActivity()).closeMessageDrawer();

                        Intent intent = new Intent(getActivity(), EBayRecentSearchActivity.class);
                        ((EBayActivity) getActivity()).startActivityWithLoginCheck(intent);
                    } else {
                        ((EBayActivity) getActivity()).startSignInActivity();
                    }
                }
            }
        });

        return headerView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels pending requests, so no callbacks reach the destroyed fragment through this
        // manager.
        requestManager.removeAllRequest();
    }

    @Subscribe
    public void onBusLoginEvent(BusLoginEvent event) {
        // A login event reloads with the spinner and a forced update, so the list and the
        // placeholder match the new login state.
        refresh(false, true);
    }

    @Subscribe
    public void onBusUnreadMessage(BusUnreadMessageEvent event) {
        // Reloads only when the unread count differs from the last one seen, then stores the new
        // count.
        if (event.unread != mUnRead ) {
            refresh(true,true);
            mUnRead = event.unread;
        }

    }
}
