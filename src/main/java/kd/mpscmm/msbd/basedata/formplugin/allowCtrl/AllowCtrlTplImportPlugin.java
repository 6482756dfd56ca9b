/*
 * Validates and reshapes each bill row of an allow-control template import, then clears entry
 * fields that the chosen control dimension does not use. initImportData must run first: it caches
 * the ids of the orgs this user may import for. beforeImportData then checks the org, the entry
 * rows and the required fields, and runs material group, customer group, department and operator
 * checks picked through conDimensCtrlMap; a failed rule cancels the row with a localized message.
 * Operators and operator groups that pass are rewritten as maps holding only the resolved id. All
 * lookups share the instance-level tempCache, keyed per org, so later rows for the same org reuse
 * loaded base data.
 */
package kd.mpscmm.msbd.basedata.formplugin.allowCtrl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.basedata.business.helper.allowCtrl.AllowCtrlOpHelper;
import kd.mpscmm.msbd.basedata.business.helper.allowCtrl.BillImportHelper;
import kd.mpscmm.msbd.basedata.common.enums.ControlDimensionEnum;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.enums.OperatorGrpTypeEnum;

/**
 * Sales-side and purchase-side forms share this plugin. Each branch that differs between them
 * calls AllowCtrlOpHelper.checkIsContains(formId) again; true selects the sales wording and the
 * fissale check, and false selects the purchase ones.
 */
