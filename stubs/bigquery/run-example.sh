#!/bin/bash
# Starts the BigQuery stand-in, runs the example (examples/) against it, and stops the stand-in.
# Usage: stubs/bigquery/run-example.sh [dataset table key-field group-by-field measure-field [OPTION=value ...]]
# The stand-in binds port 443 of 127.0.0.2 and 127.0.0.3 (needs root).
set -e
cd "$(dirname "$0")/../.."
CLASSES=${CLASSES:-target/classes}
CP_FILE=${CP_FILE:-target/classpath.txt}
MAIN="$CLASSES/io/vallarel/example/BigqueryExample.class"
if [ ! -f "$MAIN" ] || [ ! -f "$CP_FILE" ] \
    || [ -n "$(find src/main stubs examples -name '*.java' -newer "$MAIN" | head -1)" ]; then
  mvn -B -q compile dependency:build-classpath -Dmdep.outputFile="$CP_FILE"
fi
CP="$CLASSES:$(cat "$CP_FILE")"
JVM=(--add-opens=java.base/java.nio=ALL-UNNAMED -Djdk.net.hosts.file=stubs/bigquery/hosts
  -Djavax.net.ssl.trustStore=stubs/bigquery/keystore.p12 -Djavax.net.ssl.trustStorePassword=changeit)
export GOOGLE_CLOUD_PROJECT=standin-project NO_GCE_CHECK=true

LOG=$(mktemp)
java "${JVM[@]}" -cp "$CP" standin.bigquery.BigqueryStandIn > "$LOG" 2>&1 &
STANDIN=$!
trap 'kill $STANDIN 2>/dev/null; wait $STANDIN 2>/dev/null || true; rm -f "$LOG"' EXIT
until grep -q listening "$LOG"; do
  kill -0 $STANDIN 2>/dev/null || { cat "$LOG"; exit 1; }
  sleep 0.5
done

ARGS=("$@")
[ $# -gt 0 ] || ARGS=(sales orders order_id region_id amount)
java "${JVM[@]}" -cp "$CP" io.vallarel.example.BigqueryExample stubs/bigquery/credentials.json "${ARGS[@]}"
