CREATE TABLE IF NOT EXISTS example_note (
    id BIGINT PRIMARY KEY,
    title VARCHAR(100),
    content VARCHAR(1000),
    sort INT,
    version BIGINT,
    create_by BIGINT,
    create_time DATETIME,
    update_by BIGINT,
    update_time DATETIME,
    delete_by BIGINT,
    delete_stamp BIGINT NOT NULL DEFAULT 0
);
