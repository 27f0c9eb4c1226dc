package store.api.dto.modeldto.core;

import java.io.Serializable;

/**
 * Stand-in for the store service's store DTO: a store's id and its code (jd, suning).
 */
public class StoreDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String code;

    public StoreDto(String id, String code) {
        this.id = id;
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }
}
