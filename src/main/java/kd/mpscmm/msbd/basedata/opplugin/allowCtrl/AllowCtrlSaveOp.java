/*
 * Runs on save: loads the control dimension and the detail fields operator, operator group,
 * department, customer, customer group, material and material group, then registers the duplicate
 * check, which reads those same fields. Unlike submit, save adds no required-field check.
 */
package kd.mpscmm.msbd.basedata.opplugin.allowCtrl;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mpscmm.msbd.basedata.opplugin.allowCtrl.validator.AllowCtrlDuplicateValidator;

/**
 * <p>
 *  可销可采控制模板保存服务端插件
 * </p>
 */
public class AllowCtrlSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("controldimension");
        e.getFieldKeys().add("operator");
        e.getFieldKeys().add("operatorgroup");
        e.getFieldKeys().add("dept");
        e.getFieldKeys().add("customer");
        e.getFieldKeys().add("customergroup");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("materialgroup");
    }



    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        /** 重复校验 */
        e.addValidator(new AllowCtrlDuplicateValidator());
    }
}
