package utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the company's utils library: the helpers spider-service calls.
 */
public class Lang {

    /**
     * True for null, and for an empty string, collection or map.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return false;
    }

    /**
     * The stack trace of e as text.
     */
    public static String toString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The value under key in each bean of the list, as text; a missing value gives defaultValue.
     */
    public static List<String> grepList(List<? extends Map<String, ?>> beans, String key, String defaultValue) {
        List<String> values = new ArrayList<String>();
        for (Map<String, ?> bean : beans) {
            Object value = bean.get(key);
            values.add(value == null ? defaultValue : value.toString());
        }
        return values;
    }

    /**
     * The first bean of the list whose value under key has the text of value; null when none has.
     */
    public static Object findInBeanList(List<? extends Map<String, ?>> beans, String key, Object value) {
        for (Map<String, ?> bean : beans) {
            Object beanValue = bean.get(key);
            if (beanValue != null && beanValue.toString().equals(String.valueOf(value))) {
                return bean;
            }
        }
        return null;
    }
}
