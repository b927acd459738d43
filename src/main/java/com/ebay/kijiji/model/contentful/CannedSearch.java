/*
 * Holds a preset search tile with a title, category id, an image string or an image resource id, a
 * deeplink and a priority, all fixed at construction.
 */
package com.ebay.kijiji.model.contentful;

import java.io.Serializable;

public class CannedSearch implements Serializable {

    private String title;
    private String categoryId;
    private String image;
    private int imageResource;
    private String deeplink;
    private Integer priority;

    /**
     * Leaves imageResource at 0, while the other constructor leaves image null, so callers tell
     * the two apart by which one is set.
     */
    public CannedSearch(String title, String categoryId, String image, String deeplink, int priority) {
        this.title = title;
        this.categoryId = categoryId;
        this.image = image;
        this.deeplink = deeplink;
        this.priority = priority;
    }

    public CannedSearch(String title, String categoryId, int imageResource, String deeplink, int priority) {
        this.title = title;
        this.categoryId = categoryId;
        this.imageResource = imageResource;
        this.deeplink = deeplink;
        this.priority = priority;
    }

    public String getTitle() {
        return title;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getImage() {
        return image;
    }

    public int getImageResource() {
        return imageResource;
    }

    public String getDeeplink() {
        return deeplink;
    }

    /**
     * Boxed from the int constructor argument, so it is never null.
     */
    public Integer getPriority() {
        return priority;
    }
}
