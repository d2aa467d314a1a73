package com.melrelix.core;

import org.apache.logging.log4j.Logger;

/**
 * A sleep class sleeps for increasingly more time, up to a maximum, until it is reset to the minimum.
 */
public class Sleep {
  static final Logger logger = LogUtils.getLogger(Sleep.class);

  private int
    minimumSleep,
    maximumSleep,
    currentSleep;


/**
 * Constructs the sleep.
 *
 * @param minimumSleep The minimum sleep, in seconds. The value must be {@code > 0} or it is set to 1 second.
 * @param maximumSleep The maximum sleep, in seconds. If this value is {@code < minimumSleep} it is set to
 *                     {@code minimumSleep}.
 */
public Sleep(int minimumSleep, int maximumSleep) {
  // A non-positive minimum becomes 1 second.
  this.minimumSleep = minimumSleep > 0 ? minimumSleep : 1;
  this.maximumSleep = Math.max(maximumSleep, minimumSleep);
  reset();
}


/**
 * Sleeps. If this is called it will double the amount of time sleeping to the next call to this method.
 */
public void sleep() {
  try {
    Thread.sleep(currentSleep * 1000);
  } catch (InterruptedException e) {
    // The interrupt is logged and the flag restored, and the backoff still advances.
    Localise.logWarn(logger, "Unexpectedly interrupted");
    Thread.currentThread().interrupt();
  }
  // The sleep doubles after each call, capped at the maximum. A minimum of 1 and maximum of 10
  // give 1, 2, 4, 8, 10, 10 seconds.
  if (currentSleep < maximumSleep) {
    currentSleep *= 2;
    if (currentSleep > maximumSleep) {
      currentSleep = maximumSleep;
    }
  }
}


/**
 * Resets the current sleep to the minimum. This can be used to reset the sleep to the minimum after an
 * event happens.
 */
public void reset() {
  currentSleep = minimumSleep;
}

}
