package components.core.history;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

/**
 * List of history records (reports, imports) that can be sorted by field names.
 */
public class HistoryList<T> extends ArrayList<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private static Object value(Object o, String field) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the super class
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        throw new IllegalArgumentException("Unknown sort field: " + field);
    }

    /**
     * Sorts by the given fields in map order; the value of each is "ASC" or "DESC".
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void sortBy(Map<String, String> sort) {
        Comparator<T> cmp = (a, b) -> 0;
        for (Map.Entry<String, String> e : sort.entrySet()) {
            String field = e.getKey();
            boolean desc = "DESC".equalsIgnoreCase(e.getValue());
            Comparator<T> c = (a, b) -> {
                Comparable va = (Comparable) value(a, field);
                Comparable vb = (Comparable) value(b, field);
                int r = va == null ? (vb == null ? 0 : -1) : (vb == null ? 1 : va.compareTo(vb));
                return desc ? -r : r;
            };
            cmp = cmp.thenComparing(c);
        }
        sort(cmp);
    }
}
