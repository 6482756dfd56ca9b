/*
 * Reports, for each detail row, every field required by the record's control dimension that is
 * left empty, naming the row by its sequence.
 */
package kd.mpscmm.msbd.basedata.opplugin.allowCtrl.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.basedata.business.helper.allowCtrl.AllowCtrlOpHelper;
import kd.mpscmm.msbd.basedata.common.enums.ControlDimensionEnum;

/**
 * <p>
 *  可销可采控制模板必录校验
 * </p>
 */
public class AllowCtrlMustInputValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObject entity = extend.getDataEntity();
            String controldimension = entity.getString("controldimension");
            DynamicObjectCollection entrys = entity.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry : entrys){
                int seq = entry.getInt("seq");
                // A dimension with no name in ControlDimensionEnum skips every row, so no required
                // fields are checked for it.
                if(ControlDimensionEnum.getName(controldimension) == null){
                    continue;
                }
                // Each map entry pairs a field label (key, shown in the message) with the detail
                // field name (value) to test; the map is rebuilt for each row.
                Map<String, String> map = AllowCtrlOpHelper.initControlDimensionData(controldimension , entity.getDataEntityType().getName());
                for(Map.Entry<String, String> entryKey : map.entrySet()){
                    // One message per empty field, so a row missing two required fields gets two
                    // messages with the same seq.
                    if(entry.getDynamicObject(entryKey.getValue()) == null){
                        if (AllowCtrlOpHelper.checkIsContains(entity.getDataEntityType().getName())){
                            addMessage(extend, String.format(ResManager.loadKDString("请填写“可销明细”第%1$s行:“%2$s编码”。",
                                    "MustInputValidator_0", "mpscmm-msbd-basedata"),seq, entryKey.getKey()));
                        }else{
                            addMessage(extend, String.format(ResManager.loadKDString("请填写“可采明细”第%1$s行:“%2$s编码”。",
                                    "MustInputValidator_1", "mpscmm-msbd-basedata"),seq, entryKey.getKey()));
                        }
                    }
                }
            }
        }
    }
}
