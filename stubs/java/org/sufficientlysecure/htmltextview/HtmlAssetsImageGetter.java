// Stand-in for the html-textview library: no such library here. Loads an <img> source from the
// app's assets, at its own size; a source not found there shows no image.
package org.sufficientlysecure.htmltextview;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class HtmlAssetsImageGetter implements Html.ImageGetter {
    private final TextView textView;

    public HtmlAssetsImageGetter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        try {
            InputStream in = textView.getContext().getAssets().open(source);
            try {
                Drawable drawable = Drawable.createFromStream(in, source);
                if (drawable != null) {
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
                return drawable;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
