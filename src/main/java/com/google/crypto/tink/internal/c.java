package com.google.crypto.tink.internal;

import java.util.HashMap;
import java.util.Map;
import unnamed.ParametersSerializer;

/**
 * Tink's proto serialization registry under its obfuscated name: b is the global one; h, g, f
 * and e register a parameters serializer, parameters parser, key serializer and key parser, each
 * by key type URL.
 */
public final class c {
  public static final c b = new c();

  public final Map<String, ParametersSerializer> parametersSerializers = new HashMap<>();
  public final Map<String, ParametersSerializer> parametersParsers = new HashMap<>();
  public final Map<String, ParametersSerializer> keySerializers = new HashMap<>();
  public final Map<String, ParametersSerializer> keyParsers = new HashMap<>();

  public void h(ParametersSerializer serializer) {
    parametersSerializers.put(serializer.typeUrl, serializer);
  }

  public void g(ParametersSerializer parser) {
    parametersParsers.put(parser.typeUrl, parser);
  }

  public void f(ParametersSerializer serializer) {
    keySerializers.put(serializer.typeUrl, serializer);
  }

  public void e(ParametersSerializer parser) {
    keyParsers.put(parser.typeUrl, parser);
  }
}
