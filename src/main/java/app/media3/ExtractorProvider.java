/*
 * Supplies media extractors by building a new DefaultExtractorsFactory on each call and returning
 * its full extractor list. The overload that takes a URI and response headers goes to the
 * interface default, which ignores both and calls the no-argument method.
 */
package app.media3;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

import java.util.List;
import java.util.Map;

public final class ExtractorProvider
    implements ExtractorsFactory {

  @Override
  public Extractor[] createExtractors(Uri uri, Map<String, List<String>> map) {
    return ExtractorsFactory.super.createExtractors(uri, map);
  }

  @Override
  public final Extractor[] createExtractors() {
    return new DefaultExtractorsFactory().createExtractors();
  }
}
