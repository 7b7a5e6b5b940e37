package com.ralnoro.mkt.mobile.sdk.tasks;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * <p>
 *  {@code SASCollectorExecutor} is a single-threaded executor for SDK tasks.
 *  Tasks that require a session can be deferred until the session is established.
 * </p>
 * 
 */
public class SASCollectorExecutor extends ScheduledThreadPoolExecutor implements RejectedExecutionHandler {
	
	private final String TAG = "SASCollectorExecutor";	
	
	private Queue<Runnable> deferred = new ConcurrentLinkedQueue<Runnable>();  
	
	public SASCollectorExecutor() {
		// A single worker thread means tasks run one at a time.
		super(1);
		// The executor is its own rejection handler, so rejected tasks are logged and dropped
		// rather than thrown.
		setRejectedExecutionHandler(this);
	}
	

	/**
	 * A method which will execute a {@link Runnable} task.  If the Runnable defines itself
	 * as needing an established session in order to run (by passing {@code true} to {@code requiresSession}),
	 * the runnable will be deferred until the current session comes back from the server.
	 * 
	 * @param r the task to run
	 * @param requiresSession whether the task needs an established session
	 */
    public void execute(Runnable r, boolean requiresSession)
    {
        // The session is checked at submission time; a task deferred here is not checked again
        // until another task finishes.
        if ( requiresSession ) {
            if ( InternalSingleton.get().getSessionData().getCurrentSessionId() == null ) {
            	
                // defer this task until the session is active
                SLog.w(TAG, "Session not yet established, deferring execution of %s", 
                    r.getClass().getSimpleName() );
            	
                // Deferred tasks are released only from afterExecute, so they wait until some task
                // completes after the session exists.
                deferred.add(r);
            	return;
            }
        }
        
        execute(r);
    }

    
    /**
     * Process runnable and execute it but only if the task
     * is a {@link BaseSASCollectorTask}.
     */
	@Override
    public void execute(Runnable r)
    {
		// Anything that is not a BaseSASCollectorTask is logged and dropped, including deferred
		// tasks when they are resubmitted.
		if ( ! (r instanceof BaseSASCollectorTask) ) {
			SLog.e(TAG, "Unrecognized task class: " + r.getClass().getName());
			return;
		}
		
		SLog.d(TAG, "Executing " + r.getClass().getName());
		super.execute(r);
    }

	
    /**
     * Check the deferred queue and start executing runnables IF a session 
     * is now established.
     */
    @Override
	protected void afterExecute(Runnable r, Throwable t) {
    	// Runs on the worker thread after every task, whether that task succeeded or threw.
    	if (deferred.size() > 0) {
        	// run any saved calls if session has now been established
        	if ( null != InternalSingleton.get().getSessionData().getCurrentSessionId() ) {
        		// Deferred tasks are resubmitted in the order they were deferred and queue behind
        		// tasks already waiting.
        		SLog.d(TAG, "Session is established, executing %d deferred tasks",
        				deferred.size());
        		Runnable d;
        		while ( (d = deferred.poll()) != null ) {
        			execute(d);
        		}
        	}
    	}
    	
		super.afterExecute(r, t);
	}


    /*
     * (non-Javadoc)
     * @see java.util.concurrent.RejectedExecutionHandler#rejectedExecution(java.lang.Runnable, java.util.concurrent.ThreadPoolExecutor)
     */
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
    {
		// The rejected task is dropped; the caller receives no exception.
		SLog.e(TAG, "Execution rejection for " + r.getClass().getName());
    }


}
