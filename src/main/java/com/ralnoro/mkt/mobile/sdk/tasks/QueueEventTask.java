package com.ralnoro.mkt.mobile.sdk.tasks;

import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.SASCollectorEvent;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.offline.OfflineEventManager;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 *  Task which queues events to the offline event repository.
 * </p>
 * 
 */
public class QueueEventTask extends BaseSASCollectorTask {

	private final String TAG = "QueueEventTask";	
	
	private static final long TIMEOUT = 10000;
	private static final long SLEEP = 500;
	private List<SASCollectorEvent> events;
	private MobileEvent.SessionIndicator sessionIndicator = MobileEvent.SessionIndicator.NONE;
	private Date date = null;
	
	
	/**
	 * Constructor which requires all the fields to use when populating the MobileEvent objects that will
	 * be used for this transaction.
	 * 
	 * @param events SASCollectorEvents from which MobileEvents will be created.
	 * @param sessionIndicator Enum defining whether to start a session before queueing, and how to end a session after processing.
	 */
	public QueueEventTask(List<SASCollectorEvent> events, MobileEvent.SessionIndicator sessionIndicator ) {
		// Captured once at construction, so every event in this task carries the time the task was
		// created, not the time it ran.
		date = new Date();
		this.events = events;
		this.sessionIndicator = sessionIndicator;
	}

    
	/**
	 * Accessor to get the SASCollectorEvents list used to create the MobileEvents.
	 * @return the events to queue
	 */
	public List<SASCollectorEvent> getEvents() {
		// Returns the same list that was passed to the constructor.
		return events;
	}
	
	
	public MobileEvent.SessionIndicator getSessionIndicator() {
		return this.sessionIndicator;
	}

	protected MobileEvent createEvent(SASCollectorEvent event) {
		MobileEvent eventObj = new MobileEvent();

        // set basic fields
		eventObj.setEventType(event.getEventKey());

		// add any event specific attributes
		Map<String, String> attrMap = event.getAttributes();
		// Missing attributes become an empty map so that cart entries always have somewhere to go.
		if ( null == attrMap ) {
			attrMap = new HashMap<String, String>();
		}
		
		// if a cart list is found, encode that and add it to the attributes list
		List<Map<String,String>> cartList = event.getCartItems();
		// getCartItems must not return null; an empty list adds no cart keys. For example, items
		// {sku=1, qty=2} and {sku=7} give totalCartItems="2", cartitem.1="sku=1&qty=2" (pair order
		// follows map iteration) and cartitem.2="sku=7". Keys and values are not escaped.
		if ( cartList.size() > 0 ) {
			attrMap.put("totalCartItems", "" + cartList.size());
			int index = 1;
			for ( Map<String,String> cartItem : cartList ) {
				StringBuilder sb = new StringBuilder();
				String sep = "";
				for ( String key : cartItem.keySet() )
				{
					String val = cartItem.get(key);
					sb.append(sep);
					sb.append(key);
					sb.append("=");
					sb.append(val);
					sep = "&";
				}
				
				attrMap.put("cartitem." + index, sb.toString());
				index++;
			}
		}		
		
		eventObj.setEventAttributes(attrMap);

		// set the session indicator
		eventObj.setSessionIndicator(sessionIndicator);

		// Every event in this task gets the same timestamp.
		eventObj.setEventDateTime(date);
		eventObj.setDeviceId(SASCollector.getInstance().getDeviceID());
		eventObj.setAppId(SASCollector.getInstance().getApplicationID());

		return eventObj;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		try {
			// queue these as event objects
			ArrayList<MobileEvent> eventList = new ArrayList<MobileEvent>();
			// If converting any event throws, push is skipped, so none of this task's events are
			// queued.
			for ( SASCollectorEvent event : events ) {
			    eventList.add(createEvent(event));
	            SLog.d(TAG, "Queuing event: %s", event.getEventKey());
			}
			
			// All events from this task are pushed in a single call.
			OfflineEventManager.getInstance().push(eventList);
		} catch (Exception e) {
		    SLog.e(TAG, "Error queuing event: %s", e.getMessage());
		    SLog.fullException(TAG, "QueueEventTask", e);
		}
	}
}
