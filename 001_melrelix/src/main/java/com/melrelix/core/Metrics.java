/*
 * Holds one shared logger, named after this class, for other code.
 */
package com.melrelix.core;

import org.apache.logging.log4j.Logger;

public class Metrics
{
    public static final Logger logger = LogUtils.getLogger(Metrics.class);
}
