package app.media2;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.List;

/**
 * Row callbacks carry only ids, entity callbacks carry loaded objects; which ones fire depends on
 * the flags given at registration.
 */
public interface ChangeListener {
  void onRowAdded(@NonNull ContentType contentType, long rowId);
  void onRowUpdated(@NonNull ContentType contentType, long rowId);
  void onRowDeleted(@NonNull ContentType contentType, long rowId);
  void onTableChanged(@NonNull ContentType contentType);
  void onEntitiesChanged(@NonNull ContentType contentType, @NonNull List<? extends MediaSection> list);
  void onIdsChanged(@NonNull ContentType contentType, @NonNull Collection<Long> ids);
  void onEntityAdded(@NonNull MediaSection section);
  void onEntityUpdated(@NonNull MediaSection section);
}
