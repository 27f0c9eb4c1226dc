package dorvalio.api;

import dorvalio.dto.SystemLogDto;

/**
 * Stand-in for the system-log service's Motan interface: the member spider-service calls.
 */
public interface SystemLogApi {

    void saveBean(SystemLogDto systemLog);
}
