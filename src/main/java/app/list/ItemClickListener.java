package app.list;

import android.view.View;

/**
 * Click on one row of an ItemListAdapter, reported with the row's entry id.
 */
final class ItemClickListener implements View.OnClickListener {
    private final ItemListAdapter adapter;
    private final long id;

    ItemClickListener(ItemListAdapter adapter, long id) {
        this.adapter = adapter;
        this.id = id;
    }

    @Override
    public void onClick(View view) {
        ItemListAdapter.dispatchItemClick(adapter, id, view);
    }
}
