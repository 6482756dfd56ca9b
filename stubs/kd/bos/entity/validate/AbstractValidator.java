// Stand-in of the platform: the base of an operation's validators.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private final List<String> messages = new ArrayList<>();

    /** The fields this validator reads besides those of the operation; none by default. */
    public Set<String> preparePropertys() {
        return null;
    }

    public abstract void validate();

    /**
     * The record given is dropped, so a message is not tied to its bill, while the platform
     * reports each message against that record.
     */
    protected void addMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(message);
    }

    /** Host side: validates the records of an operation and gives back the messages. */
    public List<String> validate(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
        validate();
        return messages;
    }
}
