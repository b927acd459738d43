/*
 * Feeds a RecyclerView with ad cards plus extra rows: a loading spinner or search-ad banner at row
 * 0, an optional result count row, periodic advertisement rows among the ads when a query is set,
 * and a footer that is either a spinner or a blank filler. Every row's kind comes from one shared
 * arithmetic over mAds and the header, footer, loading and result-count flags, which
 * getItemViewType, getItemCount, the grid span lookup and the ad index in onBindViewHolder each
 * recompute, so they must change together. The public methods let a caller append ads, give the
 * visible height and toggle the header, footer and empty state. Binding fills grid cards or job
 * list rows with Picasso images, price text taken from the ad or from a regular expression over
 * its title and description, and click handlers that report the ad's index to an
 * EBayAdAdapterViewListener.
 */
package com.ebay.kijiji.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.ad.EBayFeature;
import com.ebay.kijiji.utils.DateUtils;
import com.ebay.kijiji.utils.PriceUtils;
import com.ebay.kijiji.utils.StringUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.viewHolder.EBayAdGridViewHolder;
import com.ebay.kijiji.view.viewHolder.EBayAdListViewHolder;
import com.ebay.kijiji.view.viewHolder.EBayAdvertisementViewHolder;
import com.ebay.kijiji.view.viewHolder.EBayHeaderAdViewHolder;
import com.ebay.kijiji.view.viewHolder.EBayHeaderViewHolder;
import com.ebay.kijiji.view.viewHolder.EBayJobListViewHolder;
import com.ebay.kijiji.view.viewHolder.EBayRecycleViewHolder;
import com.ebay.kijiji.view.viewHolder.EBayResultViewHolder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.search.DynamicHeightSearchAdRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;

/**
 * With a query, 40 ads, no result count row and no footer, the rows are: 0 the search-ad row, 1 to
 * 20 ads 0 to 19, 21 an advertisement row, 22 to 41 ads 20 to 39, so 42 rows in all.
 */
