/*
 * Adapts click outcomes onto an impression callback: a successful click triggers the handler's
 * impression notification, while a failed click forwards only the error text.
 */
package com.inmobi.media

class ClickCallbackAdapter(
  private val adImpressionCallbackHandler: ImpressionCallbackHandler, private val impressionCallback: ClickCallback?
) : ClickHandler() {

  override fun onClick(click: NetworkRequest) {
    adImpressionCallbackHandler.notifyImpression(impressionCallback)
  }

  override fun onClickError(click: NetworkRequest, error: String) {
    impressionCallback?.onError(error)
  }
}
