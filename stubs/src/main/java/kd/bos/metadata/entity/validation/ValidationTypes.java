// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.validation;

public class ValidationTypes {
    private final java.util.List<ValidationType> types = new java.util.ArrayList<>();
    public java.util.List<ValidationType> getTypes() { return types; }
}
