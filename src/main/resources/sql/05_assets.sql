-- Assets and the metatables naming the asset partitions. Times are epoch milliseconds.
-- The partitions themselves are made by their writers:
--   traffic (ASSET_ID, COLLECTION_TIME timestamp, OCTETS, PACKETS, MIN_OCTETS, MAX_OCTETS, AVG_OCTETS),
--   peer (ASSET_ID, PEER_ADDR_ID inet, PEER_ASSET_ID, OCTETS, PACKETS, COLLECTION_TIME),
--   app (ASSET_ID, APP_ID, OCTETS, COLLECTION_TIME), all listed in NDR_Asset_AggMetatable under their TABLE_NAME;
--   address history (ASSET_ID, IP_ADDR inet, FIRST_SEEN, LAST_SEEN: -1 while the address is current),
--   listed in NDR_Asset_Metatable.
CREATE TABLE IF NOT EXISTS NDR_Assets (
    ASSET_ID BIGINT PRIMARY KEY,
    DISPLAY_NAME VARCHAR(255),
    HOST_NAME VARCHAR(255),
    ADDED_TIME BIGINT NOT NULL,
    LAST_SEEN BIGINT NOT NULL,
    IS_CRITICAL BOOLEAN NOT NULL DEFAULT FALSE
);

-- END_INDEX -1 marks a partition still being written.
CREATE TABLE IF NOT EXISTS NDR_Asset_AggMetatable (
    TABLE_NAME VARCHAR(100) NOT NULL,
    START_INDEX BIGINT NOT NULL,
    END_INDEX BIGINT NOT NULL,
    LOOKUP_TABLENAME VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS NDR_Asset_Metatable (
    START_INDEX BIGINT NOT NULL,
    RAW_TABLENAME VARCHAR(100) NOT NULL
);

-- The end of the bucket holding ts: rounded up to the next multiple of the given minutes since the epoch,
-- a time already on a multiple staying as it is.
CREATE OR REPLACE FUNCTION ceiling_minutes(ts TIMESTAMP, minutes INTEGER) RETURNS TIMESTAMP AS $$
    SELECT TIMESTAMP 'epoch' + ceil(extract(epoch FROM ts) / (minutes * 60)) * minutes * INTERVAL '1 minute'
$$ LANGUAGE sql IMMUTABLE STRICT;
