/*
 * Value key for maps: equals and hashCode use the same two fields, so keys built separately with
 * the same type and id find the same entry.
 */
package result;

import com.solvilio.cmbsdk.enums.ResultType;

/** Identifies a simple result by its type and response id. */
public class ResultKey {
    private final ResultType type;
    private final int id;

    public ResultKey(ResultType type, int id) {
        this.type = type;
        this.id = id;
    }

    public ResultType getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResultKey))
            return false;
        ResultKey other = (ResultKey) o;
        return type == other.type && id == other.id;
    }

    @Override
    public int hashCode() {
        // A null type hashes as 0; for example, a null type with id 7 gives 7.
        return 31 * (type == null ? 0 : type.hashCode()) + id;
    }
}
