#!/bin/sh
# Starts the score-server stand-in (stubs/ScoreServer.java) on port 8099 and the game in
# MicroEmulator's window on the large 240x320 device; the JVM's proxy setting sends the game's
# fixed host to the stand-in.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp target/classes ScoreServer 8099 &
server=$!
trap 'kill $server' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8099 -cp "target/classes:$(cat target/classpath.txt)" \
	org.microemu.app.Main --appclassloader system --device org/microemu/device/large/device.xml SpeedDemon
