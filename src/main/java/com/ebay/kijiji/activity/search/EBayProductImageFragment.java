/*
 * Shows the pictures of one ad as swipeable pages with a dot indicator, starting at a given index.
 * onCreateView reads the ad and the start position from the arguments and builds one image view
 * per picture up front, storing each picture's extra-large URL as that view's tag. The adapter
 * only attaches and detaches these prebuilt views. An image is loaded from its tag only when its
 * page is first shown or later selected. On pause, the fragment asks its host activity to close
 * the image viewer.
 */
package com.ebay.kijiji.activity.search;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.vip.EBayVIPViewPagerActivity;
import com.ebay.kijiji.activity.vip.EBayViewItemPageActivity;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.EBayIndicator;

import java.util.ArrayList;

public class EBayProductImageFragment extends Fragment {

	public static final String KEY_PRODUCT_IMAGE_URL = "KEY_PRODUCT_IMAGE_URL";
	/**
	 * KEY_PRODUCT is not read from the arguments here; it is passed to showTouchImage along with
	 * each image URL.
	 */
	public static final String KEY_PRODUCT = "KEY_PRODUCT";
	/**
	 * Argument keys: KEY_PRODUCT_DATA holds the serialized EBayAd, and KEY_PRODUCT_POSITION holds
	 * the index of the picture to open first.
	 */
	public static final String KEY_PRODUCT_DATA = "KEY_PRODUCT_DATA";
	public static final String KEY_PRODUCT_POSITION = "KEY_PRODUCT_POSITION";

	private ViewPager mViewPager;
	/**
	 * One prebuilt view per picture, in picture-list order; the adapter adds and removes these but
	 * never creates new ones.
	 */
	private ArrayList<View> mPageViews;
	private EBayIndicator mIndicator;
	private EBayAd productAd;
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.fragment_product_image_view, container, false);
		

		mViewPager = (ViewPager) view.findViewById(R.id.PageProduct_viewPager);
		mPageViews = new ArrayList<View>();
		mIndicator = (EBayIndicator) view.findViewById(R.id.PageProduct_indicator);
		mIndicator.setIndicatorImage("indication_off", "indication_on");
		
		// Both arguments are required; getArguments() must be non-null and must hold an EBayAd.
		productAd = (EBayAd) getArguments().getSerializable(KEY_PRODUCT_DATA);
		position = getArguments().getInt(KEY_PRODUCT_POSITION);
		// Every page is a square of 340 dp converted to pixels.
		int imageSize = (int)UIUtils.dip2px(340);
		if (productAd.getPictureList() != null && productAd.getPictureList().size() > 0){
			for (int i =0; i < productAd.getPictureList().size(); i++) {
				String imageURL = productAd.getPictureList().get(i).getExtraLarge();
				ItemProductViewForLoading imageView = new ItemProductViewForLoading(this.getActivity());
				imageView.setDefaultProductImageDrawable(R.drawable.placeholder);
				// The URL is kept as the view's tag and read only when the page is shown, so
				// images load as pages are reached rather than all at once.
				imageView.setTag(imageURL);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));
				mPageViews.add(imageView);				
			}
			// The indicator is set up only when the ad has pictures; with none, the pager gets an
			// adapter with zero pages.
			mIndicator.setCount(productAd.getPictureList().size());
			mIndicator.setSelected(position);
		}
		
		mViewPager.setAdapter(new ProductImageAdapter());
		mViewPager.setCurrentItem(position);

		
		// Loads the starting page at once, since onPageSelected is not called for the initial
		// item. Position must be within the picture list; this is skipped when the ad has no
		// pictures.
		if (!mPageViews.isEmpty()) {
			ItemProductViewForLoading imageTemp =((ItemProductViewForLoading)mPageViews.get(position)); 
			imageTemp.showTouchImage(imageTemp.getTag().toString(), KEY_PRODUCT, ImageView.ScaleType.CENTER_INSIDE);
		}
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageSelected(int position) {
				// Moves the indicator and loads the newly selected page's image from its tag.
				mIndicator.setSelected(position);
				ItemProductViewForLoading imageTemp =((ItemProductViewForLoading)mPageViews.get(position)); 
				imageTemp.showTouchImage(imageTemp.getTag().toString(), KEY_PRODUCT, ImageView.ScaleType.CENTER_INSIDE);
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		return view;
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// The viewer is closed in whichever of the two host types is present; any other host is
		// left alone.
		if (getActivity() instanceof EBayViewItemPageActivity){
			((EBayViewItemPageActivity)getActivity()).closeImageViewer();
		}else if(getActivity() instanceof EBayVIPViewPagerActivity){
			((EBayVIPViewPagerActivity)getActivity()).closeImageViewer();
		}
		
	}



	/**
	 * Pager adapter backed by mPageViews: each page object is the view itself, which
	 * isViewFromObject matches by identity.
	 */
	class ProductImageAdapter extends PagerAdapter {

		ItemProductViewForLoading imageView;

		@Override
		public int getCount() {
			return mPageViews.size();
		}

		@Override
		public Object instantiateItem(View view, int position) {
			((ViewPager) view).addView(mPageViews.get(position));
			// Adds the prebuilt view for this position to the pager and returns it as the page
			// key.
			imageView = (ItemProductViewForLoading)mPageViews.get(position);
			return imageView;
		}

		@Override
		public void destroyItem(View view, int position, Object object) {
			// Removes the view from the pager but keeps it in mPageViews, so coming back to the
			// page reuses the same view and its loaded image.
			ItemProductViewForLoading imageView = (ItemProductViewForLoading)mPageViews.get(position);
			((ViewPager) view).removeView((View) imageView);
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so restoreState has nothing to read.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

	}

}
