#!/bin/sh
# Starts the stand-in ICQ server (port 5190) and the MIDlet in MicroEmulator.
# "./start.sh second" starts only another MicroEmulator, with its own in-memory settings.
set -e
cd "$(dirname "$0")"
mvn -q package dependency:build-classpath -DskipTests -Dmdep.outputFile=target/classpath.txt
CP=target/test-classes:$(cat target/classpath.txt)
RUN="java -cp $CP org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem --propertiesjad icq.jad --appclasspath target/icq.jar"
if [ "$1" = second ]; then
  exec $RUN --rms memory unnamed.Main
fi
java -cp target/test-classes icqstub.Server 5190 stubs/accounts.txt target/received &
trap 'kill $!' EXIT
$RUN unnamed.Main
