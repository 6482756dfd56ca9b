/*
 * Walks one sales control template through its form and prints what the host returns at each step.
 * The steps are: a lookup refused before an org is set, the confirmation on changing the
 * dimension, an operator filling its group, save, a submit with a missing field, a repeat of a
 * saved row, then import on both forms. An empty message list printed after save, submit or import
 * means the operation passed. When an argument is given, it replaces the default data file path.
 */
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.BillForm;
import kd.bos.host.Host;

/**
 * The host's part: loads a small data file into the stand-in platform and runs each job once on it
 * through the sales template's form, operations, list and import, printing what comes back.
 */
public class Example {
    private static final String SALE = "msbd_salectrltpl";

    public static void main(String[] args) throws Exception {
        Host.load(args.length > 0 ? args[0] : "example/data.json");

        BillForm form = Host.open(SALE, null);
        // Without an org, the lookup returns null and adds a message, which becomes message 0.
        System.out.println("operator lookup without an org: " + form.f7("operator") + " " + form.getMessages());
        form.setValue("org", 2L);
        form.setValue("controldimension", "OPER_MATER");
        // Index 1 is used because index 0 is the refusal of the lookup above.
        System.out.println("changing the dimension asks: " + form.getMessages().get(1));
        form.answer(MessageBoxResult.Yes);
        System.out.println("answered Yes, detail rows: " + form.getDataEntity().getDynamicObjectCollection("entryentity").size());
        System.out.println("operator groups: " + numbers(form.f7("operatorgroup")) + ", operators: "
                + numbers(form.f7("operator")) + ", depts: " + numbers(form.f7("dept")));
        // Row 0 is the empty detail row that answering Yes leaves behind.
        form.setValue("operator", 211L, 0);
        System.out.println("picking operator S001 fills its group: " + row(form.getDataEntity()).getDynamicObject("operatorgroup").getString("number"));
        form.setValue("material", 31L, 0);
        System.out.println("save: " + Host.operate("save", form.getDataEntity()));

        BillForm again = Host.open(SALE, null);
        again.setValue("org", 2L);
        again.setValue("controldimension", "OPER_MATER");
        again.answer(MessageBoxResult.Yes);
        again.setValue("operator", 211L, 0);
        System.out.println("submit without a material: " + Host.operate("submit", again.getDataEntity()));
        again.setValue("material", 31L, 0);
        // This has the same org, dimension and row key as the first form's saved template, so the
        // save reports it as already held.
        System.out.println("save of a row that a saved template holds: " + Host.operate("save", again.getDataEntity()));

        List<List<String>> imported = Host.importBills(SALE, JSON.parseArray("["
                + "{rowNum: 5, org: {number: '101'}, controldimension: 'OPER_MATER', entryentity: [{rowNum: 6,"
                + " operator: {operatornumber: 'S001'}, material: {number: 'M002'}, customer: {number: 'C001'}}]},"
                + "{rowNum: 7, org: {number: '101'}, controldimension: 'DEPT_MATER', entryentity: [{rowNum: 8,"
                + " dept: {number: '10201'}, material: {number: 'M001'}}]}]"));
        System.out.println("import: " + imported);
        // Index 1 is the imported bill: the first save holds index 0, and the second imported bill
        // fails on its dept, so it is never saved.
        DynamicObject last = Host.list(SALE).get(1);
        System.out.println("imported row keeps " + row(last).getDynamicObject("operatorgroup").getString("number")
                + ", its customer is cleared: " + row(last).getDynamicObject("customer"));
        System.out.println("purchase import: " + Host.importBills("msbd_purctrltpl", JSON.parseArray("[{rowNum: 5,"
                + " org: {number: '102'}, controldimension: 'OPER_MATER', entryentity: [{rowNum: 6, operator: {operatornumber: 'P001'},"
                + " material: {number: 'M001'}}]}]")));
        System.out.println("sales list: " + Host.list(SALE).size() + " templates, purchase list: " + Host.list("msbd_purctrltpl").size());
    }

    private static DynamicObject row(DynamicObject bill) {
        return bill.getDynamicObjectCollection("entryentity").get(0);
    }

    private static List<String> numbers(List<DynamicObject> records) {
        // Operators carry their code in operatornumber and have no number, so the property is
        // chosen by whether number is null.
        return records.stream().map(r -> r.getString(r.get("number") == null ? "operatornumber" : "number")).collect(Collectors.toList());
    }
}
