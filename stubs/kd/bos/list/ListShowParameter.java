// Stand-in of the platform: how a lookup (F7) list of an entity is shown.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter(String formId) {
        super(formId);
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
