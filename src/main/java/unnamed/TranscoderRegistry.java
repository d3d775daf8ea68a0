/*
 * Holds encoders in a list under the data class each one handles, behind instance-level locking.
 * getEncoder scans entries in registration order and returns the first whose class is the
 * requested class or a supertype of it. If none matches, it returns null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple class for storing encoders by the data class they handle.
 *
 */
public class TranscoderRegistry {
  private final List<RegistryEntry<?>> transcoders = new ArrayList<>();

  @SuppressWarnings("unchecked")
  public synchronized <Z> com.bumptech.glide.load.Encoder<Z> getEncoder(Class<Z> dataClass) {
    for (RegistryEntry<?> entry : transcoders) {
      if (entry.handlesClass(dataClass)) {
        // This cast is sound because the entry's class is assignable from Z. An entry registered
        // for Object.class therefore answers a request for String.class.
        return (com.bumptech.glide.load.Encoder<Z>) entry.encoder;
      }
    }
    return null;
  }

  public synchronized <Z> void register(Class<Z> dataClass, com.bumptech.glide.load.Encoder<Z> encoder) {
    // Duplicates are kept. Since lookup stops at the first match, an earlier registration for the
    // same or a wider class shadows a later one.
    transcoders.add(new RegistryEntry<>(dataClass, encoder));
  }

  private static final class RegistryEntry<T> {
    final com.bumptech.glide.load.Encoder<T> encoder;
    private final Class<T> dataClass;

    RegistryEntry(Class<T> dataClass, com.bumptech.glide.load.Encoder<T> encoder) {
      this.dataClass = dataClass;
      this.encoder = encoder;
    }

    boolean handlesClass(Class<?> dataClass) {
      return this.dataClass.isAssignableFrom(dataClass);
    }
  }
}
