// Replacement for the SwipeMenuListView library (com.baoyz.swipemenulistview): one button of a row's swipe menu
// (background, width in px, title, title size in sp and title colour).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {

    private Drawable background;
    private int width;
    private String title;
    private int titleSize;
    private int titleColor;

    /**
     * The context is ignored here, whereas the library keeps it to resolve resource ids for titles
     * and backgrounds.
     */
    public SwipeMenuItem(Context context) {
    }

    /** Background. */
    public void a(Drawable background) {
        this.background = background;
    }

    /** Width in px. */
    public void c(int width) {
        this.width = width;
    }

    /** Title size in sp. */
    public void a(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Title colour. */
    public void b(int titleColor) {
        this.titleColor = titleColor;
    }

    public Drawable getBackground() {
        return background;
    }

    public int getWidth() {
        return width;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public int getTitleColor() {
        return titleColor;
    }
}
