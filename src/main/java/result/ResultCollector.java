/*
 * Registers itself for seven kinds of device arrivals and turns them into combined results for one
 * listener. An arrival of an unrequested type is reported as dropped. A requested arrival goes
 * through the executor to onResult, which delivers it alone when only one type is requested.
 * Otherwise onResult queues it under the lock, regroups the whole queue by shared ids, and
 * delivers each complete group outside the lock. A timer task removes queued items that are too
 * old or beyond the size limit and reports them as dropped; it stops once the queue is empty, and
 * the next requested arrival restarts it.
 */
package result;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.enums.ResultType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/*
 This class allows the user to receive a set of results that were all sent based
 on a single input. This class can receive multiple formats from the device.
 */
public class ResultCollector implements DataManSystem.OnCodeQualityDataArrivedListener,
        DataManSystem.OnImageDataArrivedListener, DataManSystem.OnImageGraphicsArrivedListener, DataManSystem.OnXmlResultArrivedListener,
        DataManSystem.OnReadStringArrivedListener, DataManSystem.OnXmlStatisticsArrivedListener,
        DataManSystem.OnTrainingResultArrivedListener
{
    //***************************************
    //
    //             Nested Classes
    //
    //***************************************
    private static class CleanupTask extends TimerTask
    {
        /**
         * Held weakly because the Timer thread keeps scheduled tasks reachable, and this task must
         * not keep the collector reachable too; once the collector is collected, get returns null
         * and each tick does nothing.
         */
        private final WeakReference<ResultCollector> collector;

        public CleanupTask(ResultCollector collector)
        {
            this.collector = new WeakReference(collector);
        }

        @Override
        public void run()
        {
            ResultCollector collector = this.collector.get();
            if (collector != null)
            {
                collector.expireOld();
                // The timer stops once nothing is pending; the next enqueued result starts it
                // again. Under the lock, so no result is enqueued between the check and the cancel.
                synchronized (collector.lock)
                {
                    if (collector.pendingResults.isEmpty())
                    {
                        collector.cancelCleanup();
                    }
                }
            }
        }
    }

    //***************************************
    //
    //             Interfaces
    //
    //***************************************
    /*
     Interface containing callbacks for ResultCollector
     */
    public interface ResultListener
    {
        /*
         Called when all requested types of a result have been received.
         @param complexResult	- contains the complex result that was built.
         */
        public void onComplexResultArrived(ComplexResult complexResult);

        /*
         Called when a result that will not be packaged with others has been received
         or is discarded.
         @param droppedResult 	- contains the simple result that was constructed but 
         dropped.
         */
        public void onSimpleResultDropped(ResultItem droppedResult);
    }

    //***************************************
    //
    //             Private Fields
    //
    //***************************************
    private EnumSet<ResultType> resultTypes; //the types of results to wait for built complete results

    /**
     * Held weakly: if the caller keeps no other reference to its listener, the listener can be
     * collected, and from then on notifications are skipped.
     */
    private WeakReference<ResultListener> listenerRef;	//the listener for this result collector

    /**
     * Also used as the initial delay of the cleanup task, so the first expiry check runs this long
     * after the timer starts.
     */
    private long maxAgeMillis = 10000;			//age after which pending results expire
    private long cleanupPeriodMillis = 1000;        //period of the cleanup timer
    /**
     * When more items than this are queued, expireOld removes the oldest ones until this many
     * remain, whatever their age.
     */
    private int maxQueueSize = 1024;			//maximum number of pending results

    /**
     * Guards pendingResults, pendingKeys and the timer checks in dispatch, onResult and
     * CleanupTask.
     */
    private Object lock = new Object();
    private LinkedList<TrackedResult> pendingResults = new LinkedList<TrackedResult>();
    /**
     * Mirrors the keys of pendingResults, since enqueue and removeResult update both together;
     * findByKey uses it to skip a scan when a key is absent.
     */
    private HashMap<ResultKey, Boolean> pendingKeys = new HashMap<ResultKey, Boolean>();

    private Timer timer;
    private CleanupTask cleanupTask;
    private Executor executor;

    //***************************************
    //
    //             Public Methods
    //
    //***************************************
    /**
     * Prepares the result collector to receive results and create complex
     * results.
     * @param system the DataMan system whose results are collected.
     * @param types the set of type of results to collect. The set must not
     * contain ResultType.NONE and is not allowed to be null.
     * @param executor the executor that processes arriving results.
     */
    public ResultCollector(DataManSystem system, EnumSet<ResultType> types, Executor executor)
    {
        // types is dereferenced here, so a null set throws a NullPointerException before any
        // listener is registered.
        if (types.contains(ResultType.NONE))
        {
            throw new IllegalArgumentException("No result type was set for the ResultCollector.");
        }
        else
        {
            resultTypes = expandTypes(types);
            this.executor = executor;
            this.timer = new Timer();
            system.setOnCodeQualityDataArrivedListener(this);
            system.setOnReadStringArrivedListener(this);
            system.setOnImageDataArrivedListener(this);
            system.setOnImageGraphicsArrivedListener(this);
            system.setOnXmlResultArrivedListener(this);
            system.setOnXmlStatisticsArrivedListener(this);
            system.setOnTrainingResultArrivedListener(this);
        }
    }

    /**
     * Copies the requested types but replaces XML_CONTENT with READ_STRING, the type dispatch
     * gives to read-string arrivals. No callback here produces XML_CONTENT, and matches needs an
     * exact type set, so leaving XML_CONTENT in would stop every group from matching. For example,
     * {XML_CONTENT, IMAGE} becomes {READ_STRING, IMAGE}.
     */
    private EnumSet<ResultType> expandTypes(EnumSet<ResultType> types)
    {
        EnumSet<ResultType> expanded = EnumSet.noneOf(ResultType.class);
        for (ResultType type : types)
        {
            if (type == ResultType.XML_CONTENT)
            {
                expanded.add(ResultType.READ_STRING);
            }
            else
            {
                expanded.add(type);
            }
        }
        return expanded;
    }

    /**
     * A TimerTask cannot be scheduled twice, so each start cancels any old task and creates a
     * fresh one. With the defaults, the first run comes 10000 ms after scheduling and then one
     * runs every 1000 ms.
     */
    private void scheduleCleanup()
    {
        if (cleanupTask != null)
        {
            cleanupTask.cancel();
        }
        cleanupTask = new CleanupTask(this);
        timer.scheduleAtFixedRate(cleanupTask, this.maxAgeMillis, this.cleanupPeriodMillis);
    }

    private void cancelCleanup()
    {
        if (cleanupTask != null)
        {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }

    /**
     * Wraps an arrival in a TrackedResult keyed by type and resultId and fills the id sets that
     * ResultGroup links on. Returns null for types it does not handle.
     */
    private TrackedResult createResult(ResultType type, int resultId, Object data)
    {
        TrackedResult item = null;
        Date now = new Date();

        switch (type)
        {
            case CODE_QUALITY_DATA:
            case XML_STATISTICS:
            case TRAINING_RESULTS:
            case READ_STRING:
            {
                // The code-quality, statistics and training callbacks pass id 0, so all arrivals
                // of one such type share the key (type, 0), and a newer one replaces an older
                // pending one in onResult. Read strings carry their real id, which joins them to
                // XML results with the same id.
                item = new TrackedResult(type, resultId, data, now);
                item.addResultId(resultId);
                break;
            }
            case READ_XML:
            {
                //this is an xml result, so extract id and image_id
                item = new TrackedResult(type, resultId, data, now);
                String xml = item.getSimpleResult().getData();
                // The ids of the result elements become result ids and their image_id values
                // become graphics ids, so this item links to an IMAGE whose arrival id equals one
                // of those image_id values.
                XmlResultParser.ParsedResults results = XmlResultParser.parseResult(xml);
                item.addResultIds(results.ids);
                item.addGraphicsIds(results.imageIds);
                // For each image_id, the IMAGE and IMAGE_GRAPHICS keys with that id become
                // required, so matches holds the group back until those arrive.
                addLinkedResults(item, results.imageIds);
                break;
            }
            case IMAGE:
            {
                //this is an image, so track it
                item = new TrackedResult(type, resultId, data, now);
                item.addImageId(resultId);
                break;
            }
            case IMAGE_GRAPHICS:
            {
                //these are image graphics, so track them
                item = new TrackedResult(type, resultId, data, now);

                XmlResultParser.SvgInfo info = XmlResultParser.parseSvg(item.getSimpleResult().getData());
                if (info.svgId > 0)
                    item.addGraphicsId(info.svgId);

                // The ids of the top-level g groups are recorded as referenced ids; when READ_XML
                // is in the group, matches needs each of them among the group's result ids.
                item.addReferencedImageIds(info.groupIds);
                break;
            }
            default:
            {
                //result not handled, don't factor into complex result.
                break;
            }
        }
        return item;
    }

    /**
     * Adds a required key per id only for requested types. For example, with IMAGE requested but
     * not IMAGE_GRAPHICS, image_id 5 yields only the key (IMAGE, 5).
     */
    private void addLinkedResults(TrackedResult item, HashSet<Integer> resultIds)
    {
        for (int idValue : resultIds)
        {
            if (ResultGroup.hasImage(resultTypes))
                item.addReferencedKey(new ResultKey(ResultType.IMAGE, idValue));
            if (ResultGroup.hasImageGraphics(resultTypes))
                item.addReferencedKey(new ResultKey(ResultType.IMAGE_GRAPHICS, idValue));

        }
    }

    /**
     * Rebuilds all groups from the whole queue on each call. A first pass merges each item into
     * the previous group when they link. A second pass keeps finding any linked pair, merges the
     * earlier group into the later one and starts over. Only groups that match the requested types
     * are returned. Example: READ_XML with image_id 5 followed by IMAGE 5 merges in the first
     * pass, because the image id equals the graphics id of the XML item.
     */
    private List<ResultGroup> buildGroups()
    {
        LinkedList<ResultGroup> groups = new LinkedList<ResultGroup>();
        for (TrackedResult current : pendingResults)
        {
            ResultGroup thisGroup = new ResultGroup();
            thisGroup.addResult(current);
            if (groups.size() == 0 || !thisGroup.mergeInto(groups.getLast()))
            {
                groups.addLast(thisGroup);
            }
        }

        while (groups.size() >= 2)
        {
            boolean merged = false;
            int i = 0;
            while (!merged && i < groups.size())
            {
                ResultGroup group = groups.get(i++);
                int j = i;
                while (!merged && j < groups.size())
                {
                    merged = group.mergeInto(groups.get(j++));
                    if (merged)
                    {
                        // ResultGroup does not override equals, so this removes the exact group
                        // that was merged away; its items now live in the later group.
                        groups.remove(group);
                    }
                }
            }
            if (!merged)
                break;
        }

        List<ResultGroup> ret = new ArrayList<ResultGroup>();
        for (ResultGroup group : groups)
        {
            if (group.matches(resultTypes))
                ret.add(group);
        }
        return ret;
    }

    /**
     * Runs on the thread that delivered the callback. An unrequested type is reported as dropped
     * at once with a new timestamp and is not queued. A requested type restarts the cleanup timer
     * if it has stopped and is handed to the executor.
     */
    private void dispatch(final ResultType type, final int resultId, final Object data)
    {
        if (!resultTypes.contains(type))
        {
            notifyDropped(new ResultItem(new ResultKey(type, resultId), data, new Date()));
        }
        else
        {
            synchronized (lock)
            {
                if (cleanupTask == null)
                {
                    scheduleCleanup();
                }
            }
            // If the executor rejects the task, the arrival is discarded without a dropped
            // notification.
            try
            {
                executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onResult(type, resultId, data);
                    }
                });
            }
            catch (RejectedExecutionException ex)
            {
                //the executor no longer accepts tasks
            }
        }
    }

    private void flushAll()
    {
        prune(true, Long.MAX_VALUE, 0);
    }

    private void expireOld()
    {
        // Example: at now = 100000 ms with maxAgeMillis 10000, items stamped before 90000 ms are
        // removed, and so are the oldest items while more than maxQueueSize remain.
        prune(false, new Date().getTime() - maxAgeMillis, maxQueueSize);
    }

    /**
     * Iterates over a snapshot array because removeResult changes pendingResults during the loop.
     * The size check is recomputed for each item, so with count 1024 and 1030 items queued, the
     * six oldest are removed. Listener calls wait until the lock is released.
     */
    private void prune(boolean force, long minTime, int count)
    {
        ArrayList<ResultItem> droppedResults = new ArrayList<ResultItem>();
        synchronized (lock)
        {
            for (TrackedResult item : pendingResults.toArray(new TrackedResult[pendingResults.size()]))
            {
                boolean expired = item.getSimpleResult().getTimestamp().getTime() < minTime;
                boolean needed = (pendingResults.size() > count);
                if (force || expired || needed)
                {
                    // onResult sets attempts to zero when it queues an item, so its items are
                    // reported here; an item with one or more attempts would be removed without a
                    // report.
                    if (item.getAttempts() < 1)
                    {
                        droppedResults.add(item.getSimpleResult());
                    }
                    removeResult(item);
                }
            }
        }
        for (ResultItem drop : droppedResults)
        {
            notifyDropped(drop);
        }
    }

    //***************************************
    //
    //             Listener callbacks
    //
    //***************************************
    private void notifyGroup(ResultGroup group)
    {
        if (listenerRef != null)
        {
            ResultListener listener = listenerRef.get();
            if (listener != null)
            {
                listener.onComplexResultArrived(ResultGroup.buildComplexResult(group, false));
            }
        }
    }

    private void notifyComplex(ComplexResult complex)
    {
        if (listenerRef != null)
        {
            ResultListener listener = listenerRef.get();
            if (listener != null)
            {
                listener.onComplexResultArrived(complex);
            }
        }
    }

    /**
     * Like notifyGroup and notifyComplex, this does nothing when no listener was set or the
     * listener has been collected.
     */
    private void notifyDropped(ResultItem item)
    {
        if (listenerRef != null)
        {
            ResultListener listener = listenerRef.get();
            if (listener != null)
            {
                listener.onSimpleResultDropped(item);
            }
        }
    }

    //***************************************
    //
    //             Result tracking
    //
    //***************************************
    private void enqueue(TrackedResult item)
    {
        pendingResults.addLast(item);
        pendingKeys.put(item.getSimpleResult().getKey(), true);
    }

    private void removeKeys(HashMap<ResultKey, TrackedResult> keys)
    {
        for (TrackedResult item : pendingResults.toArray(new TrackedResult[pendingResults.size()]))
        {
            if (keys.containsKey(item.getSimpleResult().getKey()))
                removeResult(item);
        }
    }

    private void removeResult(TrackedResult item)
    {
        if (item == null)
            return;

        ResultKey key = item.getSimpleResult().getKey();
        boolean wasPending = pendingKeys.remove(key);
        pendingResults.remove(item);
    }

    private TrackedResult findByKey(ResultKey key)
    {
        if (!pendingKeys.containsKey(key))
            return null;

        for (TrackedResult current : pendingResults)
        {
            if (current.getSimpleResult().getKey().equals(key))
            {
                return current;
            }
        }
        return null;
    }

    //***************************************
    //
    //             Public Methods
    //
    //***************************************
    /**
     * Sets the listener for this result collector
     * @param listener A callback to notify
     */
    public void setListener(ResultListener listener)
    {
        this.listenerRef = new WeakReference<ResultListener>(listener);
    }

    /**
     * Clears the result collector, forcing it to discard
     * stored results. Discarded results are reported to
     * the listener as dropped.
     */
    public void clear()
    {
        // Stops the timer, then removes every queued item and reports the removed items as
        // dropped; the next requested arrival restarts the timer.
        cancelCleanup();
        flushAll();
    }

    //used internally by ResultCollector
    public void onResult(ResultType type, int resultId, Object data)
    {
        // Null means createResult does not handle this type, so the arrival is ignored without any
        // notification.
        TrackedResult item = createResult(type, resultId, data);
        if (item == null)
            return;
        // With one requested type there is nothing to pair, so each arrival is delivered at once
        // as a one-item complex result and is not queued. For example, with {IMAGE}, every image
        // arrives alone.
        if (resultTypes.size() == 1)
        {
            ComplexResult complex = new ComplexResult();
            complex.getResults().add(item.getSimpleResult());
            notifyComplex(complex);
        }
        //if there's more than one result type, then stick it in the queue.
        else
        {
            List<ResultItem> dropped = new ArrayList<ResultItem>();
            List<ResultGroup> groups = new ArrayList<ResultGroup>();
            synchronized (lock)
            {
                // If an item with the same key is already queued, such as an earlier code-quality
                // result with id 0, it is replaced and reported as dropped.
                TrackedResult existing = findByKey(item.getSimpleResult().getKey());
                if (existing != null)
                {
                    if (existing.getAttempts() < 1)
                        dropped.add(existing.getSimpleResult());
                    removeResult(existing);
                }

                item.setAttempts(0);
                enqueue(item);
                // The timer may have stopped after this result was dispatched.
                if (cleanupTask == null)
                {
                    scheduleCleanup();
                }
                groups = buildGroups();

                //remove tracked items from any complete groups
                for (ResultGroup group : groups)
                {
                    // Complete groups are taken out of the queue before the lock is released, so
                    // another arrival that regroups later cannot deliver the same items again.
                    removeKeys(group.getResultsByKey());
                }
            }
            //notifications outside lock.
            for (ResultItem drop : dropped)
            {
                notifyDropped(drop);
            }

            for (ResultGroup complete : groups)
            {
                notifyGroup(complete);
            }
        }
    }

    @Override
    public void onCodeQualityDataArrived(DataManSystem dms, String result)
    {
        // These three callbacks carry no result id, so 0 is used for each.
        dispatch(ResultType.CODE_QUALITY_DATA, 0, result);
    }

    @Override
    public void onTrainingResultArrived(DataManSystem dms, String result)
    {
        dispatch(ResultType.TRAINING_RESULTS, 0, result);
    }

    @Override
    public void onXmlStatisticsArrived(DataManSystem dms, String result)
    {
        dispatch(ResultType.XML_STATISTICS, 0, result);
    }

    @Override
    public void onXmlResultArrived(DataManSystem dms, int resultId, String result)
    {
        dispatch(ResultType.READ_XML, resultId, result);
    }

    @Override
    public void onReadStringArrived(DataManSystem dms, int resultId, String result)
    {
        dispatch(ResultType.READ_STRING, resultId, result);
    }

    @Override
    public void onImageGraphicsArrived(DataManSystem dms, int resultId, String result)
    {
        dispatch(ResultType.IMAGE_GRAPHICS, resultId, result);
    }

    @Override
    public void onImageDataArrived(DataManSystem dms, int resultId, byte[] image)
    {
        dispatch(ResultType.IMAGE, resultId, image);
    }

}
