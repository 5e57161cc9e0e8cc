// Stand-ins for internal classes of the InMobi ads SDK (not served by any registry; names as the app's
// code uses them): an ad asset and its style, just the members the app calls.
package com.inmobi.media

class AssetPosition

open class AssetStyle(
    val x: Int, val y: Int, val width: Int, val height: Int,
    val marginTop: Int, val marginRight: Int, val marginBottom: Int, val marginLeft: Int,
    val borderStrokeStyle: String, val borderCornerStyle: String, val borderColor: String,
    val backgroundColor: String, val assetPosition: AssetPosition
) {
    open fun getStrokeStyle(): String = borderStrokeStyle
}

open class Asset(val assetId: String, val assetName: String, val assetType: String, val style: AssetStyle) {
    private var payload: Any? = null
    var geometry: Geometry? = null

    fun setPayload(payload: Any?) {
        this.payload = payload
    }
}
