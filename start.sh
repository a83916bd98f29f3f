#!/usr/bin/env bash
# Builds the MIDlet, starts the call-service stand-in, then runs the MIDlet in MicroEmulator's
# Swing window with the JVM proxy pointed at the stand-in. PORT picks the stand-in's port.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8089}
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" stub.CallService "$PORT" stubs/accounts.txt &
trap 'kill $!' EXIT
sleep 1
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Dmicroedition.pim.version=1.0 \
  -cp "$CP" org.microemu.app.Main --appclassloader system com.Velletia.Velletia
