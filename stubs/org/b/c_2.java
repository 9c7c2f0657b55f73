// Stand-in for the shrunk slf4j Logger the code imports: each call hands on to the real org.slf4j.Logger.
package org.b;

import org.slf4j.Logger;

public class c_2 {
    private final Logger logger;

    c_2(Logger logger) {
        this.logger = logger;
    }

    public void trace(String msg) { logger.trace(msg); }
    public void trace(String msg, Object arg) { logger.trace(msg, arg); }
    public void debug(String msg) { logger.debug(msg); }
    public void debug(String msg, Object arg) { logger.debug(msg, arg); }
    public void debug(String msg, Object arg1, Object arg2) { logger.debug(msg, arg1, arg2); }
    public void info(String msg) { logger.info(msg); }
    public void info(String msg, Object arg) { logger.info(msg, arg); }
    public void warn(String msg) { logger.warn(msg); }
    public void warn(String msg, Object arg) { logger.warn(msg, arg); }
    public void error(String msg) { logger.error(msg); }
    public void error(String msg, Object arg) { logger.error(msg, arg); }
}
