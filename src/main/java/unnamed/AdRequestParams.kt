/*
 * Gathers the parameters of one ad request into a single mutable holder whose properties callers
 * fill in one by one before the object is read as a whole. Each property carries a short string
 * key through @JsonKey, and all but four of them are also marked @Included. The three private
 * properties that have a key but no @Included can be changed only through setTsi, enableIc and
 * setS2sRrToOne. No call order is enforced, so whatever was assigned last is what the object holds
 * when it is read.
 */
package unnamed

import android.os.Bundle

/**
 * Nullable properties start as null, so "never set" can be told apart from any real value.
 * Non-null ones start at 0, false, "" or an empty container, so for those a default cannot be told
 * apart from a value a caller set on purpose.
 */
class AdRequestParams {
    /**
     * Starts as the string "0", not null, so this property always holds a string even when no
     * caller assigns it.
     */
    @JsonKey("adid_p")
    @Included
    var adId: String = "0"

    /**
     * Declared val, so the list object itself can never be replaced. Callers add and remove
     * entries on this one instance, and it starts empty.
     */
    @JsonKey("valid_ad_sizes")
    @Included
    val validAdSizes: ArrayList<ValidAdSize> = ArrayList()

    @JsonKey("is_greater_than_max_allowed_banner_size")
    @Included
    var isGreaterThanMaxAllowedBannerSize: Boolean = false

    @JsonKey("rafmt")
    @Included
    var rafFormat: String? = null

    @JsonKey("inline_adaptive_slot")
    @Included
    var inlineAdaptiveSlot: Boolean? = null

    @JsonKey("format")
    @Included
    var format: String? = null

    @JsonKey("fluid")
    @Included
    var fluid: String? = null

    @JsonKey("sz")
    @Included
    var size: String? = null

    /**
     * The density, width and height values below start at zero, so a reader cannot tell "not
     * measured" from a real measurement of zero.
     */
    @JsonKey("u_sd")
    @Included
    var screenDensity: Float = 0f

    @JsonKey("sw")
    @Included
    var screenWidth: Int = 0

    @JsonKey("sh")
    @Included
    var screenHeight: Int = 0

    @JsonKey("u_w")
    @Included
    var userWidth: Int = 0

    @JsonKey("u_h")
    @Included
    var userHeight: Int = 0

    @JsonKey("u_so")
    @Included
    var userOrientation: String? = null

    /**
     * Nullable, yet it starts as "" rather than null, so a fresh instance holds an empty name
     * until a caller assigns null or a real name.
     */
    @JsonKey("slotname")
    @Included
    var slotName: String? = ""

    @JsonKey("rbv")
    @Included
    var rewardedBannerVersion: Boolean? = null

    @JsonKey("rbi")
    @Included
    var rewardedBannerId: Boolean? = null

    @JsonKey("start_signals_timestamp")
    @Included
    var startSignalsTimestamp: Long = 0

    /**
     * Unlike the val lists in this class, this one is a nullable var. A fresh instance has no list
     * at all until a caller assigns one.
     */
    @JsonKey("kw")
    @Included
    var keywords: ArrayList<String>? = null

    @JsonKey("sam_l")
    @Included
    var safeAreaLeft: Int? = null

    @JsonKey("sam_t")
    @Included
    var safeAreaTop: Int? = null

    @JsonKey("sam_r")
    @Included
    var safeAreaRight: Int? = null

    @JsonKey("sam_b")
    @Included
    var safeAreaBottom: Int? = null

    @JsonKey("rc_tl")
    @Included
    var roundedCornerTopLeft: Int? = null

    @JsonKey("rc_tr")
    @Included
    var roundedCornerTopRight: Int? = null

    @JsonKey("rc_bl")
    @Included
    var roundedCornerBottomLeft: Int? = null

    @JsonKey("rc_br")
    @Included
    var roundedCornerBottomRight: Int? = null

    /**
     * Non-null with a default of 0. The tfat field below is nullable instead, so only that one can
     * show that it was left unset.
     */
    @JsonKey("tag_for_child_directed_treatment")
    @Included
    var tagForChildDirectedTreatment: Int = 0

    @JsonKey("tfat")
    @Included
    var tagForTreatment: Int? = null

    @JsonKey("eco")
    @Included
    var ecoSignals: Signals? = null

    @JsonKey("test_request")
    @Included
    var testRequest: Boolean = false

    @JsonKey("d_imp_hdr")
    @Included
    var dImpHeader: Boolean = false

    @JsonKey("ppid")
    @Included
    var publisherProvidedId: String? = null

    @JsonKey("url")
    @Included
    var url: String? = null

    /**
     * Being a Set, it holds each URL at most once, so adding the same URL twice leaves a single
     * entry.
     */
    @JsonKey("neighboring_content_urls")
    @Included
    var neighboringContentUrls: Set<String>? = null

