// Stand-in of the platform: a filter on the fields of records ("=", "!=", "in", joined by and, or a
// constant such as "1=1"), evaluated on records in memory.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A constant comparison of two literals, such as "1=1" or "1!=1". */
    public static QFilter of(String expression) {
        boolean notEquals = expression.contains("!=");
        String[] sides = expression.split(notEquals ? "!=" : "=");
        return new QFilter(null, null, sides[0].trim().equals(sides[1].trim()) != notEquals);
    }

    /** Joins another filter to this one, which changes this filter. */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /** Host side: whether the record passes this filter and all joined to it. */
    public boolean test(DynamicObject record) {
        boolean passes;
        if (property == null) {
            passes = (Boolean) value;
        } else {
            Object actual = normalize(record.get(property));
            // Any operator other than "in" and "!=" is tested as equality in this stub, whereas
            // the platform's QFilter gives operators such as ">" or "like" their own comparisons.
            boolean equals = "in".equals(cp)
                    ? (value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)).stream()
                            .anyMatch(v -> Objects.equals(normalize(v), actual))
                    : Objects.equals(normalize(value), actual);
            passes = "!=".equals(cp) != equals;
        }
        return passes && ands.stream().allMatch(f -> f.test(record));
    }

    /** A basedata value compares by its id, and whole numbers compare by value. */
    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : value;
    }
}
