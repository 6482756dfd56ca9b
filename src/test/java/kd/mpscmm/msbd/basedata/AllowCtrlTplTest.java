/*
 * Runs the sales and purchase control templates end to end. Each test builds bills through the
 * host's forms, then checks the messages that save, submit and import return and what the list
 * holds afterwards. The helpers open, row, firstRow and numbers build a confirmed template with
 * given detail rows and read results back. The expected strings pin the exact sales or purchase
 * wording, so a label or message change in the helpers must be matched here.
 */
package kd.mpscmm.msbd.basedata;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.BillForm;
import kd.bos.host.Host;

/** The jobs of the templates, run through the stand-in host on the example's data. */
class AllowCtrlTplTest {
    private static final String SALE = "msbd_salectrltpl";
    private static final String PURCHASE = "msbd_purctrltpl";

    @BeforeEach
    void load() throws Exception {
        // Reloading before every test drops templates saved by other tests, so list sizes and
        // repeat checks start from the data file alone.
        Host.load("example/data.json");
    }

    /** A template of the org and dimension (confirmed), its rows given as field, id, field, id... */
    private static BillForm open(String formId, long org, String dimension, Object[]... rows) {
        BillForm form = Host.open(formId, null);
        form.setValue("org", org);
        form.setValue("controldimension", dimension);
        // Setting the dimension asks for confirmation even on a new bill, and answering Yes leaves
        // one empty detail row; that is why only rows after the first are created below.
        form.answer(MessageBoxResult.Yes);
        for (int i = 0; i < rows.length; i++) {
            if (i > 0) {
                form.getModel().createNewEntryRow("entryentity");
            }
            for (int j = 0; j < rows[i].length; j += 2) {
                // Each row alternates field name and id, so j steps by two and a row must hold an
                // even number of values.
                form.setValue((String) rows[i][j], rows[i][j + 1], i);
            }
        }
        return form;
    }

    private static Object[] row(Object... values) {
        return values;
    }

    private static DynamicObject firstRow(DynamicObject bill) {
        return bill.getDynamicObjectCollection("entryentity").get(0);
    }

    private static List<String> numbers(List<DynamicObject> records) {
        return records.stream().map(r -> r.getString(r.get("number") == null ? "operatornumber" : "number")).collect(Collectors.toList());
    }

    @Test
    void saveStoresTemplate() {
        BillForm form = open(SALE, 2, "OPER_MATER", row("operator", 211L, "material", 31L));
        // An empty message list means the save passed and stored the template.
        assertEquals(emptyList(), Host.operate("save", form.getDataEntity()));
        assertEquals(1, Host.list(SALE).size());
    }

    @Test
    void saveRejectsEmptyDetailAndRepeatedRows() {
        BillForm sale = open(SALE, 2, "OPER_MATER");
        // Deleting the row that open left behind makes the bill reach save with no detail at all.
        sale.getModel().deleteEntryData("entryentity");
        BillForm purchase = open(PURCHASE, 3, "OPER_MATER");
        purchase.getModel().deleteEntryData("entryentity");
        BillForm twice = open(SALE, 2, "OPER_MATER", row("operator", 211L, "material", 31L), row("operator", 211L, "material", 31L));
        assertEquals(asList("“可销明细”单据体不能为空。"), Host.operate("save", sale.getDataEntity()));
        assertEquals(asList("“可采明细”单据体不能为空。"), Host.operate("save", purchase.getDataEntity()));
        // The second row's key repeats the first, and the message gives each required field's
        // label with its number in dimension order; ids 211 and 31 show as S001 and M001.
        assertEquals(asList("当前录入的“销售员”【S001】“物料”【M001】存在重复项，请检查录入的数据。"), Host.operate("save", twice.getDataEntity()));
        // Two rows that both lack material share a key, yet this save passes; no repeat message is
        // expected for rows missing a required field.
        assertEquals(emptyList(), Host.operate("save", open(SALE, 2, "OPER_MATER", row("operator", 211L), row("operator", 211L)).getDataEntity()));
        // several templates at once are each checked
        assertEquals(asList("当前录入的“销售员”【S001】“物料”【M001】存在重复项，请检查录入的数据。", "“可销明细”单据体不能为空。"),
                Host.operate("save", twice.getDataEntity(), sale.getDataEntity()));
    }