    @JsonKey("custom_targeting")
    @Included
    var customTargeting: Map<String, String>? = null

    @JsonKey("request_agent")
    @Included
    var requestAgent: String? = null

    @JsonKey("tag_for_under_age_of_consent")
    @Included
    var tagForUnderAgeOfConsent: Int = 0

    @JsonKey("max_ad_content_rating")
    @Included
    var maxAdContentRating: String? = null

    @JsonKey("arek")
    @Included
    var adRequestExtras: String? = null

    @JsonKey("ms")
    @Included
    var mediaSettings: String = ""

    /**
     * A val list like validAdSizes, filled in place. The same holds for androidPermissions and
     * hostLanguageList.
     */
    @JsonKey("ad_types")
    @Included
    val adTypes: ArrayList<String> = ArrayList()

    /**
     * A LinkedHashMap keeps entries in insertion order. Putting an existing key again replaces its
     * value but keeps its original position.
     */
    @JsonKey("installed_adapter_data")
    @Included
    val installedAdapterData: MutableMap<String, AdapterData> = LinkedHashMap()

    @JsonKey("app_switched")
    @Included
    var appSwitched: Boolean? = null

    @JsonKey("android_permissions")
    @Included
    val androidPermissions: ArrayList<String> = ArrayList()

    /**
     * A fixed val instance built once with the argument 0. Callers can change its contents but can
     * never swap it for another instance.
     */
    @JsonKey("pii")
    @Included
    val personallyIdentifiableInfo: PersonallyIdentifiableInfo = PersonallyIdentifiableInfo(0)

    @JsonKey("quality_signals")
    @Included
    var qualitySignals: QualitySignals? = null

    @JsonKey("am")
    @Included
    var audioMode: Int = 0

    @JsonKey("ma")
    @Included
    var mediaAllowed: Boolean = false

    @JsonKey("sp")
    @Included
    var skipPrefetch: Boolean = false

    /**
     * Non-null with a default of 0, while the min, max and percent fields that follow are nullable
     * and start as null.
     */
    @JsonKey("muv")
    @Included
    var mediaUserVolume: Int = 0

    @JsonKey("muv_min")
    @Included
    var mediaUserVolumeMin: Int? = null

    @JsonKey("muv_max")
    @Included
    var mediaUserVolumeMax: Int? = null

    @JsonKey("muv_percent")
    @Included
    var mediaUserVolumePercent: Double? = null

    @JsonKey("rm")
    @Included
    var refreshMode: Int = 0

    @JsonKey("riv")
    @Included
    var refreshInterval: Int = 0

    @JsonKey("android_app_volume")
    @Included
    var androidAppVolume: Float = 0f

    @JsonKey("android_app_muted")
    @Included
    var androidAppMuted: Boolean = false

    /**
     * A val, like pii and sdk_env: one instance is built per request object and lives as long as
     * that object.
     */
    @JsonKey("device")
    @Included
    val device: Device = Device(0)

    @JsonKey("cldut")
    @Included
    var cldTimestamp: Long = 0

    @JsonKey("fwd_cld")
    @Included
    var forwardCld: String? = null

    @JsonKey("fwd_cld_obj")
    @Included
    var forwardCldObject: ForwardedCld? = null

    @JsonKey("fwd_common_cld")
    @Included
    var forwardCommonCld: String? = null

    @JsonKey("fwd_common_cld_obj")
    @Included
    var forwardCommonCldObject: Signals? = null

    /**
     * Non-null and starts as an empty Bundle. Callers may either replace it through the var or add
     * entries to the current Bundle.
     */
    @JsonKey("shared_pref")
    @Included
    var sharedPreferences: Bundle = Bundle()

    @JsonKey("gct")
    @Included
    var globalConfigToken: String? = null

    @JsonKey("de")
    @Included
    var debugEnvironment: String? = null

    @JsonKey("collect_response_logs")
    @Included
    var collectResponseLogs: Boolean? = null

    @JsonKey("test_mode")
    @Included
    var testMode: Int = 0

    @JsonKey("linked_device")
    @Included
    var linkedDevice: Int = 0

    @JsonKey("inspector_extras")
    @Included
    var inspectorExtras: String? = null

    @JsonKey("risd")
    @Included
    var riskSignalDelay: Int? = null

    @JsonKey("omid_v")
    @Included
    var omidVersion: String? = null

    @JsonKey("client_omid_v")
    @Included
    var clientOmidVersion: String? = null

    @JsonKey("client_omid_p")
    @Included
    var clientOmidPartner: String? = null

    @JsonKey("pn")
    @Included
    var packageName: String = ""

    @JsonKey("vc")
    @Included
    var versionCode: Int? = null

    @JsonKey("an")
    @Included
    var appName: String? = null

