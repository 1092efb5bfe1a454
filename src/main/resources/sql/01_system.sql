-- Module-wide key/value settings (AssetRawDataTableHandler keeps ASSET_RAW_UID here).
CREATE TABLE IF NOT EXISTS NDR_SYSTEM_PROPERTIES (
    PARAMETER varchar(250) PRIMARY KEY,
    PARAMVALUE varchar(250)
);
