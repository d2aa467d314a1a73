/*
 * Semaphore whose total permit count can be changed while in use, with that total kept alongside
 * the available count.
 */
package com.melrelix.core;

import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.Logger;

public class ResizableSemaphore extends Semaphore {

    final static Logger logger = LogUtils.getLogger(ResizableSemaphore.class);
    private int permits;


    public ResizableSemaphore(int permits) {
        super(permits);
        this.permits = permits;
    }

    public ResizableSemaphore(int permits, boolean fair) {
        super(permits, fair);
        this.permits = permits;
    }

    /**
     * Growing releases the difference. Shrinking calls reducePermits, which does not block, so
     * available permits may go negative until holders release. Going from 5 to 3, for example,
     * removes 2.
     */
    public void resize(int permits) {
        int difference = permits - this.permits;

        if (difference > 0) {
            this.release(difference);

        } else if (difference < 0) {
            this.reducePermits(-difference);
        }

        if (difference != 0) {
            Localise.logError(logger, "resized from %1$d %2$d", this.permits, permits);
            this.permits = permits;
        }
    }

    public int getTotalPermits() {
        return this.permits;
    }


}
