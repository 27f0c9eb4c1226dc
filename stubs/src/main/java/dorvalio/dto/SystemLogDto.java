package dorvalio.dto;

import java.io.Serializable;

/**
 * Stand-in for the system-log service's log DTO: where it happened, its type, level and content.
 */
public class SystemLogDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;

    private String logType;

    private String logLevel;

    private String content;

    public SystemLogDto(String url, String logType, String logLevel, String content) {
        this.url = url;
        this.logType = logType;
        this.logLevel = logLevel;
        this.content = content;
    }

    @Override
    public String toString() {
        return logType + " " + logLevel + " " + url + " " + content;
    }
}
