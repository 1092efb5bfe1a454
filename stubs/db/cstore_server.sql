-- Stand-in for the host database's CSTORE_SERVER (cstore_fdw is not served): a postgres_fdw server
-- looping back to this same database. Every CREATE FOREIGN TABLE ... SERVER CSTORE_SERVER gets a
-- backing table of the same name in schema cstore_backing, which the foreign table then points at,
-- so INSERT, UPDATE, SELECT and COPY through the foreign table work.
CREATE EXTENSION IF NOT EXISTS postgres_fdw;
CREATE SCHEMA IF NOT EXISTS cstore_backing;

SELECT format('CREATE SERVER CSTORE_SERVER FOREIGN DATA WRAPPER postgres_fdw OPTIONS (host %L, port %L, dbname %L)',
        'localhost', current_setting('port'), current_database())
    WHERE NOT EXISTS (SELECT 1 FROM pg_foreign_server WHERE srvname = 'cstore_server') \gexec
SELECT format('CREATE USER MAPPING IF NOT EXISTS FOR PUBLIC SERVER CSTORE_SERVER OPTIONS (user %L)', current_user) \gexec

CREATE OR REPLACE FUNCTION cstore_backing.create_backing_table() RETURNS event_trigger LANGUAGE plpgsql AS $$
DECLARE
    cmd record;
    tbl text;
BEGIN
    FOR cmd IN SELECT * FROM pg_event_trigger_ddl_commands() WHERE object_type = 'foreign table' LOOP
        SELECT relname INTO tbl FROM pg_class WHERE oid = cmd.objid;
        -- A new foreign table starts empty, as a new cstore table does.
        EXECUTE format('DROP TABLE IF EXISTS cstore_backing.%I', tbl);
        EXECUTE format('CREATE TABLE cstore_backing.%I (LIKE %s INCLUDING DEFAULTS)', tbl, cmd.object_identity);
        EXECUTE format('ALTER FOREIGN TABLE %s OPTIONS (ADD schema_name %L)', cmd.object_identity, 'cstore_backing');
    END LOOP;
END $$;

DROP EVENT TRIGGER IF EXISTS cstore_backing_tables;
CREATE EVENT TRIGGER cstore_backing_tables ON ddl_command_end WHEN TAG IN ('CREATE FOREIGN TABLE')
    EXECUTE FUNCTION cstore_backing.create_backing_table();
