package com.ebay.kijiji.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.ebay.kijiji.R;

/**
 * Share intents for the social apps and the clipboard.
 */
public class SocialUtils {

    /**
     * Whether the app with this package name is installed and can be launched.
     */
    public static boolean hasService(Context context, String packageName) {
        // An installed app that has no launcher activity also counts as missing here.
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    /**
     * Sends title and link to the app packageName; with an image Uri the image is sent too.
     */
    public static void share(Activity activity, String packageName, Uri image, String title, String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Only that app can receive the intent. If it is not installed, startActivity throws
        // ActivityNotFoundException, so check hasService first.
        intent.setPackage(packageName);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The text is the title, one space, then the link, so apps that drop the subject still
        // show the title.
        intent.putExtra(Intent.EXTRA_TEXT, title + " " + link);
        if (image != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, image);
        } else {
            intent.setType("text/plain");
        }
        activity.startActivity(intent);
    }

    /**
     * Lets the user pick the app that shares title and link.
     */
    public static void openShareDialog(Activity activity, String title, String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, title + " " + link);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    public static void copyLink(Activity activity, String link) {
        copyLink(activity, link, activity.getString(R.string.LinkCopied));
    }

    /**
     * Puts link on the clipboard and shows message.
     */
    public static void copyLink(Activity activity, String link, String message) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The link is used as both the clip's label and its text.
        clipboard.setPrimaryClip(ClipData.newPlainText(link, link));
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
