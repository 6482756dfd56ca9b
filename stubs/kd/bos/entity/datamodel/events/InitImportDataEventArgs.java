// Stand-in of the platform: the event that starts an import.
package kd.bos.entity.datamodel.events;

public class InitImportDataEventArgs {
}
