// Stand-in of the platform: reads the records of an entity that pass the filters, from the host's
// tables in memory (all fields are loaded).
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (DynamicObject record : Host.table(entityName)) {
            if (Arrays.stream(filters).allMatch(f -> f == null || f.test(record))) {
                records.put(record.getPkValue(), record);
            }
        }
        return records;
    }
}
