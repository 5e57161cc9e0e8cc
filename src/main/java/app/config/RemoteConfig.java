/*
 * Base for remote configuration sources: subclasses supply fetch() and getString(), and the base
 * derives getInt() from getString(). It also has helpers that fill a map from key/value pairs
 * stored in XML resources. Fetch results go back through FetchCallback, either directly or via
 * notifyResult().
 */
package app.config;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.XmlRes;

import app.base.AppResourceIdsTertiary;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public abstract class RemoteConfig {
    public interface FetchCallback {
        void onFetched(boolean result);
    }

    // Reads <entry><key>..</key><value>..</value></entry> pairs from an XML resource into the map.
    protected static boolean loadXmlEntries(@NonNull Context context, @XmlRes int resourceId, @NonNull Map<String, String> values) {
        try {
            Resources resources = context.getResources();
            if (resources != null) {
                XmlResourceParser p = resources.getXml(resourceId);
                try {

                // tag holds the name of the element opened most recently, so a TEXT event counts
                // as a key or value only when it directly follows <key> or <value>.
                String tag = null;
                String key = null;
                String value = null;
                int event = p.getEventType();

                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        tag = p.getName();
                    }
                    else if (event == XmlPullParser.TEXT && tag != null) {
                        if (tag.equals("key")) {
                            key = p.getText();
                        }
                        else if (tag.equals("value")) {
                            value = p.getText();
                        }
                    }
                    else if (event == XmlPullParser.END_TAG) {
                        String name = p.getName();

                        if (name.equals("entry")) {
                            // An entry without both a key and a value is skipped, and a repeated
                            // key overwrites the earlier value; for example
                            // <entry><key>a</key><value>1</value></entry> puts a=1.
                            if (key != null && value != null) {
                                values.put(key, value);
                            }

                            key = null;
                            value = null;
                        }

                        // Clearing on every end tag keeps text that follows a closing tag from
                        // being read as a key or value.
                        tag = null;
                    }

                    event = p.next();
                }
                return true;
                } finally {
                    p.close();
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when resources are null or any parse error occurs; entries read before the error
        // stay in the map.
        return false;
    }

    protected static boolean loadAllXmlEntries(@NonNull Context context, @NonNull Map<String, String> values) {
        // The second resource is read only if the first loads fully, and its keys overwrite those
        // of the first.
        return loadXmlEntries(context, AppResourceIdsTertiary.resIdA, values) &&
                 loadXmlEntries(context, AppResourceIdsTertiary.resIdB, values);
    }

    public abstract void fetch(@NonNull Context context,@NonNull FetchCallback task);
    public void refresh() {
    }

    protected int getInt(@NonNull String key) {

        String s = getString(key);

        // "12" gives 12, while an empty or missing value, "1.5", or a number beyond int range all
        // give 0.
        if (!TextUtils.isEmpty(s)) {
            try {
                return Integer.parseInt(s);
            }
            catch (NumberFormatException ignored) {

            }
        }

        return 0;
    }

    @NonNull
    protected abstract String getString(@NonNull String key);

    @NonNull
    protected Set<String> getKeysWithPrefix(@NonNull String prefix) {
        // The base keeps no list of keys, so prefix lookups find nothing unless a subclass
        // overrides this.
        return new HashSet<>();
    }

    protected void notifyResult(@NonNull FetchCallback task, boolean result) {
        task.onFetched(result);
    }
}
