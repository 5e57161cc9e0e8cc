package app.media2;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Base class for a value bound to a table column.
 */
abstract class ColumnValue<T> {

  final int index;
  @Nullable
  final String name;
  @NonNull
  private final T defaultValue;
  @NonNull
  private T value;

  protected ColumnValue(int columnIndex, @NonNull T defaultValue) {
    this.index = columnIndex;
    // Resolved once from the index; may be null.
    this.name = Columns.nameOf(columnIndex);
    // Value starts as the default, so it is never null.
    this.defaultValue = this.value = defaultValue;
  }

  /**
   * Returns whether this value is associated with a real column. A value with
   * a negative {@link #index} ignores {@link #set} and {@link #setInitial}.
   */
  private boolean isValid() {
    return this.index >= 0;
  }

  /**
   * Stores {@code newValue}, notifying {@link #onValueChanged} when it differs from the current value.
   *
   * @return {@code true} if the value changed
   */
  boolean set(@Nullable T newValue) {
    // An invalid column never changes or notifies; onValueChanged runs after setInitial, so it sees
    // the new value.
    if (isValid() && !isSameAs(newValue)) {
      setInitial(newValue);
      onValueChanged();
      return true;
    }
    return false;
  }

  /**
   * Returns whether {@code newValue} currently equals the stored value. Defaults to {@link
   * Object#equals}.
   */
  protected boolean isSameAs(@Nullable T newValue) {
    // The stored value is never null, so this never throws; null is compared as the default, which
    // is what set(null) would store.
    return this.value.equals(newValue == null ? defaultValue : newValue);
  }

  /**
   * Returns the current value.
   */
  @NonNull
  T get() {
    return this.value;
  }

  /**
   * Stores {@code newValue} without change detection. A null {@code newValue} is replaced with the
   * default value.
   */
  void setInitial(@Nullable T newValue) {
    if (isValid()) {
      // Null maps to the default, which keeps get non-null.
      this.value = newValue == null ? defaultValue : newValue;
    }
  }

  /**
   * Reads this field's value from the given cursor column.
   */
  abstract void readValue(@NonNull Cursor cursor, int column);

  /**
   * Writes this field's value into the given map for insert or update.
   */
  abstract void writeValue(@NonNull ContentValues values);

  /**
   * Called after the value changes. Default is a no-op.
   */
  protected void onValueChanged() {
  }
}
