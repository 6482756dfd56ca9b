/*
 * Finds the operator groups an org may use: those of the given type whose creating org is the org
 * itself or any org above it. The orgs above are the administrative superiors reported by
 * OrgHelper.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>
 *  业务组帮助类
 * </p>
 */
public class OperatorGroupHelper {
    /**
     * The ids of the operator groups of the type that the org may use: those created by the org or
     * by the orgs above it.
     */
    public static List<Long> getAllOperatorGroupByOrg(Long orgId, String operatorGrpType) {
        Set<Long> orgIds = new HashSet<>(OrgHelper.getSuperiorOrgs(orgId));
        // The org is added because getSuperiorOrgs lists only the orgs above it.
        orgIds.add(orgId);
        QFilter filter = new QFilter("operatorgrouptype", "=", operatorGrpType);
        filter.and(new QFilter("createorg", "in", orgIds));
        // The ids are the keys of the loaded map, each cast to Long.
        return BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id", new QFilter[]{filter}).keySet().stream()
                .map(Long.class::cast).collect(Collectors.toList());
    }
}
