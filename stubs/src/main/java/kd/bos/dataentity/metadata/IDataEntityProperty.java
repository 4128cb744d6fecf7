// Stand-in of the host platform (not the real one): a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Object getValueFast(Object dataEntity);
}
