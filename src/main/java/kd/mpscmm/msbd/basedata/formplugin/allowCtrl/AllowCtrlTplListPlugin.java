/*
 * Narrows the template list to records whose datatype equals the form id of the list raising the
 * filter event, adding that condition on top of an always-true base filter.
 */
package kd.mpscmm.msbd.basedata.formplugin.allowCtrl;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 *可销可采控制模板列表插件
 */
public class AllowCtrlTplListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter filter = QFilter.of("1=1");
        BillList source = (BillList) e.getSource();
        String formId = source.getBillFormId();
        filter.and(new QFilter("datatype", "=", formId));
        e.getQFilters().add(filter);
    }
}
