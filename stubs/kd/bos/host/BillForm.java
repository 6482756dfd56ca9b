// Stand-in of the platform: an opened bill form, which is its view, its data model and its page
// cache. Its plugins are created from the form metadata. Messages and confirms are kept for the
// caller, who answers a confirm and asks for lookups (F7) as a user would.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillForm implements IFormView, IDataModel, IPageCache {
    private final FormShowParameter formShowParameter;
    private DynamicObject dataEntity;
    final List<AbstractFormPlugin> plugins;
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, BasedataEdit> controls = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private ConfirmCallBackListener confirm;
    private int lastRow;

    BillForm(String formId, DynamicObject dataEntity) {
        this.formShowParameter = new FormShowParameter(formId);
        this.dataEntity = dataEntity;
        this.plugins = Host.create(Host.form(formId).getJSONArray("formplugins"));
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(this);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(this));
        }
    }

    void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** The messages and confirms shown so far. */
    public List<String> getMessages() {
        return messages;
    }

    /** Answers the confirm last shown. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(listener.getCallBackId(), result));
    }

    /** Opens the lookup (F7) of a basedata field: null when cancelled, else the records it offers. */
    public List<DynamicObject> f7(String key) {
        ListShowParameter parameter = new ListShowParameter(entity(key));
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(() -> key, parameter);
        this.<BasedataEdit>getControl(key).beforeF7Select(e);
        if (e.isCancel()) {
            return null;
        }
        ListFilterParameter filters = parameter.getListFilterParameter();
        List<QFilter> qFilters = new ArrayList<>(filters.getQFilters());
        qFilters.add(filters.getFilter());
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(entity(key), "id", qFilters.toArray(new QFilter[0])).values());
    }

    private DynamicObjectType rowType() {
        return (DynamicObjectType) getDataEntityType().getProperties().get("entryentity");
    }

    /** The entity a basedata field of the header or of the entry refers to; null for other fields. */
    private String entity(String key) {
        String entity = getDataEntityType().getRefEntity(key);
        return entity != null ? entity : rowType().getRefEntity(key);
    }

    @Override
    public IDataModel getModel() {
        return this;
    }

    @Override
    public IPageCache getPageCache() {
        return this;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        // Only basedata fields have a control here and any other key gives null, while the
        // platform gives each field of the form its control.
        return entity(key) == null ? null : (T) controls.computeIfAbsent(key, k -> new BasedataEdit());
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener) {
        messages.add(message);
        confirm = listener;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDataEntityType();
    }

    @Override
    public Object getValue(String key) {
        return rowType().getName().equals(key) ? dataEntity.getDynamicObjectCollection(key) : dataEntity.get(key);
    }

    /**
     * Sets a field of the header, or of an entry row; a basedata field takes its record or its id.
     * A change fires propertyChanged to the plugins.
     */
    @Override
    public void setValue(String key, Object value, int rowIndex) {
        boolean header = getDataEntityType().getProperties().containsKey(key);
        DynamicObject target = header ? dataEntity : dataEntity.getDynamicObjectCollection("entryentity").get(rowIndex);
        if (!header) {
            lastRow = rowIndex;
        }
        String entity = entity(key);
        Object newValue = entity != null && value != null && !(value instanceof DynamicObject) ? Host.find(entity, "id", value) : value;
        Object oldValue = target.get(key);
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        target.set(key, newValue);
        PropertyChangedArgs args = new PropertyChangedArgs(() -> key, new ChangeData[] {new ChangeData(rowIndex, oldValue, newValue)});
        for (AbstractFormPlugin plugin : plugins) {
            plugin.propertyChanged(args);
        }
    }

    /** Sets a field of the header, or of the entry row last edited. */
    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, lastRow);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        dataEntity.getDynamicObjectCollection(entryKey).clear();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        // The plugins get no row event here, while the platform fires afterAddRow to them for a
        // new entry row.
        dataEntity.getDynamicObjectCollection(entryKey).addNew();
        return dataEntity.getDynamicObjectCollection(entryKey).size() - 1;
    }

    @Override
    public String get(String key) {
        return pageCache.get(key);
    }

    @Override
    public void put(String key, String value) {
        pageCache.put(key, value);
    }

    @Override
    public void remove(String key) {
        pageCache.remove(key);
    }
}
