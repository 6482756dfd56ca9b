/*
 * Names the two operator group types, each carrying a short code returned by getValue.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * <p>
 *  业务组类型
 * </p>
 */
public enum OperatorGrpTypeEnum {
    /** 销售组 */
    SALEGRP("XSZ"),
    /** 采购组 */
    PURCHASEGRP("CGZ");

    private final String value;

    OperatorGrpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
