/*
 * Drives the allow-control template bill form: it narrows lookup lists by the chosen org, keeps
 * the operator group in step with the operator, and guards changes to the control dimension.
 * registerListener wires the lookup controls to beforeF7Select, which refuses any lookup until an
 * org is set. A dimension change stores the old value in the page cache and asks for confirmation.
 * confirmCallBack then either clears the detail entry or writes the old value back while a
 * page-cache flag makes propertyChanged return early. AllowCtrlOpHelper.checkIsContains on the
 * entity type name picks sales or purchase wording and group type.
 */
package kd.mpscmm.msbd.basedata.formplugin.allowCtrl;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.basedata.business.helper.allowCtrl.AllowCtrlOpHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.enums.OperatorGrpTypeEnum;

/**
 * <p>
 *  可销可采控制模板单据插件
 * </p>
 */
public class AllowCtrlTplPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener{


    // 禁止触发属性变化事件的标识
    private static final String IS_STOP_PROPERTYCHANGE = "isStopPropertyChange";

    /**
     * Registers this form as the F7 listener on seven lookup controls, skipping any control
     * missing from the layout. Only operatorgroup, operator and dept get filters in
     * beforeF7Select; the others still go through its org check.
     */
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        BasedataEdit operatorGroupEdit = this.getView().getControl("operatorgroup");
        if(operatorGroupEdit != null){
            operatorGroupEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit operatorEdit = this.getView().getControl("operator");
        if(operatorEdit != null){
            operatorEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit deptEdit = this.getView().getControl("dept");
        if(deptEdit != null){
            deptEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit material = this.getView().getControl("material");
        if(material != null){
            material.addBeforeF7SelectListener(this);
        }
        BasedataEdit materialgroup = this.getView().getControl("materialgroup");
        if(materialgroup != null){
            materialgroup.addBeforeF7SelectListener(this);
        }

        BasedataEdit cust = this.getView().getControl("customer");
        if(cust != null){
            cust.addBeforeF7SelectListener(this);
        }

        BasedataEdit custgroup = this.getView().getControl("customergroup");
        if(custgroup != null){
            custgroup.addBeforeF7SelectListener(this);
        }


    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        IDataModel bill = this.getModel();
        DynamicObject org = (DynamicObject) bill.getValue("org");
        String name = getModel().getDataEntity().getDataEntityType().getName();
        // With no org the lookup is cancelled after a prompt, because the operator and dept
        // filters below need the org id.
        if(org == null){
            if (AllowCtrlOpHelper.checkIsContains(name)){
                this.getView().showMessage(String.format(ResManager.loadKDString("请先选择“销售组织”", "OperMaterCtrlPlugin_0", "mpscmm-msbd-basedata")));
            }else {
                this.getView().showMessage(String.format(ResManager.loadKDString("请先选择“采购组织”", "OperMaterCtrlPlugin_1", "mpscmm-msbd-basedata")));
            }
            e.setCancel(true);
            return;
        }
        String operatorGrpType ;
        // A true result for the entity type name selects the sales operator group type, any other
        // result the purchase one.
        if (AllowCtrlOpHelper.checkIsContains(name)){
            operatorGrpType = OperatorGrpTypeEnum.SALEGRP.getValue();
        }else {
            operatorGrpType = OperatorGrpTypeEnum.PURCHASEGRP.getValue();
        }

        // The org's primary key is cast to Long, so it must hold a Long value.
        Long orgId = (Long) org.getPkValue();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (key){
            case "operatorgroup":
                showParameter.getListFilterParameter().setFilter(new QFilter("operatorgrouptype", "=", operatorGrpType));
                break;
            case "operator" :
                QFilter qFilter = new QFilter("invalid", "=", false);
                List<Long> operatorGroups = OperatorGroupHelper.getAllOperatorGroupByOrg(orgId,operatorGrpType);
                // Operators are limited to valid ones that belong to a group found for this org
                // and group type.
                if(operatorGroups != null && operatorGroups.size() > 0){
                    qFilter.and(new QFilter("operatorgrpid","in",operatorGroups));
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }else{
                    // With no groups found, the never-true 1!=1 filter makes the lookup show an
                    // empty list rather than every operator.
                    showParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1"));
                }
                break;
            case "dept":
                // Departments are the org ids this helper returns for the chosen org, with the org
                // itself appended so it can be picked too.
                List<Long> deptIDs = OrgHelper.getAllToOrg("15", "01", orgId, true);
                deptIDs.add(orgId);
                QFilter idFilter = new QFilter("id", "in", deptIDs);
                showParameter.getListFilterParameter().getQFilters().add(idFilter);
                break;
        }
    }

    /**
     * Handles two fields: a control dimension change asks for confirmation before the detail is
     * cleared, and an operator change copies the operator's group into the same row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // 由业务插件回调导致的属性变化不执行该事件
        if (IS_STOP_PROPERTYCHANGE.equals(getPageCache().get(IS_STOP_PROPERTYCHANGE)))
        {
            return;
        }

        ChangeData[] changeSet = e.getChangeSet();
        String propName = e.getProperty().getName();
        String name = getModel().getDataEntity().getDataEntityType().getName();

        String confirmMessage = null;
        switch (propName){
            case "controldimension":
                for(int i = 0; i < changeSet.length; i++){
                    // The old dimension value is kept in the page cache so confirmCallBack can
                    // restore it if the user cancels.
                    getPageCache().put("controldimension_old",(String) changeSet[i].getOldValue());
                    if(AllowCtrlOpHelper.checkIsContains(name)){
                        confirmMessage = ResManager.loadKDString("控制维度切换，将清除可销明细信息，是否确认切换？", "OperMaterContrPlugin_0", "mpscmm-msbd-basedata");
                    }else{
                        confirmMessage = ResManager.loadKDString("控制维度切换，将清除可采明细信息，是否确认切换？", "OperMaterContrPlugin_1", "mpscmm-msbd-basedata");
                    }

                    // The callback id is the property name, which confirmCallBack matches in its
                    // switch.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(propName, this);
                    this.getView().showConfirm(String.format(confirmMessage), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                }
                break;
            case "operator":
                for (int i = 0; i < changeSet.length; i++) {
                    DynamicObject operator = (DynamicObject) changeSet[i].getNewValue();
                    if(operator != null){
                        // Picking an operator on row 2, for example, sets operatorgroup on row 2
                        // to that operator's operatorgrpid.
                        getModel().setValue("operatorgroup",operator.get("operatorgrpid"), changeSet[i].getRowIndex());
                    }else {
                        getModel().setValue("operatorgroup",null);
                    }
                }
                break;
        }
    }

    /**
     * Yes drops every detail row and adds one blank row; No writes the cached old dimension back.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult(); // 返回结果，点是-Yes 点否-No
        switch (callBackId)
        {
            case "controldimension":
                // 清空明细数据
                if (result.equals(MessageBoxResult.Yes)) {
                    this.getModel().deleteEntryData("entryentity");
                    getModel().createNewEntryRow("entryentity");
                }
                else
                {
                    // 设置并获取缓存变量值，这个过程会触发属性变化，因此需要屏蔽掉属性变化的执行
                    getPageCache().put(IS_STOP_PROPERTYCHANGE, IS_STOP_PROPERTYCHANGE);
                    // Without the flag set just before, this setValue would reach propertyChanged
                    // and raise the confirmation again; removing the flag right after lets later
                    // user edits be handled.
                    getModel().setValue("controldimension",getPageCache().get("controldimension_old"));
                    getPageCache().remove(IS_STOP_PROPERTYCHANGE);
                }
                break;
            default:
                break;
        }
    }
}
