/*
 * A value object with no setters: the four values are fixed by the constructor, and each getter's
 * name gives one field name of the stored record, so renaming a getter renames that field.
 */
package com.belnovan.mlwallpaper.model;

/**
 * One uploaded wallpaper as it is stored under "Backgrounds": the download URL, the category code,
 * the time-derived sort value and a counter. The database reads it through its public getters.
 */
public class WallpaperItem {

    private String imageUrl;
    private String category;
    /**
     * Kept as a string, not a number; the upload test expects exactly seventeen digits here.
     */
    private String date;
    private Long count;

    public WallpaperItem(String imageUrl, String category, String date, Long count) {
        this.imageUrl = imageUrl;
        this.category = category;
        this.date = date;
        this.count = count;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCategory() {
        return category;
    }

    public String getDate() {
        return date;
    }

    public Long getCount() {
        return count;
    }
}
