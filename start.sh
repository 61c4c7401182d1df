#!/bin/sh
# Starts the stand-in ICQ server (port 5190) and the MIDlet in MicroEmulator.
# "./start.sh second" starts only another MicroEmulator, with its own in-memory settings.
set -e
cd "$(dirname "$0")"
mvn -q package dependency:build-classpath -DskipTests -Dmdep.outputFile=target/classpath.txt
CP=target/test-classes:$(cat target/classpath.txt)
if [ "$1" = second ]; then
  exec java -cp "$CP" org.microemu.app.Main --rms memory --impl org.microemu.cldc.file.FileSystem icq.jad
fi
java -cp target/test-classes icqstub.Server 5190 stubs/accounts.txt target/received &
trap 'kill $!' EXIT
java -cp "$CP" org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem icq.jad
