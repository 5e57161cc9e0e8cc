package com.brinodex.app.main;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

import app.util2.Settings2;

import app.base.BaseApplication;

public class TabSelectionListener implements TabLayout.OnTabSelectedListener {
	private final TabIndexListener listener;

	TabSelectionListener(TabIndexListener listener) {
		this.listener = listener;
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}

	/**
	 * Marks the custom view selected, then stores the position under SELECTED_TAB before notifying, so the
	 * saved value is already current when the listener runs.
	 */
	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		View customView = tab.getCustomView();
		if (customView != null) {
			customView.setSelected(true);
		}
		Settings2.SELECTED_TAB.set(BaseApplication.getInstance().preferences, tab.getPosition());
		// The listener is optional and may be null.
		if (listener != null) {
			listener.onTabChanged(tab.getPosition());
		}
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
		View customView = tab.getCustomView();
		if (customView != null) {
			customView.setSelected(false);
		}
	}

	public interface TabIndexListener {
		void onTabChanged(int tabIndex);
	}
}
