/*
 * Converts between JSON and models by reflection over fields that carry JsonField, walking from
 * the class up through its superclasses. fromJson builds the model with its no-argument
 * constructor and fills each keyed field through convert. convert handles text, numbers, booleans,
 * JSON values and lists, and recurses into fromJson for nested models. toJson goes the other way
 * through toJsonObject and toJsonValue. A reading error gives null, while a writing error gives
 * the object built so far.
 */
package cn.fenbedex.talkmoment.framework.yang.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Maps JSON to objects and back through the fields marked with {@link JsonField}, including those
 * of superclasses. Keys that are missing or null leave the field's default; nested models and
 * lists of them are mapped in turn.
 */
public final class JsonMapper {

    private JsonMapper() {
    }

    /** The model read from JSON text; null when the text is empty or not a JSON object. */
    public static <T> T fromJson(Class<T> cls, String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return fromJson(cls, new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /** The model read from the object; null for a null object. */
    public static <T> T fromJson(Class<T> cls, JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            // Needs a no-argument constructor that reflection can call; otherwise the exception is
            // caught below and the result is null.
            T model = cls.getDeclaredConstructor().newInstance();
            // Subclass fields are read first; a superclass field with the same key is also set,
            // from the same value.
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    String key = keyOf(field);
                    // A missing key and an explicit JSON null both leave the field as the
                    // constructor set it.
                    if (key == null || json.isNull(key)) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = convert(json.get(key), field.getType(), field.getGenericType());
                    // A value that does not fit the field, such as a number for a model field,
                    // also leaves the default.
                    if (value != null) {
                        field.set(model, value);
                    }
                }
            }
            return model;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static <T> T fromJsonObject(Class<T> cls, JSONObject json) {
        return fromJson(cls, json);
    }

    public static <T> T parse(Class<T> cls, String json) {
        return fromJson(cls, json);
    }

    public static <T> T parse(Class<T> cls, JSONObject json) {
        return fromJson(cls, json);
    }

    /** The model's marked fields as JSON text; null fields are left out, a null model gives null. */
    public static String toJson(Object model) {
        JSONObject json = toJsonObject(model);
        return json == null ? null : json.toString();
    }

    private static JSONObject toJsonObject(Object model) {
        if (model == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            for (Class<?> c = model.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    String key = keyOf(field);
                    // The subclass is walked first, so its field wins over a superclass field with
                    // the same key.
                    if (key == null || json.has(key)) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = toJsonValue(field.get(model));
                    if (value != null) {
                        json.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            // The error is printed, and the object built so far is still returned.
            e.printStackTrace();
        }
        return json;
    }

    private static String keyOf(Field field) {
        JsonField annotation = field.getAnnotation(JsonField.class);
        // Static fields and unmarked fields get no key and are skipped in both directions.
        if (annotation == null || Modifier.isStatic(field.getModifiers())) {
            return null;
        }
        // name is checked before value, then key; a field whose three are all empty gets no key.
        if (!annotation.name().isEmpty()) {
            return annotation.name();
        }
        if (!annotation.value().isEmpty()) {
            return annotation.value();
        }
        return annotation.key().isEmpty() ? null : annotation.key();
    }

    private static Object toJsonValue(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                Object converted = toJsonValue(item);
                // Null items are kept as JSON null so positions stay, though fromJson drops them
                // when reading back; e.g. [a, null, b] reads as a list of two.
                array.put(converted == null ? JSONObject.NULL : converted);
            }
            return array;
        }
        return toJsonObject(value);
    }

    /** The JSON value as the field's type; null when it does not fit. */
    private static Object convert(Object value, Class<?> type, Type genericType) throws JSONException {
        if (type == String.class) {
            // Any value becomes its text, e.g. the number 5 gives 5 as text and a nested object
            // gives its JSON text.
            return value.toString();
        }
        if (type == int.class || type == Integer.class) {
            // Numbers are narrowed to the type, e.g. 3.7 gives 3 for an int; text goes through
            // parseNumber.
            return value instanceof Number ? ((Number) value).intValue() : parseNumber(value, Integer.class);
        }
        if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : parseNumber(value, Long.class);
        }
        if (type == double.class || type == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : parseNumber(value, Double.class);
        }
        if (type == float.class || type == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : parseNumber(value, Float.class);
        }
        if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            // Text counts as true only for true in any letter case or for 1; e.g. yes gives false.
            return "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString());
        }
        if (type == JSONObject.class) {
            // Text is parsed as JSON; text that is not JSON throws and makes the whole fromJson
            // return null.
            return value instanceof JSONObject ? value : new JSONObject(value.toString());
        }
        if (type == JSONArray.class) {
            return value instanceof JSONArray ? value : new JSONArray(value.toString());
        }
        if (List.class.isAssignableFrom(type) || type == ArrayList.class) {
            JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray(value.toString());
            Class<?> itemType = Object.class;
            // The element type comes from the field's type argument, e.g. String for List<String>;
            // a raw list or a wildcard keeps the raw JSON values.
            if (genericType instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) genericType).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    itemType = (Class<?>) arg;
                }
            }
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // JSON null items and items that do not convert are dropped, so the list can be
                // shorter than the array.
                if (array.isNull(i)) {
                    continue;
                }
                Object item = itemType == Object.class ? array.get(i) : convert(array.get(i), itemType, itemType);
                if (item != null) {
                    list.add(item);
                }
            }
            return list;
        }
        if (value instanceof JSONObject) {
            return fromJson(type, (JSONObject) value);
        }
        if (value instanceof String) {
            // Nested models sometimes arrive as JSON text.
            return fromJson(type, (String) value);
        }
        return null;
    }

    private static Object parseNumber(Object value, Class<?> type) {
        // Whole-number text is tried first for int and long, e.g. 42 gives 42.
        String text = value.toString().trim();
        try {
            if (type == Integer.class) {
                return Integer.parseInt(text);
            }
            if (type == Long.class) {
                return Long.parseLong(text);
            }
        } catch (NumberFormatException e) {
            // Not a whole number: read it as a decimal below.
        }
        try {
            // Decimal text is then cut toward zero, e.g. 42.9 gives 42 for an int; 3000000000
            // fails the int parse and saturates to 2147483647. Text that is no number, such as
            // abc, gives null, and the field keeps its default.
            double number = Double.parseDouble(text);
            if (type == Integer.class) {
                return (int) number;
            }
            if (type == Long.class) {
                return (long) number;
            }
            // float and Float get the double narrowed to float.
            return type == Double.class ? (Object) number : (Object) (float) number;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
