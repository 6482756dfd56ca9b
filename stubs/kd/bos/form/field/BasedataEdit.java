// Stand-in of the platform: the control of a basedata field, whose lookup (F7) plugins may filter.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Host side: fires the lookup's event to every listener. */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(e);
        }
    }
}