    @Test
    void saveRejectsRowThatSavedTemplateOfSameFormAndOrgHolds() {
        // These two saves, a sales template under org 2 and a purchase one under org 3, are the
        // stored rows that the later saves are compared with.
        Host.operate("save", open(SALE, 2, "OPER_MATER", row("operator", 211L, "material", 31L)).getDataEntity());
        Host.operate("save", open(PURCHASE, 3, "OPER_MATER", row("operator", 221L, "material", 31L)).getDataEntity());
        // Same form, org and key as the stored sales template, so the save is refused with the
        // sales wording.
        assertEquals(asList("系统中已存在“销售员”【S001】“物料”【M001】的可销控制记录，请检查录入的数据。"),
                Host.operate("save", open(SALE, 2, "OPER_MATER", row("operator", 211L, "material", 31L)).getDataEntity()));
        assertEquals(asList("系统中已存在“采购员”【P001】“物料”【M001】的可采控制记录，请检查录入的数据。"),
                Host.operate("save", open(PURCHASE, 3, "OPER_MATER", row("operator", 221L, "material", 31L)).getDataEntity()));
        // Org 3 holds no saved sales template, so the same key passes; below, a different material
        // changes the key and passes too.
        assertEquals(emptyList(), Host.operate("save", open(SALE, 3, "OPER_MATER", row("operator", 211L, "material", 31L)).getDataEntity()));
        assertEquals(emptyList(), Host.operate("save", open(SALE, 2, "OPER_MATER", row("operator", 211L, "material", 32L)).getDataEntity()));
    }

    @Test
    void submitNamesRowAndLabelOfEachMissingField() {
        // The second row lacks material, so submit names it by its 1-based row number and the
        // field label with 编码 appended.
        BillForm sale = open(SALE, 2, "OPER_MATER", row("operator", 211L, "material", 31L), row("operator", 211L));
        BillForm purchase = open(PURCHASE, 3, "OPERGRP_CUST", row("customer", 51L));
        assertEquals(asList("请填写“可销明细”第2行:“物料编码”。"), Host.operate("submit", sale.getDataEntity()));
        // OPERGRP_CUST on the purchase form also requires operatorgroup, labelled with the
        // purchase wording.
        assertEquals(asList("请填写“可采明细”第1行:“采购组编码”。"), Host.operate("submit", purchase.getDataEntity()));
        // An unknown dimension requires no fields, so submit passes with only an empty row.
        assertEquals(emptyList(), Host.operate("submit", open(SALE, 2, "UNKNOWN").getDataEntity()));
        sale.setValue("material", 31L, 1);
        // Once its material is filled, the second row repeats the first, so submit also runs the
        // repeat check.
        assertEquals(asList("当前录入的“销售员”【S001】“物料”【M001】存在重复项，请检查录入的数据。"), Host.operate("submit", sale.getDataEntity()));
    }

    @Test
    void listShowsOnlyItsOwnKind() {
        Host.operate("save", open(SALE, 2, "OPER_MATER", row("operator", 211L, "material", 31L)).getDataEntity());
        Host.operate("save", open(PURCHASE, 3, "OPER_MATER", row("operator", 221L, "material", 31L)).getDataEntity());
        // Each form's list holds only the templates whose datatype is that form id.
        assertEquals(asList(SALE), Host.list(SALE).stream().map(b -> b.getString("datatype")).collect(Collectors.toList()));
        assertEquals(asList(PURCHASE), Host.list(PURCHASE).stream().map(b -> b.getString("datatype")).collect(Collectors.toList()));
    }

