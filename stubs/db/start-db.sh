#!/usr/bin/env bash
# Stand-in for the host server's database: starts a private PostgreSQL 15 cluster on this machine,
# creates the module's database, and loads the CSTORE_SERVER stand-in (stubs/db/cstore_server.sql)
# and the module's schema (src/main/resources/sql/*.sql, in name order). Running it again is harmless.
# Settings: NDR_DB_NAME (ndr), NDR_DB_PORT (55432), NDR_PGDATA (/tmp/ndr-pgdata-<cluster owner>).
set -euo pipefail
top=$(cd "$(dirname "$0")/../.." && pwd)
db=${NDR_DB_NAME:-ndr}
port=${NDR_DB_PORT:-55432}
bin=/usr/lib/postgresql/15/bin

if [ ! -x "$bin/initdb" ] || [ ! -f /usr/share/postgresql/15/extension/postgres_fdw.control ]; then
    [ "$(id -u)" -eq 0 ] || { echo "PostgreSQL 15 is missing: run this script once as root to install it" >&2; exit 1; }
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql-15 postgresql-client-15 >/dev/null
fi

# postgres refuses to run as root: root runs the cluster as the postgres account.
if [ "$(id -u)" -eq 0 ]; then owner=postgres; as_owner=(runuser -u postgres --); else owner=$(id -un); as_owner=(); fi
pgdata=${NDR_PGDATA:-/tmp/ndr-pgdata-$owner}

if [ ! -f "$pgdata/PG_VERSION" ]; then
    mkdir -p "$pgdata"
    [ "$(id -u)" -eq 0 ] && chown postgres: "$pgdata"
    "${as_owner[@]}" "$bin/initdb" -D "$pgdata" -U ndr --auth=trust -E UTF8 >/dev/null
fi
if ! "${as_owner[@]}" "$bin/pg_ctl" -D "$pgdata" status >/dev/null 2>&1; then
    "${as_owner[@]}" "$bin/pg_ctl" -D "$pgdata" -l "$pgdata/server.log" -w \
        -o "-p $port -k $pgdata -c listen_addresses=localhost" start >/dev/null
fi

export PGOPTIONS="-c client_min_messages=warning"
psql=(psql -X -q -v ON_ERROR_STOP=1 -h localhost -p "$port" -U ndr)
if [ -z "$("${psql[@]}" -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname = '$db'")" ]; then
    "${psql[@]}" -d postgres -c "CREATE DATABASE $db"
fi
for f in "$top/stubs/db/cstore_server.sql" "$top"/src/main/resources/sql/*.sql; do
    [ -f "$f" ] && "${psql[@]}" -d "$db" -f "$f"
done
echo "PostgreSQL ready: database $db on localhost:$port"
