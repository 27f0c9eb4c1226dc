package utils.log;

import org.slf4j.Logger;

/**
 * Stand-in for the company's logger: hands each call on to SLF4J.
 */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void error(String message, Throwable e) {
        logger.error(message, e);
    }
}
