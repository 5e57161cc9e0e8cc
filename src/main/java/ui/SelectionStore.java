/*
 * Process-wide set of selected torrent ids, kept as strings in memory and mirrored to
 * Settings2.saveCompleteSeekingTorrents as a comma-joined list. addId and removeId update the list
 * and rewrite the setting at once. load replaces the list from the setting and must run after
 * other code writes it, as DeleteHelper does; until then the list starts empty.
 */
package ui;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.base.BaseApplication;
import app.util2.Settings2;

public class SelectionStore {
    private static volatile SelectionStore sInstance;
    private List<String> ids = new ArrayList<>();
    public boolean changed = false;

    private SelectionStore() {
    }

    /**
     * Double-checked locking on the volatile field creates one instance lazily.
     */
    public static SelectionStore getInstance() {
        if (sInstance == null) {
            synchronized (SelectionStore.class) {
                if (sInstance == null) {
                    sInstance = new SelectionStore();
                }
            }
        }
        return sInstance;
    }

    /**
     * A duplicate id is rejected and returns false; example addId(3) then addId(5) stores "3,5".
     */
    public boolean addId(long id) {
        if (!ids.contains(String.valueOf(id))) {
            ids.add(String.valueOf(id));
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < ids.size(); j++) {
                sb.append(ids.get(j));
                if (j != ids.size() - 1) {
                    sb.append(",");
                }
            }
            Settings2.saveCompleteSeekingTorrents.write(BaseApplication.getContext(),sb.toString());
            return true;
        }
        return false;
    }

    /**
     * Returns the live list; callers match against String.valueOf(id), and changes made through it
     * are not written to the setting.
     */
    public List<String> getIds() {
        return ids;
    }

    public boolean removeId(long id) {
        if (ids.contains(String.valueOf(id))) {
            ids.remove(String.valueOf(id));
            if (ids.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < ids.size(); j++) {
                    sb.append(ids.get(j));
                    if (j != ids.size() - 1) {
                        sb.append(",");
                    }
                }
                Settings2.saveCompleteSeekingTorrents.write(BaseApplication.getContext(),sb.toString());
            } else {
                Settings2.saveCompleteSeekingTorrents.write(BaseApplication.getContext(),"");
            }
            return true;
        }
        return false;
    }

    public void load() {
        String saved = Settings2.saveCompleteSeekingTorrents.read(BaseApplication.getContext());
        ids.clear();
        if (!TextUtils.isEmpty(saved)) {
            String[] values = saved.split(",");
            ids.addAll(Arrays.asList(values));
        }
    }

}
