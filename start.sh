#!/bin/sh
# Builds POIMidlet, starts the POI server stand-in (stubs/poiserver), then the MIDlet in MicroEmulator's window.
# The phone's position, location.position, is set near a POI of the stand-in's data (Museo dell'Opera, Pisa).
set -e
cd "$(dirname "$0")"
PORT=${POI_SERVER_PORT:-8080}
POSITION=${POI_POSITION:-43.7230,10.3966}
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
java -cp "$CP" poiserver.POIServer "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dlocation.position="$POSITION" -Dhttp.proxyHost=localhost -Dhttp.proxyPort="$PORT" \
    -cp "$CP" org.microemu.app.Main --usesystemclassloader --quit POI.POIMidlet
