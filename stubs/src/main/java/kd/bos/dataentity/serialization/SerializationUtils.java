/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import kd.bos.util.JSONUtils;

/** Objects to text and back: JSON text, or Java serialization in Base64. */
public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSONUtils.toJson(value, null);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(Object json, Object type) {
        if (json == null) {
            return null;
        }
        try {
            return JSONUtils.fromJson(String.valueOf(json), type instanceof Type ? (Type) type : Object.class);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return fromJsonString((Object) json, (Object) type);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class clazz) {
        List<Object> raw = fromJsonString(json, List.class);
        List<T> out = new ArrayList<>();
        if (raw != null) {
            for (Object o : raw) {
                out.add((T) fromJsonString(toJsonString(o), clazz));
            }
        }
        return out;
    }

    public static ValueConverter getObjectMapper2() {
        return new ValueConverter();
    }

    /** Stands in for the host's JSON object mapper: converts a value to another type through JSON. */
    public static class ValueConverter {

        public <T> T convertValue(Object value, Class<T> type) {
            return value == null ? null : fromJsonString(toJsonString(value), type);
        }
    }

    public static String serializeToBase64(Object value) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot serialize " + value, e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(Object text) {
        // as the host's: no text (null or empty) holds no serialized object, and reading one from it fails
        if (text == null) {
            throw new IllegalArgumentException("cannot deserialize: no text");
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(String.valueOf(text))))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("cannot deserialize", e);
        }
    }
}
