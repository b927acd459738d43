/*
 * Horizontal, drag-sortable strip of ten EBayImageSliderItem slots inside a scroll view. Slots
 * whose path is null are placeholders. Adding an image fills the first empty slot in current
 * order. Removing one takes the item out and appends a fresh placeholder at the end, so the slot
 * count stays at ten. Item clicks, trash clicks and drag touch events go to listeners the host may
 * set at any time, through wrappers installed when each view is created.
 */
package com.ebay.kijiji.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.ebay.draglinearlayout.DragLinearLayout;
import com.ebay.kijiji.R;

import java.util.ArrayList;

/**
 * EBayImageSliderView dynamically create its own drag list as well as bitmap thumbnails
 */
public class EBayImageSliderView extends FrameLayout {

    /**
     * Host listener; the wrapper set in initViews calls it only when it is non-null.
     */
    private DragLinearLayout.DragLinearLayoutListener dragLinearLayoutListener;
    private DragLinearLayout dragLinearLayout;
    private HorizontalScrollView scrollView;
    /**
     * Stored by setItemBackground; -1 until set.
     */
    private int itemBackground = -1;
    private Handler handler;
    /**
     * Slot count; placeholders are created only while fewer children exist.
     */
    private static final int PLACEHOLDER_COUNT = 10;
    private View.OnClickListener listener;
    private View.OnClickListener trashListener;
	/**
	 * When true, filling a slot scrolls the strip to it.
	 */
	private boolean autoScrollToLatest = true;
    
    public EBayImageSliderView(Context context) {
        super(context);
        initViews();
    }

