// Stand-in of the platform: the host. It holds the records in memory, reads the form metadata
// (forms.json) and runs what the platform runs: forms, operations, lists and imports, with the
// plugins that the metadata names.
package kd.bos.host;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Host {
    private static final Map<String, List<DynamicObject>> TABLES = new HashMap<>();
    private static final Map<String, JSONObject> FORMS = new HashMap<>();
    private static long lastId = 100000;

    static {
        try (InputStream in = Host.class.getResourceAsStream("/forms.json")) {
            for (Object form : JSON.<JSONArray>parseObject(in, UTF_8, JSONArray.class)) {
                for (Object formId : ((JSONObject) form).getJSONArray("forms")) {
                    FORMS.put((String) formId, (JSONObject) form);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Host() {
    }

    /**
     * Empties the tables and loads a data file: the current user ("currentuser") and, per entity, its
     * records (ids given or assigned). The operators are the rows of the operator groups, with their group's id.
     */
    public static void load(String dataFile) throws IOException {
        TABLES.clear();
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(dataFile)), UTF_8));
        RequestContext.get().setCurrUserId(data.getLongValue("currentuser"));
        for (String entity : data.keySet()) {
            if (data.get(entity) instanceof JSONArray) {
                for (Object values : data.getJSONArray(entity)) {
                    table(entity).add(fill(new DynamicObject(new DynamicObjectType(entity)), (JSONObject) values));
                }
            }
        }
        for (DynamicObject group : table("bd_operatorgroup")) {
            for (DynamicObject row : group.getDynamicObjectCollection("entryentity")) {
                DynamicObject operator = new DynamicObject(new DynamicObjectType("bd_operator"));
                for (String key : new String[] {"id", "operatornumber", "operatorname", "invalid"}) {
                    operator.set(key, row.get(key));
                }
                operator.set("operatorgrpid", group.getPkValue());
                table("bd_operator").add(operator);
            }
        }
    }

    private static DynamicObject fill(DynamicObject record, JSONObject values) {
        values.forEach((key, value) -> {
            if (value instanceof JSONArray) {
                record.set(key, new DynamicObjectCollection(new DynamicObjectType(key), record));
                for (Object row : (JSONArray) value) {
                    fill(record.getDynamicObjectCollection(key).addNew(), (JSONObject) row);
                }
            } else {
                record.set(key, value instanceof Integer ? Long.valueOf((Integer) value) : value);
            }
        });
        if (record.getPkValue() == null) {
            record.set("id", ++lastId);
        }
        return record;
    }

    /** The records of an entity; the forms of one metadata share its table. */
    public static List<DynamicObject> table(String entity) {
        JSONObject form = FORMS.get(entity);
        return TABLES.computeIfAbsent(form == null ? entity : form.getString("table"), k -> new ArrayList<>());
    }

    static JSONObject form(String formId) {
        return FORMS.get(formId);
    }

    /** The first record of the entity whose property holds the value; null when there is none. */
    static DynamicObject find(String entity, String property, Object value) {
        return BusinessDataServiceHelper.loadFromCache(entity, "id", new QFilter[] {new QFilter(property, "=", value)})
                .values().stream().findFirst().orElse(null);
    }

    /** A new bill of the form, with its defaults and no rows. */
    public static DynamicObject newBill(String formId) {
        JSONObject form = FORMS.get(formId);
        DynamicObjectType type = new DynamicObjectType(formId);
        DynamicObjectType rowType = new DynamicObjectType("entryentity");
        type.getProperties().putAll(form.getJSONObject("header"));
        rowType.getProperties().putAll(form.getJSONObject("entryentity"));
        type.getProperties().put("entryentity", rowType);
        DynamicObject bill = new DynamicObject(type);
        form.getJSONObject("defaults").forEach((key, value) -> bill.set(key, ((String) value).replace("${formId}", formId)));
        return bill;
    }

    /** Opens a new bill of the form (with one empty row), or the bill given. */
    public static BillForm open(String formId, DynamicObject bill) {
        if (bill == null) {
            bill = newBill(formId);
            bill.getDynamicObjectCollection("entryentity").addNew();
        }
        return new BillForm(formId, bill);
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> create(JSONArray classNames) {
        List<T> plugins = new ArrayList<>();
        for (Object className : classNames) {
            try {
                plugins.add((T) Class.forName((String) className).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return plugins;
    }

    /**
     * Runs an operation (save, submit) on bills of one form: its plugins add their validators, every
     * validator checks the bills, and only when none gives a message are the bills saved.
     */
    public static List<String> operate(String operation, DynamicObject... bills) {
        String formId = bills[0].getDataEntityType().getName();
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : Host.<AbstractOperationServicePlugIn>create(
                FORMS.get(formId).getJSONObject("operations").getJSONArray(operation))) {
            // The field keys gathered here and each validator's preparePropertys are never read,
            // so validators see every field, whereas the platform loads only the fields asked for.
            plugin.onPreparePropertys(prepare);
            plugin.onAddValidators(validators);
        }
        ExtendedDataEntity[] dataEntities = Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        List<String> messages = new ArrayList<>();
        for (AbstractValidator validator : validators.getValidators()) {
            messages.addAll(validator.validate(dataEntities));
        }
        if (messages.isEmpty()) {
            for (DynamicObject bill : bills) {
                if (bill.getPkValue() == null) {
                    bill.set("id", ++lastId);
                    table(formId).add(bill);
                }
                for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                    if (row.getPkValue() == null) {
                        row.set("id", ++lastId);
                    }
                }
            }
        }
        return messages;
    }

    /** The list of a form: the records of its table that pass the filters its list plugins set. */
    public static List<DynamicObject> list(String formId) {
        SetFilterEvent e = new SetFilterEvent(new BillList(formId));
        for (AbstractListPlugin plugin : Host.<AbstractListPlugin>create(FORMS.get(formId).getJSONArray("listplugins"))) {
            plugin.setFilter(e);
        }
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(formId, "id", e.getQFilters().toArray(new QFilter[0])).values());
    }

    /**
     * Imports bills into a form, each as its source data: header cells, "entryentity" rows and
     * "rowNum". A basedata cell names its record by one property ({"number": "..."}), looked up
     * only after the plugins have checked it. Gives back, per bill, its cancel messages or the
     * messages of its save (none: imported).
     */
    public static List<List<String>> importBills(String formId, JSONArray bills) {
        BillForm form = new BillForm(formId, newBill(formId));
        for (AbstractFormPlugin plugin : form.plugins) {
            plugin.initImportData(new InitImportDataEventArgs());
        }
        List<List<String>> results = new ArrayList<>();
        for (Object source : bills) {
            JSONObject header = (JSONObject) source;
            JSONArray rows = header.getJSONArray("entryentity");
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(header);
            for (AbstractFormPlugin plugin : form.plugins) {
                plugin.beforeImportData(before);
            }
            if (before.isCancel()) {
                results.add(before.getCancelMessages());
                continue;
            }
            DynamicObject bill = newBill(formId);
            build(bill, header);
            for (int i = 0; rows != null && i < rows.size(); i++) {
                build(bill.getDynamicObjectCollection("entryentity").addNew(), rows.getJSONObject(i));
            }
            form.setDataEntity(bill);
            if (before.isFireAfterImportData()) {
                for (AbstractFormPlugin plugin : form.plugins) {
                    plugin.afterImportData(new ImportDataEventArgs(header));
                }
            }
            results.add(operate("save", bill));
        }
        return results;
    }

    private static void build(DynamicObject record, JSONObject cells) {
        DynamicObjectType type = record.getDataEntityType();
        for (Map.Entry<String, Object> property : type.getProperties().entrySet()) {
            String entity = type.getRefEntity(property.getKey());
            Object value = cells.get(property.getKey());
            if (property.getValue() instanceof String && cells.containsKey(property.getKey())) {
                record.set(property.getKey(), entity == null || value == null ? value : resolve(entity, (Map<?, ?>) value));
            }
        }
    }

    /** The record that a basedata cell names: by its "id" when it has one, else by its one property. */
    private static DynamicObject resolve(String entity, Map<?, ?> cell) {
        Object key = cell.isEmpty() || cell.containsKey("id") ? "id" : cell.keySet().iterator().next();
        return find(entity, (String) key, cell.get(key));
    }
}
