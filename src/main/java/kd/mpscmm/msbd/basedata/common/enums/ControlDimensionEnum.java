/*
 * Lists every allowed pairing of an operator, group, dept or customer side with a customer or
 * material side. AllowCtrlOpHelper checks a stored value with getName, then splits the constant
 * name at its underscores into one detail field per part.
 */
package kd.mpscmm.msbd.basedata.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>
 *  可销可采控制模板控制维度，值为枚举名，名称为销售口径
 * </p>
 */
public enum ControlDimensionEnum {
    OPER_MATER("销售员+物料"),
    OPER_MATERGRP("销售员+物料分类"),
    OPER_CUST("销售员+客户"),
    OPER_CUSTGRP("销售员+客户分类"),
    OPERGRP_MATER("销售组+物料"),
    OPERGRP_MATERGRP("销售组+物料分类"),
    OPERGRP_CUST("销售组+客户"),
    OPERGRP_CUSTGRP("销售组+客户分类"),
    DEPT_MATER("销售部门+物料"),
    DEPT_MATERGRP("销售部门+物料分类"),
    DEPT_CUST("销售部门+客户"),
    DEPT_CUSTGRP("销售部门+客户分类"),
    CUST_MATER("客户+物料"),
    CUST_MATERGRP("客户+物料分类"),
    CUSTGRP_MATER("客户分类+物料"),
    CUSTGRP_MATERGRP("客户分类+物料分类");

    private final String name;

    ControlDimensionEnum(String name) {
        this.name = name;
    }

    /**
     * The name of the dimension whose value is given, or null when no dimension has that value.
     */
    public static String getName(String value) {
        for (ControlDimensionEnum dimension : values()) {
            // The value is compared with the constant name, not its text; null or an unknown value
            // matches nothing and returns null.
            if (dimension.name().equals(value)) {
                // The resource key uses the ordinal, so reordering or inserting constants changes
                // which text key each dimension loads.
                return ResManager.loadKDString(dimension.name, "ControlDimensionEnum_" + dimension.ordinal(), "mpscmm-msbd-basedata");
            }
        }
        return null;
    }
}
