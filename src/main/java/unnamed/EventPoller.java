/*
 * Background thread that keeps requesting events for the selected device. It pauses
 * intervalSeconds between requests, and restart either starts it or interrupts its pause to poll
 * early.
 */
package unnamed;

public final class EventPoller extends Thread
{
	private int intervalSeconds;
	private boolean running = true;
	private TrackerScreen map;
	
	public EventPoller(TrackerScreen map2,int interval) {
		map = map2;
		intervalSeconds = interval;
	}
	
	public final void run() {
        while (running) {
        	
        	Log.flush();
    		// Sends map.lastUpdate, which ServerResponseParser raises to the highest event id
    		// seen.
    		map.sendRequest("http://www.locator.example/app/datamgr?" + "deviceID=" + map.selectedDevice.deviceId + "&eventID=" + map.lastUpdate, "",false,false,true);                    	           
                    	              
        	try {
        		Thread.sleep(intervalSeconds * 1000);
        	} catch (Exception e) { } 
        }
	}	

	/**
	 * Starts polling, or wakes the poller so it polls the selected device at once.
	 */
	public final void restart() {
		if (isAlive()) {
			interrupt();
		} else {
			start();
		}
	}

}
