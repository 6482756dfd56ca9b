// Stand-in of the platform: how a form is shown.
package kd.bos.form;

public class FormShowParameter {
    private final String formId;

    public FormShowParameter(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }
}
