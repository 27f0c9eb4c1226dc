/*
 * Carries the same fields as the SpiderLogs entity out to callers, as plain getters and setters
 * with no checks. Unlike the entity, dateCreated has no default here, so it stays null unless it
 * is set. The Date is stored by reference, not copied.
 */
package spider.dto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A SpiderLogs as handed back to callers.
 */
public class SpiderLogsDto {

    private Long id;

    private String storeId;

    private String productCode;

    /**
     * The tests compare this with compareTo, because BigDecimal.equals also compares scale and
     * 5999.0 would not equal 5999.00.
     */
    private BigDecimal salesPrice;

    /**
     * The whole response body the price was read from.
     */
    private String content;

    /**
     * The tests show MANUAL when the JD batch call is given null, and AUTO when AUTO is passed to
     * the Suning call.
     */
    private String triggerType;

    private Date dateCreated;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public BigDecimal getSalesPrice() {
        return salesPrice;
    }

    public void setSalesPrice(BigDecimal salesPrice) {
        this.salesPrice = salesPrice;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
