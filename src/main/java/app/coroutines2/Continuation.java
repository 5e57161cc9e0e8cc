/*
 * Declares a continuation that exposes a coroutine context and is resumed with an untyped result.
 */
package app.coroutines2;

import kotlin.coroutines.CoroutineContext;

public interface Continuation<T> {
   CoroutineContext getContext();

   void resumeWith(Object value);
}
