package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The proto serialization registry: GLOBAL is the global one; each register method records a
 * parameters serializer, parameters parser, key serializer or key parser by its key type URL.
 */
public final class SerializationRegistry {
  public static final SerializationRegistry GLOBAL = new SerializationRegistry();

  final Map<String, ParametersSerializer> parametersSerializers = new HashMap<>();
  final Map<String, ParametersSerializer> parametersParsers = new HashMap<>();
  final Map<String, ParametersSerializer> keySerializers = new HashMap<>();
  final Map<String, ParametersSerializer> keyParsers = new HashMap<>();

  public void registerParametersSerializer(ParametersSerializer serializer) {
    parametersSerializers.put(serializer.typeUrl, serializer);
  }

  public void registerParametersParser(ParametersSerializer parser) {
    parametersParsers.put(parser.typeUrl, parser);
  }

  public void registerKeySerializer(ParametersSerializer serializer) {
    keySerializers.put(serializer.typeUrl, serializer);
  }

  public void registerKeyParser(ParametersSerializer parser) {
    keyParsers.put(parser.typeUrl, parser);
  }
}
