/*
 * Turns a template's control dimension into the detail fields it requires, and builds the text
 * keys used to find repeated rows. initControlDimensionData splits the dimension into parts and
 * maps each part to a label and an entry field. The labels use sales or purchase wording depending
 * on whether the form id is the sales template. toConvertMesTipMap writes one row's key and labels
 * from that map. The same key is checked against rows already met in the bill
 * (checkLocalDupliEntrys) and against keys of other saved templates (getSysDupliEntrys then
 * checkSysDupliEntrys). Both sides build keys through toConvertMesTipMap, so they always agree on
 * format.
 */
package kd.mpscmm.msbd.basedata.business.helper.allowCtrl;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.basedata.common.enums.ControlDimensionEnum;

/**
 * <p>
 *  可销可采控制模板帮助类
 * </p>
 */
public class AllowCtrlOpHelper {
    /** 可销控制模板 */
    private static final List<String> SALE_FORM_IDS = Collections.singletonList("msbd_salectrltpl");

    /**
     * Whether the form is a sales template; otherwise it is a purchase template.
     */
    public static boolean checkIsContains(String formId) {
        // Any other id, including the purchase template and null, gets purchase wording.
        return SALE_FORM_IDS.contains(formId);
    }

    /**
     * The detail fields that the dimension requires, in the dimension's order: label (sales or
     * purchase wording) to entry field. Empty for an unknown dimension.
     */
    public static Map<String, String> initControlDimensionData(String controldimension, String formId) {
        // A LinkedHashMap keeps the dimension's part order, so labels, messages and key parts
        // follow it; for example, OPER comes before MATER.
        Map<String, String> fields = new LinkedHashMap<>();
        // A null or unknown value returns an empty map here, so the split below only ever sees
        // parts of a known dimension.
        if (ControlDimensionEnum.getName(controldimension) == null) {
            return fields;
        }
        boolean sale = checkIsContains(formId);
        // For example, "OPERGRP_CUST" splits into OPERGRP and CUST; on the sales form these map to
        // 销售组 → operatorgroup and 客户 → customer.
        for (String part : controldimension.split("_")) {
            switch (part) {
                case "OPER":
                    fields.put(sale ? ResManager.loadKDString("销售员", "AllowCtrlOpHelper_0", "mpscmm-msbd-basedata")
                            : ResManager.loadKDString("采购员", "AllowCtrlOpHelper_1", "mpscmm-msbd-basedata"), "operator");
                    break;
                case "OPERGRP":
                    fields.put(sale ? ResManager.loadKDString("销售组", "AllowCtrlOpHelper_2", "mpscmm-msbd-basedata")
                            : ResManager.loadKDString("采购组", "AllowCtrlOpHelper_3", "mpscmm-msbd-basedata"), "operatorgroup");
                    break;
                case "DEPT":
                    fields.put(sale ? ResManager.loadKDString("销售部门", "AllowCtrlOpHelper_4", "mpscmm-msbd-basedata")
                            : ResManager.loadKDString("采购部门", "AllowCtrlOpHelper_5", "mpscmm-msbd-basedata"), "dept");
                    break;
                case "CUST":
                    fields.put(ResManager.loadKDString("客户", "AllowCtrlOpHelper_6", "mpscmm-msbd-basedata"), "customer");
                    break;
                case "CUSTGRP":
                    fields.put(ResManager.loadKDString("客户分类", "AllowCtrlOpHelper_7", "mpscmm-msbd-basedata"), "customergroup");
                    break;
                case "MATER":
                    fields.put(ResManager.loadKDString("物料", "AllowCtrlOpHelper_8", "mpscmm-msbd-basedata"), "material");
                    break;
                default:
                    // After the cases above, MATERGRP is the only part a known dimension can still
                    // hold.
                    fields.put(ResManager.loadKDString("物料分类", "AllowCtrlOpHelper_9", "mpscmm-msbd-basedata"), "materialgroup");
                    break;
            }
        }
        return fields;
    }

    /**
     * The dimension's name in the form's wording.
     */
    public static String convertTip(String controldimension, String formId) {
        // For example, OPER_MATER on the purchase form gives "采购员+物料"; an unknown dimension gives
        // an empty string.
        return String.join("+", initControlDimensionData(controldimension, formId).keySet());
    }

    /**
     * Fills the row's duplicate key (the ids of the fields that its bill's dimension requires) and
     * their labels, and returns label to number for each of those fields that the row fills.
     */
    public static Map<String, String> toConvertMesTipMap(DynamicObject entry, StringBuilder entryBuild, String[] keyName, String formId) {
        Map<String, String> numbers = new LinkedHashMap<>();
        int i = 0;
        // The dimension is read from the row's parent bill, so the row must belong to a bill.
        for (Map.Entry<String, String> field : initControlDimensionData(entry.getParent().getString("controldimension"), formId).entrySet()) {
            DynamicObject value = entry.getDynamicObject(field.getValue());
            // keyName must have a slot per required field, two for every known dimension; labels
            // fill it in dimension order.
            keyName[i++] = field.getKey();
            // For example, OPER_MATER with operator 211 and material 31 gives
            // "operator:211;material:31;". An unfilled field appends null, so two rows both
            // lacking material share one key.
            entryBuild.append(field.getValue()).append(':').append(value == null ? null : value.getPkValue()).append(';');
            if (value != null) {
                // Only filled fields get a number, so the returned map can be shorter than
                // keyName.
                numbers.put(field.getKey(), value.getString("operator".equals(field.getValue()) ? "operatornumber" : "number"));
            }
        }
        return numbers;
    }

    /**
     * Whether the key was already met in this record; records it otherwise.
     */
    public static boolean checkLocalDupliEntrys(Set<String> localentrySet, StringBuilder entryBuild) {
        // Set.add returns false for a key already present, so the first row with a key is recorded
        // and later ones report true. The caller must pass one set for all rows of a bill.
        return !localentrySet.add(entryBuild.toString());
    }

    /**
     * The duplicate keys of the rows of the other saved templates of the form and the bill's org.
     */
    public static Set<String> getSysDupliEntrys(DynamicObject bill, String validatorName, String formId) {
        Set<String> keys = new HashSet<>();
        // The try-with-resources closes the trace span even if loading throws.
        try (TraceSpan tracer = Tracer.create(validatorName, "getSysDupliEntrys")) {
            DynamicObject org = bill.getDynamicObject("org");
            QFilter filter = new QFilter("datatype", "=", formId);
            // A bill with no org filters on a null org.
            filter.and(new QFilter("org", "=", org == null ? null : org.getPkValue()));
            // Excluding the bill's own id keeps a re-saved template from matching its own stored
            // rows.
            filter.and(new QFilter("id", "!=", bill.getPkValue()));
            for (DynamicObject saved : BusinessDataServiceHelper.loadFromCache(formId, "id,org,controldimension,entryentity",
                    new QFilter[]{filter}).values()) {
                for (DynamicObject entry : saved.getDynamicObjectCollection("entryentity")) {
                    StringBuilder entryBuild = new StringBuilder();
                    // Only the key is kept; the ten-slot label array is scratch space.
                    toConvertMesTipMap(entry, entryBuild, new String[10], formId);
                    keys.add(entryBuild.toString());
                }
            }
        }
        return keys;
    }

    /**
     * Whether a saved template holds the key.
     */
    public static boolean checkSysDupliEntrys(Set<String> sysDupliEntrys, StringBuilder entryBuild) {
        return sysDupliEntrys.contains(entryBuild.toString());
    }
}
