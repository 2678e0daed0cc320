package eu.quamevio.common;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Calls do_shit, then sleeps "refresh" ms (default 1000) and repeats until ho() is called.
 */
public class Interval extends Thread {
    public AtomicInteger refresh = new AtomicInteger(1000);
    private AtomicBoolean active = new AtomicBoolean(true);
    private AtomicBoolean waiting = new AtomicBoolean(false);
    private AtomicBoolean paused = new AtomicBoolean(false);

    public void do_shit(){
    	
    }

    public void run(){
        while( active.get() ){
        	do_shit();
            try {
                synchronized(this){
                    waiting.set(true);
                    // wait(0) waits with no timeout, so a refresh of 0 blocks until runNow or
                    // unpause notifies.
                    wait( refresh.get() );
                    waiting.set(false);
                }
                // paused
                synchronized (this) {
                    // pause() takes effect only after the current timed wait ends.
                    while (paused.get()) {
                        wait();
                    }
                }
            } catch( InterruptedException e ) {}
        }
    }

    public synchronized void runNow() {
        if( waiting.get() )
            notify();
    }

    /**
     * Stops after the current iteration, waking the thread from its wait or pause.
     * InterruptedException is swallowed, so interrupt() alone does not end the loop.
     */
    public synchronized void ho(){active.set(false); paused.set(false); notify();}
    
    // pause thread
    public synchronized void pause() {
        paused.set(true);
    }

    // resume thread
    public synchronized void unpause() {
    	if(paused.get()){
	    	paused.set(false);
	        notify();
    	}
    }
}
