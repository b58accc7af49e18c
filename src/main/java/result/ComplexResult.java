/*
 * Holds the list of result items that ResultCollector delivers together as one combined result.
 */
package result;

import java.util.ArrayList;
import java.util.List;

public class ComplexResult
{
    ComplexResult()
    {
        results = new ArrayList<ResultItem>();
    }

    private List<ResultItem> results;

    public List<ResultItem> getResults()
    {
        return this.results;
    }
}
