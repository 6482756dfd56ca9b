/*
 * Runs on submit: loads the same detail fields as save plus the entry row sequence, then registers
 * the required-field check followed by the duplicate check.
 */
package kd.mpscmm.msbd.basedata.opplugin.allowCtrl;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mpscmm.msbd.basedata.opplugin.allowCtrl.validator.AllowCtrlDuplicateValidator;
import kd.mpscmm.msbd.basedata.opplugin.allowCtrl.validator.AllowCtrlMustInputValidator;

/**
 *可销可采控制模板提交服务端操作插件
 */
public class AllowCtrlSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("controldimension");
        e.getFieldKeys().add("operator");
        e.getFieldKeys().add("operatorgroup");
        e.getFieldKeys().add("customer");
        e.getFieldKeys().add("customergroup");
        e.getFieldKeys().add("dept");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("materialgroup");
        // The row sequence is read by the required-field validator to name the failing row in its
        // message.
        e.getFieldKeys().add("entryentity.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        /** 必录校验 */
        e.addValidator(new AllowCtrlMustInputValidator());
        /** 重复校验 */
        e.addValidator(new AllowCtrlDuplicateValidator());
    }
}
