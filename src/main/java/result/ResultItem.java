/*
 * Fields are final and set only by the constructor; isComplete is true exactly when data is
 * non-null.
 */
package result;

import java.util.Date;

/** One result message as it arrived: its key, its data (text or bytes) and its arrival time. */
public class ResultItem {
    private final ResultKey key;
    private final Object data;
    private final Date timestamp;

    public ResultItem(ResultKey key, Object data, Date timestamp) {
        this.key = key;
        this.data = data;
        this.timestamp = timestamp;
    }

    public ResultKey getKey() {
        return key;
    }

    /**
     * The cast is unchecked, so asking for the wrong type, such as String when the data is bytes,
     * throws ClassCastException at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) data;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isComplete() {
        return data != null;
    }
}