    @Test
    void lookupsNeedAnOrgAndOfferWhatTheOrgMayUse() {
        BillForm noOrg = Host.open(PURCHASE, null);
        for (String key : asList("operatorgroup", "operator", "dept", "material", "materialgroup", "customer", "customergroup")) {
            // Without an org, every one of the seven lookups returns null rather than a list.
            assertNull(noOrg.f7(key));
        }
        assertEquals("请先选择“采购组织”", noOrg.getMessages().get(0));
        // Each refused lookup adds one message, and the first names the purchase org label.
        assertEquals(7, noOrg.getMessages().size());
        BillForm sale = open(SALE, 2, "OPER_MATER");
        // The expected group order is XSZ01 then XSZ03; CGZ01 is offered only on the purchase
        // form.
        assertEquals(asList("XSZ01", "XSZ03"), numbers(sale.f7("operatorgroup")));
        assertEquals(asList("S001"), numbers(sale.f7("operator")));
        assertEquals(asList("101", "10101", "10102"), numbers(sale.f7("dept")));
        assertEquals(asList("CGZ01"), numbers(open(PURCHASE, 3, "OPER_MATER").f7("operatorgroup")));
        assertEquals(asList("P001"), numbers(open(PURCHASE, 3, "OPER_MATER").f7("operator")));
        // Org 3 offers no sales operator, so the lookup gives an empty list, not null.
        assertEquals(emptyList(), open(SALE, 3, "OPER_MATER").f7("operator"));
    }

    @Test
    void changingDimensionAsksAndYesEmptiesDetail() {
        BillForm form = open(SALE, 2, "OPER_MATER", row("operator", 211L), row("operator", 211L));
        form.setValue("controldimension", "DEPT_MATER");
        // Message 0 is the confirmation from open; this change adds message 1.
        assertEquals("控制维度切换，将清除可销明细信息，是否确认切换？", form.getMessages().get(1));
        form.answer(MessageBoxResult.Yes);
        // Yes clears both earlier rows down to one empty row, so the operator picked before is
        // gone.
        assertEquals(1, form.getDataEntity().getDynamicObjectCollection("entryentity").size());
        assertNull(firstRow(form.getDataEntity()).get("operator"));
    }

    @Test
    void answeringNoPutsOldDimensionBackWithoutAsking() {
        BillForm form = open(PURCHASE, 3, "OPER_MATER", row("operator", 221L));
        form.setValue("controldimension", "DEPT_MATER");
        form.answer(MessageBoxResult.No);
        // Answering No restores the old dimension and keeps the row's operator.
        assertEquals("OPER_MATER", form.getModel().getValue("controldimension"));
        // Restoring the old value does not ask again, so the count stays at two.
        assertEquals(2, form.getMessages().size());
        assertEquals(221L, firstRow(form.getDataEntity()).getDynamicObject("operator").getPkValue());
        form.setValue("controldimension", "DEPT_MATER");
        // A new change after the refusal asks again, adding a third message.
        assertEquals(3, form.getMessages().size());
    }

    @Test
    void pickingOperatorFillsItsGroupAndClearingClearsIt() {
        BillForm form = open(SALE, 2, "OPER_MATER", row("operator", 211L));
        // Picking operator 211 fills operatorgroup with its group XSZ01.
        assertEquals("XSZ01", firstRow(form.getDataEntity()).getDynamicObject("operatorgroup").getString("number"));
        form.setValue("operator", null, 0);
        // Setting the operator to null also empties the group it filled.
        assertNull(firstRow(form.getDataEntity()).get("operatorgroup"));
    }

