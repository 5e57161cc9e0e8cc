package app.media3;

import android.net.Uri;

import java.util.Map;

import n3.i_2;
import n3.n_2;
import n3.o_2;

/**
 * Supplies extractor arrays. The Uri and map overload is forwarded together with this provider.
 */
public final class ExtractorProvider
    implements o_2 {

  @Override
  public i_2[] a(Uri uri, Map map) {
    return n_2.a(this, uri, map);
  }

  @Override
  public final i_2[] createExtractors() {
    return ExtractorSet.create();
  }
}
