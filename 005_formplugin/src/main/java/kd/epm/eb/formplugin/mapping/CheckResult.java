package kd.epm.eb.formplugin.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors found when checking a white list: each message with the entry row it is about, or
 * -1 for the header.
 */
public class CheckResult {

    private final List<String> messages = new ArrayList<>(8);

    private final List<Integer> rowIndexes = new ArrayList<>(8);

    public void append(String message, int rowIndex) {
        messages.add(message);
        rowIndexes.add(rowIndex);
    }

    public boolean isSuccess() {
        return messages.isEmpty();
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<Integer> getRowIndexes() {
        return rowIndexes;
    }
}
