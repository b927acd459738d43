// Stand-in for the html-textview library: no such library here. A TextView that shows HTML through
// Html.fromHtml, with the image getter it is given.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtmlTextView extends TextView {

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressWarnings("deprecation")
    public void setHtml(String html, Html.ImageGetter imageGetter) {
        // No tag handler and no clickable links here, unlike the library's setHtml.
        setText(Html.fromHtml(html, imageGetter, null));
    }
}
