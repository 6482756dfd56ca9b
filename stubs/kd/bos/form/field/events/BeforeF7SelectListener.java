// Stand-in of the platform: who handles a lookup (F7) before it shows.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
