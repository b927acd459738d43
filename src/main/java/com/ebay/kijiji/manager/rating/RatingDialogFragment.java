/*
 * Dialog fragment that shows a star rating bar and a rate-later button. Picking a rating reports
 * it, with the stored source, to the EBayRatingManager singleton and closes the dialog, while rate
 * later only reports the click.
 */
package com.ebay.kijiji.manager.rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import com.ebay.kijiji.R;

public class RatingDialogFragment extends DialogFragment {
	/**
	 * Set by the caller through setSource before show; stays null if never set.
	 */
	private String source;
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.fragment_rating_dialog, null);
		RatingBar rb = (RatingBar)view.findViewById(R.id.RatingDialog_RatingBar);
		rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// The float rating is truncated, so 3.5 stars reports 3. The listener fires on any
				// change, including changes not made by the user, because fromUser is not checked.
				EBayRatingManager.getInstance().onRatingDialogRated(getActivity(), (int)rating, source);
				
				RatingDialogFragment.this.getDialog().dismiss();
			}
		});			
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.RatingDialogTitle)
			   .setView(view)
			   .setNegativeButton(R.string.RateLaterButton, new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int id) {
	                // User chose to rate later
					 EBayRatingManager.getInstance().onRatingDialogNegativeClick(RatingDialogFragment.this);
	             }
	         });

		return builder.create();
	}
	
	public void setSource(String source){
		this.source = source;
	}
}
