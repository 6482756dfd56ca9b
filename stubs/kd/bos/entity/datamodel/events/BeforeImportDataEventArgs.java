// Stand-in of the platform: the event before an imported bill is built; a plugin may cancel it.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs extends ImportDataEventArgs {
    private boolean cancel;
    private boolean fireAfterImportData = true;
    private final List<String> cancelMessages = new ArrayList<>();

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        super(sourceData);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isFireAfterImportData() {
        return fireAfterImportData;
    }

    public void setFireAfterImportData(boolean fireAfterImportData) {
        this.fireAfterImportData = fireAfterImportData;
    }

    /** Kept as "row N: message", N being the row the plugin names (0 for the bill). */
    public void addCancelMessage(int rowIndex, int columnIndex, String message) {
        cancelMessages.add("row " + rowIndex + ": " + message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
