/*
 * Closes the given ContentProviderClient through one static helper.
 */
package app.media2;

import android.content.ContentProviderClient;

public final class ProviderClientUtil {
  public static void release(ContentProviderClient contentProviderClient) {
    contentProviderClient.close();
  }
}
