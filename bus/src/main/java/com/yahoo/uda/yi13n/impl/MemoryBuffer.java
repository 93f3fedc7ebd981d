/*
 * Holds tracking events in memory and hands them in batches to the network serializer. addEvent
 * appends an event and may call flushToDisk, which swaps in an empty buffer and passes the full
 * one to serializeAsync. The serializer's completion is queued back on this actor, where the
 * caller's callback runs and the batch is cleaned up on status 0. Early flushes at three events
 * are allowed while mFlushCounter is at most 5, and resetFlushCounter opens that window again.
 */
package com.yahoo.uda.yi13n.impl;

import android.content.Context;

import com.yahoo.actorkit.Actor;
import com.yahoo.actorkit.EmbraceBridge;
import com.yahoo.uda.yi13n.internal.Callback;
import com.yahoo.uda.yi13n.internal.Event;
import com.yahoo.uda.yi13n.internal.I13NEventBuffer;

import java.util.Properties;

public class MemoryBuffer extends Actor{
    //Fields

    public static final String TAG = "MemoryBuffer";
    /**
     * Used when the configured in-memory maximum is missing, unparsable or not positive.
     */
    protected static final int DEFAULT_MAX_EVENT_COUNT = 100;

    protected I13NEventBuffer mEventBuffer;

    protected int mMaxBufferCount;
    /**
     * Counts early small flushes. addEvent allows them while it is 0 through 5, so six flushes at
     * three events happen before only the full-size limit applies, until resetFlushCounter sets it
     * back to 0.
     */
    protected int mFlushCounter = 0;
    private final int INITIAL_MAX_EVENT_COUNT = 3;
    protected NetworkSerializer mNetworkSerializer;

    //Constructor

    public MemoryBuffer(final EmbraceBridge embraceBridge, final NetworkSerializer networkSerializer
                        , final Properties config, final Context context){
        super("NetworkSerializer", embraceBridge);

        // Example: a YI13NConfigOptionInMemoryMaxEvents of 50 sets the limit to 50; "abc" logs a
        // parse error and -1 parses fine, but both leave a non-positive value that becomes 100.
        runAsync(new Runnable() {
            @Override
            public void run() {
                mNetworkSerializer = networkSerializer;
                I13NEventBuffer.setContext(context);
                mEventBuffer = new I13NEventBuffer();
                try {
                    if(config.containsKey("YI13NConfigOptionInMemoryMaxEvents")) {
                        mMaxBufferCount = Integer.parseInt(config.get("YI13NConfigOptionInMemoryMaxEvents").toString());
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Max in-memory event count value not passed in correctly");
                }
                if(mMaxBufferCount <= 0) {
                    mMaxBufferCount = DEFAULT_MAX_EVENT_COUNT;
                }
            }
        });
    }

    protected void addEvent(final Event event){
        final MemoryBuffer finalThis = this;
        runAsync(new Runnable() {
            @Override
            public void run() {
                // A null event adds nothing but still runs the flush checks, so it can push out a
                // buffer that is already at a threshold.
                if(event != null){
                    mEventBuffer.addEvent(event);
                    Logger.d(TAG, "Event has been added to the event buffer");
                }

                if(mFlushCounter <= 5 && mEventBuffer.length() >= INITIAL_MAX_EVENT_COUNT){
                    finalThis.flushToDisk(null);
                    mFlushCounter++;
                }

                if(mEventBuffer.length() >= mMaxBufferCount){
                    finalThis.flushToDisk(null);
                }
            }
        });
    }

    protected void flushToDisk(final Callback.FlushCallback callback){
        Logger.d(TAG, "FlushToDisk has been triggered");
        final MemoryBuffer finalThis = this;
        runAsync(new Runnable() {
            @Override
            public void run() {
                // An empty buffer is not serialized, so a flush that finds nothing does nothing,
                // as when both checks in addEvent fire for one event.
                if(mEventBuffer.length() > 0){
                    // The buffer is swapped out before serializing so that new events land in a
                    // fresh buffer while the batch is in flight.
                    final I13NEventBuffer flushArray = mEventBuffer;
                    mEventBuffer = new I13NEventBuffer();

                    mNetworkSerializer.serializeAsync(flushArray, new Callback.FlushCallback() {
                        @Override
                        public void onCompleted(final int status) {

                            finalThis.runAsync(new Runnable() {
                                @Override
                                public void run() {

                                    if (callback != null) {
                                        callback.onCompleted(status);
                                    }
                                    // Only status 0 cleans up the flushed batch; on any other
                                    // status it is left as is.
                                    if (status == 0) {
                                        flushArray.cleanup();
                                    }
                                }
                            });

                        }
                    });
                }
            }
        });
    }

    protected void resetFlushCounter(){
        runAsync(new Runnable() {
            @Override
            public void run() {
                mFlushCounter = 0;
            }
        });
    }


}
