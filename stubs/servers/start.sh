#!/usr/bin/env bash
# Starts the backend and Sentry stand-ins, then the app under Robolectric (README: "Start").
cd "$(dirname "$0")/../.."
mkdir -p target
python3 stubs/servers/webshop_backend.py > target/webshop_backend.log 2>&1 &
backend=$!
python3 stubs/servers/sentry_ingest.py > target/sentry_ingest.log 2>&1 &
sentry=$!
trap 'kill $backend $sentry' EXIT
mvn -q test -Dtest=StartApp -Dstart.seconds="${START_SECONDS:-8}" "$@"
echo "== webshop backend stand-in"; cat target/webshop_backend.log
echo "== Sentry stand-in"; cat target/sentry_ingest.log
