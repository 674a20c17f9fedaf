#!/usr/bin/env bash
# Stand-in for the warehouse server: starts PostgreSQL 15 on 127.0.0.1:55432 with the dws_stub
# module (the warehouse's own settings) and catalog.sql (its cluster catalog), as user dws,
# password dws, database dws. Run as root. A second run while the server is up does nothing.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PGBIN=/usr/lib/postgresql/15/bin
DATA=/tmp/dws-stub-data
BUILD=/tmp/dws-stub-build
PORT=55432
URL="jdbc:postgresql://127.0.0.1:${PORT}/dws"

# Install PostgreSQL 15, its server headers and a compiler, if any is missing.
if [ ! -x "$PGBIN/pg_ctl" ] || [ ! -f /usr/include/postgresql/15/server/postgres.h ] \
        || ! command -v make >/dev/null || ! command -v gcc >/dev/null; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update
    apt-get install -y postgresql-15 postgresql-server-dev-15 make gcc
fi

if "$PGBIN/pg_isready" -q -h 127.0.0.1 -p "$PORT"; then
    echo "already running: $URL (user dws, password dws)"
    exit 0
fi

# Build and install the module outside the source tree.
rm -rf "$BUILD"
mkdir -p "$BUILD"
cp "$HERE/dws_stub.c" "$HERE/Makefile" "$BUILD/"
make -s -C "$BUILD" PG_CONFIG="$PGBIN/pg_config"
make -s -C "$BUILD" PG_CONFIG="$PGBIN/pg_config" install

# A new cluster when there is none (first run, or /tmp was cleared).
if [ ! -f "$DATA/PG_VERSION" ]; then
    rm -rf "$DATA"
    mkdir -p "$DATA"
    chown postgres:postgres "$DATA"
    chmod 700 "$DATA"
    runuser -u postgres -- "$PGBIN/initdb" -D "$DATA" -U postgres -E UTF8 --locale=C.UTF-8 \
        --auth-local=trust --auth-host=scram-sha-256 >/dev/null
    cat >> "$DATA/postgresql.conf" <<CONF
listen_addresses = '127.0.0.1'
port = $PORT
unix_socket_directories = '$DATA'
max_connections = 100
shared_preload_libraries = 'dws_stub'
CONF
fi

runuser -u postgres -- "$PGBIN/pg_ctl" -D "$DATA" -l "$DATA/server.log" -w start >/dev/null

# User, database and catalog, each only when missing.
psql_su() {
    "$PGBIN/psql" -X -q -v ON_ERROR_STOP=1 -h "$DATA" -p "$PORT" -U postgres "$@"
}
if [ -z "$(psql_su -d postgres -tAc "SELECT 1 FROM pg_roles WHERE rolname = 'dws'")" ]; then
    psql_su -d postgres -c "CREATE ROLE dws LOGIN PASSWORD 'dws'"
fi
if [ -z "$(psql_su -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'dws'")" ]; then
    psql_su -d postgres -c "CREATE DATABASE dws OWNER dws"
fi
if [ -z "$(psql_su -d dws -tAc "SELECT to_regclass('public.pgxc_class')")" ]; then
    "$PGBIN/psql" -X -q -v ON_ERROR_STOP=1 -1 -h "$DATA" -p "$PORT" -U dws -d dws -f "$HERE/catalog.sql"
fi

echo "running: $URL (user dws, password dws)"