    public EBayImageSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater)getContext().getSystemService(inflater);
        View view = li.inflate(R.layout.view_image_slider, this, true);

        dragLinearLayout = (DragLinearLayout) view.findViewById(R.id.imageslider_dragLinearLayout);
        scrollView = (HorizontalScrollView) view.findViewById(R.id.imageslider_scrollView);
        dragLinearLayout.setContainerScrollView(scrollView);
        
        // Starting one below the child count is harmless because addItem refuses at ten children:
        // with an empty layout the loop runs 11 times from -1 and the last call returns null.
        int childCountFrom = dragLinearLayout.getChildCount() - 1;
        for (int i = childCountFrom; i < PLACEHOLDER_COUNT; i++) {
            addItem(null, false);
        }
        dragLinearLayout.setDragLinearLayoutListener(new DragLinearLayout.DragLinearLayoutListener() {
			@Override
			public void OnTouchEnd() {
				if (dragLinearLayoutListener != null) {
					dragLinearLayoutListener.OnTouchEnd();
				}
			}

			@Override
			public void OnTouchBegin() {
				if (dragLinearLayoutListener != null) {
					dragLinearLayoutListener.OnTouchBegin();
				}
			}

			@Override
			public void OnDrag() {
				if (dragLinearLayoutListener != null) {
					dragLinearLayoutListener.OnDrag();
				}
			}
		});
        
    }
    
    // return the image path of every item, null for empty placeholders
    public ArrayList<String> getImagePaths() {
    	// Order follows the current children, so it reflects any drag reordering.
    	ArrayList<String> imagePaths = new ArrayList<String>();
        for (int i = 0; i < dragLinearLayout.getChildCount(); i++) {
        	EBayImageSliderItem item = (EBayImageSliderItem) dragLinearLayout.getChildAt(i);
        	imagePaths.add(item.getImagePath());
        }
        return imagePaths;
    }

    // return number of store images (ignore the rest that are empty)
    public int getItemCount() {
        int count = 0;
        for (int i = 0; i < dragLinearLayout.getChildCount(); i++) {
        	EBayImageSliderItem item = (EBayImageSliderItem) dragLinearLayout.getChildAt(i);
        	// Placeholders have a null path and are skipped; three images among ten slots gives 3.
        	if (item.getImagePath() != null) count++;
        }
        return count;
    }

    public EBayImageSliderItem getItemAt(int index) {
        return (EBayImageSliderItem) dragLinearLayout.getChildAt(index);
    }

	public void setDragAreaWidth(int width) {
		dragLinearLayout.setMinimumWidth(width);
	}
	
	public void removeAllItems() {
        // Walks from the end so removing index i and appending a placeholder never shifts the
        // indexes still to be visited.
        for (int i = dragLinearLayout.getChildCount() - 1; i >= 0; i--) {
        	EBayImageSliderItem item = (EBayImageSliderItem) dragLinearLayout.getChildAt(i);
        	if (item.getImagePath() != null) {
        		dragLinearLayout.removeDragView(getItemAt(i));
        		// Keeps the slot count at ten.
        		addItem(null, false);
        	}
        }
	}
	
	// return the removed position (index)
    public int removeItem(EBayImageSliderItem item) {
    	// On API 16 and up, the removal and the shift of later items are animated; addItem, called
    	// right after, sets the transition back to null before the placeholder is added.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	    	LayoutTransition transition = new LayoutTransition();
	    	transition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
	    	transition.enableTransitionType(LayoutTransition.DISAPPEARING);
	    	transition.enableTransitionType(LayoutTransition.APPEARING);
	    	transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
	    	dragLinearLayout.setLayoutTransition(transition);
    	}
    	// Index is read before removal; -1 if the item is not a child.
    	int position = dragLinearLayout.indexOfChild(item);
    	dragLinearLayout.removeDragView(item);
        addItem(null, false);
        return position;
    }
    
    public void scrollToItem(EBayImageSliderItem item) {
    	// Leaves one item width visible before the item: an item at x 400 and 100 px wide scrolls
    	// to 300.
    	scrollView.smoothScrollTo((int) item.getX() - item.getMeasuredWidth(), 0);
    }
    
    public EBayImageSliderItem addItem(String imagePath, boolean draggable) {
    	// disable layout transition while adding views
    	dragLinearLayout.setLayoutTransition(null);
    	EBayImageSliderItem item = null;
    	// Place holder 
    	if (imagePath == null) {
	        int childCount = dragLinearLayout.getChildCount();
	        // Refuses new placeholders at ten children and returns null.
	        if (childCount >= PLACEHOLDER_COUNT) {
	            return null;
	        }    	
	        item = new EBayImageSliderItem(getContext());
	        // Wrappers read the listener fields at click time, so listeners set after this item
	        // exists still work.
	        item.setOnClickDragItemListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(v);
					}
				}
			});
	        item.setOnTrashClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (trashListener != null) {
						trashListener.onClick(v);
					}
				}
			});
	        // Path is null here, so this starts no load.
	        item.setImage(imagePath);
	        item.setDraggable(draggable);
	        item.startInitAnimation();
	        dragLinearLayout.addDragView(item, item);
    	}
    	// Put an image in the next available place holder
    	else {
	    	// Takes the first empty slot in current order; returns null when all slots hold
	    	// images, and nothing is added.
	    	item = getNextAvailableItem();
	    	if (item != null) {
	    		item.setImage(imagePath);
	    		// Filled slots are made draggable whatever the argument.
	    		item.setDraggable(true);
	    		if (autoScrollToLatest) {  // scroll to the newly filled item
	    			scrollToItem(item);
	    		}
	    	}
    	}
        
        return item;
    }

    public void setItemBackground(int itemBackground) {
        this.itemBackground = itemBackground;
        // Applies to the first ten children, which initViews creates.
        for (int i = 0; i <  PLACEHOLDER_COUNT; i++) {
            ((EBayImageSliderItem)dragLinearLayout.getChildAt(i)).setItemBackground(itemBackground);
        }
    }

    // Return the first empty placeholder, or null if no place holder left
    private EBayImageSliderItem getNextAvailableItem() {
		for (int i = 0; i < dragLinearLayout.getChildCount(); i++) {
			if ((((EBayImageSliderItem) dragLinearLayout.getChildAt(i)).getImagePath() == null)) {
				return ((EBayImageSliderItem) dragLinearLayout.getChildAt(i));
			}
    	}
    	return null;
    }
    
    public void setDragLinearLayoutListener(DragLinearLayout.DragLinearLayoutListener listener) {
    	this.dragLinearLayoutListener = listener;
    }
    
    public void setOnItemClickListener(OnClickListener listener) {
    	this.listener = listener;
    }

    public void setOnItemTrashClickListener(OnClickListener listener) {
    	this.trashListener = listener;
    }

	public boolean isAutoScrollToLatest() {
		return autoScrollToLatest;
	}

	public void setAutoScrollToLatest(boolean autoScrollToLatest) {
		this.autoScrollToLatest = autoScrollToLatest;
	}
    
}
