/*
 * Collects room, user and value triples through enqueue and delivers them in order to the sink on
 * flush, holding the shared lock. flush then wakes all threads waiting on that lock.
 */
package IxriRo;

import java.util.Vector;

class CallbackBatch {
	private CallbackSink sink = null;
	
	private Object lock = null;
	

	
	private int state; //0-idle, 1-enqueued
	private Vector rooms = new Vector();
	private Vector users = new Vector();
	private Vector values = new Vector();	
	
	CallbackBatch(CallbackSink notifier, Object lock) {
		sink = notifier;
		this.lock = lock;
	}
	
	void flush() {
		synchronized (lock) {
			// State is reset before delivery; the wake-up runs even when nothing was pending.
			int ls = state;
			state = 0;
			switch (ls) {
			case 1:
				for (int i=0; i< users.size(); i++) {
					sink.onEvent(rooms.get(i).toString(), users.get(i).toString(), 
							values.get(i).toString());
				}
				users.clear();
				values.clear();
				rooms.clear();
			default:
			}
			
			MapSupport.wakeAll(lock);
		}
	}

	boolean isIdle() {
		return state==0;
	}
	
	void enqueue(String room, String u, String value) {
		state = 1;
		rooms.add(room);
		users.add(u);
		values.add(value);
	}
}
