package com.ebay.kijiji.activity.postad;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders the list tags Html.fromHtml leaves to a TagHandler: each li of a ul starts a line with
 * a bullet, each li of an ol with its number; nested lists are indented.
 */
public class ListTagHandler implements Html.TagHandler {

    /** One entry per open list: 0 for ul, else the number of the next li of the ol. */
    private final Deque<Integer> lists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening) {
                lists.push(tag.equalsIgnoreCase("ul") ? 0 : 1);
            } else if (!lists.isEmpty()) {
                lists.pop();
            }
            startLine(output);
        } else if (tag.equalsIgnoreCase("li")) {
            startLine(output);
            if (opening) {
                for (int i = 1; i < lists.size(); i++) {
                    output.append("    ");
                }
                Integer number = lists.peek();
                if (number == null || number == 0) {
                    output.append("\u2022 ");
                } else {
                    output.append(number + ". ");
                    lists.pop();
                    lists.push(number + 1);
                }
            }
        }
    }

    private static void startLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
