package app.pool;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * Pool helpers that create objects with a {@link Factory} when the pool is empty and clean them
 * with a {@link Resetter} when they are returned.
 */
public final class FactoryPools {
  /**
   * An interface that can reset objects put into a pool and whose contents need to be reset before
   * reuse.
   *
   * @param <T> The type of object that needs resetting.
   */
  public interface Resetter<T> {
    void reset(@NonNull T object);
  }

  /**
   * An interface that can instantiate objects to put into a pool.
   *
   * @param <T> The type of object to be created by the factory.
   */
  public interface Factory<T> {
    T create();
  }

  /**
   * A pooled object that carries a {@link ReleaseGuard}, which the pool marks on acquire and
   * release.
   */
  public interface Poolable {
    @NonNull
    ReleaseGuard getReleaseGuard();
  }

  /**
   * Shared by every type parameter through noopResetter().
   */
  private static final Resetter<Object> NOOP_RESETTER = new Resetter<Object>() {
    @Override
    public void reset(@NonNull Object object) {
      // Do nothing.
    }
  };

  @NonNull
  private static <T extends Poolable> Pools.Pool<T> wrapWithNoopReset(
      @NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory) {
    return createPool(pool, factory, FactoryPools.<T>noopResetter());
  }

  @NonNull
  private static <T> Pools.Pool<T> createPool(
      @NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory, @NonNull Resetter<T> resetter) {
    return new FactoryPool<T>(pool, factory, resetter);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  private static <T> Resetter<T> noopResetter() {
    // The unchecked cast never fails at runtime, because reset ignores its argument.
    return (Resetter<T>) NOOP_RESETTER;
  }

  /**
   * A threadsafe pool backed by a {@link Pools.SynchronizedPool} that creates objects with the
   * given factory and leaves them unchanged on release apart from marking them released.
   * @param <T> The type of object pooled.
   */
  @NonNull
  public static <T extends Poolable> Pools.Pool<T> threadSafePool(int maxPoolSize,
      @NonNull Factory<T> factory) {
    return wrapWithNoopReset(new Pools.SynchronizedPool<T>(maxPoolSize), factory);
  }

  @NonNull
  public static <T> Pools.Pool<List<T>> newListPool() {
    // Default capacity of 20 lists.
    return newSizedListPool(20);
  }

  /**
   * A threadsafe pool of lists that are cleared when returned.
   */
  @NonNull
  public static <T> Pools.Pool<List<T>> newSizedListPool(int maxPoolSize) {
    return createPool(new Pools.SynchronizedPool<List<T>>(maxPoolSize),
            new Factory<List<T>>() {

              @NonNull
              @Override
              public List<T> create() {
                return new ArrayList<T>();
              }
            },
            new Resetter<List<T>>() {
              @Override
              public void reset(@NonNull List<T> object) {
                // Clearing on release means every acquired list starts empty.
                object.clear();
              }
            });
  }

  private static final class FactoryPool<T> implements Pools.Pool<T> {
    private final Factory<T> factory;
    private final Resetter<T> resetter;
    private final Pools.Pool<T> pool;

    FactoryPool(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory,
        @NonNull Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public T acquire() {
      // An empty pool returns null, so a new object comes from the factory instead.
      T result = pool.acquire();
      if (result == null) {
        result = factory.create();
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          Log.v("FactoryPools", "Created new " + result.getClass());
        }
      }
      // Marks the object as live so throwIfReleased passes until the next release.
      if (result instanceof Poolable) {
        ((Poolable) result).getReleaseGuard().setReleased(false);
      }
      return result;
    }

    @Override
    public boolean release(@NonNull T instance) {
      // The guard is marked before the reset, so released objects fail throwIfReleased from this
      // point on.
      if (instance instanceof Poolable) {
        ((Poolable) instance).getReleaseGuard().setReleased(true);
      }
      resetter.reset(instance);
      // Returns false when the backing pool is full; the object is then not kept.
      return pool.release(instance);
    }
  }
}
