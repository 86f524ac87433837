#!/bin/bash
# Installs (Debian packages) and starts what the program and its tests need: PostgreSQL with a lookup database
# (cgmsrv_lookup, which also keeps the clickbox repository of the Medicus AIS) and a PostgreSQL AIS database (ais_pg),
# and Firebird 3 with the Medicus stand-in database (stubs/medicus.sql). Both AIS are registered in the lookup table.
set -e
cd "$(dirname "$0")/.."
export DEBIAN_FRONTEND=noninteractive PGOPTIONS="--client-min-messages=warning"
if ! command -v pg_ctlcluster >/dev/null || ! command -v isql-fb >/dev/null; then
    apt-get update -qq
    apt-get install -y -qq postgresql firebird3.0-server >/dev/null
fi
PG_VERSION=$(ls /etc/postgresql | sort -n | tail -1)
pg_ctlcluster "$PG_VERSION" main status >/dev/null 2>&1 || pg_ctlcluster "$PG_VERSION" main start
for i in $(seq 30); do su postgres -c "psql -qtAc 'select 1'" >/dev/null 2>&1 && break; sleep 1; done
psql_admin() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtA $*"; }
[ "$(psql_admin "-c \"select 1 from pg_roles where rolname='clickbox'\"")" = 1 ] || psql_admin "-c \"create role clickbox login password 'clickbox'\""
for db in cgmsrv_lookup ais_pg; do
    [ "$(psql_admin "-c \"select 1 from pg_database where datname='$db'\"")" = 1 ] || psql_admin "-c \"create database $db owner clickbox\""
done
export PGPASSWORD=clickbox
PSQL="psql -v ON_ERROR_STOP=1 -qtA -h localhost -U clickbox"
$PSQL -d cgmsrv_lookup -f src/main/resources/db/cgmsrv.sql -f src/main/resources/db/clickbox.sql >/dev/null
$PSQL -d ais_pg -f src/main/resources/db/clickbox.sql >/dev/null

# Firebird 3 and the Medicus stand-in database
pgrep -x fbguard >/dev/null || /etc/init.d/firebird3.0 start >/dev/null
FB_PASSWORD=$(sed -n 's/^ISC_PASSWORD="\?\([^"]*\)"\?/\1/p' /etc/firebird/3.0/SYSDBA.password)
FB_DB=/var/lib/firebird/3.0/data/medicus.fdb
for i in $(seq 30); do (echo > /dev/tcp/localhost/3050) 2>/dev/null && break; sleep 1; done
if [ ! -f "$FB_DB" ]; then
    echo "CREATE DATABASE 'localhost:$FB_DB' USER 'SYSDBA' PASSWORD '$FB_PASSWORD' DEFAULT CHARACTER SET UTF8;" | isql-fb -q
    isql-fb -q -user SYSDBA -password "$FB_PASSWORD" "localhost:$FB_DB" -i stubs/medicus.sql
fi

AIS_PG="jdbc:postgresql://localhost:5432/ais_pg?user=clickbox&amp;password=clickbox"
AIS_MEDICUS="jdbc:firebirdsql://localhost:3050/$FB_DB?user=SYSDBA&amp;password=$FB_PASSWORD&amp;encoding=UTF8"
$PSQL -d cgmsrv_lookup >/dev/null <<SQL
INSERT INTO cgmsrv.databases (name, aisinfo) VALUES
    ('ais_pg', '<aisinfo><aisurl>$AIS_PG</aisurl><aistype>POSTGRES</aistype></aisinfo>'),
    ('medicus', '<aisinfo><aisurl>$AIS_MEDICUS</aisurl><aistype>MEDICUS</aistype></aisinfo>')
ON CONFLICT (name) DO UPDATE SET aisinfo = EXCLUDED.aisinfo;
SQL
echo "services: PostgreSQL (cgmsrv_lookup, ais_pg) and Firebird ($FB_DB) ready"