public class EBayAdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * The caller's collection itself, not a copy: setAds appends into it, so it must accept
     * addAll, and positions index it in iteration order through toArray.
     */
    private Collection<EBayAd> mAds;
    /**
     * Layout resource inflated for every content row in both grid and list modes.
     */
    private int mItemLayout;

    private RecycleType mRecycleType;
    private EBayAdAdapterViewListener mEBayAdAdapterViewListener;

    /**
     * True until ads arrive, while row 0 is a full-view spinner. getItemViewType clears it as soon
     * as mAds is non-empty, and setAds and setEmptyView clear it too.
     */
    private boolean mLoadingInFullView = true;

    /**
     * One view instance shared by every holder that shows it, so it is detached from its previous
     * parent before being handed to a new holder.
     */
    private View mHeaderView;
    /**
     * Cached footer content, built by addDefaultFooterView on first need and kept until
     * resetFooterView, so a filler height computed then stays until a reset.
     */
    private View mFooterView;
    /**
     * Adds one row to getItemCount; with ads and a query that row is the search-ad row at position
     * 0.
     */
    private boolean mIsHeaderSet;
    /**
     * Adds one trailing row to getItemCount, typed FooterView.
     */
    private boolean mIsFooterSet;

    /**
     * Only grid cards read this; they show and wire the favourite star when it is set and editing
     * is off.
     */
    private boolean mFavouriteEnable;
    /**
     * When set, grid cards show the edit button and a star without a listener; it takes precedence
     * over mFavouriteEnable.
     */
    private boolean mEditEnable;
    private boolean adSenseLoaded = false;
    /**
     * With ads present, adds a result count row showing mTotalResultNumerText; it occupies row 0
     * only when neither the spinner nor the search-ad row claims it.
     */
    private boolean enableResultNumberLty;
    private String mTotalResultNumerText;
    public Picasso picasso;

    /**
     * Visible height of the RecyclerView in pixels, 0 until setRecycleViewHeight is called; it
     * drives the filler footer and the loading view size.
     */
    private int mRecycleViewHeight = 0;

    /**
     * Estimated pixel height of one grid row or list row, set once by the constructor.
     */
    private int mCellHeight = 0;
    private EBayAPIRequestManager requestManager;
    /**
     * Matches a dollar amount or dollar range followed by "/" or "per" and a time unit, such as
     * "$20/hr" or "$15 - $20 per hour"; it is applied to lowercased text.
     */
    private String jobPatternString = "\\$(\\d+(\\.\\d+)?\\s*?-\\s*?\\$?\\d+(\\.\\d+)?|\\d+(\\.\\d+)?)\\s*?(\\/|per)\\s*?(mth|month|monthly|mnth|hr|hour|hourly|daily|day)";
    /**
     * Always replaced by the constructor's searchTerm. The short constructor passes the ""
     * literal, which makes every searchQuery != "" test false, turning off the search-ad row, the
     * periodic advertisement rows and the span-2 header.
     */
    private String searchQuery = "car";

    /**
     * Clears the cached footer and its row, so the next FooterView holder rebuilds its content
     * through addDefaultFooterView and recomputes the filler height. No change is reported here.
     */
    public void resetFooterView() {
        this.mFooterView = null;
        this.mIsFooterSet = false;
    }

    /**
     * Chooses between grid cards on a GridLayoutManager and job list rows.
     */
    public enum RecycleType {
        GridView, ListView
    }

    /**
     * Ordinals serve as the int view types: getItemViewType returns ordinal() and
     * onCreateViewHolder reads values()[viewType] back.
     */
    private enum ViewType {
        HeaderView, HeaderAdView, ResultNumberView, ContentView, Advertisement, FooterView
    }

    private enum RequestTag {
        GETADCOUNT,
    }

    /**
     * Grid or list adapter with no search term, header or footer; delegates to the full
     * constructor with "".
     */
    public EBayAdAdapter(Context context, Collection<EBayAd> ads, int itemLayout, RecycleType recycleType,
                         RecyclerView.LayoutManager layoutManager, EBayAdAdapterViewListener listener) {
        this("", context, ads, itemLayout, false, false, null, null, recycleType, layoutManager, listener);
    }

    /**
     * layoutManager must be a GridLayoutManager when recycleType is GridView, because
     * layoutManagerSettings casts it. The ads collection is kept and appended to, not copied.
     */
    public EBayAdAdapter(String searchTerm, Context context, Collection<EBayAd> ads, int itemLayout,
                         boolean isHeaderSet, boolean isFooterSet, View headerView, View footerView,
                         RecycleType recycleType, RecyclerView.LayoutManager layoutManager,
                         EBayAdAdapterViewListener listener) {
        mContext = context;
        this.searchQuery = searchTerm;
        Log.d("searchQuery: " + searchQuery);

        mItemLayout = itemLayout;
        mAds = ads;
        picasso = Picasso.with(mContext);
        mIsHeaderSet = isHeaderSet;
        mIsFooterSet = isFooterSet;
        mHeaderView = headerView;
        mFooterView = footerView;
        mFavouriteEnable = true;
        mEBayAdAdapterViewListener = listener;
        // Must precede layoutManagerSettings, which reads mRecycleType.
        setRecycleType(recycleType);

        float gridViewHeight = 260f;
        float listViewHeight = 100f;

        // Cell height is fixed here at 260 for grid or 100 for list, times UIUtils.getDeviceDPI();
        // with a factor of 2.0 a grid cell counts as 520 px. adsDummyFooter uses it to estimate
        // the content height.
        setCellHeight((int) ((recycleType.equals(RecycleType.GridView) ? gridViewHeight : listViewHeight) * UIUtils
                .getDeviceDPI()));
        layoutManagerSettings(layoutManager);
        // Item ids are positions (see getItemId), so an id names a row slot rather than a
        // particular ad.
        this.setHasStableIds(true);

        requestManager = new EBayAPIRequestManager(mContext);

    }

    public void enableFavouriteAction(boolean flag) {
        mFavouriteEnable = flag;
    }

    public void setEnableResultNumberLty(boolean b) {
        enableResultNumberLty = b;
    }

    /**
     * Text shown by the result count row on its next bind.
     */
    public void setTotalResultNumerText(String text) {
        mTotalResultNumerText = text;
    }

    /**
     * Shows mHeaderView as the sole row when there are no ads: with loading off and no ads,
     * getItemViewType types row 0 as FooterView, and onBindViewHolder then swaps the header view
     * into that holder.
     */
    public void setEmptyView() {
        mIsHeaderSet = true;
        setLoading(false);
        enableFooterView(false);
    }

    public void enableEditAction(boolean flag) {
        mEditEnable = flag;
    }

    /**
     * Footer toggle followed by a changed-in-place notification of the current rows.
     */
    public void enableFooterView(boolean isFooterSet) {
        enableFooterView(isFooterSet, true);
    }

    /**
     * isScrolledEnd chooses the notification: true reports the current rows changed in place,
     * false a full data set change.
     */
    public void enableFooterView(boolean isFooterSet, boolean isScrolledEnd) {
        this.mIsFooterSet = isFooterSet;

        // check if footer view dummy exists or not
        if (mAds.size() > 0 && adsDummyFooter() < 0) {
            mIsFooterSet = true;
        }

        notifyAdsChanged(isScrolledEnd);
    }

    /**
     * Estimated content height minus visible height, in pixels; negative means the ads do not fill
     * the view. Grid rows hold two ads, so 5 ads make 5/2 + 5%2 = 3 rows; with a 520 px cell and a
     * 2000 px view the result is 3*520 - 2000 = -440. Header, advertisement and result rows are
     * not counted. With no ads it equals -mRecycleViewHeight.
     */
    private int adsDummyFooter() {
        return (((mRecycleType.equals(RecycleType.ListView) ? mAds.size() : mAds.size() / 2) + (mRecycleType
                .equals(RecycleType.ListView) ? 0 : mAds.size() % 2)) * mCellHeight)
                - mRecycleViewHeight;
    }

    public RecycleType getRecycleType() {
        return mRecycleType;
    }

    private void setRecycleType(RecycleType type) {
        this.mRecycleType = type;
    }

    /**
     * Only grid mode installs a span lookup, and the cast requires a GridLayoutManager. The lookup
     * reads the fields on every call, so later flag and ad changes take effect at the next layout.
     */
    private void layoutManagerSettings(RecyclerView.LayoutManager layoutManager) {
        if (mRecycleType.equals(RecycleType.GridView)) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            // The manager's span count at construction time, used for full-width rows.
            final int defaultCount = gridLayoutManager.getSpanCount();

            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Row 0 spans 2 columns when the header flag and a query are set, and each
                    // advertisement row spans 2; these return the literal 2 while the branch below
                    // returns the manager's span count.
                    if ((position == 0 && mIsHeaderSet && searchQuery != "") || isAdvertisementRow(position)) {

                        return 2;
                    } else if ((position == 0 && mIsHeaderSet && mAds.size() < 1) || (position == 0 && mAds.size() > 0 && enableResultNumberLty)
                            || position >= (mAds.size() + getAdOffset() + getAdvertisementRows(position)))
                        return defaultCount;
                    else
                        return 1;
                }
            });
        }
    }

    /**
     * Only records the flag; row 0 changes only after the caller notifies.
     */
    public void setLoading(boolean loading) {
        mLoadingInFullView = loading;
    }

    /**
     * Appends a single ad through setAds(Collection).
     */
    public void setAds(EBayAd ad) {
        ArrayList<EBayAd> list = new ArrayList<EBayAd>();
        list.add(ad);
        setAds(list);
    }

    /**
     * Swaps in another collection without appending or notifying; the caller must report the
     * change.
     */
    public void updateAds(Collection<EBayAd> ads) {
        mAds = ads;
    }

    public void setAds(Collection<EBayAd> ads) {
        // The size is read before appending.
        int size = mAds.size();
        // Appends in place, so a collection that refuses addAll throws here.
        mAds.addAll(ads);

        mLoadingInFullView = false;

        // The header row exists only with ads and a query, matching getItemViewType, which makes
        // row 0 the search-ad row in that case.
        if (mAds.size() > 0 && searchQuery != "")
            this.mIsHeaderSet = true;
        else
            this.mIsHeaderSet = false;
        // The new ads, advertisement rows and header change shift rows and the count, so the whole
        // data set is reported changed once the header flag is updated.
        notifyDataSetChanged();

    }

    /**
     * True when the estimated ad height is below the visible height, the case in which a filler
     * footer is used.
     */
    public boolean hasDummyFooter() {
        return adsDummyFooter() < 0;
    }

    /**
     * When the ads at least fill the view, drops the header and footer flags and reports a full
     * data set change.
     */
    public void headerFooterViewAdjustment() {
        if (adsDummyFooter() >= 0) {
            this.mIsHeaderSet = false;
            enableFooterView(false, false);
        }
    }

    public void notifyAdsChanged(boolean isScrolledEnd) {
        if (isScrolledEnd) {
            // Reports every current row as changed in place; no insertion or removal is reported.
            notifyItemRangeChanged(0, getItemCount());
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * One result count row when ads exist and the option is on, else none.
     */
    private int getResultLtyCount() {
        return (mAds.size() > 0 && enableResultNumberLty) ? 1 : 0;
    }

    /**
     * Rows above the first ad: the search ad row that getItemViewType puts at row 0 when there
     * are ads and a query, else the result count row.
     */
    private int getAdOffset() {
        return (mAds.size() > 0 && searchQuery != "") ? 1 : getResultLtyCount();
    }

    /**
     * The advertisement rows that getItemViewType puts between the ads before this row; the ads
     * move down by them.
     */
    private int getAdvertisementRows(int position) {
        int rows = 0;
        // Rows 0 and 1 are never advertisement rows, so counting starts at 2; this loop runs on
        // every type, span and bind lookup.
        for (int p = 2; p < position; p++) {
            if (isAdvertisementRow(p))
                rows++;
        }
        return rows;
    }

    /**
     * The periodic advertisement rows. Rows from 23 on shift by position/20 so the inserted ad
     * rows move with the content; below 23 the shift is 1, so a row is one when
     * (position - and) % 20 == 0, e.g. 21-1=20 and 42-2=40, while 44-2=42 is not.
     */
    private boolean isAdvertisementRow(int position) {
        int and = (position > 22) ? (position / 20) : 1;
        // The position > 1 test matters at row 1, where (1 - 1) % 20 == 0 would otherwise make it
        // an advertisement row. No advertisement rows exist without a query.
        return (position > 1) && ((position - and) % 20 == 0) && searchQuery != "";
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Reverses the ordinal encoding done by getItemViewType.
        ViewType viewTypeValue = ViewType.values()[viewType];
        switch (viewTypeValue) {
            case HeaderView:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_empty, parent, false);

                // A loading holder wraps a fresh spinner view sized by addLoadingFullView.
                if (mLoadingInFullView)
                    viewHolder = new EBayHeaderViewHolder(view, addLoadingFullView());
                else {
                    // A view can have only one parent, and adding one that already has a parent
                    // throws, so the shared header is taken off its previous holder first;
                    // removeAllViews empties that parent entirely.
                    if (mHeaderView != null && mHeaderView.getParent() != null)
                        ((ViewGroup) mHeaderView.getParent()).removeAllViews();
                    viewHolder = new EBayRecycleViewHolder(view, mHeaderView);
                }
                break;

            case HeaderAdView:
                View headerAdView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.viewholder_header, parent, false);

                viewHolder = new EBayHeaderAdViewHolder(headerAdView);
                break;
            case ResultNumberView:
                View resultView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.viewholder_total_result, parent, false);
                viewHolder = new EBayResultViewHolder(resultView);
                break;
            // Besides the trailing row, this type is given to row 0 when there are no ads and
            // loading is off, because the footer test 0 >= 0 holds; onBindViewHolder then puts
            // mHeaderView into such a holder if the header flag is set.
            case FooterView:
                View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_empty, parent, false);
                // The first FooterView holder builds and caches the footer content: a filler when
                // the ads are short, else a spinner.
                if (mFooterView == null)
                    mFooterView = addDefaultFooterView();
                // Same single-parent rule as the header: the cached footer is detached before
                // reuse.
                if (mFooterView != null && mFooterView.getParent() != null)
                    ((ViewGroup) mFooterView.getParent()).removeAllViews();
                viewHolder = new EBayRecycleViewHolder(footerView, mFooterView);
                break;

            case Advertisement:
                // Advertisement rows reuse the search-ad layout and holder, so they bind through
                // the search-ad branch of onBindViewHolder.
                View adView = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_header, parent, false);
                viewHolder = new EBayHeaderAdViewHolder(adView);
                break;

            case ContentView:
            default:

                View viewDefault = LayoutInflater.from(parent.getContext()).inflate(mItemLayout, parent, false);

                // List mode uses the job list holder for every content row; grid mode uses the
                // card holder.
                if (mRecycleType.equals(RecycleType.ListView))

                    viewHolder = new EBayJobListViewHolder(viewDefault);

                else

                    viewHolder = new EBayAdGridViewHolder(viewDefault);
                break;
        }
        return viewHolder;

    }

    @Override
    public int getItemViewType(int position) {
        // Side effect: a view-type lookup alone ends the loading state once ads exist.
        if (mAds.size() > 0)
            mLoadingInFullView = false;

        // Order matters: the loading spinner wins row 0, then the search-ad row, then
        // advertisement rows; the result count row reaches row 0 only when both earlier row-0
        // tests fail.
        if (position == 0 && mLoadingInFullView)
            return ViewType.HeaderView.ordinal();
        else if (position == 0 && !mLoadingInFullView && searchQuery != "" && mAds.size() > 0)
            return ViewType.HeaderAdView.ordinal();
        else if (isAdvertisementRow(position))
            return ViewType.Advertisement.ordinal();
        else if (mAds.size() > 0 && enableResultNumberLty && (position == 0))
            return ViewType.ResultNumberView.ordinal();
        else if (position >= mAds.size() + getAdOffset() + getAdvertisementRows(position))
            return ViewType.FooterView.ordinal();
        else
            return ViewType.ContentView.ordinal();
    }

    /**
     * Dispatches on holder class: loading header, advertisement, search ad, grid card, list row,
     * job row, empty-state header and result count. For ad rows, pos is an index into mAds; every
     * click handler passes that index, not the adapter position, to the listener and re-checks pos
     * < mAds.size() at click time.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof EBayHeaderViewHolder) {
            Log.d("aaa EBayHeaderViewHolder");
            // A loading holder bound after loading has ended loses its spinner.
            if (!mLoadingInFullView)
                ((EBayHeaderViewHolder) holder).mContent.removeAllViewsInLayout();
        }

        if (holder instanceof EBayAdvertisementViewHolder) {
            final EBayAdvertisementViewHolder mEBayAdvertisementViewHolder = (EBayAdvertisementViewHolder) holder;
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            // Start loading the ad in the background.
            mEBayAdvertisementViewHolder.adView.loadAd(adRequest);
            mEBayAdvertisementViewHolder.adView.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int arg0) {
                    super.onAdFailedToLoad(arg0);
                    Log.d("double onAdFailedToLoad: " + arg0);

                    // A failed load hides the advertisement container, so the row takes no visible
                    // space.
                    mEBayAdvertisementViewHolder.eBayAdvertisement.setVisibility(View.GONE);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    Log.d("double onAdLeftApplication");
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    Log.d("double onAdOpened");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.d("double +onAdLoaded");
                }

            });
        }

        if (holder instanceof EBayHeaderAdViewHolder) {
            final EBayHeaderAdViewHolder searchHolder = (EBayHeaderAdViewHolder) holder;

            DynamicHeightSearchAdRequest.Builder builder = new DynamicHeightSearchAdRequest.Builder();

            // Requests one search ad for the current query, styled with bold 14sp titles, 12sp
            // text and colors from resources; with no query nothing loads and the holder stays as
            // inflated.
            if (searchQuery != "") {
                builder.setQuery(searchQuery);
                builder.setNumber(1);
                builder.setIsTitleBold(true);
                builder.setIsTitleUnderlined(false);
                builder.setFontSizeTitle(14);
                builder.setFontSizeDomainLink(12);
                builder.setFontSizeDescription(12);
                builder.setFontSizeAttribution(12);

                // The channel id comes from a string resource.
                builder.setChannel(mContext.getString(R.string.channel_id_srp));
                builder.setColorTitleLink(UIUtils.getColorCodeInString(R.color.light_dark, mContext));
                builder.setColorText(UIUtils.getColorCodeInString(R.color.light_dark, mContext));
                builder.setColorDomainLink(UIUtils.getColorCodeInString(R.color.gumtree_green, mContext));
                builder.setColorBackground(UIUtils.getColorCodeInString(R.color.white, mContext));

                searchHolder.searchAdView.loadAd(builder.build());
            }

        }

        if (holder instanceof EBayAdGridViewHolder) {

            final EBayAdGridViewHolder mEBayAdGridViewHolder = (EBayAdGridViewHolder) holder;

            // Ad index is the row position minus the rows above the ads.
            final int pos = position - getAdOffset() - getAdvertisementRows(position);
            // Collection has no index access, so each bind copies mAds to an array and takes entry
            // pos.
            final EBayAd ad = (EBayAd) mAds.toArray()[pos];

            // Clears the recycled cell's previous picture before the new load; cancelRequest below
            // stops an older load from landing in this view later.
            mEBayAdGridViewHolder.image.setImageResource(0);

            mEBayAdGridViewHolder.cardView.setRadius(15f);

            /*
             * show grid view image and round image corner
             */
            if (ad.getPictureList() != null && ad.getPictureList().size() > 0) {
                picasso.cancelRequest(mEBayAdGridViewHolder.image);
                // From API 21 the plain image view shows the picture; below 21 the rounded view
                // does, with only its top corners rounded. Both load the first picture's normal
                // size scaled to 160 dp square.
                if (Build.VERSION.SDK_INT >= 21) {

                    mEBayAdGridViewHolder.roundedImageView.setVisibility(View.GONE);
                    mEBayAdGridViewHolder.image.setVisibility(View.VISIBLE);

                    picasso.load(ad.getPictureList().get(0).getNormal()).tag(mContext)
                            .resize((int) UIUtils.dip2px(160), (int) UIUtils.dip2px(160))
                            .into(mEBayAdGridViewHolder.image);

                } else {
                    mEBayAdGridViewHolder.roundedImageView.setVisibility(View.VISIBLE);
                    mEBayAdGridViewHolder.image.setVisibility(View.GONE);
                    mEBayAdGridViewHolder.roundedImageView.setCornerRadius(10f, 10f, 0f, 0f);
                    mEBayAdGridViewHolder.roundedImageView.setBorderWidth(0f);
                    picasso.load(ad.getPictureList().get(0).getNormal()).tag(mContext)
                            .resize((int) UIUtils.dip2px(160), (int) UIUtils.dip2px(160))
                            .into(mEBayAdGridViewHolder.roundedImageView);

                }

            } else {
                // With no pictures, the placeholder drawable goes through the same view choice and
                // sizing.
                if (Build.VERSION.SDK_INT >= 21) {

                    mEBayAdGridViewHolder.roundedImageView.setVisibility(View.GONE);
                    mEBayAdGridViewHolder.image.setVisibility(View.VISIBLE);

                    picasso.load(R.drawable.placeholder).tag(mContext)
                            .resize((int) UIUtils.dip2px(160), (int) UIUtils.dip2px(160))
                            .into(mEBayAdGridViewHolder.image);
                } else {
                    mEBayAdGridViewHolder.roundedImageView.setVisibility(View.VISIBLE);
                    mEBayAdGridViewHolder.image.setVisibility(View.GONE);
                    mEBayAdGridViewHolder.roundedImageView.setCornerRadius(10f, 10f, 0f, 0f);
                    mEBayAdGridViewHolder.roundedImageView.setBorderWidth(0f);
                    picasso.load(R.drawable.placeholder).tag(mContext)
                            .resize((int) UIUtils.dip2px(160), (int) UIUtils.dip2px(160))
                            .into(mEBayAdGridViewHolder.roundedImageView);

                }
            }

            mEBayAdGridViewHolder.title.setText(ad.getTitle());

            mEBayAdGridViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pos is captured when bound; the bound check keeps a click after the list
                    // shrank from reporting an index past the end.
                    if (pos < mAds.size())
                        mEBayAdAdapterViewListener.onItemClicked(pos, mEBayAdGridViewHolder.cardView);
                }
            });

            if (ad.getStartDatetime() != null)
                mEBayAdGridViewHolder.date.setText(DateUtils.pretty(ad.getStartDatetime()));

            // Discounted ads outside job categories show original and discounted prices; all
            // others show one price.
            if (ad.hasDiscount() && !EBayCategoryManager.getInstance().isJobCategory(ad.getCategory().getId())) {

                setAdDiscountView(mEBayAdGridViewHolder.discountContainer, mEBayAdGridViewHolder.discount,
                        mEBayAdGridViewHolder.priceDiscount, mEBayAdGridViewHolder.price, ad);
            } else {
                // A recycled cell may carry discount styling, so the strike-through flag, text
                // size and discount views are reset before the plain price is set.
                mEBayAdGridViewHolder.price
                        .setPaintFlags(mEBayAdGridViewHolder.price.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                mEBayAdGridViewHolder.price.setTextSize(14);
                mEBayAdGridViewHolder.discountContainer.setVisibility(View.INVISIBLE);
                mEBayAdGridViewHolder.priceDiscount.setVisibility(View.GONE);

                setAdPriceView(mEBayAdGridViewHolder.price, ad);
            }

            // The logged-in user's own ads hide the seller avatar; others load it at 40 dp with a
            // placeholder, and both Picasso outcomes set the same border color.
            if (EBayProfileManager.getInstance().getLoggedProfile() != null
                    && EBayProfileManager.getInstance().getLoggedProfile().getId().equals(ad.getUserId()))
                mEBayAdGridViewHolder.userImage.setVisibility(View.GONE);
            else {

                picasso.cancelRequest(mEBayAdGridViewHolder.userImage);
                picasso.load(ad.getUserImage()).resize((int) UIUtils.dip2px(40), (int) UIUtils.dip2px(40))
                        .tag(mContext).placeholder(R.drawable.user_placeholder)
                        .into(mEBayAdGridViewHolder.userImage, new Callback() {

                            @Override
                            public void onSuccess() {
                                mEBayAdGridViewHolder.userImage.setBorderColor(EBayApplication.context.getResources()
                                        .getColor(R.color.border_gray));
                            }

                            @Override
                            public void onError() {
                                mEBayAdGridViewHolder.userImage.setBorderColor(EBayApplication.context.getResources()
                                        .getColor(R.color.border_gray));
                            }
                        });

                // Avatar taps report the ad index through onUserImageClicked.
                mEBayAdGridViewHolder.userImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (pos < mAds.size())
                            mEBayAdAdapterViewListener.onUserImageClicked(pos);
                    }
                });
            }

            // Edit mode: the edit button reports onRightBottomIconClicked with false, and the star
            // only shows the current state.
            if (mEditEnable) {
                mEBayAdGridViewHolder.editBtn.setVisibility(View.VISIBLE);
                mEBayAdGridViewHolder.editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pos < mAds.size())
                            mEBayAdAdapterViewListener.onRightBottomIconClicked(pos, false);
                    }
                });
                setFavouriteView(mEBayAdGridViewHolder.favouriteStar, ad.getFavourite());
            } else if (mFavouriteEnable) {
                // Toggling needs a logged-in profile: the ad's flag is flipped, reported with its
                // new value and redrawn. Otherwise sign-in starts and a login event is tracked;
                // both casts require mContext to be an EBayActivity.
                mEBayAdGridViewHolder.favouriteStar.setVisibility(View.VISIBLE);
                mEBayAdGridViewHolder.favouriteStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((EBayProfileManager.getInstance().getLoggedProfile()) != null && pos < mAds.size()) {
                            ad.setFavourite(!ad.getFavourite());
                            mEBayAdAdapterViewListener.onRightBottomIconClicked(pos, ad.getFavourite());
                            setFavouriteView(mEBayAdGridViewHolder.favouriteStar, ad.getFavourite());
                        } else {
                            ((EBayActivity) mContext).startSignInActivity(null, 0);
                            GA.trackEvent("Login", "LoginBegin", ((EBayActivity) mContext));
                        }
                    }
                });

                setFavouriteView(mEBayAdGridViewHolder.favouriteStar, ad.getFavourite());
            }

            // Highlighted ads get a tinted card; others are reset to white because the card may be
            // recycled.
            if (ad.hasFeature(EBayFeature.FeatureAdType.highlightAd))
                mEBayAdGridViewHolder.cardView.setCardBackgroundColor(EBayApplication.context.getResources().getColor(
                        R.color.highlightad_background_color));
            else
                mEBayAdGridViewHolder.cardView.setCardBackgroundColor(Color.WHITE);

            // The label shows for sold-out or urgent ads; sold out overrides urgent by hiding the
            // urgent label and showing the sold-out view.
            if (ad.isSoldOut() || ad.hasFeature(EBayFeature.FeatureAdType.urgentAd))
                mEBayAdGridViewHolder.label.setVisibility(View.VISIBLE);
            else
                mEBayAdGridViewHolder.label.setVisibility(View.GONE);

            mEBayAdGridViewHolder.urgentLabel.setVisibility(ad.hasFeature(EBayFeature.FeatureAdType.urgentAd) ? View.VISIBLE
                    : View.GONE);

            if (ad.isSoldOut()) {
                mEBayAdGridViewHolder.urgentLabel.setVisibility(View.GONE);
                mEBayAdGridViewHolder.soldOutView.setVisibility(View.VISIBLE);
            } else
                mEBayAdGridViewHolder.soldOutView.setVisibility(View.GONE);

        } else if (holder instanceof EBayAdListViewHolder) {
            // List rows find their ad index the same way as grid cards and load the first
            // picture's large size at 60 dp, or the placeholder.
            final EBayAdListViewHolder mEBayAdListViewHolder = (EBayAdListViewHolder) holder;

            final int pos = position - getAdOffset() - getAdvertisementRows(position);
            final EBayAd ad = (EBayAd) mAds.toArray()[pos];

            mEBayAdListViewHolder.image.setImageResource(0);

            if (ad.getPictureList() != null && ad.getPictureList().size() > 0) {
                picasso.cancelRequest(mEBayAdListViewHolder.image);
                picasso.load(ad.getPictureList().get(0).getLarge()).resize((int) UIUtils.dip2px(60),
                        (int) UIUtils.dip2px(60)).tag(mContext).into(mEBayAdListViewHolder.image);
            } else
                mEBayAdListViewHolder.image.setImageResource(R.drawable.placeholder);

            setFavouriteView(mEBayAdListViewHolder.favouriteStar, ad.getFavourite());
            mEBayAdListViewHolder.title.setText(ad.getTitle());

            if (ad.getStartDatetime() != null)
                mEBayAdListViewHolder.date.setText(DateUtils.pretty(ad.getStartDatetime()));

            mEBayAdListViewHolder.locationLty.setVisibility(View.VISIBLE);

            // The location line shows the first location's localized name and is removed when the
            // ad has none.
            if (ad.getLocationList() != null && ad.getLocationList().size() > 0) {
                mEBayAdListViewHolder.location.setText(ad.getLocationList().get(0).getLocalizedName());
            } else {
                mEBayAdListViewHolder.locationLty.setVisibility(View.GONE);
            }
            // Same logged-in favourite toggle as grid cards.
            mEBayAdListViewHolder.favouriteStar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((EBayProfileManager.getInstance().getLoggedProfile()) != null && pos < mAds.size()) {
                        ad.setFavourite(!ad.getFavourite());
                        mEBayAdAdapterViewListener.onRightBottomIconClicked(pos, ad.getFavourite());
                        setFavouriteView(mEBayAdListViewHolder.favouriteStar, ad.getFavourite());
                    } else {
                        ((EBayActivity) mContext).startSignInActivity(null, 0);
                        GA.trackEvent("Login", "LoginBegin", ((EBayActivity) mContext));
                    }
                }
            });

            setFavouriteView(mEBayAdListViewHolder.favouriteStar, ad.getFavourite());
            mEBayAdListViewHolder.eBayAdListViewLty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pos < mAds.size())
                        mEBayAdAdapterViewListener.onItemClicked(pos, mEBayAdListViewHolder.eBayAdListViewLty);
                }
            });

            // The price is made visible before setAdPriceView, which may hide it again.
            mEBayAdListViewHolder.price.setVisibility(View.VISIBLE);
            setAdPriceView(mEBayAdListViewHolder.price, ad);

        } else if (holder instanceof EBayJobListViewHolder) {
            // Job rows: logo, title, date, location, watch, share and apply actions, tags from
            // attributes, seller name and a salary taken from text.
            final EBayJobListViewHolder mEBayJobListViewHolder = (EBayJobListViewHolder) holder;

            final int pos = position - getAdOffset() - getAdvertisementRows(position);
            final EBayAd ad = (EBayAd) mAds.toArray()[pos];

            // The placeholder is set first so a recycled row never shows the previous logo while
            // the new one loads.
            mEBayJobListViewHolder.logo.setImageResource(R.drawable.placeholder);

            if (ad.getPictureList() != null && ad.getPictureList().size() > 0) {
                picasso.cancelRequest(mEBayJobListViewHolder.logo);
                picasso.load(ad.getPictureList().get(0).getLarge()).resize((int) UIUtils.dip2px(60),
                        (int) UIUtils.dip2px(60)).tag(mContext).into(mEBayJobListViewHolder.logo);
            } else
                mEBayJobListViewHolder.logo.setImageResource(R.drawable.placeholder);

            setFavouriteView(mEBayJobListViewHolder.favouriteStar, ad.getFavourite());
            mEBayJobListViewHolder.title.setText(ad.getTitle());
            if (ad.getStartDatetime() != null)
                mEBayJobListViewHolder.date.setText(DateUtils.pretty(ad.getStartDatetime()));
            mEBayJobListViewHolder.locationContainer.setVisibility(View.VISIBLE);

            if (ad.getLocationList() != null && ad.getLocationList().size() > 0)
                mEBayJobListViewHolder.location.setText(ad.getLocationList().get(0).getLocalizedName());
            else {
                // INVISIBLE, unlike the list row's GONE, keeps the location's space in the layout.
                mEBayJobListViewHolder.locationContainer.setVisibility(View.INVISIBLE);
            }

            // Watch toggles the favourite, share reports onCenterBottomIconClicked and apply
            // onLeftBottomIconClicked; all three require a logged-in profile and otherwise start
            // sign-in.
            mEBayJobListViewHolder.watchListLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((EBayProfileManager.getInstance().getLoggedProfile()) != null && pos < mAds.size()) {
                        ad.setFavourite(!ad.getFavourite());
                        mEBayAdAdapterViewListener.onRightBottomIconClicked(pos, ad.getFavourite());
                        setFavouriteView(mEBayJobListViewHolder.favouriteStar, ad.getFavourite());
                    } else {
                        ((EBayActivity) mContext).startSignInActivity(null, 0);
                        GA.trackEvent("Login", "LoginBegin", ((EBayActivity) mContext));
                    }
                }
            });
            mEBayJobListViewHolder.shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((EBayProfileManager.getInstance().getLoggedProfile()) != null && pos < mAds.size()) {
                        mEBayAdAdapterViewListener.onCenterBottomIconClicked(pos);
                    } else {
                        ((EBayActivity) mContext).startSignInActivity(null, 0);
                        GA.trackEvent("Login", "LoginBegin", ((EBayActivity) mContext));
                    }
                }
            });
            mEBayJobListViewHolder.applyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((EBayProfileManager.getInstance().getLoggedProfile()) != null && pos < mAds.size()) {
                        mEBayAdAdapterViewListener.onLeftBottomIconClicked(pos);
                    } else {
                        ((EBayActivity) mContext).startSignInActivity(null, 0);
                        GA.trackEvent("Login", "LoginBegin", ((EBayActivity) mContext));
                    }
                }
            });

            setFavouriteView(mEBayJobListViewHolder.favouriteStar, ad.getFavourite());

            mEBayJobListViewHolder.eBayAdListViewLty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pos < mAds.size())
                        mEBayAdAdapterViewListener.onItemClicked(pos, mEBayJobListViewHolder.eBayAdListViewLty);
                }
            });
            // Attributes are matched by localized label, ignoring case; a later match for the same
            // label overwrites an earlier one. Education level and job type take the localized
            // value, the others the search value. getAttributeList() must not be null here.
            String companyName = "", companyWebsite = "", name = "", educationLevel = "", jobType = "";
            for (int i = 0; i < ad.getAttributeList().size(); i++) {
                if (ad.getAttributeList().get(i).getLocalizedLabel().equalsIgnoreCase("Company Name"))
                    companyName = ad.getAttributeList().get(i).getSearchValue();

                if (ad.getAttributeList().get(i).getLocalizedLabel().equalsIgnoreCase("Company Website"))
                    companyWebsite = ad.getAttributeList().get(i).getSearchValue();

                if (ad.getAttributeList().get(i).getLocalizedLabel().equalsIgnoreCase("Name"))
                    name = ad.getAttributeList().get(i).getSearchValue();

                if (ad.getAttributeList().get(i).getLocalizedLabel().equalsIgnoreCase("Education Level"))
                    educationLevel = ad.getAttributeList().get(i).getLocalizedValue();

                if (ad.getAttributeList().get(i).getLocalizedLabel().equalsIgnoreCase("Job Type"))
                    jobType = ad.getAttributeList().get(i).getLocalizedValue();
            }

            // The tag container is cleared because a recycled row still holds the previous ad's
            // tags.
            mEBayJobListViewHolder.tagContainer.removeAllViews();

            // Job type and then education level become tags unless empty, "Not Applicable" or "Not
            // Specified", compared ignoring case.
            if (!jobType.equalsIgnoreCase("") && !jobType.equalsIgnoreCase("Not Applicable")
                    && !jobType.equalsIgnoreCase("Not Specified"))
                addLinearLayoutTag(mEBayJobListViewHolder.tagContainer, jobType);
            if (!educationLevel.equalsIgnoreCase("") && !educationLevel.equalsIgnoreCase("Not Applicable")
                    && !educationLevel.equalsIgnoreCase("Not Specified"))
                addLinearLayoutTag(mEBayJobListViewHolder.tagContainer, educationLevel);
            // The seller name falls back in order: company name, company website, the Name
            // attribute, then a fixed default label.
            if (companyName.equalsIgnoreCase("")) {
                if (!companyWebsite.equalsIgnoreCase(""))
                    companyName = companyWebsite;
                else if (!name.equalsIgnoreCase(""))
                    companyName = name;
                else
                    companyName = "Gumtree User";
            }

            if (ad.hasFeature(EBayFeature.FeatureAdType.highlightAd))
                mEBayJobListViewHolder.eBayAdListViewLty.setBackgroundColor(EBayApplication.context.getResources().getColor(
                        R.color.highlightad_background_color));
            else
                mEBayJobListViewHolder.eBayAdListViewLty.setBackgroundColor(Color.WHITE);

            // INVISIBLE keeps the urgent badge's space when absent.
            if (ad.hasFeature(EBayFeature.FeatureAdType.urgentAd))
                mEBayJobListViewHolder.urgentContainer.setVisibility(View.VISIBLE);
            else
                mEBayJobListViewHolder.urgentContainer.setVisibility(View.INVISIBLE);

            mEBayJobListViewHolder.sellerName.setText(companyName);

            // Salary text and unit come from setJobPriceView.
            setJobPriceView(mEBayJobListViewHolder.price, mEBayJobListViewHolder.perView, ad);

        } else if (holder instanceof EBayRecycleViewHolder && mIsHeaderSet && position == 0 && !mLoadingInFullView
                && mAds.size() == 0) {

            ((EBayRecycleViewHolder) holder).changeContentView(mHeaderView);

        } else if (holder instanceof EBayResultViewHolder) {
            // The result count row shows the caller's text with 8/3/8/2 dp padding.
            final EBayResultViewHolder resultHolder = (EBayResultViewHolder) holder;
            resultHolder.title.setText(mTotalResultNumerText);
            resultHolder.title.setPadding((int) UIUtils.dip2px(8), (int) UIUtils.dip2px(3), (int) UIUtils.dip2px(8),
                    (int) UIUtils.dip2px(2));
        }
    }

    /**
     * Appends one tag pill: a LinearLayout with the tag background and an 8 dp right margin,
     * holding a centered 14sp text view.
     */
    private void addLinearLayoutTag(LinearLayout tagContainer, String tagName) {
        LinearLayout tagLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParam.setMargins(0, 0, (int) UIUtils.dip2px(8), 0);
        layoutParam.gravity = Gravity.CENTER;
        tagLayout.setLayoutParams(layoutParam);
        tagLayout.setPadding(0, 0, 0, 0);

        tagLayout.setBackgroundResource(R.drawable.tag_background);

        TextView tagTextView = new TextView(mContext);
        tagTextView.setTextColor(mContext.getResources().getColor(R.color.gumtree_green));
        tagTextView.setText(tagName);
        tagTextView.setPadding((int) UIUtils.dip2px(5), (int) UIUtils.dip2px(4), (int) UIUtils.dip2px(5),
                (int) UIUtils.dip2px(5));
        LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParam2.gravity = Gravity.CENTER;

        layoutParam2.setMargins(0, 0, 0, 0);

        tagTextView.setLayoutParams(layoutParam2);
        tagTextView.setGravity(Gravity.CENTER);
        tagTextView.setTextSize(14);
        tagLayout.addView(tagTextView);

        tagContainer.addView(tagLayout);
    }

    /**
     * Filled icon for favourites, outline otherwise; called on every bind since holders are
     * recycled.
     */
    private void setFavouriteView(ImageView favouriteStar, boolean favour) {
        if (favour)
            favouriteStar.setImageResource(R.drawable.like_on);
        else
            favouriteStar.setImageResource(R.drawable.like_off);
    }

    /**
     * Looks for the salary pattern in the lowercased title, then in the description, and falls
     * back to the PLEASE_CONTACT string. An empty result from StringUtils.findRegularExpression is
     * treated as no match. Title and description must not be null.
     */
    private void setJobPriceView(TextView priceView, final TextView pricePerView, EBayAd ad) {
        boolean hasData = false;
        pricePerView.setVisibility(View.VISIBLE);
        priceView.setVisibility(View.VISIBLE);
        String patternStr = jobPatternString;
        String newStr = StringUtils.findRegularExpression(ad.getTitle().toLowerCase(), patternStr);
        if (newStr.equals("")) {
            newStr = StringUtils.findRegularExpression(ad.getDescription().toLowerCase(), patternStr);
            if (newStr.equals(""))
                newStr = mContext.getString(R.string.PLEASE_CONTACT);
        }

        Log.d("price result: " + newStr);
        String subStr, rePerStr = "";
        if (!newStr.equalsIgnoreCase(mContext.getString(R.string.PLEASE_CONTACT))) {
            // Keeps only the figures: runs of characters other than digits and dots become spaces,
            // and the pieces are joined as "$a-$b". If the found text were "$15 - $20 per hour",
            // this gives "15 20" and then "$15-$20".
            subStr = newStr.replaceAll("[^0-9\\.]+", " ").trim();
            String[] strSplit = subStr.split(" ");
            subStr = "";
            for (int i = 0; i < strSplit.length; i++) {
                if (i > 0)
                    subStr += "-$" + strSplit[i];
                else
                    subStr += "$" + strSplit[i];

                // The size follows the string's length after the last pass: over 10 characters
                // gives 17sp, so "$15-$20" (7 characters) gets 25sp and "$1500.00-$2000.00" gets
                // 17sp.
                if (subStr.length() > 10)
                    priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                else
                    priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            }
            // The unit is searched again on its own and shown after a slash in the per view.
            rePerStr = newStr.toLowerCase();
            patternStr = "\\s*?(mth|month|monthly|mnth|hr|hour|hourly|daily|day)";
            rePerStr = StringUtils.findRegularExpression(rePerStr, patternStr);
        } else {
            priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            subStr = "";
        }

        // The contact fallback leaves subStr empty; then the fallback text shows and the per view
        // is hidden.
        if (subStr.equals(""))
            priceView.setText(newStr);

        else {
            priceView.setText(subStr);
            pricePerView.setText("/" + rePerStr);
            hasData = true;
        }

        if (!hasData)
            pricePerView.setVisibility(View.GONE);
    }

    /**
     * Job categories show the salary match from title or description; with none, list rows hide
     * the price and grid cards show the contact text. Other categories format by price type.
     */
    private void setAdPriceView(TextView priceView, EBayAd ad) {
        boolean isJobCategory = EBayCategoryManager.getInstance().isJobCategory(ad.getCategory().getId());

        if (isJobCategory) {
            String patternStr = jobPatternString;
            String newStr = StringUtils.findRegularExpression(ad.getTitle().toLowerCase(), patternStr);
            if (newStr.equals("")) {
                newStr = StringUtils.findRegularExpression(ad.getDescription().toLowerCase(), patternStr);
                // In list mode the view is hidden with its text set to the empty result; grid
                // cards fill the space with the contact text.
                if (newStr.equals("")) {
                    priceView.setVisibility(View.GONE);

                    if (mRecycleType.equals(RecycleType.GridView)) {
                        priceView.setVisibility(View.VISIBLE);
                        newStr = mContext.getString(R.string.PLEASE_CONTACT);
                    }
                }
            }
            priceView.setText(newStr);
        } else {
            String priceType = ad.getPriceType();
            Log.d("priceType: " + priceType);

            // For fixed amounts, a null amount hides the price: GONE in list rows, INVISIBLE in
            // grid cards so the card keeps its space.
            if ("SPECIFIED_AMOUNT".equals(priceType)) {
                // Amount
                if (ad.getAmount() == null) {
                    priceView.setVisibility((mRecycleType.equals(RecycleType.ListView) ? View.GONE : View.INVISIBLE));
                } else {
                    String currency = EBayApplication.context.getString(R.string.Currency);
                    String price = PriceUtils.formatPrice(EBayApplication.context, ad.getAmount());
                    // An amount of exactly "0" reads FREE; any other is the currency string plus
                    // PriceUtils' formatting.
                    if (!(ad.getAmount().equals("0")))
                        priceView.setText(currency + price);
                    else
                        priceView.setText("FREE");
                    priceView.setVisibility(View.VISIBLE);

                    // Size depends on the formatted price without currency: more than 8 characters
                    // gives 16sp, else 18sp.
                    if (price.length() > 8)
                        priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    else
                        priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                }
            } else {
                // Other price types map to text through PriceUtils.getPriceString; null hides the
                // price as above. Text is 16sp only when the density factor is at most 2.0 and the
                // text is under 9 characters, else 14sp.
                String priceStr = PriceUtils.getPriceString(priceType, EBayApplication.context);
                if (priceStr != null) {
                    priceView.setText(priceStr);
                    priceView.setVisibility(View.VISIBLE);
                    priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((UIUtils.getDeviceDPI() <= 2.0f && priceStr
                            .length() < 9) ? 16 : 14));
                } else
                    priceView.setVisibility((mRecycleType.equals(RecycleType.ListView) ? View.GONE : View.INVISIBLE));
            }
        }
    }

    /**
     * Shows the discount label, the struck-through original price in priceView and the discounted
     * amount in priceDiscountView. It rechecks job category and hasDiscount, so for other ads
     * nothing changes; the grid branch's plain-price path clears the strike flag on rebind.
     */
    private void setAdDiscountView(RelativeLayout discountContainer, TextView discountView, TextView priceDiscountView,
                                   TextView priceView, EBayAd ad) {
        boolean isJobCategory = EBayCategoryManager.getInstance().isJobCategory(ad.getCategory().getId());

        if (!isJobCategory) {
            Log.d("id: " + ad.getId() + ", title :" + ad.getTitle() + ", has discount: " + ad.hasDiscount());
            if (ad.hasDiscount()) {
                discountContainer.setVisibility(View.VISIBLE);
                discountView.setText(ad.getDiscount());
                priceDiscountView.setVisibility(View.VISIBLE);
                final String currency = EBayApplication.context.getString(R.string.Currency);
                String priceDiscount = PriceUtils.formatPrice(EBayApplication.context, ad.getAmount());
                String originPrice = PriceUtils.formatPrice(EBayApplication.context, ad.getOriginalPrice());
                priceView.setPaintFlags(priceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                priceView.setText(currency + originPrice);
                priceDiscountView.setText(currency + priceDiscount);
            }
        }
    }

    /**
     * Keeps the first value: later calls are ignored once mCellHeight is nonzero.
     */
    private void setCellHeight(int height) {
        if (mCellHeight == 0)
            this.mCellHeight = height;
    }

    /**
     * Read when filler footers and loading views are built, so a later change only affects views
     * built afterwards.
     */
    public void setRecycleViewHeight(int height) {
        this.mRecycleViewHeight = height;
    }

    /**
     * Full-view spinner: device width by the RecyclerView height, or match-parent both ways while
     * that height is 0, with a light gray background and a centered ProgressBar, built from the
     * application context.
     */
    private View addLoadingFullView() {
        RelativeLayout loadingView = new RelativeLayout(EBayApplication.context);
        loadingView.setBackgroundColor(EBayApplication.context.getResources().getColor(R.color.light_gray));
        loadingView
                .setLayoutParams(mRecycleViewHeight == 0 ? new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT) : new RelativeLayout.LayoutParams(
                        UIUtils.getDeviceWidth(), mRecycleViewHeight));
        ProgressBar progressBar = new ProgressBar(EBayApplication.context);
        RelativeLayout.LayoutParams relativeLayoutParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);

        progressBar.setLayoutParams(relativeLayoutParam);
        loadingView.addView(progressBar);
        return loadingView;
    }

    /**
     * With ads that fall short of the visible height, returns a blank view as tall as the gap, 440
     * px in the adsDummyFooter example; otherwise a 30 dp spinner with 3 dp margins, scaled by
     * UIUtils.getDeviceDPI().
     */
    private View addDefaultFooterView() {
        if (mAds.size() > 0 && adsDummyFooter() < 0) {
            View view = new View(EBayApplication.context);
            view.setLayoutParams(new RelativeLayout.LayoutParams(UIUtils.getDeviceWidth(), -adsDummyFooter()));
            return view;
        }
        ProgressBar progressBar = new ProgressBar(EBayApplication.context);
        RelativeLayout.LayoutParams relativeLayoutParam = new RelativeLayout.LayoutParams((int) (30 * UIUtils
                .getDeviceDPI()), (int) (30 * UIUtils.getDeviceDPI()));
        relativeLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayoutParam.setMargins((int) (3 * UIUtils.getDeviceDPI()), (int) (3 * UIUtils.getDeviceDPI()),
                (int) (3 * UIUtils.getDeviceDPI()), (int) (3 * UIUtils.getDeviceDPI()));
        progressBar.setLayoutParams(relativeLayoutParam);
        return progressBar;
    }

    @Override
    public int getItemCount() {
        // Rows: ads, plus optional header, footer and result count rows, and the advertisement
        // rows between the ads.
        int advertisements = 0;
        // The bound grows as advertisement rows are found, since each pushes later ads down. With
        // 40 ads and a query it starts at 41, finding row 21 raises it to 42, and row 42 is never
        // tested, so one advertisement row is counted and row 41 holds ad 39.
        for (int p = 2; p < mAds.size() + getAdOffset() + advertisements; p++) {
            if (isAdvertisementRow(p))
                advertisements++;
        }
        // Header, footer and result count each add one row when active.
        return mAds.size() + (mIsHeaderSet ? 1 : 0) + (mIsFooterSet ? 1 : 0) + getResultLtyCount() + advertisements;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Callbacks from ad rows; every position argument is the ad's index in mAds, not the adapter
     * position.
     */
    public interface EBayAdAdapterViewListener {

        /**
         * Row tapped; selfView is the card or row layout that received the tap.
         */
        void onItemClicked(int position, View selfView);

        /**
         * Favourite star or watch toggled with the new state, or the grid edit button tapped with
         * false.
         */
        void onRightBottomIconClicked(int position, boolean isFavour);

        /**
         * Job row apply action, reported only for a logged-in profile.
         */
        void onLeftBottomIconClicked(int position);

        /**
         * Job row share action, reported only for a logged-in profile.
         */
        void onCenterBottomIconClicked(int position);

        /**
         * Seller avatar tapped on a grid card not owned by the logged-in profile.
         */
        void onUserImageClicked(int position);

    }
}
