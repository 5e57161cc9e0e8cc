/*
 * Side panel listing playback speed names. The constructor loads names and values from
 * SpeedOptions. initViews gives the names and an ItemSelectForwarder to a SpeedListAdapter, so a
 * tapped index travels through notifySelected and dispatchSelection to the listener. Callers can
 * look up the chosen index in getValues or getNames.
 */
package app.ui.dialogs;

import android.content.Context;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.base.AppResourceIdsSecondary;
import app.base.LayoutIds;
import app.base.ResourceIds2;
import app.ui.list.SpeedListAdapter;
import ui.BaseDialog;

import app.player.SpeedOptions;

import java.util.List;

import listener.ItemSelectListener;

public class SpeedDialog extends BaseDialog {
    private final ItemSelectListener listener;

    @Nullable
    private List<String> names;
    private List<Float> values;

    private SpeedListAdapter adapter;
    public SpeedDialog(@NonNull Context context, ItemSelectListener listener){
        super(context);
        this.listener = listener;
        // Loaded in the constructor so the names exist before initViews builds the adapter.
        this.loadOptions();
    }

    public static void notifySelected(SpeedDialog dialog, int index) {
        dialog.dispatchSelection(index);
    }

    private final void loadOptions() {
        this.names = SpeedOptions.getNames();
        this.values = SpeedOptions.getValues();
    }

    private final void dispatchSelection(int index) {
        ItemSelectListener selectListener = this.listener;
        // With a null listener, taps are ignored.
        if(selectListener != null) {
            selectListener.onItemSelected(index);
        }
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.dialog_speed;
    }

    @Override
    public void initViews() {
        RecyclerView rv = (RecyclerView) this.findViewById(ResourceIds2.speed_list);
        this.adapter = new SpeedListAdapter(this.names, new ItemSelectForwarder(this));
        rv.setAdapter(this.adapter);
    }


    @Override
    public void configureWindow() {
        Window window = this.getWindow();
        // 8388613 is Gravity.END, which pins the panel to the end edge, paired with the
        // slide-from-right animation resource.
        window.setGravity(8388613);
        window.setWindowAnimations(AppResourceIdsSecondary.dialog_anim_right);
        // -2 and -1 are WRAP_CONTENT and MATCH_PARENT: a full-height panel only as wide as its
        // content.
        int width = -2;
        int height = -1;
        window.setLayout(width, height);

    }


    public List<Float> getValues() {
        return this.values;
    }

    public List<String> getNames() {
        return this.names;
    }

    @Deprecated
    public void selectItem(int index) {
        // adapter is only assigned in initViews, so calling this earlier throws a
        // NullPointerException.
        this.adapter.setSelectedSpeed(index);
    }
}