    @Test
    void importSavesTemplatesThatPassAndResolvesOperatorGroup() {
        // importBills returns one message list per bill in input order, so three empty lists mean
        // all three bills were saved.
        assertEquals(asList(emptyList(), emptyList(), emptyList()), Host.importBills(SALE, JSON.parseArray("["
                + "{rowNum: 5, org: {number: '101'}, controldimension: 'OPER_MATERGRP', entryentity: [{rowNum: 6,"
                + " operator: {operatornumber: 'S001'}, materialgroup: {number: 'MG01'}}]},"
                + "{rowNum: 7, org: {number: '101'}, controldimension: 'DEPT_CUSTGRP', entryentity: [{rowNum: 8,"
                + " dept: {number: '10102'}, customergroup: {number: 'CG01'}}]},"
                + "{rowNum: 9, org: {number: '101'}, controldimension: 'OPER_MATER', entryentity: [{rowNum: 10,"
                + " operatorgroup: {number: 'XSZ01'}, operator: {operatornumber: 'S001'}, material: {number: 'M001'}}]}]")));
        DynamicObject row = firstRow(Host.list(SALE).get(0));
        // The first bill named no operator group, yet its row holds group 21, resolved from
        // operator 211.
        assertEquals(asList(211L, 21L, 41L), asList(row.getDynamicObject("operator").getPkValue(),
                row.getDynamicObject("operatorgroup").getPkValue(), row.getDynamicObject("materialgroup").getPkValue()));
        // The third bill's explicit group XSZ01 matches operator S001, so it passes.
        assertEquals(211L, firstRow(Host.list(SALE).get(2)).getDynamicObject("operator").getPkValue());
    }

