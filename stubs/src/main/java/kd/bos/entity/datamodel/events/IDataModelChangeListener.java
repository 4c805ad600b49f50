// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
    default void propertyChanged(PropertyChangedArgs e) { }
    default void afterAddRow(AfterAddRowEventArgs e) { }
    default void afterDeleteRow(AfterDeleteRowEventArgs e) { }
}
