package com.brinodex.app.main;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

import app.util2.Settings2;

import app.base.BaseApplication;

public class TabSelectionListener implements TabLayout.d_2 {
	private final TabIndexListener listener;

	TabSelectionListener(TabIndexListener listener) {
		this.listener = listener;
	}

	@Override
	public void a(TabLayout.Tab tab) {

	}

	/**
	 * Marks the custom view selected, then stores g() under SELECTED_TAB before notifying, so the
	 * saved value is already current when the listener runs.
	 */
	@Override
	public void b(TabLayout.Tab tab) {
		View customView = tab.e();
		if (customView != null) {
			customView.setSelected(true);
		}
		Settings2.SELECTED_TAB.set(BaseApplication.getInstance().preferences, tab.g());
		// The listener is optional and may be null.
		if (listener != null) {
			listener.onTabChanged(tab.g());
		}
	}

	@Override
	public void c(TabLayout.Tab tab) {
		View customView = tab.e();
		if (customView != null) {
			customView.setSelected(false);
		}
	}

	public interface TabIndexListener {
		void onTabChanged(int tabIndex);
	}
}
