/*
 * Value holder describing how a landing page opens, with equality, hashing and printing written by
 * hand over all three fields.
 */
package com.inmobi.media

class LandingPageState(val isInAppBrowser: Boolean, val landingScheme: String, val isCCTEnabled: Boolean) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is LandingPageState) return false

    if (isInAppBrowser != other.isInAppBrowser) return false
    if (landingScheme != other.landingScheme) return false
    if (isCCTEnabled != other.isCCTEnabled) return false

    return true
  }

  override fun hashCode(): Int {
    // Folds fields with multiplier 31, booleans as 1 or 0: for (true, scheme with hash h, true)
    // the result is 31 * (31 + h) + 1.
    var result = if (isInAppBrowser) 1 else 0
    result = 31 * result + landingScheme.hashCode()
    result = 31 * result + if (isCCTEnabled) 1 else 0
    return result
  }

  override fun toString(): String {
    return "LandingPageState(isInAppBrowser=$isInAppBrowser, landingScheme=$landingScheme, isCCTEnabled=$isCCTEnabled)"
  }
}
