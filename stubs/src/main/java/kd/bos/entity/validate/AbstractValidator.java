// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

/** An operation's validator: checks the data entities and collects its messages. */
public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<String> messages = new ArrayList<>();
    private boolean failed;
    public abstract void validate();
    public ExtendedDataEntity[] getDataEntities() { return dataEntities; }
    public void setDataEntities(ExtendedDataEntity[] dataEntities) { this.dataEntities = dataEntities; }
    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(level + ": " + message);
        if (level == ErrorLevel.Error) failed = true;
    }
    /** The messages added, each with its level. */
    public List<String> getMessages() { return messages; }
    /** Whether an error (not a warning) was added. */
    public boolean hasError() { return failed; }
}
