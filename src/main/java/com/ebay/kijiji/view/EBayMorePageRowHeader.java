/*
 * Section header for the more page: it inflates its layout into itself and exposes the header text
 * through setTitle and getTitle.
 */
package com.ebay.kijiji.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;

public class EBayMorePageRowHeader extends RelativeLayout {
    private View view;
    private TextView titleTV;

    public EBayMorePageRowHeader( Context context )
    {
        super( context );
        setUpView();
    }

    public EBayMorePageRowHeader( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        setUpView();
    }

    private void setUpView()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        view = inflater.inflate( R.layout.view_more_page_row_header, this );

        titleTV = (TextView) view.findViewById( R.id.ItemRow_title );
    }


    public void setTitle( String title )
    {
        titleTV.setText( title );
    }
    /**
     * Reads the text back from the label rather than from a stored field, so it reflects whatever
     * the view currently shows.
     */
    public String getTitle() { return titleTV.getText().toString(); }
}
