/*
 * Models a text asset that passes its id, name, type and style to Asset and stores its text
 * through setPayload. The nested TextStyle extends AssetStyle with font size, alignment, colour
 * and text styles. Its init copies these into properties, uses a default colour string when the
 * given one is empty, and keeps at most four styles.
 */
package com.inmobi.media

import java.util.Locale

/** A general text asset. */
open class TextAsset(assetId: String = "", assetName: String, assetType: String = "TEXT", assetStyle: AssetStyle, text: String = "") : Asset(assetId = assetId, assetName = assetName, assetType = assetType, style = assetStyle) {

    open class TextStyle constructor(
            x: Int, y: Int, width: Int, height: Int, marginTop: Int, marginRight: Int, marginBottom: Int,
            marginLeft: Int, borderStrokeStyle: String, borderCornerStyle: String, borderColor: String,
            backgroundColor: String, fontSize: Int = 12, textAlign: Byte = 0, maxLength: Int = Integer
            .MAX_VALUE, textColor: String = "#ff000000", textStyles: List<String> = listOf("none"),
            assetPosition: AssetPosition)
        : AssetStyle(x = x, y = y, width = width, height = height, marginTop = marginTop, marginRight = marginRight,
            marginBottom = marginBottom, marginLeft = marginLeft,
            borderStrokeStyle = borderStrokeStyle, borderCornerStyle = borderCornerStyle, borderColor = borderColor,
            backgroundColor = backgroundColor, assetPosition = assetPosition) {

        internal var fontSize: Int = 0
        /**
         * The getter lowercases with Locale.US, so "#FFAABBCC" reads back as "#ffaabbcc" on any
         * device.
         */
        internal var textColor: String
            get() = field.lowercase(Locale.US)

        /**
         * Lowercases with Locale.US so callers see one case whatever the input.
         */
        override fun getStrokeStyle(): String {
            return borderStrokeStyle.lowercase(Locale.US)
        }


        internal var textStyles: List<String> = emptyList()
        internal var textAlign: Byte = 0
        init {
            this.fontSize = fontSize
            this.textAlign = textAlign
            this.textColor = if(textColor.isEmpty()) "#ff000000" else textColor
            // Only the first four text styles are kept
            val styleCount = textStyles.size.coerceAtMost(4)
            // A fresh list is built: six styles keep indexes 0 to 3, and an empty list stays
            // empty.
            val styleList = ArrayList<String>()
            for (index in 0 until styleCount) {
                styleList.add(textStyles[index])
            }
            this.textStyles = styleList
        }

    }

    /**
     * Runs after Asset's constructor and stores the text, empty by default, as the payload.
     */
    init {
        setPayload(text)
    }
}