    @Test
    void importCancelsEachFaultyTemplateWithItsMessage() {
        // Each string is one bill body; they are joined with rowNum 5 into one array, so the
        // results below come back in this order.
        String[] bills = {
            "org: {number: '103'}, controldimension: 'OPER_MATER', entryentity: [{rowNum: 6, operator: {operatornumber: 'S001'}, material: {number: 'M001'}}]",
            "org: {number: '102'}, controldimension: 'OPER_MATER', entryentity: [{rowNum: 6, operator: {operatornumber: 'S001'}, material: {number: 'M001'}}]",
            "org: {number: '101'}, entryentity: [{rowNum: 6, operator: {operatornumber: 'S001'}, material: {number: 'M001'}}]",
            "org: {number: '101'}, controldimension: 'OPER_MATER'",
            "org: {number: '101'}, controldimension: 'OPER_MATER', entryentity: [{rowNum: 6, operator: {operatornumber: 'S001'},"
                + " material: {number: 'M001'}}, {rowNum: 7, operator: {operatornumber: 'S001'}}]",
            "org: {number: '101'}, controldimension: 'OPER_MATERGRP', entryentity: [{rowNum: 6, operator: {operatornumber: 'S001'}, materialgroup: {number: 'MG02'}}]",
            "org: {number: '101'}, controldimension: 'CUSTGRP_MATER', entryentity: [{rowNum: 6, customergroup: {number: 'CG02'}, material: {number: 'M001'}}]",
            "org: {number: '101'}, controldimension: 'DEPT_MATER', entryentity: [{rowNum: 6, dept: {number: '10201'}, material: {number: 'M001'}}]",
            "org: {number: '101'}, controldimension: 'OPER_MATER', entryentity: [{rowNum: 6, operatorgroup: {number: 'XSZ03'},"
                + " operator: {operatornumber: 'S004'}, material: {number: 'M001'}}]",
            "org: {number: '101'}, controldimension: 'OPER_MATER', entryentity: [{rowNum: 6, operatorgroup: {number: 'CGZ01'},"
                + " operator: {operatornumber: 'P001'}, material: {number: 'M001'}}]",
            "org: {number: '101'}, controldimension: 'OPER_MATER', entryentity: [{rowNum: 6, operatorgroup: {number: 'XSZ01'},"
                + " operator: {operatornumber: 'S002'}, material: {number: 'M001'}}]",
            "org: {number: '101'}, controldimension: 'OPER_MATER', entryentity: [{rowNum: 6, operatorgroup: {number: 'XSZ01'},"
                + " operator: {operatornumber: 'S004'}, material: {number: 'M001'}}]",
            "org: {number: '101'}, controldimension: 'OPER_MATER', entryentity: [{rowNum: 6, operator: {operatornumber: 'S002'}, material: {number: 'M001'}}]"};
        // Bill-level faults are reported as row 0, and the fifth bill's second detail row, which
        // lacks material, as row 2. Org 103 is outside the user's permission and org 102 has no
        // sales function. S002 with no group of its own gets the no-matching-group message.
        assertEquals(asList(
                asList("row 0: 用户不在销售组织权限范围内：编码【103】"),
                asList("row 0: 【销售组织】无销售职能：销售组织编码【102】"),
                asList("row 0: 请录入控制维度。"),
                asList("row 0: “可销明细”单据体不能为空。"),
                asList("row 2: 控制维度为【销售员+物料】时，【物料】编码必录。"),
                asList("row 0: 物料分类【MG02】不是销售组织可用的物料分类。"),
                asList("row 0: 客户分类【CG02】不是销售组织可用的客户分类。"),
                asList("row 0: 销售部门【10201】不是销售组织范围内的销售部门。"),
                asList("row 0: 销售组【XSZ03】不是销售组织范围内的销售组。"),
                asList("row 0: 销售组【CGZ01】不是销售组织范围内的销售组。"),
                asList("row 0: 销售员【S002】不是销售组织范围内有效的销售员。"),
                asList("row 0: 销售员【S004】不是销售组【XSZ01】下的销售员。"),
                asList("row 0: 采购员【S002】没有可以匹配的采购组")),
                Host.importBills(SALE, JSON.parseArray("[{rowNum: 5, " + String.join("}, {rowNum: 5, ", bills) + "}]")));
        // On the purchase form, org 101 is refused for lacking a purchase function, while 102
        // passes that check and fails on dept 10101.
        assertEquals(asList(asList("row 0: 【采购组织】无采购职能：采购组织编码【101】"), asList("row 0: 采购部门【10101】不是采购组织范围内的采购部门。")),
                Host.importBills(PURCHASE, JSON.parseArray("[{rowNum: 5, org: {number: '101'}, controldimension: 'DEPT_MATER'},"
                + "{rowNum: 5, org: {number: '102'}, controldimension: 'DEPT_MATER', entryentity: [{rowNum: 6, dept: {number: '10101'}, material: {number: 'M001'}}]}]")));
        // Every faulty bill is dropped whole, so the sales list stays empty.
        assertEquals(emptyList(), Host.list(SALE));
    }

    @Test
    void afterImportFieldsOutsideDimensionAreCleared() {
        // Both rows of this DEPT_MATER bill carry fields outside the dimension: customer, and on
        // the second row operator.
        Host.importBills(SALE, JSON.parseArray("[{rowNum: 5, org: {number: '101'}, controldimension: 'DEPT_MATER', entryentity: ["
                + "{rowNum: 6, dept: {number: '10101'}, material: {number: 'M001'}, customer: {number: 'C001'}},"
                + "{rowNum: 7, dept: {number: '10101'}, material: {number: 'M002'}, operator: {operatornumber: 'S001'}, customer: {number: 'C001'}}]}]"));
        List<DynamicObject> rows = Host.list(SALE).get(0).getDynamicObjectCollection("entryentity");
        // Dept 10101 and material M001 resolve to ids 11 and 31, and customer is cleared on both
        // rows.
        assertEquals(asList(11L, 31L, null, null), asList(rows.get(0).getDynamicObject("dept").getPkValue(),
                rows.get(0).getDynamicObject("material").getPkValue(), rows.get(0).get("customer"), rows.get(1).get("customer")));
        // The operator on the second row is cleared too, since DEPT_MATER does not include it.
        assertNull(rows.get(1).get("operator"));
    }
}
