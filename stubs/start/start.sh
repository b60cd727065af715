#!/usr/bin/env bash
# Start command: starts the time-clock stand-in (stubs/server) on 127.0.0.1:8082 when it is not
# running, then runs the app in Robolectric (start/StartApp.kt) with the stand-in reader holding a
# FeliCa card whose IDm is the first argument, and prints the path of the PNG of its screen.
# Build first with the README's test command.
set -euo pipefail
cd "$(dirname "$0")/../.."
idm=${1:?usage: stubs/start/start.sh IDM (16 hex digits, e.g. 0102030405060708)}
origin=http://127.0.0.1:8082
if ! curl -s -o /dev/null "$origin/"; then
  (cd stubs/server && [ -d node_modules ] || npm ci --silent)
  nohup node stubs/server/server.js 8082 > target/server.log 2>&1 &
  until curl -s -o /dev/null "$origin/"; do sleep 0.2; done
fi
mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dtimeclock.origin=$origin -Dreader.idm="$idm" | grep '^Screen:'
