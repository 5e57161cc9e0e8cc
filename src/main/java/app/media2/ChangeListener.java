package app.media2;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.List;

/**
 * Row callbacks carry only ids, entity callbacks carry loaded objects; which ones fire depends on
 * the flags given at registration. Each callback does nothing unless the listener overrides it.
 */
public interface ChangeListener {
  default void onItemAdded(@NonNull ContentType contentType, long rowId) {}
  default void onItemUpdated(@NonNull ContentType contentType, long rowId) {}
  default void onItemRemoved(@NonNull ContentType contentType, long rowId) {}
  default void onTypeCleared(@NonNull ContentType contentType) {}
  default void onItemsLoaded(@NonNull ContentType contentType, @NonNull List<? extends MediaSection> list) {}
  default void onItemsChanged(@NonNull ContentType contentType, @NonNull Collection<Long> ids) {}
  default void onSectionAdded(@NonNull MediaSection section) {}
  default void onSectionUpdated(@NonNull MediaSection section) {}
}
