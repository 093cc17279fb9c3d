/*
 * A daemon timer that repeatedly runs IdleMonitor's idle-connection check on its own background
 * thread until shutdown cancels both the task and the timer.
 */
package IxriRo;

import java.util.Timer;
import java.util.TimerTask;

class HttpIdleTimer extends Timer
{
    private IdleCheckTask idleTask;
    
    public HttpIdleTimer() {
        super("HttpIdleTimer", true);
        this.idleTask = new IdleCheckTask();
    }
    
    /**
     * Timer.schedule repeats with a fixed delay. The single idleTask can be scheduled only once,
     * so a second call throws IllegalStateException.
     */
    public void scheduleIdleCheck(final long delay, final long period) {
        this.schedule(this.idleTask, delay, period);
    }
    
    public void shutdown() {
        this.idleTask.cancel();
        this.cancel();
    }
    
    class IdleCheckTask extends TimerTask
    {
        @Override
        public void run() {
            IdleMonitor.getInstance().checkIdleConnections();
        }
    }
}
