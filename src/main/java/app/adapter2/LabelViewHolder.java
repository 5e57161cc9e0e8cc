/*
 * Shows one selectable text label in a list and reports taps on it as a position selection. The
 * constructor wires the click path through LabelClickListener to the given listener, and bind sets
 * the text and selected state each time the row is reused.
 */
package app.adapter2;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ResourceIds2;

import listener.ItemSelectListener;

public class LabelViewHolder extends RecyclerView.ViewHolder {
    private final TextView labelView;
    private ItemSelectListener listener;

    public LabelViewHolder(@NonNull View itemView, ItemSelectListener listener) {
        super(itemView);
        this.listener = listener;
        labelView = itemView.findViewById(ResourceIds2.labelText);
        labelView.setOnClickListener(new LabelClickListener(this));
    }

    private void onLabelClick(View v) {
        // The position is read when the tap happens, not when the row was bound.
        listener.onItemSelected(getAbsoluteAdapterPosition());
    }

    public static void handleLabelClick(LabelViewHolder holder, View view) {
        holder.onLabelClick(view);
    }

    public void bind(String title, boolean isSelected) {
        labelView.setText(title);
        // The selected flag drives the view's state-based styling, so only the chosen label looks
        // selected.
        labelView.setSelected(isSelected);
    }
}
