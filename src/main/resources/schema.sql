CREATE TABLE spider_logs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    store_id VARCHAR(32),
    product_code VARCHAR(64),
    sales_price DECIMAL(12, 2),
    content CLOB,
    trigger_type VARCHAR(32),
    date_created TIMESTAMP
);

CREATE TABLE store (
    id VARCHAR(32) PRIMARY KEY
);

CREATE TABLE STORE_EXT (
    store_id VARCHAR(32) NOT NULL,
    code VARCHAR(32) NOT NULL
);

CREATE TABLE goods (
    sku VARCHAR(64) NOT NULL,
    cost_price DECIMAL(12, 2),
    store_id VARCHAR(32) NOT NULL
);

CREATE TABLE TEMP_PRICE_SYIC_LOG (
    sku VARCHAR(64),
    cost_price DECIMAL(12, 2),
    trd_price DECIMAL(12, 2),
    used_time BIGINT,
    sync_time TIMESTAMP
);
