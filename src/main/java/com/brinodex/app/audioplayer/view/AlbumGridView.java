/*
 * Shows a searchable album list in a RecyclerView and swaps to an empty-state view when a search
 * returns nothing. The layout is inflated at construction. setCallback must run before
 * updateAlbums does anything, because updateAlbums skips all work while the adapter is null.
 * release detaches the adapter and drops the host reference, so updates stop until setCallback is
 * called again.
 */
package com.brinodex.app.audioplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.base.AppResourceIds;
import app.base.LayoutIds;
import app.base.ResourceIds2;

import app.media.MediaLibrary;

import java.lang.ref.WeakReference;
import java.util.List;

import app.list.AlbumAdapter;

import metrics.EventSnapshot;

import app.library.AlbumListHost;

public class AlbumGridView extends RelativeLayout {
	/**
	 * Held weakly, and the same reference object is passed to the adapter.
	 */
	private WeakReference<AlbumListHost> callbackRef;
	private RecyclerView recyclerView;
	private View emptyView;
	public AlbumAdapter adapter;

	public AlbumGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AlbumGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		View.inflate(context, LayoutIds.albumGridView, this);
		emptyView = findViewById(ResourceIds2.resourceIdLowerV6);
		((TextView) emptyView.findViewById(ResourceIds2.resourceIdV5)).setText(getContext().getString(AppResourceIds.resUpperH2));
		recyclerView = (RecyclerView) findViewById(ResourceIds2.resourceIdLowerV1);
	}

	public void setCallback(@NonNull AlbumListHost callback) {
		callbackRef = new WeakReference<>(callback);
		// Each call builds a new adapter, which replaces any earlier one on the RecyclerView.
		adapter = new AlbumAdapter(callbackRef);
		recyclerView.setAdapter(adapter);
	}

	public void release() {
		recyclerView.setAdapter(null);
		adapter = null;
		callbackRef = null;
	}

	public void updateAlbums(@Nullable String query) {
		if (adapter != null) {
			List<EventSnapshot> data = MediaLibrary.getInstance().searchAlbums(query);
			boolean dataEmpty = data.isEmpty();
			adapter.setAlbums(data);
			// An empty result shows the empty view and hides the list, and vice versa. INVISIBLE
			// keeps the hidden view in the layout.
			emptyView.setVisibility(dataEmpty ? VISIBLE : INVISIBLE);
			recyclerView.setVisibility(dataEmpty ? INVISIBLE : VISIBLE);
		}
	}
}
