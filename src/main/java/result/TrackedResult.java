/*
 * Wraps one ResultItem together with the id sets that ResultCollector fills from the arrival and
 * that ResultGroup unions to link arrivals. ResultGroup.addResult reads the public sets directly.
 * The attempts count decides whether a removed item is reported as dropped.
 */
package result;

import com.solvilio.cmbsdk.enums.ResultType;

import java.util.Date;
import java.util.HashSet;

public class TrackedResult
{
    private ResultItem simpleResult;

    public HashSet<Integer> resultIds;
    public HashSet<Integer> imageIds;
    public HashSet<Integer> referencedImageIds;
    public HashSet<Integer> graphicsIds;
    public HashSet<ResultKey> referencedKeys;

    /**
     * Set to zero by ResultCollector when the item is queued; prune and onResult only report an
     * item as dropped while this is below one.
     */
    private int attempts = 0;

    /**
     * Leaves simpleResult null; the other constructors set it.
     */
    public TrackedResult()
    {
        resultIds = new HashSet<Integer>();
        imageIds = new HashSet<Integer>();
        referencedImageIds = new HashSet<Integer>();
        graphicsIds = new HashSet<Integer>();
        referencedKeys = new HashSet<ResultKey>();
    }

    public TrackedResult(ResultItem simple)
    {
        this();
        this.simpleResult = simple;
    }

    /**
     * The key built from type and id is what ResultCollector uses to find and replace queued
     * items.
     */
    public TrackedResult(ResultType type, int id, Object data, Date timestamp)
    {
        this(new ResultItem(new ResultKey(type, id), data, timestamp));
    }

    public void addReferencedImageIds(Iterable<Integer> ids)
    {
        for (int id : ids)
        {
            referencedImageIds.add(id);
        }
    }

    public void addResultId(int id)
    {
        this.resultIds.add(id);
    }

    public void addResultIds(Iterable<Integer> ids)
    {
        for (int id : ids)
        {
            this.resultIds.add(id);
        }
    }

    public void addGraphicsId(int id)
    {
        graphicsIds.add(id);
    }

    public void addGraphicsIds(Iterable<Integer> ids)
    {
        for (int id : ids)
        {
            graphicsIds.add(id);
        }
    }

    public void addImageId(int id)
    {
        imageIds.add(id);
    }

    public void addReferencedKey(ResultKey key)
    {
        referencedKeys.add(key);
    }

    public ResultItem getSimpleResult()
    {
        return simpleResult;
    }

    public int getAttempts()
    {
        return attempts;
    }

    public void setAttempts(int attempts)
    {
        this.attempts = attempts;
    }
}
