/*
 * Helps an import turn cell values into records and decide which orgs' data a bill may use.
 * format4ImportAndApi normalises a cell so that getBaseDataFromCache knows which property to look
 * up by. getBaseDataOrgFilterFromCache builds a createorg filter from the org plus the orgs above
 * it, which it gets through getGroupOrgId and OrgHelper. Both cached lookups share a tempCache map
 * that the caller keeps across one import; their keys use different shapes so they never collide.
 * getHasPermissionOrg separately lists the orgs the current user may work in.
 */
package kd.mpscmm.msbd.basedata.business.helper.allowCtrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;

/**
 * <p>
 *  单据引入帮助类
 * </p>
 */
public class BillImportHelper {

    /**
     * The orgs of the view type ("03" sales, "02" purchase) on which the current user holds
     * permission for the form (perm_userorg: user, formid, viewtype, org).
     */
    public static List<Long> getHasPermissionOrg(String formId, String viewType) {
        // The user comes from the current request context, so the result depends on who runs the
        // import.
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and(new QFilter("formid", "=", formId));
        filter.and(new QFilter("viewtype", "=", viewType));
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject permission : BusinessDataServiceHelper.loadFromCache("perm_userorg", "org", new QFilter[]{filter}).values()) {
            // Each permission record's org value is cast to Long.
            orgIds.add((Long) permission.get("org"));
        }
        return orgIds;
    }

    /**
     * The record of the entity that the cell under the key names by its import property, within
     * the filter; null when there is no cell or no such record. Cached by the value.
     */
    public static DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String key, String entity, String fields,
            QFilter filter, Map<String, Object> tempCache) {
        // A missing cell, or one that is not a map, yields null without a query.
        Map<String, Object> cell = format4ImportAndApi(sourceData.get(key));
        if (cell == null) {
            return null;
        }
        // For example, the cell {number: 'M001'} gives importprop "number" and value "M001".
        Object value = cell.get(cell.get("importprop"));
        // The filter is not part of the key, so a later call with the same entity, property and
        // value gets the first call's record whatever filter it passes.
        String cacheKey = entity + "_" + cell.get("importprop") + "_" + value;
        // containsKey is checked rather than the stored value, so a record that was not found is
        // cached as null and not queried again.
        if (!tempCache.containsKey(cacheKey)) {
            tempCache.put(cacheKey, BusinessDataServiceHelper.loadFromCache(entity, fields,
                    new QFilter[]{new QFilter((String) cell.get("importprop"), "=", value), filter}).values().stream().findFirst().orElse(null));
        }
        return (DynamicObject) tempCache.get(cacheKey);
    }

    /**
     * The cell as a map whose "importprop" names the property that holds the imported value: the
     * first one other than "id", else "id". Null when there is no cell.
     */
    public static Map<String, Object> format4ImportAndApi(Object cell) {
        if (!(cell instanceof Map)) {
            return null;
        }
        // Working on a copy leaves the caller's cell without the added importprop entry.
        Map<String, Object> map = new HashMap<>((Map<String, Object>) cell);
        // {operatornumber: 'S001'} gives "operatornumber", while {id: 5} or an empty map gives
        // "id". With several non-id keys, the choice follows HashMap iteration order, not the
        // cell's order.
        map.put("importprop", map.keySet().stream().filter(k -> !"id".equals(k)).findFirst().orElse("id"));
        return map;
    }

    /**
     * The orgs whose data of the entity the org may use: the orgs above it.
     */
    public static Set<Long> getGroupOrgId(String entity, Long orgId) {
        // The result is a new mutable set, so callers can add the org itself.
        return new HashSet<>(OrgHelper.getSuperiorOrgs(orgId));
    }

    /**
     * The filter on the creating org of the entity's data that the org may use, cached per org and key.
     */
    public static QFilter getBaseDataOrgFilterFromCache(DynamicObject org, String key, String entity, Map<String, Object> tempCache) {
        // The key ends in "_orgfilter" so it cannot collide with getBaseDataFromCache's keys in
        // the shared map.
        String cacheKey = org.getPkValue() + "_" + key + "_orgfilter";
        if (!tempCache.containsKey(cacheKey)) {
            Set<Long> orgIds = getGroupOrgId(entity, (Long) org.getPkValue());
            // getSuperiorOrgs lists only orgs above, so the org's own data is added here.
            orgIds.add((Long) org.getPkValue());
            tempCache.put(cacheKey, new QFilter("createorg", "in", orgIds));
        }
        return (QFilter) tempCache.get(cacheKey);
    }
}
