/*
 * Builds a strip of SideBarTab views from tabs added before the view is created, and keeps at most
 * one of them selected. Selecting a tab opens one FragmentTransaction. The old tab's listener
 * handles unselection and the new tab's listener handles selection, or reselection when the same
 * tab is clicked again. The tabs are then restyled through collapse and expand. The transaction is
 * committed only if a listener added something to it. Tab sizes are static fields shared by all
 * tabs and reloaded from resources whenever the view is created. Positions are indexes into the
 * tab list, with the list size standing for no selection.
 */
package com.teltario.lock.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.lock.R;

import java.util.ArrayList;
import java.util.List;

public class SideBarFragment extends Fragment implements View.OnClickListener {

	/**
	 * Order of addition fixes both the order on screen and the positions used by selectTab(int)
	 * and getSelectedPosition.
	 */
	List<SideBarTab> mTabs = new ArrayList<SideBarTab>();
	/**
	 * Null until the first selection. It is compared by reference in selectTab.
	 */
	SideBarTab mSelectedTab;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		LinearLayout table = (LinearLayout) inflater.inflate(R.layout.function_tab_host, null);
		
		// Must run before the loop, because inflate calls collapse, which reads these sizes.
		SideBarTab.setTabDimension(getResources());

		// Only tabs added before this point are shown. A tab added later appears once the view is
		// created again.
		for (SideBarTab t : mTabs) {
			View v = t.inflate(inflater);
			table.addView(v);

			v.setOnClickListener(this);
		}

		return table;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		int i = 0;
		// Gives the index of the selected tab, or mTabs.size() when nothing is selected. For
		// example, three tabs and no selection store 3.
		for (SideBarTab w : mTabs) {
			if (w.equals(mSelectedTab))
				break;
			i++;
		}

