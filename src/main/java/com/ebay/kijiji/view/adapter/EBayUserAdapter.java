/*
 * Feeds a RecyclerView, laid out as a grid or a list, with user profiles plus optional extra rows:
 * a header that takes the header view type only while the list is empty (a loading spinner or a
 * supplied view), a result-count row at position 0, and a trailing footer. getItemCount,
 * getItemViewType and the grid span lookup all derive the row layout from the same flags
 * (mIsHeaderSet, mIsFooterSet, enableResultNumberLty) and the list size. onBindViewHolder
 * subtracts the result row to turn an adapter position into a list index. Cell height is compared
 * with the RecyclerView height to decide whether a blank filler footer is needed so a short list
 * still fills the view. Each content row loads an avatar and up to six thumbnails with Picasso,
 * sets follow state against the logged-in profile and a followed-profile list, and reports clicks
 * to the listener by list index.
 */
package com.ebay.kijiji.view.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.profile.EBayFollowProfileFragment;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.profile.EBayProfile;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.viewHolder.EBayProfileListViewHolder;
import com.ebay.kijiji.view.viewHolder.EBayRecycleViewHolder;
import com.ebay.kijiji.view.viewHolder.EBayResultViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;

public class EBayUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shown in the result-count row, and bound exactly as set, including null.
     */
    private String mTotalResultNumerText;
    private EBayProfileAdapterViewListener mEBayAdAdapterViewListener;
    /**
     * Must be assigned before layoutManagerSettings runs, because only GridView installs a span
     * lookup.
     */
    private RecycleType mRecycleType;
    /**
     * Chooses the cell-height argument: 6 when own products are shown, otherwise -1.
     */
    private boolean mIsDisplayOwnProduct;
    /**
     * Kept by reference: setUsers appends to this same list, so the caller's list grows with it.
     */
    private ArrayList<EBayProfile> mUserList;
    private int mItemLayout;
    /**
     * Each flag that is set adds one row to getItemCount.
     */
    private boolean mIsHeaderSet, mIsFooterSet;
    /**
     * These views are moved into whichever holder is created for them; mFooterView also caches the
     * default footer once it is built.
     */
    private View mHeaderView, mFooterView;
    private EBayAPIRequestManager mAPIRequestManager;

    /**
     * Starts true, so the first header holder shows a spinner until setUsers, setLoading(false) or
     * setEmptyView clears it.
     */
    private boolean mLoadingInFullView = true;
    /**
     * Adds the result-count row only while at least one user is listed.
     */
    private boolean enableResultNumberLty;
    /**
     * Zero means not yet measured; the loading view and the filler math both read it.
     */
    private int mRecycleViewHeight = 0;
    /**
     * Stays zero until setCellHeight; it is the per-row height used to work out the filler footer.
     */
    private int mCellHeight = 0;
    /**
     * Profiles matched by id to decide follow state; null counts as an empty list.
     */
    private ArrayList<EBayProfile> followerProfile;
    private String mTrackingView;
    /**
     * Compared with EBayFollowProfileFragment.Type ordinals; the default -1 matches none of them,
     * so binding takes the "other list types" branch.
     */
    private int mType = -1;

    public enum RecycleType {
        GridView,
        ListView
    }


    /**
     * The ordinals are the int view types, so reordering the constants changes the ints handed to
     * the RecyclerView.
     */
    private enum ViewType {
        HeaderView,
        ResultNumberView,
        ContentView,
        FooterView
    }

    public EBayUserAdapter(ArrayList<EBayProfile> itemList, int layout,
                           boolean isDisplayOwnProduct,
                           boolean headerSet, boolean footerSet, View header, View footer,
                           RecycleType type, RecyclerView.LayoutManager layoutManager, int profileType,
                           EBayAPIRequestManager apiRequest,
                           EBayProfileAdapterViewListener listener) {
        this.mItemLayout = layout;
        this.mUserList = itemList;
        this.mIsHeaderSet = headerSet;
        this.mIsFooterSet = footerSet;
        this.mHeaderView = header;
        this.mFooterView = footer;
        this.mAPIRequestManager = apiRequest;
        this.mIsDisplayOwnProduct = isDisplayOwnProduct;
        this.mType = profileType;
        this.mEBayAdAdapterViewListener = listener;

        // setCellHeight reads mIsDisplayOwnProduct, and layoutManagerSettings reads mRecycleType,
        // so these calls must follow the assignments above and keep this order.
        setCellHeight();
        setRecycleType(type);
        layoutManagerSettings(layoutManager);
    }


    /**
     * Convenience form with no header or footer views, both flags false and own products hidden.
     */
    public EBayUserAdapter(ArrayList<EBayProfile> itemList, int layout, RecycleType type, RecyclerView.LayoutManager layoutManager, int profileType, EBayAPIRequestManager apiRequest, EBayProfileAdapterViewListener listener) {
        this(itemList, layout, false, false, false, null, null, type, layoutManager, profileType, apiRequest, listener);
    }

    public boolean isFooterSet() {
        return mIsFooterSet;
    }

    public void setEnableResultNumberLty(boolean show) {
        enableResultNumberLty = show;
    }

    public void enableFooterView(boolean isFooterExists) {
        enableFooterView(isFooterExists, true);
    }

    public void setFollowerProfile(ArrayList<EBayProfile> followeProfile) {
        this.followerProfile = followeProfile;
    }

    /**
     * Passing true for notifyDataSetChanged sends a range change over every row; passing false
     * sends a full notifyDataSetChanged.
     */
    public void enableFooterView(boolean isFooterExists, boolean notifyDataSetChanged) {
        this.mIsFooterSet = isFooterExists;
        // keep a filler footer while the users don't fill the list height
        if (mUserList.size() > 0) {
            // For example, 3 users × 200px cells in a 1000px view gives -400, so the footer is
            // turned on even when the caller passed false.
            if (adsDummyFooter() < 0) {
                mIsFooterSet = true;
            }
        }
        notifyAdsChanged(notifyDataSetChanged);
    }

    private int adsDummyFooter() {
        // A negative value means the rows leave empty space below them; it is only meaningful
        // after setRecycleViewHeight has been called.
        int footerY = mUserList.size() * mCellHeight - mRecycleViewHeight;
        return footerY;
    }

    private void setRecycleType(RecycleType type) {
        mRecycleType = type;
    }

    /**
     * Give Span Size For Grid Layout : RelativeLayout as Header & Footer view
     */
    private void layoutManagerSettings(RecyclerView.LayoutManager layoutManager) {

        // The cast assumes the manager is a GridLayoutManager when the type is GridView; any other
        // manager throws ClassCastException.
        if (mRecycleType.equals(RecycleType.GridView)) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            // Captured once, so a later change to the manager's span count does not reach this
            // lookup.
            final int defaultCount = gridLayoutManager.getSpanCount();

            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    //Position 0 : Header view
                    if ((position == 0 && mIsHeaderSet && mUserList.size() < 1)
                            ||
                            //Position 0 : Title Result Number View
                            (position == 0 && mUserList.size() > 0 && enableResultNumberLty) ||
                            //Last Position : Footer view
                            position >= mUserList.size() + getResultLtyCount()) {
                        return defaultCount;
                    } else {
                        return 1;
                    }
                }
            });
        }
    }

    /**
     * Every pos passed here is an index into the user list, with the result row already excluded.
     */
    public interface EBayProfileAdapterViewListener {
        void onFavouriteIconClicked(int pos);

        void onUserImageClicked(int pos);

        void onItemClicked(int pos, View convertView);

        void onAdsClicked(int pos, int position, View convertView);
    }

    public void setLoading(boolean loadingState) {
        mLoadingInFullView = loadingState;
    }

    public void setTrackingView(String trackingView) {
        mTrackingView = trackingView;
    }

    /**
     * Appends rather than replaces, then refreshes everything, because the header, result row and
     * footer positions can all shift.
     */
    public void setUsers(Collection<EBayProfile> collection) {

        int oldSize = mUserList.size();
        mUserList.addAll(collection);
        mLoadingInFullView = false;

        if (mUserList.size() > 0) {
            mIsHeaderSet = false;
        }
        // Original DataSet has been changed
        // Update DataSet Changed >>>>>>>>>>>>>>>>>>>
        notifyDataSetChanged();
    }

    /**
     * Shifts every content row by one: onBindViewHolder subtracts it, and getItemViewType and the
     * span lookup add it before testing for the footer.
     */
    private int getResultLtyCount() {
        //One extra row for the result number view when it is shown
        return mUserList.size() > 0 && enableResultNumberLty ? 1 : 0;
    }

    /**
     * True when the measured view is taller than all rows together.
     */
    public boolean hasDummyFooter() {
        return adsDummyFooter() < 0;
    }

    /**
     * Once the rows fill the view, the empty header and the filler footer are dropped;
     * enableFooterView(false, false) then refreshes fully and does not turn the footer back on,
     * because the gap is not negative.
     */
    public void headerFooterViewAdjustment() {
        if (adsDummyFooter() >= 0) {
            mIsHeaderSet = false;
            enableFooterView(false, false);
        }
    }


    /**
     * empty view as header
     */

    public void setEmptyView() {
        // With an empty list, enableFooterView leaves the footer off, so the adapter shows a
        // single header row built from mHeaderView, since loading is now false.
        mIsHeaderSet = true;
        setLoading(false);
        enableFooterView(false);
        notifyDataSetChanged();
        notifyItemChanged(getItemCount());
    }

    public void setTotalResultNumerText(String totalResultNumerText) {
        this.mTotalResultNumerText = totalResultNumerText;
    }

    /**
     * The flag only picks the notification style; both forms cover every current row.
     */
    public void notifyAdsChanged(boolean notifyDataSetChanged) {
        if (notifyDataSetChanged) {
            notifyItemRangeChanged(0, getItemCount());
        } else {
            notifyDataSetChanged();
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Maps the int back through the enum, so a value outside the ordinals throws
        // ArrayIndexOutOfBoundsException; any valid value passes through unchanged.
        viewType = ViewType.values()[viewType].ordinal();

        //Header Or Footer View
        if (viewType == ViewType.HeaderView.ordinal()) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_empty, parent, false);

            // A new spinner layout is built for each header holder created while loading.
            if (mLoadingInFullView) {
                return new EBayRecycleViewHolder(view, addLoadingFullView());
            } else {
                // if it is a dynamic header view, get the current parent and remove all child views and add a new header view
                if (mHeaderView != null && mHeaderView.getParent() != null) {
                    ((ViewGroup) mHeaderView.getParent()).removeAllViews();
                }
                // A View can have only one parent, so detaching it first lets the same header be
                // placed in a newly created holder.
                return new EBayRecycleViewHolder(view, mHeaderView);
            }

        } else if (viewType == ViewType.ResultNumberView.ordinal()) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_total_result, parent, false);
            return new EBayResultViewHolder(view);

        } else if (viewType == ViewType.FooterView.ordinal()) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_empty, parent, false);

            // The default footer is built once and cached, so its size is fixed when it is created
            // until resetFooterView clears it.
            if (mFooterView == null) {
                // add Default Footer View
                mFooterView = addDefaultFooterView();
            }

            // if it is a dynamic Footer view, get the current parent and remove all child views and add a new Footer view
            if (mFooterView != null && mFooterView.getParent() != null) {
                ((ViewGroup) mFooterView.getParent()).removeAllViews();
            }
            return new EBayRecycleViewHolder(view, mFooterView);

        } else {

            // Content rows use the layout resource passed to the constructor.
            View view = LayoutInflater.from(parent.getContext()).inflate(mItemLayout, parent, false);
            return new EBayProfileListViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        //One View Type for header view OR footer view
        int viewType = ViewType.ContentView.ordinal();
        // Order matters: the header wins at position 0, and both early returns skip the footer
        // test; with an empty list and a header, position 0 is the header and position 1 is the
        // footer, since 1 >= 0.
        if (position == 0 && mIsHeaderSet && mUserList.size() < 1) {
            return ViewType.HeaderView.ordinal();
        } else if (mUserList.size() > 0 && enableResultNumberLty && position == 0) {
            //result number Type view
            return ViewType.ResultNumberView.ordinal();
        }
        // For example, with 5 users and the result row, positions 1–5 are content and position 6
        // is the footer.
        if (position >= mUserList.size() + getResultLtyCount()) {
            viewType = ViewType.FooterView.ordinal();
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {

        if (holder instanceof EBayProfileListViewHolder) {

            final EBayProfileListViewHolder mEBayAdGridViewHolder = ((EBayProfileListViewHolder) holder);
            // The result row takes adapter position 0, so adapter position 1 maps to user 0.
            final int position = pos - getResultLtyCount();
            final EBayProfile user = (EBayProfile) mUserList.toArray()[position];

            //Set User Image
            if (user.getUserImagePic() != null) {
                // Cancels any load still pending on this recycled ImageView, so a slower earlier
                // request cannot overwrite the new avatar.
                Picasso.with(mEBayAdGridViewHolder.image.getContext()).cancelRequest(mEBayAdGridViewHolder.image);
                Picasso.with(mEBayAdGridViewHolder.image.getContext()).load(user.getUserImagePic())
                        .placeholder(R.drawable.user_placeholder)
                        .into(mEBayAdGridViewHolder.image, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                // A failed load falls back to the placeholder image.
                                mEBayAdGridViewHolder.image.setImageResource(R.drawable.user_placeholder);
                            }
                        });
            } else {
                Picasso.with(mEBayAdGridViewHolder.image.getContext()).cancelRequest(mEBayAdGridViewHolder.image);
                mEBayAdGridViewHolder.image.setImageResource(R.drawable.user_placeholder);
            }

            //Set User Name
            mEBayAdGridViewHolder.text.setText(user.getNickname());

            // The button is initialised again on every bind, because holders are recycled between
            // users.
            mEBayAdGridViewHolder.followBtn.init(user, 12, false, mAPIRequestManager);
            // if no user is logged in or this is the logged user's own profile,
            // only reset the follow state
            if (EBayProfileManager.getInstance().getLoggedProfile() == null || EBayProfileManager.getInstance().getLoggedProfile().getId().equals(user.getId())) {
                mEBayAdGridViewHolder.followBtn.setFollowing(false);
            } else {
                mEBayAdGridViewHolder.followBtn.setVisibility(View.VISIBLE);
                // The button receives the tracking view and the list type for its own use.
                mEBayAdGridViewHolder.followBtn.setTrackingParams(mTrackingView, mType);
                //in who follows you case, show follow/following status by getFollowing.
                if (mType == EBayFollowProfileFragment.Type.FOLLOWER.ordinal()) {
                    // Follower list: the state comes from the profile's own following flag.
                    mEBayAdGridViewHolder.followBtn.setFollowing(user.getFollowing());

                    //in following case.
                } else if (mType == EBayFollowProfileFragment.Type.FOLLOWING.ordinal()) {
                    // Following list: the state is whether this user's id appears in
                    // followerProfile.
                    if (checkUserFollowStatus(user.getId())) {
                        mEBayAdGridViewHolder.followBtn.setFollowing(true);
                    } else {
                        mEBayAdGridViewHolder.followBtn.setFollowing(false);
                    }
                    //other list types.
                } else {
                    // Other list types use the same id lookup, and fall back to not-following when
                    // no list has been set.
                    if (followerProfile != null) {
                        if (checkUserFollowStatus(user.getId())) {
                            mEBayAdGridViewHolder.followBtn.setFollowing(true);
                        } else {
                            mEBayAdGridViewHolder.followBtn.setFollowing(false);
                        }
                    } else {
                        mEBayAdGridViewHolder.followBtn.setFollowing(false);
                    }
                }
            }

            //Set Click Listener
            mEBayAdGridViewHolder.userLty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the list index captured at bind time, not the current adapter
                    // position.
                    mEBayAdAdapterViewListener.onItemClicked(position, mEBayAdGridViewHolder.userLty);
                }
            });

            //Set Click Listener
            mEBayAdGridViewHolder.text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEBayAdAdapterViewListener.onUserImageClicked(position);
                }
            });
            mEBayAdGridViewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEBayAdAdapterViewListener.onUserImageClicked(position);
                }
            });
            //get user text
            if (user.getExclusive()) {
                // Exclusive users show the icon in place of the tagline text.
                mEBayAdGridViewHolder.exclusiveIcon.setVisibility(View.VISIBLE);
                mEBayAdGridViewHolder.content.setVisibility(View.GONE);
            } else {
                mEBayAdGridViewHolder.exclusiveIcon.setVisibility(View.GONE);
                mEBayAdGridViewHolder.content.setVisibility(View.VISIBLE);
            }

            // The fallback string is used whenever the content view is hidden or the tagline is
            // null or empty, so exclusive users' hidden text is set to it too.
            if (mEBayAdGridViewHolder.content.getVisibility() == View.VISIBLE &&
                    user.getTagline() != null &&
                    !user.getTagline().equals("")) {
                mEBayAdGridViewHolder.content.setText(user.getTagline());
            } else {
                mEBayAdGridViewHolder.content.setText(EBayApplication.context.getString(R.string.FindMeOnGumtree));
            }

            //Define Recycle Cell Layout Height
            mEBayAdGridViewHolder.defineLayoutHeight(mIsDisplayOwnProduct ? user.getImageUrl().size() : -1);

            //Set User pictures
            int size = user.getImageUrl().size() > 6 ? 6 : user.getImageUrl().size();
            // Shows at most six thumbnails; for example, 9 URLs fill 6 views, so the holder must
            // supply at least that many imageViews.
            for (int i = 0; i < size; i++) {

                final ImageView eachImage = mEBayAdGridViewHolder.imageViews.get(i);
                Picasso.with(eachImage.getContext()).cancelRequest(eachImage);
                Picasso.with(eachImage.getContext()).load(user.getImageUrl().get(i)).into(eachImage);

                // Copied into a final local so the click listener keeps this iteration's index.
                final int imagePos = i;
                eachImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the user's list index, the thumbnail index and the tapped view.
                        mEBayAdAdapterViewListener.onAdsClicked(position, imagePos, eachImage);
                    }
                });
            }
        } else if (holder instanceof EBayRecycleViewHolder && mIsHeaderSet && pos == 0 && mUserList.size() == 0) {
            ((EBayRecycleViewHolder) holder).changeContentView(mLoadingInFullView ? addLoadingFullView() : mHeaderView);
        } else if (holder instanceof EBayResultViewHolder) {
            EBayResultViewHolder mEBayTotalResultViewHolder = (EBayResultViewHolder) holder;
            mEBayTotalResultViewHolder.title.setText(mTotalResultNumerText);
            // The dip2px values give 8dp of horizontal and 3dp of vertical padding.
            mEBayTotalResultViewHolder.title.setPadding((int) UIUtils.dip2px(8), (int) UIUtils.dip2px(3), (int) UIUtils.dip2px(8), (int) UIUtils.dip2px(3));
        }
    }

    /**
     * Scans the list by id; returns false when followerProfile is null or nothing matches, and
     * userId must be non-null.
     */
    private boolean checkUserFollowStatus(String userId) {
        boolean eachUserFollowStatus = false;
        if (followerProfile != null) {
            for (int i = 0; i < followerProfile.size(); i++) {
                if (userId.equals(followerProfile.get(i).getId())) {
                    eachUserFollowStatus = true;
                    break;
                } else {
                    eachUserFollowStatus = false;
                }
            }
        }
        return eachUserFollowStatus;
    }

    private void setCellHeight() {
        // Computed once; later calls leave an existing height unchanged.
        if (mCellHeight == 0) {
            mCellHeight = EBayProfileListViewHolder.defineShowProductHeigth(mIsDisplayOwnProduct ? 6 : -1);
        }
    }

    public int getCellHeight() {
        return mCellHeight;
    }

    /**
     * Call this after the RecyclerView has been measured, because the filler footer and the
     * loading view both depend on it.
     */
    public void setRecycleViewHeight(int height) {
        mRecycleViewHeight = height;
    }

    private View addLoadingFullView() {

        // Built with the application context and a white background so it covers the list area.
        RelativeLayout loadingLayoutFullView = new RelativeLayout(EBayApplication.context);

        int color = EBayApplication.context.getResources().getColor(R.color.white);
        loadingLayoutFullView.setBackgroundColor(color);

        //If RecycleView height is not ready yet, set as match_parent
        RelativeLayout.LayoutParams fullViewParams = mRecycleViewHeight == 0 ?
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT) :
                new RelativeLayout.LayoutParams(UIUtils.getDeviceWidth(), mRecycleViewHeight);

        // While the height is unknown (zero), the view fills its parent; otherwise it takes the
        // device width and the measured height.
        loadingLayoutFullView.setLayoutParams(fullViewParams);
        ProgressBar bar = new ProgressBar(EBayApplication.context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The spinner keeps its natural size, centred in the layout.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bar.setLayoutParams(layoutParams);
        loadingLayoutFullView.addView(bar);
        return loadingLayoutFullView;
    }

    /**
     * The next footer holder will build a new default footer; nothing is notified here.
     */
    public void resetFooterView() {
        mFooterView = null;
        mIsFooterSet = false;
    }

    private View addDefaultFooterView() {

        // when users are already listed
        if (mUserList.size() > 0) {
            // if the cells don't fill the RecycleView height,
            // fill the remaining space with a blank view
            if (adsDummyFooter() < 0) {
                // Continuing the earlier example, a gap of -400 gives a blank view 400px tall
                // across the device width.
                View transParent = new View(EBayApplication.context);
                RelativeLayout.LayoutParams autoHeightParam = new RelativeLayout.LayoutParams(UIUtils.getDeviceWidth(), -adsDummyFooter());
                transParent.setLayoutParams(autoHeightParam);
                return transParent;
            }
        }

        // Otherwise the footer is a loading spinner; its size of 30 and margins of 3 are scaled by
        // UIUtils.getDeviceDPI().
        ProgressBar bar = new ProgressBar(EBayApplication.context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (30.0f * UIUtils.getDeviceDPI()), (int) (30.0f * UIUtils.getDeviceDPI()));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.setMargins((int) (3.0f * UIUtils.getDeviceDPI()), (int) (3.0f * UIUtils.getDeviceDPI()), (int) (3.0f * UIUtils.getDeviceDPI()), (int) (3.0f * UIUtils.getDeviceDPI()));
        bar.setLayoutParams(layoutParams);
        return bar;
    }

    @Override
    public int getItemCount() {
        // For example, 4 users with the result row and the footer on and the header off gives 4 +
        // 0 + 1 + 1 = 6 rows.
        return mUserList.size() + (mIsHeaderSet ? 1 : 0) + (mIsFooterSet ? 1 : 0) + getResultLtyCount();
    }
}
