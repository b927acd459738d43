/*
 * Draws one row of the conversation list: an item thumbnail, the listing title with a sold tag, a
 * last-message preview, a relative date and an unread count, plus a delete button shown only in
 * delete mode. The row holds the conversation it stands for, set through setConversation, and a
 * listener. Tapping delete opens a confirmation dialog, and on the positive answer the row hands
 * that stored conversation to the listener. showUnReadView and setTitle reset the styles and tags
 * they touch, so a recycled row can be rebound by calling the setters again.
 */
package com.ebay.kijiji.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.model.message.EBayConversation;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.utils.handler.DialogResponseHandler;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ocpsoft.prettytime.PrettyTime;

public class EBayMessageListItem extends RelativeLayout {
    private View view;
    private ImageView thumbnail;
    private TextView titleTV;
    private TextView nameTV;
    private TextView messageTV;
    private TextView soldTV;
    private TextView messageDate;
    private TextView unreadNo;

    private ImageView deleteButton;

    /**
     * The row's data, passed back unchanged to the listener on delete; it is null until
     * setConversation is called.
     */
    private EBayConversation conversation;

    private MessageListItemListener listener;

    public EBayMessageListItem( Context context )
    {
        super( context );
        setUpView();
    }

    public EBayMessageListItem( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        setUpView();
    }

    private void setUpView()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        view = inflater.inflate( R.layout.view_message_list_item, this );

        thumbnail = (ImageView) view.findViewById( R.id.view_message_item_thumbnail );
        titleTV = (TextView) view.findViewById( R.id.view_message_item_title );
        nameTV = (TextView) view.findViewById( R.id.view_message_item_name );
        messageTV = (TextView) view.findViewById( R.id.view_message_item_message );
        soldTV = (TextView) view.findViewById( R.id.view_message_item_sold );
        unreadNo = (TextView)view.findViewById(R.id.view_message_item_unreadNo);
        messageDate = (TextView)view.findViewById(R.id.view_message_item_date);

        deleteButton = (ImageView) view.findViewById( R.id.view_message_item_delete_button );
        // The click is routed through deleteButtonClicked so the confirmation dialog comes before
        // any deletion is reported.
        deleteButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteButtonClicked();
            }
        } );

        // The name field stays hidden; setName still updates its text.
        nameTV.setVisibility( View.GONE );
    }

    public void setThumbnail( Drawable drawable )
    {
        thumbnail.setImageDrawable( drawable );
    }
    public ImageView getThumbnail()
    {
        return thumbnail;
    }
    public void setTitle( String title )
    {
        titleTV.setText( title );
        // Hidden first so a recycled row that once showed a sold title loses the tag when the new
        // title does not match.
        soldTV.setVisibility( View.GONE );
        Pattern pattern;
        try{
            // Matches when SOLD, in any letter case, sits between a bracket or parenthesis on each
            // side anywhere in the title, e.g. "Bike (sold)" or "[SOLD] Desk"; mixed pairs like
            // "[SOLD)" also match, while a bare "SOLD" does not.
            pattern = Pattern.compile(".*[\\[(]SOLD[)\\]].*", Pattern.CASE_INSENSITIVE );
            Matcher matcher = pattern.matcher( title );
            if( matcher.matches() ) {
                soldTV.setVisibility( View.VISIBLE );
            }
        }
        catch (Exception e){}
    }

    public void setName( String name )
    {
        nameTV.setText( name );
    }

    public void setMessage( String senderName, String message )
    {
        // Preview is the sender, a colon and the text, e.g. "Buyer" and "Is it available?" give
        // "Buyer: Is it available?".
        messageTV.setText( senderName + ": " + message );
    }

    public void setMessageDate( Date date )
    {
        // A null date leaves whatever text the view already had, including text from a previous
        // binding.
        if( date != null )
        {
            // PrettyTime renders the date relative to the current time, such as "3 hours ago".
            PrettyTime pt = new PrettyTime();
            messageDate.setText( pt.format( date ) );
        }
    }

    public void setDeleteMode( boolean isInDeleteMode )
    {
        deleteButton.setVisibility( isInDeleteMode ? View.VISIBLE : View.GONE );
    }

    public void setConversation( EBayConversation conversation )
    {
        this.conversation = conversation;
    }

    private void deleteButtonClicked()
    {
        DialogResponseHandler handler = new DialogResponseHandler()
        {
            @Override
            public void onPositiveAction( Object productGroup )
            {
                // With no listener registered, confirming has no effect.
                if( listener != null ) {
                    listener.OnConversationDeleted( conversation );
                }
            }

            @Override
            public void onNegativeAction( Object productGroup )
            {
            }
        };
        // The title argument is empty; the message and both button labels come from string
        // resources.
        UIUtils.showDialog( "",
                getResources().getString( R.string.DeleteMessageConfirmation ),
                getResources().getString( R.string.OK ), getResources().getString( R.string.cancel ),
                handler,
                getContext(),
                true
        );
    }

    public void showUnReadView(int unReadNo) {
        // Any count of 1 or more bolds the preview in black at 16sp and shows the number, e.g. 3
        // shows "3"; zero or a negative count restores normal gray text at 14sp and hides the
        // badge.
        if (unReadNo >= 1) {
            messageTV.setTypeface(null, Typeface.BOLD);
            messageTV.setTextSize(16);
            messageTV.setTextColor(Color.BLACK);
            unreadNo.setText(String.valueOf(unReadNo));
            unreadNo.setVisibility(View.VISIBLE);
        }else {
            messageTV.setTypeface(null, Typeface.NORMAL);
            messageTV.setTextColor(Color.GRAY);
            messageTV.setTextSize(14);
            unreadNo.setVisibility(View.GONE);
        }
    }

    /**
     * Callback for a confirmed deletion; the row only reports the conversation and does not remove
     * anything itself.
     */
    public interface MessageListItemListener {
        void OnConversationDeleted( EBayConversation conversation );
    }

    public void setMessageListItemListener( MessageListItemListener listener )
    {
        this.listener = listener;
    }

}
