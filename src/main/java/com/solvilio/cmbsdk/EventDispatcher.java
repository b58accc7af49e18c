/*
 * Holds at most one callback for each connection, transfer, data and health event of a
 * DataManSystem, and delivers events to them on the thread of the Handler given at construction. A
 * caller on any thread calls a dispatch method, which posts a Runnable only when the matching
 * listener is set. The Runnable reads the listener field again when it runs and does nothing if
 * the field is null by then. Setters may run at any time: passing null turns an event off, and a
 * replacement listener receives tasks that were posted before the swap but run after it.
 */
package com.solvilio.cmbsdk;

import android.os.Handler;

import com.solvilio.cmbsdk.enums.TransferDirection;

import reader.codec.ResponseDecoder;

class EventDispatcher
{
    /**
     * Every listener call goes through this Handler, so callbacks run later, in posting order, on
     * its Looper thread rather than inside the dispatch call.
     */
    private final Handler handler;

    /**
     * Each listener field is read twice per event: once in the dispatch method to decide whether
     * to post, and once inside the posted task to decide whether to call.
     */
    private DataManSystem.OnConnectedListener connectedListener;
    private DataManSystem.OnConnectionErrorListener connectionErrorListener;
    private DataManSystem.OnDisconnectedListener disconnectedListener;
    private DataManSystem.OnBinaryDataTransferProgressListener binaryDataTransferProgressListener;

    private DataManSystem.OnOffProtocolByteReceivedListener offProtocolByteReceivedListener;
    private DataManSystem.OnReadStringArrivedListener readStringArrivedListener;
    private DataManSystem.OnXmlResultArrivedListener xmlResultArrivedListener;
    private DataManSystem.OnXmlStatisticsArrivedListener xmlStatisticsArrivedListener;
    private DataManSystem.OnImageArrivedListener imageArrivedListener;
    private DataManSystem.OnImageDataArrivedListener imageDataArrivedListener;
    private DataManSystem.OnImageGraphicsArrivedListener imageGraphicsArrivedListener;
    private DataManSystem.OnTrainingResultArrivedListener trainingResultArrivedListener;
    private DataManSystem.OnCodeQualityDataArrivedListener codeQualityDataArrivedListener;
    private DataManSystem.OnStatusEventArrivedListener statusEventArrivedListener;

    private DataManSystem.OnSystemWentOnlineListener systemWentOnlineListener;
    private DataManSystem.OnSystemWentOfflineListener systemWentOfflineListener;

    private DataManSystem.OnHeartbeatResponseMissedListener heartbeatResponseMissedListener;

    EventDispatcher(Handler handler)
    {
        this.handler = handler;
    }

    /**
     * Replaces any earlier listener, and null makes dispatchConnected post nothing. Each of the
     * other setters follows the same rule for its own event.
     */
    void setConnectedListener(DataManSystem.OnConnectedListener listener)
    {
        connectedListener = listener;
    }
    void setConnectionErrorListener(DataManSystem.OnConnectionErrorListener listener)
    {
        connectionErrorListener = listener;
    }
    void setDisconnectedListener(DataManSystem.OnDisconnectedListener listener)
    {
        disconnectedListener = listener;
    }
    void setBinaryDataTransferProgressListener(DataManSystem.OnBinaryDataTransferProgressListener listener)
    {
        binaryDataTransferProgressListener = listener;
    }

    void setOffProtocolByteReceivedListener(DataManSystem.OnOffProtocolByteReceivedListener listener)
    {
        offProtocolByteReceivedListener = listener;
    }
    void setReadStringArrivedListener(DataManSystem.OnReadStringArrivedListener listener)
    {
        readStringArrivedListener = listener;
    }
    void setXmlResultArrivedListener(DataManSystem.OnXmlResultArrivedListener listener)
    {
        xmlResultArrivedListener = listener;
    }
    void setXmlStatisticsArrivedListener(DataManSystem.OnXmlStatisticsArrivedListener listener)
    {
        xmlStatisticsArrivedListener = listener;
    }
    void setImageArrivedListener(DataManSystem.OnImageArrivedListener listener)
    {
        imageArrivedListener = listener;
    }
    void setImageDataArrivedListener(DataManSystem.OnImageDataArrivedListener listener)
    {
        imageDataArrivedListener = listener;
    }
    void setImageGraphicsArrivedListener(DataManSystem.OnImageGraphicsArrivedListener listener)
    {
        imageGraphicsArrivedListener = listener;
    }
    void setTrainingResultArrivedListener(DataManSystem.OnTrainingResultArrivedListener listener)
    {
        trainingResultArrivedListener = listener;
    }
    void setCodeQualityDataArrivedListener(DataManSystem.OnCodeQualityDataArrivedListener listener)
    {
        codeQualityDataArrivedListener = listener;
    }
    void setStatusEventArrivedListener(DataManSystem.OnStatusEventArrivedListener listener)
    {
        statusEventArrivedListener = listener;
    }
    void setSystemWentOnlineListener(DataManSystem.OnSystemWentOnlineListener listener)
    {
        systemWentOnlineListener = listener;
    }
    void setSystemWentOfflineListener(DataManSystem.OnSystemWentOfflineListener listener)
    {
        systemWentOfflineListener = listener;
    }
    void setHeartbeatResponseMissedListener(DataManSystem.OnHeartbeatResponseMissedListener listener)
    {
        heartbeatResponseMissedListener = listener;
    }


