/*
 * Ties an action-mode title button to a PopupList anchored on it: the button shows the text set
 * through setTitle, and a click shows the popup. updateSelectAllMode rebuilds the popup's one
 * item, and the listener given to the constructor receives its id.
 */
package com.teltario.lock.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.teltario.lock.R;

/**
 * The title button of the selection action mode. It shows the selection count, and a click opens
 * a popup whose single item selects all or deselects all.
 */
public class SelectionMenu implements View.OnClickListener {

    private final Context mContext;
    private final Button mButton;
    private final PopupList mPopupList;

    public SelectionMenu(Context context, Button button, PopupList.OnPopupItemClickListener listener) {
        mContext = context;
        mButton = button;
        mPopupList = new PopupList(context, button);
        mPopupList.setOnPopupItemClickListener(listener);
        // The constructor takes over the button's click listener, replacing any set earlier.
        mButton.setOnClickListener(this);
    }

    public void setTitle(CharSequence title) {
        mButton.setText(title);
    }

    /**
     * With everything selected the popup offers "deselect all", otherwise "select all".
     */
    public void updateSelectAllMode(boolean inSelectAllMode) {
        // Clearing first keeps the popup at exactly one item; until this has been called once the
        // popup has no items.
        mPopupList.clearItems();
        if (inSelectAllMode) {
            mPopupList.addItem(R.id.action_deselect_all, mContext.getText(R.string.menu_deselect_all));
        } else {
            mPopupList.addItem(R.id.action_select_all, mContext.getText(R.string.menu_select_all));
        }
    }

    @Override
    public void onClick(View v) {
        // The popup shows whatever item the last updateSelectAllMode call left.
        mPopupList.show();
    }
}
