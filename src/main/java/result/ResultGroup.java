/*
 * Collects TrackedResults that belong together, unions their id sets, and decides whether two
 * groups link and whether a group is complete. mergeInto copies this group's results into another
 * group when their id sets overlap in any of five ways. matches needs the exact requested type
 * set, and every graphics id, referenced id and referenced key accounted for. buildComplexResult
 * turns a group into the list handed to the listener.
 */
package result;

import com.solvilio.cmbsdk.enums.ResultType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ResultGroup
{
    /**
     * Each set is the union of the matching sets of the member results; addResult only adds to
     * them and nothing removes from them.
     */
    private HashSet<Integer> resultIds;
    private HashSet<Integer> referencedImageIds;
    private HashSet<Integer> imageIds;
    private HashSet<Integer> graphicsIds;
    private HashSet<ResultKey> referencedKeys;

    public EnumSet<ResultType> resultTypes;
    /**
     * One entry per key, so adding a result whose key is already present replaces the earlier one.
     */
    public HashMap<ResultKey, TrackedResult> resultsByKey;

    public ResultGroup()
    {
        resultIds = new HashSet<Integer>();
        referencedImageIds = new HashSet<Integer>();
        imageIds = new HashSet<Integer>();
        graphicsIds = new HashSet<Integer>();
        referencedKeys = new HashSet<ResultKey>();
        resultTypes = EnumSet.noneOf(ResultType.class);
        resultsByKey = new HashMap<ResultKey, TrackedResult>();
    }

    public static boolean hasImage(EnumSet<ResultType> types)
    {
        return types.contains(ResultType.IMAGE);
    }

    public static boolean hasImageGraphics(EnumSet<ResultType> types)
    {
        return types.contains(ResultType.IMAGE_GRAPHICS);
    }

    public static boolean hasReadXml(EnumSet<ResultType> types)
    {
        return types.contains(ResultType.READ_XML);
    }

    /**
     * With partial false, every item in the group is included. With partial true, only items whose
     * isComplete returns true are included.
     */
    public static ComplexResult buildComplexResult(ResultGroup group, boolean partial)
    {
        ComplexResult complexResult = new ComplexResult();
        Set<ResultKey> savedKeys = new HashSet<ResultKey>(group.getResultsByKey().size());
        for (ResultKey key : group.getResultsByKey().keySet())
        {
            if (savedKeys.contains(key))
                continue;

            if (group.getResultsByKey().get(key).getSimpleResult().isComplete() || !partial)
            {
                complexResult.getResults().add(group.getResultsByKey().get(key).getSimpleResult());
                savedKeys.add(key);
            }
        }
        return complexResult;
    }

    /**
     * Joins ids with commas, for example {3, 7} gives "3,7"; an empty set gives an empty string.
     */
    static String formatIds(Iterable<Integer> ids)
    {
        StringBuilder all = new StringBuilder();
        for (int i : ids)
        {
            all.append(String.format("%s%s", all.length() > 0 ? "," : "", i));
        }
        return all.toString();
    }

    private static boolean containsAny(Set<Integer> ids, Set<Integer> others)
    {
        for (int id : others)
        {
            if (ids.contains(id))
                return true;
        }
        return false;
    }

    public String getResultIds()
    {
        return formatIds(resultIds);
    }

    public String getReferencedImageIds()
    {
        return formatIds(referencedImageIds);
    }

    public String getImageIds()
    {
        return formatIds(imageIds);
    }

    public String getGraphicsIds()
    {
        return formatIds(graphicsIds);
    }

    /**
     * The five overlap tests mirror one another, so the result does not depend on which group is
     * the receiver. On a match, this group's results are copied into otherGroup and this group is
     * left unchanged, for the caller to discard.
     */
    public boolean mergeInto(ResultGroup otherGroup)
    {
        if (containsAny(resultIds, otherGroup.referencedImageIds) || containsAny(imageIds, otherGroup.graphicsIds) || containsAny(otherGroup.resultIds, referencedImageIds) || containsAny(otherGroup.imageIds, graphicsIds) || containsAny(resultIds, otherGroup.resultIds))
        {
            for (TrackedResult result : resultsByKey.values())
            {
                otherGroup.addResult(result);
            }
            return true;
        }
        return false;
    }

    public void addResult(TrackedResult result)
    {
        resultsByKey.put(result.getSimpleResult().getKey(), result);
        resultTypes.add(result.getSimpleResult().getKey().getType());
        for (int i : result.resultIds)
            resultIds.add(i);
        for (int i : result.imageIds)
            imageIds.add(i);
        for (int i : result.referencedImageIds)
            referencedImageIds.add(i);
        for (int i : result.graphicsIds)
            graphicsIds.add(i);
        for (ResultKey contained : result.referencedKeys)
            referencedKeys.add(contained);
    }

    /**
     * Example with {READ_XML, IMAGE} requested: an XML item with image_id 5 has graphics id 5 and
     * the required key (IMAGE, 5), so its group only matches once IMAGE 5 has been merged in,
     * supplying both the type and image id 5.
     */
    public boolean matches(EnumSet<ResultType> types)
    {
        if (!resultTypes.equals(types))
            return false;

        if (hasImage(resultTypes))
        {
            for (int graphicsId : graphicsIds)
            {
                if (!imageIds.contains(graphicsId))
                    return false;
            }
        }

        if (hasReadXml(resultTypes))
        {
            for (int referencedImageId : referencedImageIds)
            {
                if (!resultIds.contains(referencedImageId))
                    return false;
            }
        }

        for (ResultKey key : referencedKeys)
        {
            if (!resultsByKey.containsKey(key))
                return false;
        }

        return true;
    }

    public HashMap<ResultKey, TrackedResult> getResultsByKey()
    {
        return this.resultsByKey;
    }

    @Override
    public String toString()
    {
        return String.format("SimpleResults=(%s), Contains: Results=%s, Images=%s; RefersTo: Results=%s, Images=%s", getFormattedKeys(), getResultIds(), getImageIds(), getReferencedImageIds(), getGraphicsIds());
    }

    /**
     * Lists each key as its type followed by its id in brackets, separated by commas.
     */
    public String getFormattedKeys()
    {
        StringBuilder keys = new StringBuilder();
        for (ResultKey key : resultsByKey.keySet())
        {
            keys.append(String.format("%s%s[%d]", keys.length() > 0 ? "," : "", key.getType(), key.getId()));
        }

        return keys.toString();
    }
}
