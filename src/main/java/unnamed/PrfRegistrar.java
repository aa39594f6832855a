/*
 * Registers PRF support with the global registries when the class is initialized: serializers and
 * parsers, primitive constructors, key creators, named presets and key managers. registerPrfs is
 * public and can also be called directly. The wrapper setups and the PRF wrapper are always
 * registered, while everything else needs HMAC to be compatible; without it, only a failure report
 * is made. AES CMAC and HKDF PRFs are added only outside FIPS-only mode and when the not-FIPS
 * check passes. KeysetSetup and ProtoSetup run only on the HMAC path when it reaches its end.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;

public final class PrfRegistrar {
  static {
    // A failure here is wrapped in ExceptionInInitializerError, so the class fails to initialize
    // and later uses of it get NoClassDefFoundError.
    try {
      registerPrfs();
    } catch (GeneralSecurityException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public static void registerPrfs() throws GeneralSecurityException {
    // These registrations come before any compatibility check, so they are present even when HMAC
    // is unavailable.
    WrapperSetup.register();
    InternalWrapperSetup.register();
    PrimitiveRegistrations primitives = PrimitiveRegistrations.GLOBAL;
    primitives.registerWrapper(PrfWrapping.INSTANCE);
    primitives.registerConstructor(PrfWrapping.CONSTRUCTOR);
    FipsSupport.Compatibility hmacCompatibility = HmacPrfRegistration.COMPATIBILITY;
    // Everything below depends on this check. When it fails, control skips to the final report and
    // nothing else is registered.
    if (hmacCompatibility.isCompatible()) {
      SerializationRegistry serialization = SerializationRegistry.GLOBAL;
      serialization.registerParametersSerializer(HmacPrfSerialization.PARAMETERS_SERIALIZER);
      serialization.registerParametersParser(HmacPrfSerialization.PARAMETERS_PARSER);
      serialization.registerKeySerializer(HmacPrfSerialization.KEY_SERIALIZER);
      serialization.registerKeyParser(HmacPrfSerialization.KEY_PARSER);
      primitives.registerConstructor(HmacPrfRegistration.PRIMITIVE_CONSTRUCTOR);
      NamedParametersRegistry namedParameters = NamedParametersRegistry.GLOBAL;
      // Presets are registered by name from a map wrapped as unmodifiable.
      HashMap map = new HashMap<>();
      map.put("HMAC_SHA256_PRF", PrfParameterPresets.HMAC_SHA256_PRF);
      map.put("HMAC_SHA512_PRF", PrfParameterPresets.HMAC_SHA512_PRF);
      namedParameters.registerAll(Collections.unmodifiableMap(map));
      KeyCreationRegistry keyCreation = KeyCreationRegistry.GLOBAL;
      keyCreation.register(HmacPrfRegistration.KEY_CREATOR, HmacPrfParams.class);
      KeyDerivationRegistry.GLOBAL.register(HmacPrfRegistration.KEY_DERIVER, HmacPrfParams.class);
      KeyManagerRegistry keyManagers = KeyManagerRegistry.GLOBAL;
      keyManagers.registerWithCompatibility(HmacPrfRegistration.KEY_MANAGER, hmacCompatibility, true);
      // In FIPS-only mode the extra PRFs are skipped, but the method still reaches KeysetSetup and
      // ProtoSetup.
      if (!FipsSupport.fipsOnly()) {
        FipsSupport.Compatibility notFips = FipsSupport.Compatibility.ALGORITHM_NOT_FIPS;
        // If this check fails, the failure is reported and the method returns early, skipping HKDF
        // and the final setups.
        if (!notFips.isCompatible()) {
          FipsFailures.report("Registering AES CMAC PRF is not supported in FIPS mode");
          return;
        }
        serialization.registerParametersSerializer(AesCmacPrfSerialization.PARAMETERS_SERIALIZER);
        serialization.registerParametersParser(AesCmacPrfSerialization.PARAMETERS_PARSER);
        serialization.registerKeySerializer(AesCmacPrfSerialization.KEY_SERIALIZER);
        serialization.registerKeyParser(AesCmacPrfSerialization.KEY_PARSER);
        keyCreation.register(AesCmacPrfRegistration.KEY_CREATOR, AesCmacPrfParams.class);
        primitives.registerConstructor(AesCmacPrfRegistration.PRIMITIVE_CONSTRUCTOR);
        HashMap map1 = new HashMap<>();
        AesCmacPrfParams aesCmacParams = PrfParameterPresets.AES_CMAC_PRF;
        // Both names map to the same preset object.
        map1.put("AES256_CMAC_PRF", aesCmacParams);
        map1.put("AES_CMAC_PRF", aesCmacParams);
        namedParameters.registerAll(Collections.unmodifiableMap(map1));
        keyManagers.register(AesCmacPrfRegistration.KEY_MANAGER, true);
        // The same check is made again before HKDF, and a failure returns early as above.
        if (!notFips.isCompatible()) {
          FipsFailures.report("Registering HKDF PRF is not supported in FIPS mode");
          return;
        }
        serialization.registerParametersSerializer(HkdfPrfSerialization.PARAMETERS_SERIALIZER);
        serialization.registerParametersParser(HkdfPrfSerialization.PARAMETERS_PARSER);
        serialization.registerKeySerializer(HkdfPrfSerialization.KEY_SERIALIZER);
        serialization.registerKeyParser(HkdfPrfSerialization.KEY_PARSER);
        // HKDF registers two constructors, the alternate one first and then the primary.
        primitives.registerConstructor(HkdfPrfRegistration.ALTERNATE_CONSTRUCTOR);
        primitives.registerConstructor(HkdfPrfRegistration.PRIMITIVE_CONSTRUCTOR);
        keyCreation.register(HkdfPrfRegistration.KEY_CREATOR, HkdfPrfParams.class);
        HashMap map2 = new HashMap<>();
        map2.put("HKDF_SHA256", PrfParameterPresets.HKDF_SHA256);
        namedParameters.registerAll(Collections.unmodifiableMap(map2));
        keyManagers.register(HkdfPrfRegistration.KEY_MANAGER, true);
      }
      // Reached only when HMAC is compatible and either FIPS-only mode is on or both not-FIPS
      // checks passed.
      KeysetSetup.register();
      ProtoSetup.register();
      return;
    }
    FipsFailures.report("Can not use HMAC in FIPS-mode, as BoringCrypto module is not available.");
  }

}
