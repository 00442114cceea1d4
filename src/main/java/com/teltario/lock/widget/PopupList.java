/*
 * Wraps a PopupMenu on an anchor view: items are added by id and title, and the single menu-click
 * listener set in the constructor forwards each tap's id to whichever listener is current at tap
 * time. Items can be cleared and rebuilt between showings.
 */
package com.teltario.lock.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * A popup of text items anchored on a view. A tap on an item hands the item's id to the listener.
 */
public class PopupList {

    public interface OnPopupItemClickListener {
        public boolean onPopupItemClick(int itemId);
    }

    private final PopupMenu mPopupMenu;
    private OnPopupItemClickListener mListener;

    public PopupList(Context context, View anchor) {
        mPopupMenu = new PopupMenu(context, anchor);
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Without a listener the tap is reported as not handled, and the listener's own
                // return value decides otherwise.
                return mListener != null && mListener.onPopupItemClick(item.getItemId());
            }
        });
    }

    public void setOnPopupItemClickListener(OnPopupItemClickListener listener) {
        mListener = listener;
    }

    public void addItem(int id, CharSequence title) {
        // Items carry no group or order, so they appear in insertion order; adding the same id
        // twice shows two items.
        mPopupMenu.getMenu().add(Menu.NONE, id, Menu.NONE, title);
    }

    public void clearItems() {
        mPopupMenu.getMenu().clear();
    }

    public void show() {
        mPopupMenu.show();
    }
}