    @JsonKey("vnm")
    @Included
    var versionName: String? = null

    @JsonKey("dl")
    @Included
    var deviceLocale: String? = null

    @JsonKey("request_id")
    @Included
    var requestId: String? = null

    @JsonKey("rtb")
    @Included
    var realTimeBidding: String? = null

    var pendingRequests: List<*>? = null

    @JsonKey("gmp_app_id")
    @Included
    var gmpAppId: String? = null

    @JsonKey("fbs_aiid")
    @Included
    var firebaseAppInstanceId: String? = null

    @JsonKey("fbs_aeid")
    @Included
    var firebaseAppEventId: String? = null

    @JsonKey("apm_id_origin")
    @Included
    var apmIdOrigin: String? = null

    @JsonKey("app_wp_code")
    @Included
    var appWpCode: String? = null

    @JsonKey("app_code")
    @Included
    var appCode: String? = null

    @JsonKey("js")
    @Included
    var javascript: String = ""

    /**
     * A val with a fixed value of false, so every instance reports false for this key and no
     * caller can change it.
     */
    @JsonKey("is_nonagon")
    @Included
    val isNonagon: Boolean = false

    /**
     * Starts as true, unlike the other boolean flags in this class, which start as false or null.
     */
    @JsonKey("is_decagon")
    @Included
    var isDecagon: Boolean = true

    @JsonKey("extra_caps")
    @Included
    var extraCaps: String? = null

    @JsonKey("target_api")
    @Included
    var targetApi: Int? = null

    @JsonKey("ev")
    @Included
    var experimentVariant: String? = null

    @JsonKey("sdk_env")
    @Included
    val sdkEnvironment: SdkEnvironment = SdkEnvironment(0)

    @JsonKey("cog")
    @Included
    var cogEnabled: Boolean? = null

    @JsonKey("coh")
    @Included
    var cohEnabled: Boolean? = null

    @JsonKey("gl")
    @Included
    var geoLocale: String? = null

    @JsonKey("dgl")
    @Included
    var deviceGeoLocale: String? = null

    @JsonKey("simulator")
    @Included
    var simulator: Boolean? = null

    @JsonKey("is_latchsky")
    @Included
    var isLatchsky: Boolean = false

    @JsonKey("hl")
    @Included
    var hostLanguage: String? = null

    @JsonKey("client_hl")
    @Included
    var clientHostLanguage: String? = null

    @JsonKey("hl_list")
    @Included
    val hostLanguageList: ArrayList<String> = ArrayList()

    @JsonKey("dlc")
    @Included
    var deviceLocaleCountry: String? = null

    @JsonKey("mv")
    @Included
    var mediationVersion: String? = null

    @JsonKey("submodel")
    @Included
    var submodel: String? = null

    @JsonKey("is_bstar")
    @Included
    var isBstar: Boolean? = null

    @JsonKey("build_api_level")
    @Included
    var buildApiLevel: Int? = null

    @JsonKey("osver")
    @Included
    var osVersion: String? = null

    @JsonKey("carrier")
    @Included
    var carrier: String? = null

    @JsonKey("cnt")
    @Included
    var count: Int? = null

    @JsonKey("gnt")
    @Included
    var gntCount: Int? = null

    @JsonKey("pt")
    @Included
    var placementType: Int? = null

    @JsonKey("eid")
    @Included
    var experimentId: String? = null

    @JsonKey("support_transparent_background")
    @Included
    var supportTransparentBackground: Boolean? = null

    @JsonKey("session_id")
    @Included
    var sessionId: String? = null

    @JsonKey("ad_unit_quality_signals")
    @Included
    var adUnitQualitySignals: AdUnitQualitySignals? = null

    /**
     * Nullable, unlike shared_pref. A fresh instance holds no Bundle at all until a caller assigns
     * one.
     */
    @JsonKey("extras")
    @Included
    var extras: Bundle? = null

    @JsonKey("native_version")
    @Included
    var nativeVersion: Int? = null

    @JsonKey("native_templates")
    @Included
    var nativeTemplates: List<String>? = null

    @JsonKey("native_custom_templates")
    @Included
    var nativeCustomTemplates: List<String>? = null

    @JsonKey("enable_native_media_orientation")
    @Included
    var enableNativeMediaOrientation: Boolean? = null

    @JsonKey("native_media_orientation")
    @Included
    var nativeMediaOrientation: String? = null

    @JsonKey("use_custom_mute")
    @Included
    var useCustomMute: Boolean? = null

    @JsonKey("ccg_on")
    @Included
    var ccgOn: Boolean? = null

    @JsonKey("sccg_dir")
    @Included
    var sccgDirection: Int? = null

    @JsonKey("sccg_tap")
    @Included
    var sccgTap: Boolean? = null

    @JsonKey("video")
    @Included
    var video: Video? = null

