/*
 * One slot of the drag-sortable image strip: a thumbnail with a trash overlay that is either an
 * empty placeholder (null path) or holds an image loaded in the background. setImage records the
 * path and starts an AsyncTask whose bitmap fades in on the UI thread. The drag layout drives it
 * through the DragLinearLayoutItem callbacks: drag mode shrinks it to 90% and wobbles it with a
 * short repeating rotation, and ending drag mode stops the wobble and scales it back.
 */
package com.ebay.kijiji.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ebay.draglinearlayout.DragLinearLayoutItem;
import com.ebay.kijiji.R;
import com.ebay.kijiji.utils.BitmapUtils;

public class EBayImageSliderItem extends FrameLayout implements DragLinearLayoutItem{

    /**
     * Null marks an empty placeholder; the slider counts and finds free slots by this.
     */
    private String imagePath;
    private ImageView imageView;
    private View view;
    private View.OnClickListener onClickListener, onTrashClickListener;
    private boolean draggable = true;
    private RotateAnimation rotate;
    private FrameLayout trashView;
    /**
     * Milliseconds for both the scale animations and each wobble swing.
     */
    private long duration = 100;
    /**
     * Upper bound in degrees for each side of the wobble.
     */
    private float degreeToRotate = 2;
    private float zoomOutFactor = 0.9f;

    public EBayImageSliderItem(Context context) {
        super(context);
        initView();
    }

    public EBayImageSliderItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater)getContext().getSystemService(inflater);
        view = li.inflate(R.layout.view_image_slider_item, this);

        imageView = (ImageView) view.findViewById(R.id.ItemImageSlider_thumbnail);
        trashView = (FrameLayout)view.findViewById(R.id.ItemImageSlider_trash);
        // The trash listener gets this item, not the trash view, so the owner can remove the item
        // directly.
        trashView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onTrashClickListener != null) {
					onTrashClickListener.onClick(EBayImageSliderItem.this);
				}
			}
		});
    }

    public void setItemBackground(int resID) {
        imageView.setBackgroundResource(resID);
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImage(String path) {
        // A null path keeps the item a placeholder and starts no load.
        if (path != null) {
        	imagePath = path;
        	new FetchImageByPathTask().execute(path);
        }
    }

    public void startInitAnimation() {
        AlphaAnimation aniFadein = new AlphaAnimation(0.0f, 1.0f);
        // Waits 300 ms, then fades in over 200 ms.
        aniFadein.setStartOffset(300);
        aniFadein.setDuration(200);
        imageView.startAnimation(aniFadein);
    }

	private void updateImageBitmap(Bitmap bitmap) {
        // A failed load gives null and the previous image stays.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            AlphaAnimation aniFadein = new AlphaAnimation(0.0f, 1.0f);
            aniFadein.setDuration(300);
            // fillAfter keeps full opacity once the fade ends.
            aniFadein.setFillAfter(true);
            imageView.startAnimation(aniFadein);
        }
	}
    
    public void setTrashMode(boolean flag) {
        trashView.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    public void setOnTrashClickListener(View.OnClickListener listener) {
        this.onTrashClickListener = listener;
    }

    /**
     * Called by the drag layout on a tap; forwards to the listener set by
     * setOnClickDragItemListener.
     */
    @Override
    public void OnClick(View view) {
        if (onClickListener != null) {
            onClickListener.onClick(view);
        }
    }

    public void setOnClickDragItemListener(View.OnClickListener listener) {
        this.onClickListener = listener;
    }
    
    @Override
    public void startDragMode() {
    	// Skips the animation when already at 0.9 on both axes, so repeated calls do not restart
    	// it.
    	if(this.getScaleX() != zoomOutFactor || this.getScaleY() != zoomOutFactor){
    		this.animate().scaleX(zoomOutFactor).setDuration(duration).start();
        	this.animate().scaleY(zoomOutFactor).setDuration(duration).start();
    	}
    	
        startRepeatingAnimation();
    }
    
    @Override
    public void endDragMode() {
        endRepeatingAnimation();
    	// Same check as startDragMode, against the normal scale of 1.
    	if(this.getScaleX() != 1.0f || this.getScaleY() != 1.0f){
    		this.animate().scaleX(1.0f).setDuration(duration).start();
        	this.animate().scaleY(1.0f).setDuration(duration).start();
    	}
    }

    @Override
    public void startRepeatingAnimation() {
    	// Only filled items wobble, and only one rotation exists at a time.
    	if (rotate == null && imagePath != null){
	    	// Start lies between 0 and -2 degrees, end between 0 and 2; random values 0.5 and 0.25
	    	// give a swing from -1 to 0.5 degrees around the centre.
	    	float startDegree = (float)Math.random() * -1 * degreeToRotate;
	    	float endDegree = (float)Math.random() * degreeToRotate;    	
	        rotate = new RotateAnimation(startDegree,endDegree,Animation.RELATIVE_TO_SELF, 0.5f,
	        		Animation.RELATIVE_TO_SELF, 0.5f);
	        rotate.setDuration(duration);
	        // Infinite reverse repeats rock the item back and forth until endRepeatingAnimation.
	        rotate.setRepeatCount(Animation.INFINITE);
	        rotate.setRepeatMode(Animation.REVERSE);
	        this.setAnimation(rotate);
    	}
    }
	@Override
	public void endRepeatingAnimation() {
		if(rotate != null){
			// Repeats drop to zero before cancel, and the field is cleared so
			// startRepeatingAnimation can build a new rotation.
			rotate.setRepeatCount(0);
			rotate.cancel();
			rotate = null;
		}
		this.setAnimation(null);
		this.clearAnimation();

        // On API 14 and up, also cancels property animations such as the drag-mode scale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.animate().cancel();
        }

	}
	@Override
	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}
	@Override
	public boolean getDraggable() {
		return draggable;
	}

	private class FetchImageByPathTask extends AsyncTask<String, Integer, Bitmap>{

		@Override
		protected Bitmap doInBackground(String... params) {
	        // Reads the imagePath field rather than params, so it loads whatever path is current
	        // when the task runs; 600 is passed as BitmapUtils' second argument.
	        return BitmapUtils.getBitmapFromURLorFilepath(imagePath, 600);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread, so the view can be updated here.
			updateImageBitmap(result);
		}
	}
}
