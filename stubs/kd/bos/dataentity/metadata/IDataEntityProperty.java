// Stand-in of the platform: a property of an entity, as events name it.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
