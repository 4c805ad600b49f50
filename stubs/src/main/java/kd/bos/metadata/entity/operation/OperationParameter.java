// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

/** The parameters of an operation (each kind of operation has its own). */
public class OperationParameter {
}
