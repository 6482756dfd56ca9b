/*
 * Rejects records whose detail entry is empty and reports detail rows that repeat another row of
 * the same record or match an existing record. For each row, AllowCtrlOpHelper builds a key string
 * and a map of field labels to display values. The key is tested against a set local to the record
 * and against a set of keys fetched once per record from the system. Messages go into a set, so
 * identical text is reported once per record.
 */
package kd.mpscmm.msbd.basedata.opplugin.allowCtrl.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.basedata.business.helper.allowCtrl.AllowCtrlOpHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * <p>
 *  可销可采控制模板重复校验
 * </p>
 */
public class AllowCtrlDuplicateValidator extends AbstractValidator {

    /**
     * Adds the dimension and every detail field the key is built from, so they are loaded before
     * validate runs; a null base set is replaced with a new one.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        if (CommonUtils.isNull(preparePropertys)) {
            preparePropertys = new HashSet<>();
        }
        preparePropertys.add("controldimension");
        preparePropertys.add("operator");
        preparePropertys.add("operatorgroup");
        preparePropertys.add("dept");
        preparePropertys.add("customer");
        preparePropertys.add("customergroup");
        preparePropertys.add("material");
        preparePropertys.add("materialgroup");
        return preparePropertys;
    }

    /**
     * Each record passed is checked: an empty detail entry is an error. Otherwise each row is
     * checked against the other rows and against existing records in the system.
     */
    @Override
    public void validate() {

        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObject entity = extend.getDataEntity();
            String dataEntityTypeName = entity.getDataEntityType().getName();
            DynamicObjectCollection entrys = entity.getDynamicObjectCollection("entryentity");
            if(entrys.size() == 0){
                if (AllowCtrlOpHelper.checkIsContains(dataEntityTypeName)){
                    addMessage(extend, String.format(ResManager.loadKDString("“可销明细”单据体不能为空。", "DuplicateValidator_0",
                            "mpscmm-msbd-basedata")));
                } else{
                    addMessage(extend, String.format(ResManager.loadKDString("“可采明细”单据体不能为空。", "DuplicateValidator_1",
                            "mpscmm-msbd-basedata")));
                }
            }else{
                Set<String> localentrySet = new HashSet<>(entrys.size());
                // Fetched once per record, before the row loop, and reused for every row.
                Set<String> sysDupliEntrys = AllowCtrlOpHelper.getSysDupliEntrys(entity,this.getClass().getName() , dataEntityTypeName);
                Set<String> dupliErrorMsgs = new HashSet<>(8);
                for (DynamicObject entry : entrys) {
                    StringBuilder entryBuild = new StringBuilder();
                    // Ten slots for field labels that the helper fills; only the first two are
                    // read in the messages.
                    String[] keyName = new String[10];
                    Map<String,String> duplicatesMap = AllowCtrlOpHelper.toConvertMesTipMap(entry,entryBuild,keyName ,dataEntityTypeName);
                    // localentrySet is created anew for each record, so rows are only compared
                    // within the same record.
                    boolean isInnerDuplicate = AllowCtrlOpHelper.checkLocalDupliEntrys(localentrySet, entryBuild);
                    boolean isSysDuplicate = AllowCtrlOpHelper.checkSysDupliEntrys(sysDupliEntrys,entryBuild);
                    // Messages are built only when the map holds at least two entries, since each
                    // message quotes keyName[0] and keyName[1] with their values; with fewer, a
                    // duplicate found above produces no message.
                    if(duplicatesMap.size() >= 2){
                        if(isInnerDuplicate){
                            dupliErrorMsgs.add(String.format(ResManager.loadKDString("当前录入的“%1$s”【%2$s】“%3$s”【%4$s】存在重复项，请检查录入的数据。", "DuplicateValidator_2",
                                            "mpscmm-msbd-basedata"),keyName[0], duplicatesMap.get(keyName[0]), keyName[1], duplicatesMap.get(keyName[1])));
                        }
                        if(isSysDuplicate){
                            // Sales or purchase wording follows the same entity-type test used for
                            // the empty-detail message.
                            if (AllowCtrlOpHelper.checkIsContains(entity.getDataEntityType().getName())){
                                dupliErrorMsgs.add(String.format(ResManager.loadKDString("系统中已存在“%1$s”【%2$s】“%3$s”【%4$s】的可销控制记录，请检查录入的数据。", "DuplicateValidator_3",
                                        "mpscmm-msbd-basedata"),keyName[0], duplicatesMap.get(keyName[0]), keyName[1], duplicatesMap.get(keyName[1])));
                            }else {
                                dupliErrorMsgs.add(String.format(ResManager.loadKDString("系统中已存在“%1$s”【%2$s】“%3$s”【%4$s】的可采控制记录，请检查录入的数据。", "DuplicateValidator_4",
                                        "mpscmm-msbd-basedata"),keyName[0], duplicatesMap.get(keyName[0]), keyName[1], duplicatesMap.get(keyName[1])));
                            }
                        }
                    }
                }
                // Added after all rows are checked; HashSet order means messages need not follow
                // row order.
                for(String errorMsg : dupliErrorMsgs){
                    addMessage(extend, errorMsg);
                }
            }
        }
    }
}
