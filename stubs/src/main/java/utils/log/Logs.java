package utils.log;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the company's logger factory: a Log over the SLF4J logger of that name.
 */
public class Logs {

    public static Log getLog(String name) {
        return new Log(LoggerFactory.getLogger(name));
    }
}
