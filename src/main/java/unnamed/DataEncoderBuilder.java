package unnamed;

import android.util.Base64;
import android.util.JsonWriter;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects one ObjectEncoder per class and builds a DataEncoder that writes objects as JSON: each
 * object becomes a JSON object of the fields its encoder adds.
 */
final class DataEncoderBuilder {
    private final Map<Class<?>, ObjectEncoder<?>> encoders = new HashMap<>();

    /**
     * A later registration for the same class replaces the earlier one.
     */
    <T> DataEncoderBuilder registerEncoder(Class<T> type, ObjectEncoder<? super T> encoder) {
        encoders.put(type, encoder);
        return this;
    }

    /**
     * The encoder keeps a copy of the registrations made so far.
     */
    DataEncoder build() {
        return new JsonDataEncoder(new HashMap<>(encoders));
    }

    /**
     * Writes strings, numbers and booleans as JSON values, enums by name, byte arrays as Base64,
     * collections as arrays and other objects through their class's encoder. Fields added with a
     * null value are left out. A class with no encoder throws IllegalArgumentException.
     */
    private static final class JsonDataEncoder implements DataEncoder {
        private final Map<Class<?>, ObjectEncoder<?>> encoders;

        JsonDataEncoder(Map<Class<?>, ObjectEncoder<?>> encoders) {
            this.encoders = encoders;
        }

        @Override
        public String encode(Object value) {
            StringWriter out = new StringWriter();
            try (JsonWriter writer = new JsonWriter(out)) {
                writeValue(writer, value);
            } catch (IOException e) {
                // A StringWriter does not fail; an encoder's own IOException is passed on.
                throw new IllegalStateException("Could not encode " + value, e);
            }
            return out.toString();
        }

        @SuppressWarnings("unchecked")
        private void writeValue(final JsonWriter writer, Object value) throws IOException {
            if (value == null) {
                writer.nullValue();
            } else if (value instanceof String) {
                writer.value((String) value);
            } else if (value instanceof Boolean) {
                writer.value((Boolean) value);
            } else if (value instanceof Number) {
                writer.value((Number) value);
            } else if (value instanceof Enum) {
                writer.value(((Enum<?>) value).name());
            } else if (value instanceof byte[]) {
                writer.value(Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
            } else if (value instanceof Collection) {
                writer.beginArray();
                for (Object element : (Collection<?>) value) {
                    writeValue(writer, element);
                }
                writer.endArray();
            } else {
                ObjectEncoder<Object> encoder = (ObjectEncoder<Object>) encoders.get(value.getClass());
                if (encoder == null) {
                    throw new IllegalArgumentException(
                            "No encoder registered for " + value.getClass().getName());
                }
                writer.beginObject();
                encoder.encode(value, new ObjectEncoderContext() {
                    @Override
                    public ObjectEncoderContext add(String name, Object fieldValue) throws IOException {
                        if (fieldValue != null) {
                            writer.name(name);
                            writeValue(writer, fieldValue);
                        }
                        return this;
                    }
                });
                writer.endObject();
            }
        }
    }
}
