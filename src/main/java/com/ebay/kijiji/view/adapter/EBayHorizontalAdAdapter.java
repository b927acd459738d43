/*
 * Binds ads into horizontal cards, each half the device width, showing picture, title, relative
 * date, price or discount, sold-out and urgent markers, and either an edit button or a favourite
 * star. The ad collection is kept by reference and grows through setAds, which appends and reports
 * just the inserted range. Taps on the card, the edit button and the star go to the
 * EBayAdAdapterViewListener given at construction. A favourite tap with no logged-in profile
 * instead starts sign-in through the context, which must therefore be an EBayActivity. The edit
 * and favourite flags are read at bind time, so changing them shows only after rows are rebound,
 * for example through notifyAdsChanged.
 */
package com.ebay.kijiji.view.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.ad.EBayFeature;
import com.ebay.kijiji.utils.DateUtils;
import com.ebay.kijiji.utils.PriceUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.viewHolder.EBayAdGridViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;

public class EBayHorizontalAdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;

    private Collection<EBayAd> mAds;

    private int mItemLayout;

    private EBayAdAdapterViewListener mEBayAdAdapterViewListener;

    private boolean mFavouriteEnable;

    private boolean mEditEnable;

    private boolean mLoadingInFullView = true;

    public EBayHorizontalAdAdapter(Context context, Collection<EBayAd> ads, int itemLayout, EBayAdAdapterViewListener listener) {
        mItemLayout = itemLayout;
        // Not copied: setAds appends into the caller's collection, and outside changes to it reach
        // the adapter's rows.
        mAds = ads;
        mContext = context;
        mFavouriteEnable = true;

        mEBayAdAdapterViewListener = listener;
    }

    public void enableFavouriteAction(boolean favouriteEnable) {
        mFavouriteEnable = favouriteEnable;
    }

    public void enableEditAction(boolean editEnable) {
        mEditEnable = editEnable;
    }


    private void setLoading(boolean isLoading) {
        mLoadingInFullView = isLoading;
    }

    /**
     * Wraps one ad in a single-element list so it goes through the same append-and-notify path.
     */
    public void setAds(EBayAd ad) {
        ArrayList<EBayAd> ads = new ArrayList<>();
        ads.add(ad);

        setAds(ads);
    }

    /**
     * New ads are added to the end, so the inserted range starts at the old size. For example, 4
     * existing ads plus 3 new ones notify positions 4 to 6 as inserted.
     */
    public void setAds(Collection<EBayAd> ads) {
        int adsSize = mAds.size();
        mAds.addAll(ads);
        // Any append, even an empty one, clears the loading flag.
        mLoadingInFullView = false;

        notifyItemRangeInserted(adsSize, ads.size());
    }

    public void notifyAdsChanged(boolean onlyChangeVisibleItems) {
        // The first branch marks every current position as changed in place, letting RecyclerView
        // rebind without treating the list structure as changed; the second asks for a full
        // refresh.
        if (onlyChangeVisibleItems) {
            notifyItemRangeChanged(0, getItemCount());
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(mItemLayout, parent, false);
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) v.getLayoutParams();
        // Half the device width lets two cards sit side by side: a 1080 px wide screen gives 540
        // px cards.
        layoutParams.width = UIUtils.getDeviceWidth() / 2;
        v.setLayoutParams(layoutParams);
        return new EBayAdGridViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof EBayAdGridViewHolder) {

            final EBayAdGridViewHolder viewHolder = (EBayAdGridViewHolder) holder;
            viewHolder.cardView.setRadius(15f);

            // Copies the collection into an array on each bind to index it, so positions follow
            // the collection's iteration order.
            final EBayAd ad = (EBayAd) mAds.toArray()[position];

            if(ad.getPictureList() != null &&  ad.getPictureList().size() > 0) {
                // Cancels any load still pending on this recycled view, so a previous ad's picture
                // cannot arrive after the view is rebound to this ad.
                Picasso.with(viewHolder.image.getContext()).cancelRequest(viewHolder.image);
                // API 21 and up shows the plain image view; older versions show the rounded view
                // with only its top corners rounded and no border. Exactly one of the two is
                // visible, and both loads are resized to 320 by 320.
                if(android.os.Build.VERSION.SDK_INT >= 21) {
                    viewHolder.roundedImageView.setVisibility(View.GONE);
                    viewHolder.image.setVisibility(View.VISIBLE);
                    Picasso.with(viewHolder.image.getContext())
                        .load(ad.getPictureList().get(0).getNormal())
                        .resize(320, 320)
                        .into(viewHolder.image);
                } else {
                    viewHolder.roundedImageView.setVisibility(View.VISIBLE);
                    viewHolder.image.setVisibility(View.GONE);
                    viewHolder.roundedImageView.setCornerRadius(10, 10, 0, 0);
                    viewHolder.roundedImageView.setBorderWidth(0);
                    Picasso.with(viewHolder.image.getContext())
                        .load(ad.getPictureList().get(0).getNormal())
                        .resize(320, 320)
                        .into(viewHolder.roundedImageView);
                }
            } else {
                // Ads with a null or empty picture list get the bundled placeholder through the
                // same version split.
                if(android.os.Build.VERSION.SDK_INT >= 21) {
                    viewHolder.roundedImageView.setVisibility(View.GONE);
                    viewHolder.image.setVisibility(View.VISIBLE);
                    Picasso.with(viewHolder.image.getContext())
                        .load(R.drawable.placeholder)
                        .resize(320, 320)
                        .into(viewHolder.image);
                } else {
                    viewHolder.roundedImageView.setVisibility(View.VISIBLE);
                    viewHolder.image.setVisibility(View.GONE);
                    viewHolder.roundedImageView.setCornerRadius(10, 10, 0, 0);
                    viewHolder.roundedImageView.setBorderWidth(0);
                    Picasso.with(viewHolder.image.getContext())
                        .load(R.drawable.placeholder)
                        .resize(320, 320)
                        .into(viewHolder.roundedImageView);
                }
            }

            viewHolder.title.setText(ad.getTitle());

            viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click reports the position captured at bind time together with the card
                    // view.
                    mEBayAdAdapterViewListener.onItemClicked(position, viewHolder.cardView);
                }
            });

            if (ad.getStartDatetime() != null) {
                String history = DateUtils.pretty(ad.getStartDatetime());
                viewHolder.date.setText(history);
            }

            // Discounted ads outside job categories get the struck-through original price and
            // discount label; all others take the plain price path.
            if(ad.hasDiscount() && !EBayCategoryManager.getInstance().isJobCategory(ad.getCategory().getId())){
                setAdDiscountView(viewHolder.discountContainer, viewHolder.discount, viewHolder.priceDiscount, viewHolder.price, ad);
            } else {
                // Clears the strike-through a recycled holder may keep from an earlier discounted
                // ad. The size 14 set next is overridden by setAdPriceView in every branch except
                // an amount-typed ad with no amount.
                viewHolder.price.setPaintFlags(viewHolder.price.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                viewHolder.price.setTextSize(14);
                viewHolder.discountContainer.setVisibility(View.INVISIBLE);
                viewHolder.priceDiscount.setVisibility(View.GONE);
                setAdPriceView(viewHolder.price, ad);
            }

            // Both success and error set the same gray border, so the border appears whether the
            // user image or the placeholder ends up shown.
            Picasso.with(viewHolder.userImage.getContext()).cancelRequest(viewHolder.userImage);
            Picasso.with(viewHolder.userImage.getContext())
                .load(ad.getUserImage())
                .placeholder(R.drawable.user_placeholder)
                .into(viewHolder.userImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        viewHolder.userImage.setBorderColor(viewHolder.userImage.getContext().getResources().getColor(R.color.border_gray));
                    }

                    @Override
                    public void onError() {
                        viewHolder.userImage.setBorderColor(viewHolder.userImage.getContext().getResources().getColor(R.color.border_gray));
                    }
                });

            // The shared label is shown when either marker applies; soldOutView and urgentLabel
            // then each follow only their own flag.
            if (ad.isSoldOut() || ad.hasFeature(EBayFeature.FeatureAdType.urgentAd)) {
                viewHolder.label.setVisibility(View.VISIBLE);
            } else {
                viewHolder.label.setVisibility(View.GONE);
            }

            if (ad.isSoldOut()) {
                viewHolder.soldOutView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.soldOutView.setVisibility(View.GONE);
            }

            boolean urgentFeature = ad.hasFeature(EBayFeature.FeatureAdType.urgentAd);
            viewHolder.urgentLabel.setVisibility(urgentFeature ? View.VISIBLE : View.GONE);

            // Edit takes priority over favourite. In edit mode the star's image is still updated,
            // but its visibility and click handling are left unchanged here.
            if (mEditEnable) {
                viewHolder.editBtn.setVisibility(View.VISIBLE);
                viewHolder.editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Edit taps always report selected as false.
                        mEBayAdAdapterViewListener.onRightBottomIconClicked(position, false);
                    }
                });

                setFavouriteView(viewHolder.favouriteStar, ad.getFavourite());
            } else if(mFavouriteEnable) {
                viewHolder.favouriteStar.setVisibility(View.VISIBLE);
                viewHolder.favouriteStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sign-in starts, and a login-begin event is tracked, when no profile is
                        // logged in or the captured position is no longer inside the collection.
                        if (EBayProfileManager.getInstance().getLoggedProfile() == null || position >= mAds.size()) {
                            ((EBayActivity) mContext).startSignInActivity(null, 0);
                            GA.trackEvent("Login", "LoginBegin", (EBayActivity) mContext);
                        } else {
                            // The ad's flag is toggled before the listener is told, so the
                            // listener receives the new state, and the star is redrawn at once
                            // without a rebind.
                            ad.setFavourite(!ad.getFavourite());
                            mEBayAdAdapterViewListener.onRightBottomIconClicked(position, ad.getFavourite());

                            setFavouriteView(viewHolder.favouriteStar, ad.getFavourite());
                        }
                    }
                });

                setFavouriteView(viewHolder.favouriteStar, ad.getFavourite());
            }
        }
    }

    private void setFavouriteView(ImageView favouriteStar, boolean isFav) {
        if (isFav) {
            favouriteStar.setImageResource(R.drawable.liked_on);
        } else {
            favouriteStar.setImageResource(R.drawable.liked_off);
        }
    }


    /**
     * "SPECIFIED_AMOUNT" shows the currency string followed by the formatted amount, and hides the
     * view when the amount is null. Any other price type shows the text PriceUtils maps it to,
     * hides the view if that text is null, and always uses 16 sp.
     */
    private void setAdPriceView(TextView price, EBayAd ad) {
        String priceType = ad.getPriceType();

        if ("SPECIFIED_AMOUNT".equals(priceType)) {
            if (ad.getAmount() == null) {
                price.setVisibility(View.INVISIBLE);
            } else {
                String leftSign = EBayApplication.context.getString(R.string.Currency);
                String priceAmount = PriceUtils.formatPrice(EBayApplication.context, ad.getAmount());
                String priceResult = leftSign + priceAmount;

                price.setText(priceResult);
                price.setVisibility(View.VISIBLE);

                // Long amounts get a smaller font so they fit
                if (priceAmount.length() > 10) {
                    price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                } else {
                    price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                }
            }
        } else {
            String priceText = PriceUtils.getPriceString(priceType, EBayApplication.context);
            if (priceText != null) {
                price.setText(priceText);
                price.setVisibility(View.VISIBLE);
            } else {
                price.setVisibility(View.INVISIBLE);
            }

            price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
    }

    @Override
    public int getItemCount() {
        return mAds.size();
    }

    /**
     * For a discounted non-job ad, shows the discount label, draws the original price struck
     * through in priceActual, and puts the current amount in priceDiscount, each prefixed with the
     * currency string.
     */
    private void setAdDiscountView(RelativeLayout discountLabelContainer, TextView discount, TextView priceDiscount, TextView priceActual, EBayAd ad) {
        // Job categories never get the discount view. The caller sends a discounted job ad the
        // plain price path instead.
        if(!EBayCategoryManager.getInstance().isJobCategory(ad.getCategory().getId())) {
            Log.d("id: " + ad.getId() + ", title :" + ad.getTitle() + ", has discount: " + ad.hasDiscount());
            if ( ad.hasDiscount() ) {
                discountLabelContainer.setVisibility(View.VISIBLE);
                discount.setText(ad.getDiscount());
                priceDiscount.setVisibility(View.VISIBLE);

                String currency = EBayApplication.context.getString(R.string.Currency);
                String price = PriceUtils.formatPrice(EBayApplication.context, ad.getAmount());
                String originalPrice = PriceUtils.formatPrice(EBayApplication.context, ad.getOriginalPrice());

                priceActual.setPaintFlags(priceActual.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                priceActual.setText(currency + originalPrice);
                priceDiscount.setText(currency + price);

            }
        }
    }

    /**
     * onRightBottomIconClicked reports edit taps with false and favourite taps with the ad's new
     * favourite state.
     */
    public interface EBayAdAdapterViewListener {
        void onItemClicked(int position, View view);

        void onUserImageClicked(int position);
        void onRightBottomIconClicked(int position, boolean selected);
    }
}
