#!/bin/bash
# Builds the project and runs its tests on a clean checkout: installs and starts MariaDB when
# needed, creates database intf with its users, loads the schema, then runs the Maven tests.
set -e
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mysqladmin ping >/dev/null 2>&1; then
  service mariadb start
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS intf;
CREATE USER IF NOT EXISTS 'intf'@'localhost' IDENTIFIED BY 'PASSWORD';
CREATE USER IF NOT EXISTS 'DB_USER'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL ON intf.* TO 'intf'@'localhost';
GRANT ALL ON intf.* TO 'DB_USER'@'localhost';
SQL
mysql -uroot intf < src/main/resources/schema.sql
mvn -B test
