-- Reserved IPv4 ranges read by IpCtgyCatalog (RESERVED). Addresses are unsigned 32-bit values.
-- CATEGORY_ID: -2 loopback, -1 link-local, 5 multicast; any other value is the zone of the address.
CREATE TABLE IF NOT EXISTS NDR_Reserved_IpRanges (
    CATEGORY_ID BIGINT NOT NULL,
    START_IP BIGINT NOT NULL,
    END_IP BIGINT NOT NULL,
    PRIMARY KEY (CATEGORY_ID, START_IP, END_IP)
);

INSERT INTO NDR_Reserved_IpRanges (CATEGORY_ID, START_IP, END_IP) VALUES
    (-2, 2130706432, 2147483647),  -- 127.0.0.0/8 loopback
    (-1, 2851995648, 2852061183),  -- 169.254.0.0/16 link-local
    (1, 167772160, 184549375),     -- 10.0.0.0/8 private
    (2, 2886729728, 2887778303),   -- 172.16.0.0/12 private
    (3, 3232235520, 3232301055),   -- 192.168.0.0/16 private
    (4, 1681915904, 1686110207),   -- 100.64.0.0/10 shared address space
    (5, 3758096384, 4026531839),   -- 224.0.0.0/4 multicast
    (6, 4026531840, 4294967295),   -- 240.0.0.0/4 reserved, with 255.255.255.255
    (7, 0, 16777215),              -- 0.0.0.0/8 this network
    (8, 3221225984, 3221226239),   -- 192.0.2.0/24 documentation
    (8, 3325256704, 3325256959),   -- 198.51.100.0/24 documentation
    (8, 3405803776, 3405804031),   -- 203.0.113.0/24 documentation
    (9, 3323068416, 3323199487),   -- 198.18.0.0/15 benchmarking
    (10, 3221225472, 3221225727)   -- 192.0.0.0/24 protocol assignments
ON CONFLICT DO NOTHING;
