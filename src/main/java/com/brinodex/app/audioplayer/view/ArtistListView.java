/*
 * Shows a searchable artist list in a RecyclerView with an empty-state view, styled for the dark
 * or light theme when inflated. setCallback creates the adapter and binds it to a weak host
 * reference. updateArtists queries the media library, copies per-artist flags kept by the host
 * onto the results, and hands them to the adapter. release clears the adapter and the host
 * together, so later updates do nothing.
 */
package com.brinodex.app.audioplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.base.AppResourceIds;
import app.base.ColorIds;
import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;

import app.media.MediaLibrary;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import app.list.ArtistAdapter;

import metrics.ScopeQuery;

import app.library.ArtistListHost;

import app.util2.ThemeColors;

public class ArtistListView extends RelativeLayout {
	private WeakReference<ArtistListHost> callbackRef;
	private RecyclerView recyclerView;
	private View emptyView;
	public ArtistAdapter adapter;

	public ArtistListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ArtistListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		inflate(context, LayoutIds.artistListView, this);
		emptyView = findViewById(ResourceIds2.resourceIdLowerV6);
		recyclerView = (RecyclerView) findViewById(ResourceIds2.resourceIdLowerV1);

		TextView artistsTitle = findViewById(ResourceIds2.resourceIdK5);
		TextView emptyTitle = emptyView.findViewById(ResourceIds2.resourceIdV5);
		emptyTitle.setText(getContext().getString(AppResourceIds.resUpperH2));
		ImageView emptyIcon = emptyView.findViewById(ResourceIds2.resourceIdP0);

		// The theme is read only here, at construction, so the empty-state and title colors chosen
		// below stay fixed for the life of the view.
		boolean isDarkMode = ThemeColors.isDarkTheme(emptyView.getContext());
		emptyTitle.setTextColor(ThemeColors.getColorById(emptyView.getContext(), isDarkMode ? ColorIds.emptyTextDark : ColorIds.emptyTextLight));
		emptyIcon.setBackgroundResource(isDarkMode ? ResourceIds.emptyIconDark : ResourceIds.emptyIconLight);

		artistsTitle.setTextColor(ThemeColors.getColorById(emptyView.getContext(), isDarkMode ? ColorIds.titleTextDark : ColorIds.titleTextLight));
		artistsTitle.setBackgroundResource(isDarkMode ? ResourceIds.titleBackgroundDark : ResourceIds.titleBackgroundLight);
	}

	public void setCallback(@NonNull ArtistListHost callback) {
		callbackRef = new WeakReference<>(callback);
		adapter = new ArtistAdapter(callbackRef);
		recyclerView.setAdapter(adapter);
	}

	public void release() {
		recyclerView.setAdapter(null);
		adapter = null;
		callbackRef = null;
	}

	public void updateArtists(@Nullable String query) {
		if (adapter != null) {
			List<ScopeQuery> data = MediaLibrary.getInstance().searchArtists(query);
			boolean dataEmpty = data.isEmpty();

			// callbackRef is non-null here because setCallback and release set and clear it
			// together with adapter. The host itself may already be collected; then the cached
			// flags are skipped and the results are shown as returned.
			ArtistListHost callback = callbackRef.get();
			if (callback != null) {
				// Keys are package names. An entry with a null value is treated like a missing
				// one, so only TRUE or FALSE reaches setDirty. For example, a result whose
				// packageName maps to FALSE gets setDirty(false).
				HashMap<String, Boolean> cache = callback.artistStates;
				if (!dataEmpty) {
					for (ScopeQuery entity : data) {
						if (cache.containsKey(entity.packageName)) {
							Boolean subscribed = cache.get(entity.packageName);
							if (subscribed != null) {
								entity.setDirty(subscribed);
							}
						}
					}
				}
			}
			// The flags are applied before this call, so the adapter receives entities that are
			// already updated.
			adapter.setArtists(data);
			emptyView.setVisibility(dataEmpty ? VISIBLE : INVISIBLE);
			recyclerView.setVisibility(dataEmpty ? INVISIBLE : VISIBLE);
		}
	}
}
