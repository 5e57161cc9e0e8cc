/*
 * Builds OMID native ad session contexts and lets ad config replace the partner they use.
 * createSessionContext reads a stored OMID script from preferences when an app context exists,
 * falls back to defaultOmidJs, and pairs it with the current partner. applyConfig rebuilds that
 * partner and hands the OMID config to OmidConfigurator, so later sessions use it.
 */
package com.inmobi.media

import com.iab.omid.library.inmobi.adsession.AdSessionContext
import com.iab.omid.library.inmobi.adsession.Partner
import com.iab.omid.library.inmobi.adsession.VerificationScriptResource
import com.inmobi.commons.core.configs.AdConfig

class OmidSessionManager : ViewabilityBase() {
    @JvmField
    val partnerName = "a"

    @JvmField
    var partner: Partner =
        Partner.createPartner(
            "Inmobi", partnerVersion
        )

    override fun createSessionContext(
        verificationScriptResources: List<VerificationScriptResource>,
        contentUrl: String?,
        customReferenceData: String?
    ): AdSessionContext {
        val omidJsStringFromPrefs: String? =
            AppContext.getContext()?.let {
                PreferenceStore(
                    it,
                    "omid_js_store"
                ).getString("omid_js_string")
            }
        // Use the bundled OMID script when none has been stored
        val omidJS: String = omidJsStringFromPrefs ?: defaultOmidJs
        return AdSessionContext.createNativeAdSessionContext(
            partner,
            omidJS,
            verificationScriptResources,
            contentUrl,
            customReferenceData
        )
    }

    /**
     * Removes the dots from the version and prefixes partnerName, so "a" and "10.6.7" give
     * "a1067".
     */
    val partnerVersion: String
        get() = partnerName + "10.6.7".replace(
            ".", ""
        )

    fun applyConfig(config: AdConfig?) {
        try {
            // A null config or null viewability falls back to a default OmidConfig.
            val omidConfig: AdConfig.OmidConfig =
                (if (config != null) config.viewability else null)?.omidConfig ?: AdConfig.OmidConfig()
            partner =
                Partner.createPartner(
                    omidConfig.partnerKey,
                    partnerName + "10.6.7".replace(
                        ".", ""
                    )
                )
            OmidConfigurator.instance.configure(omidConfig)
        } catch (e: Exception) {
            ErrorReporter.instance.report(ErrorEvent(e))
        }
    }
}
