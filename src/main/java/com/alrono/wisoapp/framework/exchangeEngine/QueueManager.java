/*
 * Keeps an ordered queue of outgoing server events, from which one event at a time is borrowed for
 * processing. borrowFirst marks the head as current. The caller then calls completeFirst, which
 * removes it, or returnFirst, which leaves it at the head for another try. The lookup and update
 * methods scan the whole list for EmergencyToEvent entries by group_id, including the borrowed
 * one. Every method is synchronized on the instance.
 */
package com.alrono.wisoapp.framework.exchangeEngine;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyToEvent;

import java.util.Iterator;
import java.util.LinkedList;

public class QueueManager<T extends ToServerEvent>{
    /**
     * Event handed out by borrowFirst, or null when none is out; at most one is out at a time.
     */
    private T mCurEvent;
    private LinkedList<T> mList = new LinkedList<T>();

    public synchronized void add(T event) {
        mList.addLast(event);
    }

    public synchronized void addFirst(T event) {
        mList.addFirst(event);
    }

    public synchronized T borrowFirst() {
        // A second borrow before completeFirst or returnFirst throws; on an empty list getFirst
        // throws NoSuchElementException.
        if (mCurEvent != null) {
            throw new IllegalStateException("Existing running command: " + mCurEvent);
        }
        mCurEvent = mList.getFirst();
        return mCurEvent;
    }

    public synchronized void completeFirst(T event) {
        returnFirst(event);
        // removeFirst drops whatever is at the head, so the borrowed event must still be first; an
        // addFirst made while it is out would change that.
        mList.removeFirst();
    }

    public synchronized EmergencyToEvent containsEventsFor(String group_id, String eventType) {
        EmergencyToEvent result = null;
        if(mList != null) {
            for (ToServerEvent event : mList) {
                // Matching is by simple class name, so only classes named exactly EmergencyToEvent
                // are considered.
                if(event.getClass().getSimpleName().equals(EmergencyToEvent.class.getSimpleName())) {
                    if(((EmergencyToEvent)event).group_id.equals(group_id)) {
                        // An empty eventType matches any event of the group; otherwise the event
                        // must be delayed and have the same eventType. The first match is
                        // returned, or null if there is none.
                        if((((EmergencyToEvent)event).delayed == true && ((EmergencyToEvent)event).eventType.equals(eventType))
                                || eventType.equals("")) {
                            result = (EmergencyToEvent) event;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    public synchronized LinkedList<T> getAllEvent() {
        // Returns the live list, not a copy; the lock covers only handing out the reference.
        return mList;
    }

    public synchronized EmergencyToEvent getEventForGroupId(String group_id, String eventType) {
        EmergencyToEvent result = null;
        if(mList != null) {
            for (ToServerEvent event : mList) {
                if(event.getClass().getSimpleName().equals(EmergencyToEvent.class.getSimpleName())) {
                    if(((EmergencyToEvent)event).group_id.equals(group_id)) {
                        // Example: with list [g1 start, g1 stop], ("g1", "") returns the stop
                        // event, while any non-empty type such as "stop" returns the start event,
                        // because a non-empty eventType is never compared.
                        if(eventType.equals("") && "start".equals(((EmergencyToEvent)event).eventType)) {
                            // without an event type, skip "start" events
                        } else {
                            result = (EmergencyToEvent) event;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    public synchronized boolean isEmpty() {
        // The borrowed event does not count: [A] with A borrowed is empty, but [A, B] with A
        // borrowed is not.
        return mList.isEmpty() || (mCurEvent != null && mList.size() == 1);
    }

    public synchronized boolean isProccessable() {
        // With nothing borrowed, isEmpty reduces to an empty list, so this is true exactly when
        // the list has events and none is out.
        return !isEmpty() && mCurEvent == null;
    }

    public synchronized void markForResend() {
        if(mList != null) {
            for (ToServerEvent event : mList) {
                if(event.getClass().getSimpleName().equals(EmergencyToEvent.class.getSimpleName())) {
                    ((EmergencyToEvent)event).delayed = true;
                    // Only the first non-null of smsEvent, emailEvent and lineEvent gets type
                    // "record"; delayed is set either way.
                    if(((EmergencyToEvent)event).smsEvent != null) {
                        ((EmergencyToEvent)event).smsEvent.type = "record";
                    } else if(((EmergencyToEvent)event).emailEvent != null) {
                        ((EmergencyToEvent)event).emailEvent.type = "record";
                    } else if(((EmergencyToEvent)event).lineEvent != null) {
                        ((EmergencyToEvent)event).lineEvent.type = "record";
                    }
                }
            }
        }
    }

    public synchronized void removeAllEventsExceptEmergencyEvent() {
        for(Iterator<T> iter = mList.iterator(); iter.hasNext();) {
            T event = iter.next();
            // Keeps only events whose getFromClass has the simple name EmergencyFromEvent;
            // mCurEvent is not cleared here, even if its event is removed.
            if(!event.getFromClass().getSimpleName().equals(EmergencyFromEvent.class.getSimpleName())) {
                iter.remove();
            }
        }
    }

    public synchronized void returnFirst(T event) {
        // Requires the exact instance from borrowFirst, compared by identity; the event stays in
        // the list.
        if (mCurEvent == null || mCurEvent != event) {
            throw new IllegalStateException();
        }
        mCurEvent = null;
    }

    public synchronized void updateEmergencyId(long emergencyId, String group_id) {
        if(mList != null) {
            for (ToServerEvent event : mList) {
                if(event.getClass().getSimpleName().equals(EmergencyToEvent.class.getSimpleName())) {
                    // Every EmergencyToEvent in the group gets the id, not just the first.
                    if(((EmergencyToEvent)event).group_id.equals(group_id)) {
                        ((EmergencyToEvent)event).emergency_id = emergencyId;
                    }
                }
            }
        }
    }
}