    @JsonKey("disable_image_loading")
    @Included
    var disableImageLoading: Boolean? = null

    @JsonKey("preferred_ad_choices_position")
    @Included
    var preferredAdChoicesPosition: Int? = null

    @JsonKey("nrwv")
    @Included
    var nativeRewardedVariant: Int? = null

    @JsonKey("ibrr")
    @Included
    var inlineBannerRetry: Boolean? = null

    @JsonKey("iconad")
    @Included
    var iconAd: Boolean? = null

    @JsonKey("picture_in_picture")
    @Included
    var pictureInPicture: Boolean? = null

    @JsonKey("squeezeback")
    @Included
    var squeezeBack: Boolean? = null

    @JsonKey("iconad_placement")
    @Included
    var iconAdPlacement: Int? = null

    @JsonKey("iconad_faids")
    @Included
    var iconAdFaids: String? = null

    @JsonKey("correlation_id")
    @Included
    var correlationId: String? = null

    @JsonKey("uses_media_view")
    @Included
    var usesMediaView: Boolean? = null

    @JsonKey("ins_pn")
    @Included
    var installedPackageName: String? = null

    @JsonKey("ini_pn")
    @Included
    var initialPackageName: String? = null

    @JsonKey("signal_type")
    @Included
    var signalType: String? = null

    @JsonKey("scar")
    @Included
    var scar: Boolean? = null

    @JsonKey("ppt_p13n")
    @Included
    var pptPersonalization: Int? = null

    @JsonKey("lft")
    @Included
    var lastFetchTimestamp: Int? = null

    /**
     * A map from string to string. Because it starts as null, callers must assign a whole map
     * before they can add entries to it.
     */
    @JsonKey("p_signals")
    @Included
    var partnerSignals: Map<String, String>? = null

    @JsonKey("is_sdk_preload")
    @Included
    var isSdkPreload: Boolean? = null

    @JsonKey("dspct")
    @Included
    var dspCount: Int? = null

    @JsonKey("l_signals")
    @Included
    var listenerSignals: Signals? = null

    @JsonKey("holding_hand")
    @Included
    var holdingHand: String? = null

    @JsonKey("idh")
    @Included
    var idHashEnabled: Boolean? = null

    @JsonKey("phone_orientation")
    @Included
    var phoneOrientation: Int? = null

    @JsonKey("parent_ad_config")
    @Included
    var parentAdConfig: ParentAdConfig? = null

    @JsonKey("m_state")
    @Included
    var mediationState: Map<String, String>? = null

    @JsonKey("max_num_ads")
    @Included
    var maxNumAds: Int? = null

    @JsonKey("csrb_output")
    @Included
    var csrbOutput: CsrbOutput? = null

    @JsonKey("parent_common_config")
    @Included
    var parentCommonConfig: ParentCommonConfig? = null

    @JsonKey("tsi")
    private var timeSyncInfo: Long? = null

    /**
     * Private and reachable only through setS2sRrToOne, so the only value it can ever hold besides
     * null is 1.
     */
    @JsonKey("s2s_rr")
    private var s2sRoundRobin: Int? = null

    /**
     * Private and reachable only through enableIc. It can go from null to true, but no method in
     * this class sets it back to false or null.
     */
    @JsonKey("ic")
    private var inlineCheck: Boolean? = null

    @JsonKey("isi")
    @Included
    var isInterstitial: Boolean? = null

    @JsonKey("max_shd_s")
    @Included
    var maxShadowSlots: Int? = null

    @JsonKey("max_w")
    @Included
    var maxWidth: Int? = null

    @JsonKey("max_h")
    @Included
    var maxHeight: Int? = null

    @JsonKey("pcr")
    @Included
    var publisherClickRedirect: Boolean? = null

    @JsonKey("cpr")
    @Included
    var clientPageRefresh: Boolean? = null

    @JsonKey("client_eoid")
    @Included
    var clientEoid: String? = null

    @JsonKey("client_eoid_timestamp")
    @Included
    var clientEoidTimestamp: Long? = null

    @JsonKey("jsrt")
    @Included
    var jsRenderTime: Int? = null

    /**
     * Writes the value straight through, with no checks. Passing null puts the field back to its
     * starting state, and repeated calls keep only the last value.
     */
    fun setTsi(timeSyncInfo: Long?) {
        this.timeSyncInfo = timeSyncInfo
    }

    /**
     * Has no parameter and no matching method to turn it off. After the first call, inlineCheck
     * stays true for the life of the instance, and further calls change nothing.
     */
    fun enableIc() {
        this.inlineCheck = true
    }

    /**
     * Always writes the constant 1, so calling it more than once has the same effect as calling it
     * once.
     */
    fun setS2sRrToOne() {
        this.s2sRoundRobin = 1
    }
}