		outState.putInt("side_bar_selection", i);
	}

	@Override
	public void onClick(View v) {
		SideBarTab selected = null;
		for (SideBarTab w : mTabs) {
			// Matches the clicked view against each tab's root widget. A view that matches none
			// leaves selected null, and selectTab then unselects the current tab.
			if (w.tabWidget.equals(v)) {
				selected = w;
				break;
			}
		}
		selectTab(selected);
	}

	public void addTab(SideBarTab t) {
		mTabs.add(t);
	}

	public void selectTab(int pos) {
		// Positions at or past the end are ignored, including the size value that
		// getSelectedPosition returns with no selection.
		if (pos < mTabs.size()) {
			selectTab(mTabs.get(pos));
		}
	}

	public void selectTab(SideBarTab t) {

		// One transaction is shared by all callbacks, so removing the old tab's content and adding
		// the new tab's content commit together, off the back stack.
		FragmentTransaction trans = getActivity().getFragmentManager()
				.beginTransaction().disallowAddToBackStack();

		// A repeated click on the selected tab only calls onTabReSelected; the tab styling stays
		// as it is.
		if (mSelectedTab == t) {
			mSelectedTab.getCallback().onTabReSelected(mSelectedTab, trans);
		} else {
			if (mSelectedTab != null) {
				// getCallback is used without a check, so every tab that gets selected must have a
				// listener set.
				mSelectedTab.getCallback().onTabUnSelected(mSelectedTab, trans);
				mSelectedTab.collapse();
			}

			mSelectedTab = t;

			if (mSelectedTab != null) {
				mSelectedTab.getCallback().onTabSelected(mSelectedTab, trans);
				mSelectedTab.expand();
			}
		}

		// Commits only when a listener added operations, so a selection with no fragment changes
		// produces no commit.
		if (!trans.isEmpty()) {
			trans.commit();
		}
	}

	/**
	 * Same scan as onSaveInstanceState, so this returns mTabs.size() when no tab is selected.
	 */
	public int getSelectedPosition() {
		int i = 0;
		for (SideBarTab w : mTabs) {
			if (w.equals(mSelectedTab))
				break;
			i++;
		}

		return i;
	}

	public static class SideBarTab {

		String mTitle = null;
		/**
		 * Defaults are used until setTabDimension replaces them with resource values. They are
		 * static, so every tab shares them.
		 */
		private static float sSelectedTextSize = 48;
		private static int sSelectedTextMarginBottom = 25;
		private static int sSelectedLineHeight = 6;
		private static int sSelectedLineMarginLeft = 0;
		
		private static float sDeselectedTextSize = 20;
		private static int sDeselectedTextMarginBottom = 15;
		private static int sDeselectedLineHeight = 3;
		private static int sDeselectedLineMarginLeft = 30;
		
		LinearLayout tabWidget;
		TextView tabText;
		View tabLine;
		TabSwitchListenner mTabSwitchListenner = null;

		boolean mSelected = false;

		public static SideBarTab newTab() {
			return new SideBarTab();
		}
		
		/**
		 * getDimension returns pixels. Margins and heights are truncated to int, while text sizes
		 * stay float.
		 */
		public static void setTabDimension(Resources r){
			sSelectedTextSize = r.getDimension(R.dimen.selected_tab_text_size);
			sSelectedTextMarginBottom = (int)
					r.getDimension(R.dimen.selected_tab_text_margin_bottom);
			sSelectedLineMarginLeft = (int)
					r.getDimension(R.dimen.selected_tab_line_margin_left);
			sSelectedLineHeight = (int)
					r.getDimension(R.dimen.selected_tab_line_height);
			
			sDeselectedTextSize = r.getDimension(R.dimen.unselected_tab_text_size);
			sDeselectedTextMarginBottom = (int)
					r.getDimension(R.dimen.unselected_tab_text_margin_bottom);
			sDeselectedLineMarginLeft = (int)
					r.getDimension(R.dimen.unselected_tab_line_margin_left);
			sDeselectedLineHeight = (int)
					r.getDimension(R.dimen.unselected_tab_line_height);
		}
		

		public SideBarTab setText(String text) {
			mTitle = text;
			return this;
		}

		public String getTitle() {
			return mTitle;
		}

		public SideBarTab setTabSwitchListenner(TabSwitchListenner l) {
			mTabSwitchListenner = l;
			return this;
		}

		private TabSwitchListenner getCallback() {
			return mTabSwitchListenner;
		}

		/**
		 * Keeps the root widget so onClick can match it, and keeps the text and line views so
		 * collapse and expand can restyle them. Every tab starts collapsed.
		 */
		private View inflate(LayoutInflater inflater) {
			tabWidget = (LinearLayout) inflater.inflate(R.layout.function_tab, null);
			tabText = (TextView) tabWidget.findViewById(R.id.sidebar_tab_text);
			tabText.setText(mTitle);
			tabLine = tabWidget.findViewById(R.id.sidebar_tab_line);
			
			collapse();
			
			return tabWidget;
		}

		private void collapse() {
			// The null checks make collapse and expand do nothing before inflate has run.
			if (tabText != null) {
				// Sizes are applied in raw pixels, since the dimensions were already converted.
				// Margin and height are written into the existing layout params.
				tabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sDeselectedTextSize);
				((ViewGroup.MarginLayoutParams)tabText.getLayoutParams()).bottomMargin = sDeselectedTextMarginBottom;
			}
			if (tabLine != null) {
				tabLine.setBackgroundResource(R.drawable.asus_ep_content_color_smallline);
				((ViewGroup.MarginLayoutParams)tabLine.getLayoutParams()).leftMargin = sDeselectedLineMarginLeft;
				tabLine.getLayoutParams().height = sDeselectedLineHeight;
			}
		}

		private void expand() {
			if (tabText != null) {
				// Mirrors collapse with the selected sizes and the big line drawable.
				tabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sSelectedTextSize);
				((ViewGroup.MarginLayoutParams)tabText.getLayoutParams()).bottomMargin = sSelectedTextMarginBottom;
			}
			if (tabLine != null) {
				tabLine.setBackgroundResource(R.drawable.asus_ep_content_color_bigline);
				((ViewGroup.MarginLayoutParams)tabLine.getLayoutParams()).leftMargin = sSelectedLineMarginLeft;
				tabLine.getLayoutParams().height = sSelectedLineHeight;
			}
			
		}

		/**
		 * Listeners receive the shared transaction and should add their fragment changes to it.
		 * selectTab commits it afterwards.
		 */
		public interface TabSwitchListenner {
			/**
			 * @param tab
			 *            That be selected
			 * @param trans
			 *            The current transaction
			 */
			void onTabSelected(SideBarTab tab, FragmentTransaction trans);

			/**
			 * @param tab
			 *            That be unselected
			 * @param trans
			 *            The current transaction
			 */
			void onTabUnSelected(SideBarTab tab, FragmentTransaction trans);

			/**
			 * @param tab
			 *            That be reselected(re-clicked after selected)
			 * @param trans
			 *            The current transaction
			 */
			void onTabReSelected(SideBarTab tab, FragmentTransaction trans);
		}
	}
}
