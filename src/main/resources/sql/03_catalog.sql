-- The catalogs NDRAPIUtil describes events with: MITRE ATT&CK tactics and techniques, the problems events report
-- (message keys of com/adventnet/ndr/i18n/NDRResources.properties), the resource contexts, the detection streams
-- (a rule in one context) and the resources (an asset, or a router in the ROUTER_ID context; the module adds them).
CREATE TABLE IF NOT EXISTS NDR_Tactic (
    TACTIC_ID BIGINT PRIMARY KEY,
    NAME VARCHAR(100) NOT NULL,
    LINK VARCHAR(255) NOT NULL,
    MITRE_ID VARCHAR(20) NOT NULL
);

CREATE TABLE IF NOT EXISTS NDR_Technique (
    TECHNIQUE_ID BIGINT PRIMARY KEY,
    NAME VARCHAR(100) NOT NULL,
    LINK VARCHAR(255) NOT NULL,
    TACTIC_ID BIGINT NOT NULL REFERENCES NDR_Tactic (TACTIC_ID)
);

-- CAUSE, MITIGATIONS and TECHNIQUE_IDS are comma-separated lists.
CREATE TABLE IF NOT EXISTS NDR_Problem (
    PROBLEM_ID BIGINT PRIMARY KEY,
    NAME VARCHAR(100) NOT NULL,
    DESCRIPTION VARCHAR(100) NOT NULL,
    CAUSE VARCHAR(500) NOT NULL,
    MITIGATIONS VARCHAR(500) NOT NULL,
    HELP_LINK VARCHAR(255) NOT NULL,
    TECHNIQUE_IDS VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS NDR_ResourceContext (
    CONTEXT_ID BIGINT PRIMARY KEY,
    NAME VARCHAR(50) NOT NULL UNIQUE
);

-- OFFENDER_VICTIM_TYPE 1: the offender is the flow's source, otherwise its destination.
-- AGGREGATION_TYPE 0 flow, 1 volume, 2 packet.
CREATE TABLE IF NOT EXISTS NDR_Stream (
    STREAM_ID BIGINT PRIMARY KEY,
    RULE_ID BIGINT NOT NULL,
    CONTEXT_ID BIGINT NOT NULL REFERENCES NDR_ResourceContext (CONTEXT_ID),
    PROBLEM_ID BIGINT NOT NULL REFERENCES NDR_Problem (PROBLEM_ID),
    OFFENDER_VICTIM_TYPE INTEGER NOT NULL,
    AGGREGATION_TYPE INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS NDR_Resource (
    RESOURCE_ID BIGINT PRIMARY KEY,
    CONTEXT_ID BIGINT NOT NULL REFERENCES NDR_ResourceContext (CONTEXT_ID),
    ASSET_ID BIGINT NOT NULL
);

INSERT INTO NDR_Tactic VALUES
    (1, 'ndr.tactic.discovery', 'https://attack.mitre.org/tactics/TA0007/', 'TA0007'),
    (2, 'ndr.tactic.command_and_control', 'https://attack.mitre.org/tactics/TA0011/', 'TA0011'),
    (3, 'ndr.tactic.exfiltration', 'https://attack.mitre.org/tactics/TA0010/', 'TA0010'),
    (4, 'ndr.tactic.impact', 'https://attack.mitre.org/tactics/TA0040/', 'TA0040')
ON CONFLICT DO NOTHING;

INSERT INTO NDR_Technique VALUES
    (1, 'ndr.technique.network_service_discovery', 'https://attack.mitre.org/techniques/T1046/', 1),
    (2, 'ndr.technique.application_layer_protocol', 'https://attack.mitre.org/techniques/T1071/', 2),
    (3, 'ndr.technique.non_standard_port', 'https://attack.mitre.org/techniques/T1571/', 2),
    (4, 'ndr.technique.exfiltration_over_alternative_protocol', 'https://attack.mitre.org/techniques/T1048/', 3),
    (5, 'ndr.technique.network_denial_of_service', 'https://attack.mitre.org/techniques/T1498/', 4)
ON CONFLICT DO NOTHING;

INSERT INTO NDR_Problem VALUES
    (1, 'ndr.problem.port_scan.name', 'ndr.problem.port_scan.desc',
        'ndr.problem.port_scan.cause.1,ndr.problem.port_scan.cause.2',
        'ndr.problem.port_scan.mitigation.1,ndr.problem.port_scan.mitigation.2', 'ndr.problem.port_scan.help', '1'),
    (2, 'ndr.problem.c2_beacon.name', 'ndr.problem.c2_beacon.desc',
        'ndr.problem.c2_beacon.cause.1,ndr.problem.c2_beacon.cause.2',
        'ndr.problem.c2_beacon.mitigation.1,ndr.problem.c2_beacon.mitigation.2', 'ndr.problem.c2_beacon.help', '2,3'),
    (3, 'ndr.problem.exfiltration.name', 'ndr.problem.exfiltration.desc',
        'ndr.problem.exfiltration.cause.1,ndr.problem.exfiltration.cause.2',
        'ndr.problem.exfiltration.mitigation.1,ndr.problem.exfiltration.mitigation.2', 'ndr.problem.exfiltration.help', '4'),
    (4, 'ndr.problem.dos.name', 'ndr.problem.dos.desc',
        'ndr.problem.dos.cause.1,ndr.problem.dos.cause.2',
        'ndr.problem.dos.mitigation.1,ndr.problem.dos.mitigation.2', 'ndr.problem.dos.help', '5')
ON CONFLICT DO NOTHING;

INSERT INTO NDR_ResourceContext VALUES (1, 'ASSET_ID'), (2, 'ROUTER_ID') ON CONFLICT DO NOTHING;

-- A beacon's offender is the server it calls (the destination); the other rules' is the flow's source.
INSERT INTO NDR_Stream VALUES
    (1, 1, 1, 1, 1, 0),
    (2, 1, 2, 1, 1, 0),
    (3, 2, 1, 2, 2, 0),
    (4, 3, 1, 3, 1, 1),
    (5, 3, 2, 3, 1, 1),
    (6, 4, 1, 4, 1, 2),
    (7, 4, 2, 4, 1, 2)
ON CONFLICT DO NOTHING;
