// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.operate;

public class OperationTypes {
    private final java.util.List<OperationType> opTypes = new java.util.ArrayList<>();
    public java.util.List<OperationType> getOpTypes() { return opTypes; }
}
