/*
 * Extends fastjson's `ParserConfig` so that a requested class can be deserialized as a different
 * class. Callers add pairs to the map returned by `getClassNameMap`, and `getDeserializer` checks
 * that map before the normal lookup.
 */
package kd.epm.eb.spread.template;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

public class ITemplateParseConfig extends ParserConfig {

    /**
     * Maps each requested class to the class whose deserializer replaces it. The map is mutable
     * through the getter and starts empty, so until it is filled, parsing behaves as in the base
     * config.
     */
    private final HashMap<Class, Class> classNameMap = new HashMap<>();

    public HashMap<Class, Class> getClassNameMap() {
        return classNameMap;
    }

    /**
     * When a mapping exists, only the target class is passed on, so the generic `type` argument is
     * dropped. Unmapped classes use the normal lookup with both class and type.
     */
    @Override
    public ObjectDeserializer getDeserializer(Class<?> clazz, Type type) {
        // 有映射的类改用映射的目标类反序列化
        if (Objects.nonNull(classNameMap.get(clazz))) {
            return super.getDeserializer(classNameMap.get(clazz));
        }
        return super.getDeserializer(clazz, type);
    }

    private boolean isNotPrimitive(Class<?> clazz) {
        return !(clazz.isPrimitive() || clazz == Boolean.class || clazz == Character.class
                || clazz == Byte.class || clazz == Short.class || clazz == Integer.class
                || clazz == Long.class || clazz == Float.class || clazz == Double.class
                || clazz == BigInteger.class || clazz == BigDecimal.class || clazz == String.class
                || clazz == Date.class || clazz == java.sql.Date.class || clazz == Time.class
                || clazz == Timestamp.class || clazz.isEnum());
    }
}
