package dorvalio.api;

/**
 * Stand-in for the system-config service's Motan interface: the member spider-service calls.
 */
public interface SystemConfigApi {

    /**
     * The value configured under module, group and key; null when there is none. The two flags are
     * not read by this stand-in.
     */
    String getConfigValue(String module, String group, String key, boolean useCache, boolean enabledOnly);
}
