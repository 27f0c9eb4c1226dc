package store.api;

import store.api.dto.modeldto.core.StoreDto;

/**
 * Stand-in for the store service's Motan interface: the members spider-service calls.
 */
public interface StoreApi {

    StoreDto findByCode(String code);

    StoreDto getStoreInfo(String id);
}
