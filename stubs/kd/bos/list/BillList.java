// Stand-in of the platform: the list of a bill form.
package kd.bos.list;

public class BillList {
    private final String billFormId;

    public BillList(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }
}
