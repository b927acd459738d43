/*
 * Renders one chat message with a circular avatar. It inflates the message row layout into itself,
 * looks up its name, text, date, arrow and two avatar views, and hides every arrow and avatar
 * until told which side the message is on. setIsUser stores the side and picks the arrow, name
 * color and avatar visibility. setThumbnail reads that stored side to choose which avatar receives
 * the image, and wrapAgain reads it to anchor the content block left or right, so setIsUser should
 * be called before either.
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
import com.ebay.kijiji.utils.UIUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class EBayMessageItem extends RelativeLayout {
    private View view;
    private TextView nameTV;
    private TextView messageTV;
    private TextView dateTV;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private CircleImageView mImgRightThumbnail;
    private CircleImageView mImgLeftThumbnail;

    private RelativeLayout messageContent;
    private boolean isUser;
    /**
     * URL most recently handed to the image loader; it is null until the first setThumbnail, so
     * the first call always loads.
     */
    private String thumbnailUrl;

    public EBayMessageItem(Context context) {
        super( context );
        setUpView();
    }

    public EBayMessageItem(Context context, AttributeSet attrs) {
        super( context, attrs );
        setUpView();
    }

    private void setUpView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        view = inflater.inflate( R.layout.view_message_detail_listitem, this );

        messageContent = (RelativeLayout) view.findViewById( R.id.view_item_message_content );
        nameTV = (TextView) view.findViewById( R.id.view_item_message_name );
        messageTV = (TextView) view.findViewById( R.id.view_item_message_message );
        dateTV = (TextView) view.findViewById( R.id.view_item_message_date );

        leftArrow = (ImageView) view.findViewById( R.id.view_item_message_left_arrow );
        rightArrow = (ImageView) view.findViewById( R.id.view_item_message_right_arrow );

        mImgLeftThumbnail = (CircleImageView) view.findViewById(R.id.view_item_message_left_thumbnail);
        mImgRightThumbnail = (CircleImageView) view.findViewById(R.id.view_item_message_right_thumbnail);

        leftArrow.setVisibility( View.GONE );
        rightArrow.setVisibility( View.GONE );
        mImgLeftThumbnail.setVisibility(View.GONE);
        mImgRightThumbnail.setVisibility(View.GONE);
    }

    public void setName(String name) {
        nameTV.setText( name );
    }

    public void setMessage(String message) {
        messageTV.setText( message );
    }

    public void setDate(String date) {
        dateTV.setText( date );
    }

    public void setThumbnail(String thumbnail){
        if (!thumbnail.equals(thumbnailUrl)){// only reload when the URL changed
            // The target avatar is chosen from isUser at the time of the call: with isUser true
            // the image goes to the right avatar, which setIsUser keeps hidden, and otherwise to
            // the visible left one.
            UIUtils.loadImageViewFromInternet(isUser ? mImgRightThumbnail : mImgLeftThumbnail, thumbnail, R.drawable.placeholder);
            thumbnailUrl = thumbnail;
        }
    }

    public void setIsUser(boolean isUser) {
        this.isUser = isUser;
        // For the user's own messages both avatars stay hidden and only the right arrow shows; for
        // others the left arrow and left avatar show, with the name in the secondary theme color.
        if (isUser ){
            nameTV.setTextColor( getResources().getColor( R.color.theme_color ) );
            leftArrow.setVisibility( View.GONE );
            rightArrow.setVisibility( View.VISIBLE );
            mImgLeftThumbnail.setVisibility(View.GONE);
            mImgRightThumbnail.setVisibility(View.GONE);
        }
        else {
            nameTV.setTextColor( getResources().getColor( R.color.theme_sub_color ) );
            leftArrow.setVisibility( View.VISIBLE );
            rightArrow.setVisibility( View.GONE );
            mImgRightThumbnail.setVisibility(View.GONE);
            mImgLeftThumbnail.setVisibility(View.VISIBLE);
        }
    }

    public void wrapAgain() {
        LayoutParams lp = (LayoutParams) messageContent.getLayoutParams();
        if( isUser ) {
            lp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
            lp.addRule( RelativeLayout.ALIGN_PARENT_LEFT, 0 );
        }
        else {
            lp.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
            lp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, 0 );
        }
        // Width is forced to WRAP_CONTENT so the bubble sizes to its text instead of the whole
        // row; the addRule calls with 0 above drop the opposite edge rule left by an earlier use
        // of the item.
        lp.width = LayoutParams.WRAP_CONTENT;
        messageContent.setLayoutParams( lp );
    }
}
