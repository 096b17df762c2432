#!/bin/sh
# Builds, starts the enrollment and time server stand-in on localhost:8765 and opens the MIDlet in
# MicroEmulator's window; the stand-in stops when the window closes.
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
java stubs/AuthServer.java 8765 &
server=$!
trap 'kill $server' EXIT
java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main --propertiesjad SecureLogin.jad SecureLogin
