package com.midator.core;

import android.util.Log;

import com.midator.MidaTor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Singleton bridge between Java subscribers and the native event core. Native code is told the
 * union of event codes that subscribers want, and it calls back into handleEvent.
 */
public class EVPublisherSubscriber {

    private static final String     TAG             = EVPublisherSubscriber.class.getSimpleName();
    private static boolean nativeLoad = EVNatives.require();
    private static EVPublisherSubscriber _instance;


    // ---------------------------------- interface EVSubscriber
    public interface EVSubscriber {

        public void handleEvent(int dispatchEvent, Map<String, String> eventParams);
        public List<Integer> getSubscriptions();
    }


    // ---------------------------------- class EVPublisherSubscriber
    public static synchronized EVPublisherSubscriber getInstance() {
        if(_instance == null) {
            _instance = new EVPublisherSubscriber();
        }

        return _instance;
    }


    private ConcurrentLinkedQueue<EVSubscriber> _subscribers = new ConcurrentLinkedQueue<EVSubscriber>();


    /**
     * Adding the same subscriber twice does nothing. Each real change pushes the full set of
     * subscribed codes to native code again.
     */
    public void addSubscriber(EVSubscriber subscriber) {
        if(!_subscribers.contains(subscriber)) {
            _subscribers.add(subscriber);
            _updateSubscriptions(_getAllSubscriptions());
        }
    }

    /**
     * Once the last subscriber is removed, the singleton is dropped, so the next getInstance
     * builds a fresh instance and initializes the native side again. The native uninitialize only
     * runs when the old instance is finalized while no newer instance has taken its place.
     */
    public void removeSubscriber(EVSubscriber subscriber) {
        if(_subscribers.contains(subscriber)) {
            Log.d(TAG, "Removing subscriber: name=" + subscriber.getClass().getSimpleName());
            _subscribers.remove(subscriber);
            _updateSubscriptions(_getAllSubscriptions());
            if(_subscribers.size() == 0) {
                _instance = null;
            }
        }
        else {
            Log.d(TAG, "Cannot remove subscriber: name=" + subscriber.getClass().getSimpleName() + ", because it has not been added.");
        }
    }


    public void publishEvent(int dispatchEvent) {
        publishEvent(dispatchEvent, new HashMap<String, String>());
    }


    /**
     * eventParams must not be null; mapToArray reads its size straight away.
     */
    public void publishEvent(int dispatchEvent, Map<String, String> eventParams) {

        // Convert the Map into a String[][], which native code can understand
        final String[][] eventParamsTemp = mapToArray(eventParams);

        // Send the event to the c++ Core via jni
        Log.d(TAG, "Sending event 0x" + Integer.toHexString(dispatchEvent).toLowerCase() + " to Core");
        _publishEvent(dispatchEvent, eventParamsTemp);
    }


    // ---------------------------------- Native methods
    private native static int _initializePublisherSubscriber();
    private native static int _uninitializePublisherSubscriber();
    private native static void _updateSubscriptions(int[] subscriptions);
    private native static void _publishEvent(int dispatchEvent, String[][] eventParams);


    // ---------------------------------- Private methods
    private EVPublisherSubscriber() {
        _initializePublisherSubscriber();
    }

    /**
     * Native teardown is tied to garbage collection, so its timing is not under program control.
     */
    @Override
    protected void finalize() {
        synchronized (EVPublisherSubscriber.class) {
            if (_instance == null) {
                _uninitializePublisherSubscriber();
            }
        }
    }

    /**
     * getSubscriptions is read as it is at this moment. A subscriber that later changes its list
     * must be removed and added again before native code sees the change. Null lists are skipped,
     * and duplicate codes are sent only once.
     */
    private static int[] _getAllSubscriptions() {

        // Retrieve all of the subscriptionCodes from subscribers, (without dups)
        ArrayList<Integer> allSubscriptions = new ArrayList<Integer>();
        for(EVSubscriber subscriber : EVPublisherSubscriber.getInstance()._subscribers) {
            final List<Integer> subscriptions = subscriber.getSubscriptions();
            if(subscriptions == null)
                continue;

            for(Integer eventCode : subscriptions) {
                if(!allSubscriptions.contains(eventCode)) {
                    allSubscriptions.add(eventCode);
                }
            }
        }

        int[] ret = new int[allSubscriptions.size()];
        Iterator<Integer> iterator = allSubscriptions.iterator();
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = iterator.next().intValue();
        }

        return ret;
    }

    // Entry point for events coming from native code; dispatches them on the UI thread.
    private static void handleEvent(final int dispatchEvent, final String[][] eventParams) {

        MidaTor.currentMidaTor.runCodeOnUIThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // eventParams[][0] corresponds to key
                    // eventParams[][1] corresponds to value
                    if(EVPublisherSubscriber.getInstance()._subscribers == null || EVPublisherSubscriber.getInstance()._subscribers.size() == 0) {
                        Log.w(TAG, "Subscribers list is empty. Exit handle event: code=" + Integer.toHexString(dispatchEvent).toUpperCase());
                        return;
                    }

                    Map<String, String> eventParamsTemp = EVPublisherSubscriber.arrayToMap(eventParams);

                    ArrayList<EVSubscriber> subscribers = new ArrayList<EVSubscriber>(EVPublisherSubscriber.getInstance()._subscribers);
                    for(EVSubscriber subscriber : subscribers) {
                        final List<Integer> subscriptions = subscriber.getSubscriptions();
                        // Each subscriber's current list is checked again here, so native code can
                        // send codes that only some subscribers want.
                        if(subscriptions != null && subscriptions.contains(dispatchEvent)) {
                            subscriber.handleEvent(dispatchEvent, eventParamsTemp);
                        }
                    }
                }
                catch (Throwable ex) {
                    // Catch any errors to prevent them from propagating any higher
                    // than the publisher subscriber.
                    Log.e(TAG, "Failed to handle event: code=" + Integer.toHexString(dispatchEvent).toUpperCase(), ex);
                }
            }
        });
    }

    private static String[][] mapToArray(Map<String, String> map) {
        int                         i       = 0;
        // Each row is {key, value}; the map must not change while it is being copied, or the row
        // count and the entries can disagree.
        final String[][]            results = new String[map.size()][2];
        final Iterator<String> iterator = map.keySet().iterator();
        while(iterator.hasNext()) {
            final String key   = iterator.next();
            final String value = map.get(key);

            results[i][0] = key;
            results[i][1] = value;

            i++;
        }
        return results;
    }

    /**
     * A repeated key keeps the last value. Each row needs at least two elements.
     */
    private static Map<String, String> arrayToMap(String[][] data) {
        // Note the uses of TreeMap and not HashMap, because the TreeMap
        // sorts on keys
        Map<String, String> map = new TreeMap<String, String>();
        for(String[] anArray : data) {
            map.put(anArray[0], anArray[1]);
        }
        return map;
    }
}
