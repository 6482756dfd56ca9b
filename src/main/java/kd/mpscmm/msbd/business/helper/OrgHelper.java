/*
 * Reads the org links of one pair of views from bos_org_structure and walks them breadth first
 * from a starting org. getAllToOrg follows links from parent to org, that is downward, one level
 * or all. getSuperiorOrgs follows org to parent in the administrative view at all levels. Every
 * call reloads all links of the view pair and scans each of them for every org reached. The start
 * org is not put in the result unless a cycle leads back to it.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>
 *  组织结构帮助类，读取组织结构（bos_org_structure：fromview、toview、org、parent）
 * </p>
 */
public class OrgHelper {
    /** 行政组织视图：上级组织创建的资料下级组织可用 */
    private static final String ADMIN_VIEW = "01";

    /**
     * The org units that stand under the org in the structure of the two views: its direct units,
     * or all levels when includeSub is true.
     */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSub) {
        return walk(fromViewType, toViewType, orgId, includeSub, "parent", "org");
    }

    /** The orgs above the org, at all levels, in the administrative structure. */
    public static List<Long> getSuperiorOrgs(Long orgId) {
        return walk(ADMIN_VIEW, ADMIN_VIEW, orgId, true, "org", "parent");
    }

    /** Follows the links of the structure from the org, each link leading from one end to the other. */
    private static List<Long> walk(String fromViewType, String toViewType, Long orgId, boolean allLevels, String from, String to) {
        QFilter filter = new QFilter("fromview", "=", fromViewType);
        filter.and(new QFilter("toview", "=", toViewType));
        Collection<DynamicObject> links = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org,parent",
                new QFilter[]{filter}).values();
        List<Long> reached = new ArrayList<>();
        List<Long> starts = new ArrayList<>();
        starts.add(orgId);
        // The starts list grows while the loop runs, so its size is read on every pass, which
        // makes the walk breadth first. For example, with org→parent links 5→3 and 3→1,
        // getSuperiorOrgs(5) reaches 3, queues it, then reaches 1, giving [3, 1].
        for (int i = 0; i < starts.size(); i++) {
            for (DynamicObject link : links) {
                Long next = (Long) link.get(to);
                // Skipping ids already reached keeps each id once and stops a cycle in the links
                // from looping forever.
                if (starts.get(i).equals(link.get(from)) && !reached.contains(next)) {
                    reached.add(next);
                    if (allLevels) {
                        starts.add(next);
                    }
                }
            }
        }
        return reached;
    }
}
