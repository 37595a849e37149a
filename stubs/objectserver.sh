#!/usr/bin/env bash
# Stand-in for the ObjectServer: a PostgreSQL server on localhost:5432 whose login roles are the
# ObjectServer users. Installs PostgreSQL (Debian's package) where missing, starts it and creates
# the users. Run as root.
set -euo pipefail

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
version=$(ls /usr/lib/postgresql/*/bin/postgres | sort -V | tail -n 1 | cut -d/ -f5)
[ -d "/etc/postgresql/$version/main" ] || pg_createcluster "$version" main
pg_ctlcluster "$version" main status >/dev/null || pg_ctlcluster "$version" main start

# ObjectServer users: name and password.
while read -r name password; do
    su postgres -c "psql -q -v ON_ERROR_STOP=1 -v name=$name -v password=$password" <<'SQL'
SELECT format('CREATE ROLE %I', :'name') WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'name') \gexec
ALTER ROLE :"name" LOGIN PASSWORD :'password';
SQL
done <<'USERS'
osuser ospass
USERS
