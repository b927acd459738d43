/*
 * Renders one message bubble in a conversation: it inflates a row layout into itself, caches its
 * child views, and exposes setters for sender name, text and date. setIsUser records which side
 * the message belongs to and shows the matching arrow. wrapAgain then reads that stored flag to
 * pin the content block to the right or left edge and shrink it to its content width. setIsUser
 * has to run before wrapAgain for the alignment to match.
 */
package com.ebay.kijiji.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;

public class EBayMessageConversationListItem extends RelativeLayout {
    private View view;
    private ImageView thumbnail;
    private TextView nameTV;
    private TextView messageTV;
    private TextView dateTV;
    private RelativeLayout messageBubble;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private RelativeLayout messageContent;
    /**
     * Set only by setIsUser and read by wrapAgain; it is false until setIsUser is called, so an
     * item that is never configured aligns left.
     */
    private boolean isUser;

    public EBayMessageConversationListItem(Context context)
    {
        super( context );
        setUpView();
    }

    public EBayMessageConversationListItem(Context context, AttributeSet attrs)
    {
        super( context, attrs );
        setUpView();
    }

    private void setUpView()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Passing this as root attaches the inflated layout as a child, so the lookups below
        // search the inflated tree under this item.
        view = inflater.inflate( R.layout.view_message_detail_listitem, this );

        messageContent = (RelativeLayout) view.findViewById( R.id.ItemMessageConversation_content );
        thumbnail = (ImageView) view.findViewById( R.id.ItemMessageConversation_thumbnail );
        nameTV = (TextView) view.findViewById( R.id.ItemMessageConversation_name );
        messageTV = (TextView) view.findViewById( R.id.ItemMessageConversation_message );
        dateTV = (TextView) view.findViewById( R.id.ItemMessageConversation_date );

        messageBubble = (RelativeLayout) view.findViewById( R.id.ItemMessageConversation_container );
        leftArrow = (ImageView) view.findViewById( R.id.ItemMessageConversation_leftArrow );
        rightArrow = (ImageView) view.findViewById( R.id.ItemMessageConversation_rightArrow );

        // thumbnail is never shown; the arrows are shown by setIsUser
        thumbnail.setVisibility( View.GONE );
        leftArrow.setVisibility( View.GONE );
        rightArrow.setVisibility( View.GONE );
    }

    public void setName( String name )
    {
        nameTV.setText( name );
    }

    public void setMessage( String message )
    {
        messageTV.setText( message );
    }

    public void setDate( String date )
    {
        dateTV.setText( date );
    }

    public void setIsUser( boolean isUser )
    {
        this.isUser = isUser;
        // Both branches set the name color and both arrow visibilities, so a recycled item flipped
        // from one side to the other keeps no arrow from its earlier use.
        if( isUser ) {
            nameTV.setTextColor( getResources().getColor( R.color.theme_color ) );
            leftArrow.setVisibility( View.GONE );
            rightArrow.setVisibility( View.VISIBLE );
        }
        else {
            nameTV.setTextColor( getResources().getColor( R.color.theme_color ) );
            leftArrow.setVisibility( View.VISIBLE );
            rightArrow.setVisibility( View.GONE );
        }
    }

    public void wrapAgain()
    {
        LayoutParams lp = (LayoutParams) messageContent.getLayoutParams();
        if( isUser ) {
            lp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
            // addRule with 0 removes the opposite anchor; without it, a recycled item would keep
            // both the left and right rules and stretch across the row despite WRAP_CONTENT.
            lp.addRule( RelativeLayout.ALIGN_PARENT_LEFT, 0 );
        }
        else {
            lp.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
            lp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, 0 );
        }
        lp.width = LayoutParams.WRAP_CONTENT;
        // Reassigning the params requests a new layout pass so the changed rules take effect.
        messageContent.setLayoutParams( lp );
    }
}
