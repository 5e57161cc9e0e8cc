/*
 * Base event whose id defaults to a fresh random UUID and which prints as eventType@componentType.
 */
package com.inmobi.media

import java.util.UUID

open class GameEvent(
  val eventId: String = UUID.randomUUID().toString(), 
  val componentType: String, 
  eventType: String, 
  adAssetId: String? = null 
) : BaseEvent(eventType, adAssetId) {
  override fun toString(): String {
    return "${eventType}@$componentType "
  }
}
