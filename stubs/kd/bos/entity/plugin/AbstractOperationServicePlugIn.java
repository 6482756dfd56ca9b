// Stand-in of the platform: the base of an operation's plugins.
package kd.bos.entity.plugin;

/**
 * Only these two events exist here; the platform also fires events around the operation's
 * transaction.
 */
public abstract class AbstractOperationServicePlugIn {
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
