// Replacement for the SwipeMenuListView library (com.baoyz.swipemenulistview): builds the menu for a row's view type.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
