package com.inmobi.media

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

/**
 * An ad placement identified by a placement ID and a context type, with optional extras.
 * Instances are created through [PlacementBuilder].
 */
class Placement : Parcelable {
    val placementId: Long
    var sessionId: String? = null
        get() = field
        private set
    var adSize: String = ""
    var extras: Map<String, String>? = null
    var adUnit: String? = null
        private set
    val adType: String?
    var contextType: String = "activity"
    /**
     * Interstitial flag, set only through the builder.
     */
    var int: Boolean =
        false
        private set
    var clickUrl: String? = null
        private set
    var adTag: String? = null
        private set
    var placementType: String? = null
        private set

    /**
     * Constructs an instance of placement.
     *
     * @param placementId The id of the placement.
     * @param placementType The placement type; an empty string is used when null.
     * @param adType The ad type.
     * @param adTag The ad tag for the placement.
     */
    private constructor(placementId: Long, placementType: String?, adType: String?, adTag: String?) {
        this.placementId = placementId
        // A null placement type is stored as an empty string.
        this.placementType = placementType ?: ""
        this.adType = adType
        this.adTag = adTag
    }

    /**
     * Read order must match writeToParcel: id, context type, ad type. All other fields keep their
     * defaults, and placementType stays null.
     */
    private constructor(parcel: Parcel) {
        placementId = parcel.readLong()
        contextType = AdTypeParser.parse(parcel.readString())
        adType = parcel.readString()
    }

    val networkName: String
        get() = "im"


    val placementKey: Long
        get() = placementId

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Override for equals.
     *
     * @param o The Placement for Comparison.
     * @return true if same.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is Placement) return false
        val that = o
        // Equality covers id, context type, placement type and ad type. A built placement has a
        // non-null placementType, while a parcel-restored one has null.
        return if (placementId != that.placementId) false else if (contextType != that.contextType) false else placementType == that.placementType && adType == that.adType
    }


    override fun hashCode(): Int {
        // Folds the 64-bit id into 32 bits. For example, 4294967298 (0x100000002) xor 1 gives
        // 0x100000003, which truncates to 3.
        var result = (placementId xor (placementId ushr 32)).toInt()
        // A null adType hashes to 0 through Kotlin's nullable hashCode.
        result = 31 * result + adType.hashCode()
        result = 30 * result + contextType.hashCode()
        return result
    }


    override fun toString(): String {
        // Only the id is printed; the other fields are left out.
        return placementId.toString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only these three fields survive parceling, in this order.
        dest.writeLong(placementId)
        dest.writeString(contextType)
        dest.writeString(adType)
    }

    /**
     * Placement builder class.
     */
    class PlacementBuilder(
            private val mAdType: String
    ) {
        /**
         * Long.MIN_VALUE marks an unset id, so that value cannot be built.
         */
        private var placementId: Long = Long.MIN_VALUE

        /**
         * One session ID per builder, so every build() from the same builder shares it.
         */
        private val sessionId: String = UUID.randomUUID().toString()
        private var adSize: String = ""
        private var adUnit: String? = null
        private var extras: Map<String, String>? = null
        private var int = false
        private var clickUrl: String? = null
        private var adTag: String? = null
        private var contextType: String = "activity"

        /**
         * Sets the placement ID.
         *
         * @param placementId Placement id
         * @return PlacementBuilder
         */
        fun setPlacementId(placementId: Long): PlacementBuilder {
            this.placementId = placementId
            return this
        }

        /** Copies the placement ID, context type, extras and ad size from the given placement.
         *
         * @param placement Placement to be copied from
         * @return PlacementBuilder
         */
        fun copyFrom(placement: Placement): PlacementBuilder {
            // Ad type, ad tag, click URL, ad unit and the interstitial flag are not copied.
            placementId = placement.placementId
            contextType = placement.contextType
            extras = placement.extras
            adSize = placement.adSize
            return this
        }

        /**
         * This sets the tag for each ad placement. The default value is `null`.
         *
         * @param adTag Ad Tag
         * @return PlacementBuilder
         */
        fun setAdTag(adTag: String?): PlacementBuilder {
            this.adTag = adTag
            return this
        }

        /**
         * This sets the context type. The default value is `activity`.
         * @param m10Context Context Type
         * @return PlacementBuilder
         */
        fun setContextType(m10Context: String): PlacementBuilder {
            this.contextType = m10Context
            return this
        }

        /**
         * This sets the ad size.
         *
         * @param adSize Set the ad size
         * @return PlacementBuilder
         */
        fun setAdSize(adSize: String): PlacementBuilder {
            this.adSize = adSize
            return this
        }

        /**
         * This sets the extras parameters.
         *
         * @param extras Set the extra parameters
         * @return PlacementBuilder
         */
        fun setExtras(extras: Map<String, String>?): PlacementBuilder {
            this.extras = extras
            return this
        }

        fun setInterstitial(int: Boolean): PlacementBuilder {
            this.int = int
            return this
        }

        fun setClickUrl(clickUrl: String?): PlacementBuilder {
            this.clickUrl = clickUrl
            return this
        }

        fun setAdUnit(adUnit: String?): PlacementBuilder {
            this.adUnit = adUnit
            return this
        }

        /**
         * Builds the placement.
         *
         * @return Placement [Placement]
         * @throws IllegalStateException if no placement ID was set
         */
        fun build(): Placement {
            val placementId = this.placementId
            check(placementId != Long.MIN_VALUE) {
                "When the integration type is IM, IM-Plc can't be empty"
            }

            // Taken from the "tp" extra, or empty when extras or that key are missing.
            val placementType = extras?.get("tp") ?: ""

            val placement = Placement(
                placementId,
                placementType,
                mAdType,
                adTag
            )


            // Set after construction because these setters are private to Placement but reachable
            // from its nested builder.
            placement.adUnit = adUnit
            placement.extras = extras
            placement.adSize = adSize
            placement.contextType = this.contextType
            placement.sessionId = sessionId
            placement.int = int
            placement.clickUrl = clickUrl
            return placement
        }
    }

    companion object CREATOR : Parcelable.Creator<Placement> {
        override fun createFromParcel(parcel: Parcel): Placement {
            return Placement(parcel)
        }

        override fun newArray(size: Int): Array<Placement?> {
            return arrayOfNulls(size)
        }
    }
}
