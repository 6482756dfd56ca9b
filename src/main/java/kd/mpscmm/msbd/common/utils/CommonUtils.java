/*
 * Holds one null-or-empty test for collections.
 */
package kd.mpscmm.msbd.common.utils;

import java.util.Collection;

public class CommonUtils {
    /** Whether the collection is null or empty. */
    public static boolean isNull(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
