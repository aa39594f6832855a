package unnamed

/** The JSON key a field of an ad request is sent under. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class JsonKey(val value: String)

/** Marks a field of an ad request that is included when the request is written. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class Included

// The value types of AdRequestParams' fields. The three that take an Int keep the one their
// callers pass.

class ValidAdSize

class Signals

class AdapterData

class PersonallyIdentifiableInfo(val value: Int)

class QualitySignals

class Device(val value: Int)

class ForwardedCld

class SdkEnvironment(val value: Int)

class Video

class AdUnitQualitySignals

class ParentAdConfig

class CsrbOutput

class ParentCommonConfig