public class AllowCtrlTplImportPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(AllowCtrlTplImportPlugin.class);
    /**
     * Per-instance cache shared by every import event and row this plugin handles. Its keys are
     * "hasPermissionOrg", "<orgId>_deptidinfo", "<orgId>_operatorgroupsinfo",
     * "<orgId>_transoperatorinfo" and "<orgId>_<entity>objgrpbyorg", plus whatever
     * BillImportHelper stores in it. Nothing here removes entries, so a cached value lasts as long
     * as the instance.
     */
    private Map<String, Object> tempCache = new HashMap<>();
    /**
     * Entry field keys compared in afterImportData, so that a filled operator keeps its operator
     * group out of the set of fields to clear.
     */
    private static final String OPERATORGROUP = "operatorgroup";
    private static final String OPERATOR = "operator";

    //(entryEntity) 控制维度：对应关系
    private static final String OPERCTRL = "operctrl";          //销售员 OPER_MATER/OPER_MATERGRP/OPER_CUST/OPER_CUSTGRP
    private static final String OPERGRPCTRL = "opergrpctrl";    //销售员组 OPERGRP_MATER/OPERGRP_MATERGRP/OPERGRP_CUST/OPERGRP_CUSTGRP
    private static final String DEPTCTRL = "deptctrl";          //销售部门 DEPT_MATER/DEPT_MATERGRP/DEPT_CUST/DEPT_CUSTGRP
    private static final String CUSTCTRL = "custctrl";          //销售客户 CUST_MATER/CUST_MATERGRP/DEPT_CUST/OPER_CUST/OPERGRP_CUST
    private static final String CUSTGRPCTRL = "custgrpctrl";    //销售客户组 CUSTGRP_MATER/CUSTGRP_MATERGRP/OPERGRP_CUSTGRP/DEPT_CUSTGRP/OPER_CUSTGRP
    private static final String MATERIALCTRL = "materialctrl";  //销售物料 OPER_MATER/OPERGRP_MATER/DEPT_MATER/CUST_MATER/CUSTGRP_MATER
    private static final String MATERIALGRPCTRL = "materialgrpctrl";    //销售物料组 OPER_MATERGRP/OPERGRP_MATERGRP/DEPT_MATERGRP/CUST_MATERGRP/CUSTGRP_MATERGRP
    // (字段-维度)关系
    private static Map<String, List<String>> conDimensCtrlMap = new HashMap<>();
    private static List<String> deptCtrlList = Arrays.asList("DEPT_MATER", "DEPT_MATERGRP", "DEPT_CUST", "DEPT_CUSTGRP");
    private static List<String> custCtrlList;
    private static List<String> custGrpCtrlList;
    private static List<String> operCtrlList;
    private static List<String> operGrpCtrlList;
    private static List<String> materialCtrlList;
    private static List<String> materialGrpCtrlList;

    static {
        conDimensCtrlMap.put(DEPTCTRL, deptCtrlList);
        custCtrlList = Arrays.asList("CUST_MATER", "CUST_MATERGRP", "DEPT_CUST", "OPER_CUST", "OPERGRP_CUST");
        conDimensCtrlMap.put(CUSTCTRL, custCtrlList);
        custGrpCtrlList = Arrays.asList("CUSTGRP_MATER", "CUSTGRP_MATERGRP", "OPERGRP_CUSTGRP", "DEPT_CUSTGRP", "OPER_CUSTGRP");
        conDimensCtrlMap.put(CUSTGRPCTRL, custGrpCtrlList);
        operCtrlList = Arrays.asList("OPER_MATER", "OPER_MATERGRP", "OPER_CUST", "OPER_CUSTGRP");
        conDimensCtrlMap.put(OPERCTRL, operCtrlList);
        operGrpCtrlList = Arrays.asList("OPERGRP_MATER", "OPERGRP_MATERGRP", "OPERGRP_CUST", "OPERGRP_CUSTGRP");
        conDimensCtrlMap.put(OPERGRPCTRL, operGrpCtrlList);
        materialCtrlList = Arrays.asList("OPER_MATER", "OPERGRP_MATER", "DEPT_MATER", "CUST_MATER", "CUSTGRP_MATER");
        conDimensCtrlMap.put(MATERIALCTRL, materialCtrlList);
        materialGrpCtrlList = Arrays.asList("OPER_MATERGRP", "OPERGRP_MATERGRP", "DEPT_MATERGRP", "CUST_MATERGRP", "CUSTGRP_MATERGRP");
        conDimensCtrlMap.put(MATERIALGRPCTRL, materialGrpCtrlList);
    }

    /**
     * Fills "hasPermissionOrg" only when it is absent, so a repeated call reuses the first list.
     * The permission kind passed to the helper follows the same checkIsContains test that later
     * picks the sales or purchase rules.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        // The trace span is closed by try-with-resources, so it ends even when a helper throws.
        try (TraceSpan tracer = Tracer.create("AllowCtrlTplImportPlugin", "initImportData")) {
            String formId = this.getView().getFormShowParameter().getFormId();
            List<Long> hasPermissionOrg = (List<Long>)this.tempCache.get("hasPermissionOrg");
            if (hasPermissionOrg == null) {
                if (AllowCtrlOpHelper.checkIsContains(formId)) {
                    hasPermissionOrg = BillImportHelper.getHasPermissionOrg(this.getModel().getDataEntityType().getName(), "03");
                } else {
                    hasPermissionOrg = BillImportHelper.getHasPermissionOrg(this.getModel().getDataEntityType().getName(), "02");
                }

                this.tempCache.put("hasPermissionOrg", hasPermissionOrg);
            }

        }
    }

    /**
     * Runs once per bill row. The order is: org lookup, permission and org-function check,
     * non-empty entries, control dimension present, required fields, then group, department and
     * operator checks as the dimension needs. Each failing business rule cancels the row, adds one
     * message, turns off the after-import step and returns. The required-field step instead adds
     * one message per offending entry row.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        try (TraceSpan tracer = Tracer.create("AllowCtrlTplImportPlugin", "beforeImportData")) {
            String formId = this.getView().getFormShowParameter().getFormId();
            // Resolves the row's "org" value through BillImportHelper's cache, loading id, name,
            // fissale and fispurchase from bos_org.
            DynamicObject org = BillImportHelper.getBaseDataFromCache(e.getSourceData(), "org", "bos_org",
                    "id,name,fissale,fispurchase", null, this.tempCache);
            // A missing org is only logged. The row is neither cancelled nor checked further, and
            // its entries keep their imported values.
            if (org == null) {
                log.info(" org is null ");
            } else {
                // A null list, as when initImportData has not run, falls into the
                // permission-denied branch at the end, just like an org that is not in the list.
                List<Long> hasPermissionOrg = (List) this.tempCache.get("hasPermissionOrg");
                if (hasPermissionOrg != null && hasPermissionOrg.contains(org.getPkValue())) {
                    // Sales forms need the org's fissale flag and all other forms need
                    // fispurchase; a false flag stops the row before any entry is looked at.
                    if (AllowCtrlOpHelper.checkIsContains(formId)) {
                        if (!(Boolean) org.get("fissale")) {
                            e.setCancel(true);
                            e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("【销售组织】无销售职能：销售组织编码【%s】",
                                    "AllowCtrlTplImportPlugin_13", "mpscmm-msbd-basedata", new Object[0]), org.get("number")));
                            e.setFireAfterImportData(false);
                            return;
                        }
                    } else if (!(Boolean) org.get("fispurchase")) {
                        e.setCancel(true);
                        e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("【采购组织】无采购职能：采购组织编码【%s】",
                                "AllowCtrlTplImportPlugin_14",
                                "mpscmm-msbd-basedata", new Object[0]), org.get("number")));
                        e.setFireAfterImportData(false);
                        return;
                    }

                    // The entry rows arrive as JSON objects; a missing or empty array is rejected
                    // in the else branch further down.
                    JSONArray entryentityVal = (JSONArray) e.getSourceData().get("entryentity");
                    if (entryentityVal != null && entryentityVal.size() > 0) {
                        Object operatorgroupobj = null;
                        Object operatorobj = null;
                        Object dept = null;
                        Object materialgroup = null;
                        Object customergroup = null;
                        // A dimension is required even when the rows carry values, because every
                        // later check is chosen from it.
                        String controldimension = (String) e.getSourceData().get("controldimension");
                        if (controldimension == null) {
                            e.setCancel(true);
                            e.setFireAfterImportData(false);
                            e.addCancelMessage(0, 0,
                                    String.format(ResManager.loadKDString("请录入控制维度。", "AllowCtrlTplImportPlugin_17",
                                            "mpscmm-msbd-basedata", new Object[0])));
                            return;
                        }

                        // Readable name of the dimension, used only in the required-field
                        // messages.
                        String controldimensionname = AllowCtrlOpHelper.convertTip(controldimension, formId);
                        // The bill row's own rowNum is its sheet row. checkIsStandard subtracts it
                        // from each entry's rowNum to get the row offset passed to
                        // addCancelMessage. A missing rowNum counts as 0.
                        int excelRowIndex = (Integer) e.getSourceData().getOrDefault("rowNum", 0);
                        // Returns null for a dimension code that ControlDimensionEnum does not
                        // know. Such a row skips the required-field step and goes straight on to
                        // the checks below.
                        Map<Integer, String> checkInfo = this.checkIsStandard(entryentityVal, controldimension, formId,
                                excelRowIndex);
                        if (checkInfo != null && checkInfo.size() > 0) {
                            e.setCancel(true);
                            Iterator<Map.Entry<Integer, String>> checkInfoIterator = checkInfo.entrySet().iterator();

                            // One message per entry row that lacks a required field, naming the
                            // first missing field found for that row.
                            while (checkInfoIterator.hasNext()) {
                                Map.Entry<Integer, String> entry = checkInfoIterator.next();
                                e.setFireAfterImportData(false);
                                e.addCancelMessage(entry.getKey(), 0,
                                        String.format(ResManager.loadKDString("控制维度为【%1$s】时，【%2$s】编码必录。",
                                                "AllowCtrlTplImportPlugin_0", "mpscmm-msbd-basedata", new Object[0]),
                                                controldimensionname, entry.getValue()));
                            }
                        } else {
                            // Each labeled block lets its loop break past the failure handling
                            // once it runs out of rows. Leaving the loop with rows still unread
                            // means the current row failed.
                            materialGroupCheck:
                            {
                                // Runs only for dimensions whose code includes a material group.
                                if (conDimensCtrlMap.get(MATERIALGRPCTRL).contains(controldimension)) {
                                    // The imported value sits in the map under the property named
                                    // by "importprop", hence the double lookup in the loop
                                    // condition.
                                    Iterator iterator = entryentityVal.iterator();
                                    Map<?, ?> materialgroupMap;
                                    Set<String> materialGrp;

                                    // stop at the first material group the org cannot use
                                    do {
                                        if (!iterator.hasNext()) {
                                            break materialGroupCheck;
                                        }

                                        JSONObject jsonObject = (JSONObject) iterator.next();
                                        materialgroup = jsonObject.get("materialgroup");
                                        materialgroupMap = BillImportHelper.format4ImportAndApi(materialgroup);
                                        // Loaded on every pass but cached per org, so only the
                                        // first call queries. The loop goes on while a row has no
                                        // group value or its value is one of the org's group
                                        // numbers, so a blank group passes this check.
                                        materialGrp = getObjGrpByOrg("bd_material", (Long) org.getPkValue(), this.tempCache);
                                    } while (materialgroupMap == null || materialgroupMap.get(materialgroupMap.get(
                                            "importprop")) == null || materialGrp.contains(materialgroupMap.get(materialgroupMap.get(
                                            "importprop"))));

                                    // Reached only when the loop condition turns false, so
                                    // materialgroupMap still holds the failing row's value for the
                                    // message.
                                    e.setCancel(true);
                                    if (AllowCtrlOpHelper.checkIsContains(formId)) {
                                        e.addCancelMessage(0, 0,
                                                String.format(
                                                        ResManager.loadKDString("物料分类【%s】不是销售组织可用的物料分类。",
                                                                "AllowCtrlTplImportPlugin_1", "mpscmm-msbd-basedata", new Object[0]),
                                                        materialgroupMap.get(materialgroupMap.get("importprop"))));
                                    } else {
                                        e.addCancelMessage(0, 0,
                                                String.format(
                                                        ResManager.loadKDString("物料分类【%s】不是采购组织可用的物料分类。",
                                                                "AllowCtrlTplImportPlugin_2", "mpscmm-msbd-basedata", new Object[0]),
                                                        materialgroupMap.get(materialgroupMap.get("importprop"))));
                                    }

                                    e.setFireAfterImportData(false);
                                    return;
                                }
                            }

                            customerGroupCheck:
                            {
                                // A dimension that passed the material check can still run this
                                // one; CUSTGRP_MATERGRP, for example, is listed under both keys.
                                if (conDimensCtrlMap.get(CUSTGRPCTRL).contains(controldimension)) {
                                    Iterator iterator = entryentityVal.iterator();
                                    Map<?, ?> customergroupMap;
                                    Set<String> customerGrp;

                                    // stop at the first customer group the org cannot use
                                    do {
                                        if (!iterator.hasNext()) {
                                            break customerGroupCheck;
                                        }

                                        JSONObject jsonObject = (JSONObject) iterator.next();
                                        // The rule matches the material check, applied against the
                                        // customer groups the org can use.
                                        customergroup = jsonObject.get("customergroup");
                                        customergroupMap = BillImportHelper.format4ImportAndApi(customergroup);
                                        // The "bd_customer" entity gives this set its own cache
                                        // key, separate from the material group set. As with
                                        // materials, a blank customer group passes.
                                        customerGrp = getObjGrpByOrg("bd_customer", (Long) org.getPkValue(), this.tempCache);
                                    } while (customergroupMap == null || customergroupMap.get(customergroupMap.get(
                                            "importprop")) == null || customerGrp.contains(customergroupMap.get(customergroupMap.get(
                                            "importprop"))));

                                    // Same exit as the material check: cancel, one message naming
                                    // the failing value, stop.
                                    e.setCancel(true);
                                    e.addCancelMessage(0, 0,
                                            String.format(
                                                    ResManager.loadKDString("客户分类【%s】不是销售组织可用的客户分类。",
                                                            "AllowCtrlTplImportPlugin_16", "mpscmm-msbd-basedata", new Object[0]),
                                                    customergroupMap.get(customergroupMap.get("importprop"))));
                                    e.setFireAfterImportData(false);
                                    return;
                                }
                            }

                            deptCheck:
                            {
                                // Department ids are loaded once per org and cached under
                                // "<orgId>_deptidinfo".
                                if (conDimensCtrlMap.get(DEPTCTRL).contains(controldimension)) {
                                    Long orgId = (Long) org.getPkValue();
                                    List<Long> deptIDs = null;
                                    Object deptidinfo = this.tempCache.get(org.getPkValue() + "_deptidinfo");
                                    if (deptidinfo != null) {
                                        deptIDs = (List) deptidinfo;
                                    } else {
                                        deptIDs = OrgHelper.getAllToOrg("15", "01", orgId, true);
                                        this.tempCache.put(org.getPkValue() + "_deptidinfo", deptIDs);
                                    }

                                    Iterator iterator = entryentityVal.iterator();
                                    boolean isCheck;
                                    Map<?, ?> deptMap;

                                    // stop at the first department outside the org
                                    do {
                                        if (!iterator.hasNext()) {
                                            break deptCheck;
                                        }

                                        // Reset on every row so that one row's result never
                                        // carries over to the next.
                                        isCheck = false;
                                        JSONObject jsonObject = (JSONObject) iterator.next();
                                        dept = jsonObject.get("dept");
                                        deptMap = BillImportHelper.format4ImportAndApi(dept);
                                        // Unlike the group checks, a row passes only when its
                                        // department resolves by its import-property value and
                                        // that department's id is in the org's list.
                                        DynamicObject deptObj = BillImportHelper.getBaseDataFromCache(jsonObject, "dept", "bos_org", "id", null, this.tempCache);
                                        if (deptMap != null && deptMap.get(deptMap.get("importprop")) != null && deptObj != null && deptIDs.contains(deptObj.getPkValue())) {
                                            isCheck = true;
                                        }
                                    } while (isCheck);

                                    // Reached only for a failing row, so deptMap is that row's
                                    // department value.
                                    e.setCancel(true);
                                    if (AllowCtrlOpHelper.checkIsContains(formId)) {
                                        e.addCancelMessage(0, 0,
                                                String.format(
                                                        ResManager.loadKDString("销售部门【%s】不是销售组织范围内的销售部门。",
                                                                "AllowCtrlTplImportPlugin_3", "mpscmm-msbd-basedata", new Object[0]),
                                                        deptMap.get(deptMap.get("importprop"))));
                                    } else {
                                        e.addCancelMessage(0, 0,
                                                String.format(
                                                        ResManager.loadKDString("采购部门【%s】不是采购组织范围内的采购部门。",
                                                                "AllowCtrlTplImportPlugin_4", "mpscmm-msbd-basedata", new Object[0]),
                                                        deptMap.get(deptMap.get("importprop"))));
                                    }

                                    e.setFireAfterImportData(false);
                                    return;
                                }
                            }

                            // Only OPER_* dimensions reach here. This branch ends with a return,
                            // so the operator clearing further down never runs for them.
                            if (conDimensCtrlMap.get(OPERCTRL).contains(controldimension)) {
                                QFilter operatorgroupTypeFilter = null;
                                // Limits the groups to the sales or purchase operator-group type,
                                // matching the form kind.
                                if (AllowCtrlOpHelper.checkIsContains(formId)) {
                                    operatorgroupTypeFilter = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.SALEGRP.getValue());
                                } else {
                                    operatorgroupTypeFilter = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.PURCHASEGRP.getValue());
                                }

                                QFilter operatorgroupOrgFilter = BillImportHelper.getBaseDataOrgFilterFromCache(org,
                                        "operatorgroup", "bd_operatorgroup", this.tempCache);
                                Map<Object, DynamicObject> operatorgroups = null;
                                // The loaded groups are cached under "<orgId>_operatorgroupsinfo",
                                // so the type and org filters apply only on the first load for
                                // that org.
                                Object operatorgroupsinfo = this.tempCache.get(org.getPkValue() + "_operatorgroupsinfo");
                                if (operatorgroupsinfo != null) {
                                    operatorgroups = (Map) operatorgroupsinfo;
                                } else {
                                    operatorgroups = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
                                            "id,operator,operatornumber,operatorname,invalid",
                                            new QFilter[]{operatorgroupTypeFilter, operatorgroupOrgFilter});
                                    this.tempCache.put(org.getPkValue() + "_operatorgroupsinfo", operatorgroups);
                                }

                                // Number-to-group lookup, itself cached per org, so the
                                // operatorgroups argument only matters the first time.
                                Map<String, Map<String, Object>> operInfoMap = this.transOperatorInfoToMap(operatorgroups, org, this.tempCache);

                                // Three cases per row. With both a group and an operator, the
                                // operator is checked inside that group. With only an operator, a
                                // group is found for it. Rows with neither, or with only a group,
                                // are left untouched.
                                for (Object obj : entryentityVal) {
                                    JSONObject jsonObject = (JSONObject) obj;
                                    operatorgroupobj = jsonObject.get("operatorgroup");
                                    operatorobj = jsonObject.get("operator");
                                    Map<?, ?> operatorGroupMap = BillImportHelper.format4ImportAndApi(operatorgroupobj);
                                    Map<?, ?> operatorMap = BillImportHelper.format4ImportAndApi(operatorobj);
                                    if (operatorGroupMap != null && operatorMap != null) {
                                        // operInfoMap is keyed by group number, so a group is
                                        // found only when its imported value equals the group's
                                        // number.
                                        if (operatorGroupMap != null && operatorGroupMap.get(operatorGroupMap.get("importprop")) != null && !operInfoMap.containsKey(operatorGroupMap.get(operatorGroupMap.get("importprop")))) {
                                            e.setCancel(true);
                                            if (AllowCtrlOpHelper.checkIsContains(formId)) {
                                                e.addCancelMessage(0, 0,
                                                        String.format(
                                                                ResManager.loadKDString("销售组【%s】不是销售组织范围内的销售组。",
                                                                        "AllowCtrlTplImportPlugin_5",
                                                                        "mpscmm-msbd-basedata", new Object[0]),
                                                                operatorGroupMap.get(operatorGroupMap.get("importprop"))));
                                            } else {
                                                e.addCancelMessage(0, 0,
                                                        String.format(
                                                                ResManager.loadKDString("采购组【%s】不是采购组织范围内的采购组。",
                                                                        "AllowCtrlTplImportPlugin_6",
                                                                        "mpscmm-msbd-basedata", new Object[0]),
                                                                operatorGroupMap.get(operatorGroupMap.get("importprop"))));
                                            }

                                            e.setFireAfterImportData(false);
                                            return;
                                        }

                                        // A null operator value skips the search and leaves the
                                        // row as it is. If the group value is null but the
                                        // operator value is not, no key equals null, so the row
                                        // ends with the not-under-group message.
                                        boolean isCheck = false;
                                        if (operatorMap != null && operatorMap.get(operatorMap.get("importprop")) != null) {
                                            for (Map.Entry<String, Map<String, Object>> entry : operInfoMap.entrySet()) {
                                                if (!entry.getKey().equals(operatorGroupMap.get(operatorGroupMap.get("importprop")))) {
                                                    continue;
                                                }

                                                // Entry rows of the matched group, as listed by
                                                // transOperatorInfoToMap.
                                                List<DynamicObject> operatorList = (List<DynamicObject>) entry.getValue().get("operator");
                                                DynamicObject operator = this.checkOperNumberIsExist(operatorList, operatorMap);
                                                if (operator == null) {
                                                    continue;
                                                }

                                                // A matching but invalid operator inside the named
                                                // group rejects the row outright.
                                                Boolean invalid = (Boolean) operator.get("invalid");
                                                if (invalid) {
                                                    e.setCancel(true);
                                                    if (AllowCtrlOpHelper.checkIsContains(formId)) {
                                                        e.addCancelMessage(0, 0, String.format(
                                                                ResManager.loadKDString(
                                                                        "销售员【%s】不是销售组织范围内有效的销售员。",
                                                                        "AllowCtrlTplImportPlugin_7",
                                                                        "mpscmm-msbd-basedata", new Object[0]),
                                                                operatorMap.get(operatorMap.get("importprop"))));
                                                    } else {
                                                        e.addCancelMessage(0, 0, String.format(
                                                                ResManager.loadKDString(
                                                                        "采购员【%s】不是采购组织范围内有效的采购员。",
                                                                        "AllowCtrlTplImportPlugin_8",
                                                                        "mpscmm-msbd-basedata", new Object[0]),
                                                                operatorMap.get(operatorMap.get("importprop"))));
                                                    }

                                                    e.setFireAfterImportData(false);
                                                    return;
                                                }

                                                // The row keeps only the resolved primary key in
                                                // place of the imported operator value; the group
                                                // value is left as imported.
                                                Map<String, Object> newOperator = new HashMap(1);
                                                newOperator.put("id", operator.getPkValue());
                                                jsonObject.put("operator", newOperator);
                                                isCheck = true;
                                                break;
                                            }

                                            // No usable match inside the named group. Either the
                                            // group key was not found or the operator is not among
                                            // its entry rows.
                                            if (!isCheck) {
                                                e.setCancel(true);
                                                if (AllowCtrlOpHelper.checkIsContains(formId)) {
                                                    e.addCancelMessage(0, 0,
                                                            String.format(
                                                                    ResManager.loadKDString(
                                                                            "销售员【%1$s】不是销售组【%2$s】下的销售员。",
                                                                            "AllowCtrlTplImportPlugin_9",
                                                                            "mpscmm-msbd-basedata", new Object[0]),
                                                                    operatorMap.get(operatorMap.get("importprop")),
                                                                    operatorGroupMap.get(operatorGroupMap.get("importprop"))));
                                                } else {
                                                    e.addCancelMessage(0, 0,
                                                            String.format(
                                                                    ResManager.loadKDString(
                                                                            "采购员【%1$s】不是采购组【%2$s】下的采购员。",
                                                                            "AllowCtrlTplImportPlugin_10",
                                                                            "mpscmm-msbd-basedata", new Object[0]),
                                                                    operatorMap.get(operatorMap.get("importprop")),
                                                                    operatorGroupMap.get(operatorGroupMap.get("importprop"))));
                                                }

                                                e.setFireAfterImportData(false);
                                                return;
                                            }
                                        }
                                    } else if (operatorMap != null) {
                                        // no group given: take the first group holding a valid matching operator
                                        boolean isCheck = false;

                                        // operInfoMap is a HashMap, so when the operator sits in
                                        // several groups the chosen group follows hash order, not
                                        // the order the groups were loaded.
                                        for (Map.Entry<String, Map<String, Object>> entry : operInfoMap.entrySet()) {
                                            // Every group for the org is searched, since the file
                                            // gave no group to narrow it down.
                                            List<DynamicObject> operatorList = (List<DynamicObject>) entry.getValue().get("operator");
                                            DynamicObject operator = this.checkOperNumberIsExist(operatorList, operatorMap);
                                            DynamicObject operatorgroup = (DynamicObject) entry.getValue().get("operatorgroup");
                                            if (operator != null) {
                                                Boolean invalid = (Boolean) operator.get("invalid");
                                                // Invalid matches are skipped here instead of
                                                // rejecting the row, so the search moves on to the
                                                // next group.
                                                if (!invalid) {
                                                    Map<String, Object> newOperator = new HashMap(1);
                                                    newOperator.put("id", operator.getPkValue());
                                                    jsonObject.put("operator", newOperator);
                                                    // The group the file left blank is filled in with
                                                    // the id of the group where the operator was found.
                                                    Map<String, Object> newOperatorGroup = new HashMap(1);
                                                    newOperatorGroup.put("id", operatorgroup.getPkValue());
                                                    jsonObject.put("operatorgroup", newOperatorGroup);
                                                    isCheck = true;
                                                    break;
                                                }
                                            }
                                        }

                                        // Rejects the row when no group holds a valid operator
                                        // matching the imported value.
                                        if (!isCheck) {
                                            e.setCancel(true);
                                            e.addCancelMessage(0, 0,
                                                    String.format(
                                                            ResManager.loadKDString("采购员【%s】没有可以匹配的采购组",
                                                                    "BillTplImportPlugin_3", "mpscmm-msbd-basedata",
                                                                    new Object[0]),
                                                            operatorMap.get(operatorMap.get("importprop"))));
                                            e.setFireAfterImportData(false);
                                            return;
                                        }
                                    }
                                }

                                // Operator dimensions stop here, keeping the rewritten operator
                                // and group values.
                                return;
                            }

                            // Every other dimension that passed its checks drops any operator
                            // value from each row, so only OPER_* dimensions import an operator.
                            Iterator iterator = entryentityVal.iterator();

                            while(iterator.hasNext()) {
                                JSONObject jsonObject = (JSONObject)iterator.next();
                                if (jsonObject.containsKey("operator")) {
                                    jsonObject.put("operator", null);
                                }
                            }

                        }
                    } else {
                        // A bill with no entry rows is rejected. The wording follows the form
                        // kind, like the other messages.
                        e.setCancel(true);
                        e.setFireAfterImportData(false);
                        if (AllowCtrlOpHelper.checkIsContains(formId)) {
                            e.addCancelMessage(0, 0,
                                    String.format(
                                            ResManager.loadKDString("“可销明细”单据体不能为空。",
                                                    "AllowCtrlTplImportPlugin_18", "mpscmm-msbd-basedata", new Object[0])));
                        } else {
                            e.addCancelMessage(0, 0,
                                    String.format(
                                            ResManager.loadKDString("“可采明细”单据体不能为空。",
                                                    "AllowCtrlTplImportPlugin_19", "mpscmm-msbd-basedata", new Object[0])));
                        }

                    }
                } else {
                    // Org outside the cached permission list, or the list was never filled.
                    e.setCancel(true);
                    if (AllowCtrlOpHelper.checkIsContains(formId)) {
                        e.addCancelMessage(0, 0,
                                String.format(ResManager.loadKDString("用户不在销售组织权限范围内：编码【%s】",
                                                "AllowCtrlTplImportPlugin_11", "mpscmm-msbd-basedata", new Object[0]),
                                        org.get("number")));
                    } else {
                        e.addCancelMessage(0, 0,
                                String.format(ResManager.loadKDString("用户不在采购组织权限范围内：编码【%s】",
                                                "AllowCtrlTplImportPlugin_12", "mpscmm-msbd-basedata", new Object[0]),
                                        org.get("number")));
                    }

                    e.setFireAfterImportData(false);
                }
            }
        }
    }

    /**
     * Returns the group numbers visible to an org for the given base data entity, cached per org
     * and entity. Example: entity "bd_material" and org 100 use the key
     * "100_bd_materialobjgrpbyorg" and load "bd_materialgroup" rows whose createorg is 100 or one
     * of the orgs returned by BillImportHelper.getGroupOrgId. The group checks compare imported
     * values against these numbers, so a value matches only when it equals a group number.
     */
    private Set<String> getObjGrpByOrg(String entity, Long orgID, Map<String, Object> tempCache) {
        Object objgrpbyorg = tempCache.get(orgID + "_" + entity + "objgrpbyorg");
        if (objgrpbyorg != null) {
            return (Set)objgrpbyorg;
        } else {
            Set<Long> groupOrgId = BillImportHelper.getGroupOrgId(entity, orgID);
            // The org itself is added so that groups it created count as usable.
            groupOrgId.add(orgID);
            QFilter qFilter = new QFilter("createorg", "in", groupOrgId);
            // The group entity name is the base entity plus "group"; only the number field is
            // needed for the membership test.
            Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache(entity + "group", "number", new QFilter[]{qFilter});
            Set<String> set = new HashSet(20);

            for (DynamicObject object : groups.values()) {
                set.add((String)object.get("number"));
            }

            tempCache.put(orgID + "_" + entity + "objgrpbyorg", set);
            return set;
        }
    }

    /**
     * Builds a lookup from operator group number to a map holding that group's operator entry rows
     * under "operator" and the group object under "operatorgroup". The result is cached per org,
     * so later calls return it whatever groups are passed. Two groups with the same number leave
     * only the one read last.
     */
    private Map<String, Map<String, Object>> transOperatorInfoToMap(Map<Object, DynamicObject> operatorgroups, DynamicObject org, Map<String, Object> tempCache) {
        Object transoperatorinfo = tempCache.get(org.getPkValue() + "_transoperatorinfo");
        if (transoperatorinfo != null) {
            return (Map<String, Map<String, Object>>) transoperatorinfo;
        } else {
            Map<String, Map<String, Object>> resMap = new HashMap(4);

            for (DynamicObject operatorGroup : operatorgroups.values()) {
                // Copies the group's entry rows into a plain list, which is the form
                // checkOperNumberIsExist receives.
                DynamicObjectCollection entryentity = operatorGroup.getDynamicObjectCollection("entryentity");
                Map<String, Object> tempMap = new HashMap();
                List<Object> operatorlist = new ArrayList();

                for (DynamicObject operator : entryentity) {
                    operatorlist.add(operator);
                }

                tempMap.put("operator", operatorlist);
                tempMap.put("operatorgroup", operatorGroup);
                resMap.put(operatorGroup.getString("number"), tempMap);
            }

            tempCache.put(org.getPkValue() + "_transoperatorinfo", resMap);
            return resMap;
        }
    }

    /**
     * Maps customer number to its blockedorder value. It is not cached, and duplicate numbers keep
     * the last customer read.
     */
    private Map<String, Object> transCusInfoToMap(Map<Object, DynamicObject> custObj) {
        Map<String, Object> resMap = new HashMap(4);

        for (DynamicObject cust : custObj.values()) {
            String number = cust.getString("number");
            Object blockedorder = cust.get("blockedorder");
            resMap.put(number, blockedorder);
        }

        return resMap;
    }

    /**
     * Runs after the platform has bound the row. It clears, on every entry row in the model, the
     * fields named in the first JSON entry row that are not among the control dimension's own
     * fields.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        try (TraceSpan tracer = Tracer.create("AllowCtrlTplImportPlugin", "afterImportData")){
            // String.valueOf turns a missing dimension into the text "null", which is passed on to
            // the helper unchanged.
            String controldimension = String.valueOf(e.getSourceData().get("controldimension"));
            String formId = this.getView().getFormShowParameter().getFormId();
            // The map's values are the entry field keys the dimension uses; these are never
            // cleared.
            Map<String, String> map = AllowCtrlOpHelper.initControlDimensionData(controldimension, formId);
            JSONArray entryentityVal = (JSONArray) e.getSourceData().get("entryentity");
            if (entryentityVal == null || entryentityVal.size() <= 0) {
                return;
            }
            // Only the first entry row's keys decide what is cleared on every row.
            JSONObject firstEntry = (JSONObject) entryentityVal.get(0);
            Set<String> keySet = firstEntry.keySet();
            // A filled operator keeps operatorgroup out of the clearing set, so the group filled
            // in by beforeImportData survives. Example: if the first row has keys operatorgroup,
            // operator, material and customer, the operator is filled and the dimension uses
            // operator and material, then the set becomes {operator, material, customer}, and the
            // filter below leaves just customer.
            if (keySet.contains(OPERATOR) && firstEntry.get(OPERATOR) != null) {
                keySet.remove(OPERATORGROUP);
            }
            // clear entry fields that do not belong to the chosen control dimension
            keySet = keySet.stream().filter((x) -> !map.values().contains(x)).collect(Collectors.toSet());
            // Rows come from the model, not the JSON. A key is cleared only where the row type
            // actually has that property, so keys that are not fields of the row type are ignored.
            DynamicObjectCollection billentrys = (DynamicObjectCollection) this.getModel().getValue("entryentity");
            for (DynamicObject billentry : billentrys) {
                Set<String> tempSet = keySet.stream().filter((x) -> billentry.getDynamicObjectType().getProperties().containsKey(x)).collect(Collectors.toSet());
                for (String key : tempSet) {
                    billentry.set(key, null);
                }
            }

        }
    }

    /**
     * Returns, per entry row, the label of a required field that is missing, keyed by the row's
     * offset from the bill row. Example: bill rowNum 5 and entry rowNum 7 give key 2. typeMap maps
     * a field label to its entry field key; a field counts as missing when the key is absent or
     * its value is null. An empty map means every row is complete.
     */
    private Map<Integer, String> checkIsStandard(JSONArray entrys, String controldimension, String entityTypeKey, int excelRowIndex) {
        Map<Integer, String> map = new HashMap();
        if (ControlDimensionEnum.getName(controldimension) == null) {
            return null;
        } else {
            Map<String, String> typeMap = AllowCtrlOpHelper.initControlDimensionData(controldimension, entityTypeKey);

            for (Object obj : entrys) {
                JSONObject entry = (JSONObject)obj;

                for (Map.Entry<String, String> entryObj : typeMap.entrySet()) {
                    if (!entry.containsKey(entryObj.getValue()) || entry.get(entryObj.getValue()) == null) {
                        Integer rownum = (Integer)entry.get("rowNum") - excelRowIndex;
                        // computeIfAbsent keeps the first missing field in typeMap's iteration
                        // order, so each row gets at most one message.
                        map.computeIfAbsent(rownum, (x) -> {
                            return entryObj.getKey();
                        });
                    }
                }
            }

            return map;
        }
    }

    /**
     * Finds an operator entry row whose property named by "importprop" equals the imported value,
     * or whose linked operator's primary key equals it. A row with no linked operator compares
     * against the string "0" instead. Example: with importprop "operatornumber" and the value
     * "S001", a row whose operatornumber is "S001" matches. A null or empty list returns null.
     */
    private DynamicObject checkOperNumberIsExist(List<DynamicObject> list, Map<?, ?> operatorMap) {
        DynamicObject obj = null;
        if (list != null && list.size() != 0) {
            // This is the name of the imported property, which is why the value is read as
            // operatorMap.get(importprop).
            Object importprop = operatorMap.get("importprop");

            // the last operator matching by import property or by operator id wins
            for (DynamicObject operator : list) {
                DynamicObject operatorinfo = operator.getDynamicObject("operator");
                if (!operatorMap.get(importprop).equals(operator.getString((String)importprop))
                        && !operatorMap.get(importprop).equals(operatorinfo != null ? operatorinfo.getPkValue() : "0")) {
                    continue;
                }

                obj = operator;
            }

            return obj;
        } else {
            return null;
        }
    }
}