    /**
     * Example: if a listener is set when this method runs but is set to null before the Handler
     * runs the task, the task reads null and skips the call. A cleared listener is never called by
     * a task that runs after the clearing.
     */
    void dispatchConnected(final DataManSystem dataManSystem)
    {
        if (connectedListener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Copying the field into a local keeps the null check and the call on the same
                    // object, even if a setter runs between them on another thread.
                    DataManSystem.OnConnectedListener listener = connectedListener;
                    if (listener != null)
                        listener.onConnected(dataManSystem);
                }
            });
        }
    }
    /**
     * The exception is passed to the listener unchanged, on the Handler thread, after this method
     * has returned. Nothing here rethrows or logs it.
     */
    void dispatchConnectionError(final DataManSystem dataManSystem, final Exception exception)
    {
        if (connectionErrorListener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DataManSystem.OnConnectionErrorListener listener = connectionErrorListener;
                    if (listener != null)
                        listener.onConnectionError(dataManSystem, exception);
                }
            });
        }
    }
    void dispatchDisconnected(final DataManSystem dataManSystem)
    {
        if (disconnectedListener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DataManSystem.OnDisconnectedListener listener = disconnectedListener;
                    if (listener != null)
                        listener.onDisconnected(dataManSystem);
                }
            });
        }
    }
    /**
     * The sizes are captured as values at call time, so each task reports progress as it was then.
     * Two calls at 100 and then 200 bytes of 400 give two callbacks in that order.
     */
    void dispatchBinaryDataTransferProgress(final DataManSystem dataManSystem, final TransferDirection direction, final int totalDataSize,  final int bytesTransferred)
    {
        if (binaryDataTransferProgressListener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DataManSystem.OnBinaryDataTransferProgressListener listener = binaryDataTransferProgressListener;
                    if (listener != null)
                        listener.onBinaryDataTransferProgress(dataManSystem, direction, totalDataSize, bytesTransferred);
                }
            });
        }
    }

    /**
     * Each byte gets its own posted task, so n off-protocol bytes produce n callbacks in the order
     * the calls were made.
     */
    void dispatchOffProtocolByteReceived(final DataManSystem dataManSystem, final byte offProtocolByte)
    {
        if (offProtocolByteReceivedListener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DataManSystem.OnOffProtocolByteReceivedListener listener = offProtocolByteReceivedListener;
                    if (listener != null)
                        listener.onOffProtocolByteReceived(dataManSystem, offProtocolByte);
                }
            });
        }
    }
    /**
     * resultId is passed on unchanged. The XML, image and image-graphics dispatchers take the same
     * kind of id alongside their data.
     */
    void dispatchReadStringArrived(final DataManSystem dataManSystem, final int resultId, final String readString)
    {
        if (readStringArrivedListener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DataManSystem.OnReadStringArrivedListener listener = readStringArrivedListener;
                    if (listener != null)
                        listener.onReadStringArrived(dataManSystem, resultId, readString);
                }
            });
        }
    }
    /**
     * The XML text is handed on as received; nothing here parses or checks it.
     */
    void dispatchXmlResultArrived(final DataManSystem dataManSystem, final int resultId, final String xmlResult)
    {
        if (xmlResultArrivedListener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DataManSystem.OnXmlResultArrivedListener listener = xmlResultArrivedListener;
                    if (listener != null)
                        listener.onXmlResultArrived(dataManSystem, resultId, xmlResult);
                }
            });
        }
    }
    /**
     * Unlike the result dispatchers, this one carries no result id, only the statistics text.
     */
    void dispatchXmlStatisticsArrived(final DataManSystem dataManSystem, final String xmlStatistics)
    {
        if (xmlStatisticsArrivedListener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DataManSystem.OnXmlStatisticsArrivedListener listener = xmlStatisticsArrivedListener;
                    if (listener != null)
                        listener.onXmlStatisticsArrived(dataManSystem, xmlStatistics);
                }
            });
        }
    }
    /**
     * Posts when either image listener is set, and each one is checked on its own inside the task.
     * With only the data listener set, no bitmap is decoded.
     */
    void dispatchImageArrived(final DataManSystem dataManSystem, final int resultId, final DmccResponse response)
    {
        if (imageArrivedListener != null || imageDataArrivedListener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DataManSystem.OnImageDataArrivedListener dataListener = imageDataArrivedListener;
                    DataManSystem.OnImageArrivedListener imageListener = imageArrivedListener;

                    // Raw bytes are delivered first, then the decoded bitmap, and both come from
                    // the same response object. ResponseDecoder.toBitmap runs on the Handler
                    // thread, so a slow decode delays every task queued behind it.
                    if (dataListener != null)
                        dataListener.onImageDataArrived(dataManSystem, resultId, response.getBinaryData());
                    if (imageListener != null)
                        imageListener.onImageArrived(dataManSystem, resultId, ResponseDecoder.toBitmap(response));
                }
            });
        }
    }
    /**
     * The graphics text is delivered with its result id, separately from the image itself, and
     * only reaches the graphics listener.
     */
    void dispatchImageGraphicsArrived(final DataManSystem dataManSystem, final int resultId, final String imageGraphics)
    {
        if (imageGraphicsArrivedListener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DataManSystem.OnImageGraphicsArrivedListener listener = imageGraphicsArrivedListener;
                    if (listener != null)
                        listener.onImageGraphicsArrived(dataManSystem, resultId, imageGraphics);
                }
            });
        }
    }
    /**
     * Carries only the training result text, with no result id.
     */
    void dispatchTrainingResultArrived(final DataManSystem dataManSystem, final String trainingResult)
    {
        if (trainingResultArrivedListener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DataManSystem.OnTrainingResultArrivedListener listener = trainingResultArrivedListener;
                    if (listener != null)
                        listener.onTrainingResultArrived(dataManSystem, trainingResult);
                }
            });
        }
    }
    /**
     * The code-quality text is handed on unparsed, in the same single-listener pattern as the
     * other data events.
     */
    void dispatchCodeQualityDataArrived(final DataManSystem dataManSystem, final String codeQualityData)
    {
        if (codeQualityDataArrivedListener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DataManSystem.OnCodeQualityDataArrivedListener listener = codeQualityDataArrivedListener;
                    if (listener != null)
                        listener.onCodeQualityDataArrived(dataManSystem, codeQualityData);
                }
            });
        }
    }
    /**
     * statusEventData is handed on unparsed; this method posts one task per call.
     */
    void dispatchStatusEventArrived(final DataManSystem dataManSystem, final String statusEventData)
    {
        if (statusEventArrivedListener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DataManSystem.OnStatusEventArrivedListener listener = statusEventArrivedListener;
                    if (listener != null)
                        listener.onStatusEventArrived(dataManSystem, statusEventData);
                }
            });
        }
    }

    /**
     * Online and offline each have their own listener. Nothing here tracks the current status, so
     * repeated calls give repeated callbacks even without a change.
     */
    void dispatchSystemWentOnline(final DataManSystem dataManSystem)
    {
        if (systemWentOnlineListener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DataManSystem.OnSystemWentOnlineListener listener = systemWentOnlineListener;
                    if (listener != null)
                        listener.onSystemWentOnline(dataManSystem);
                }
            });
        }
    }

    void dispatchSystemWentOffline(final DataManSystem dataManSystem)
    {
        if (systemWentOfflineListener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DataManSystem.OnSystemWentOfflineListener listener = systemWentOfflineListener;
                    if (listener != null)
                        listener.onSystemWentOffline(dataManSystem);
                }
            });
        }
    }

    /**
     * Fires one callback per call and keeps no count of missed heartbeats.
     */
    void dispatchHeartbeatResponseMissed(final DataManSystem dataManSystem)
    {
        if (heartbeatResponseMissedListener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DataManSystem.OnHeartbeatResponseMissedListener listener = heartbeatResponseMissedListener;
                    if (listener != null)
                        listener.onHeartbeatResponseMissed(dataManSystem);
                }
            });
        }
    }
}
