#!/bin/sh
# Starts the device console (stand-in for the device's screen and remote): builds the app, then runs it under
# Robolectric with the backend stand-in, reading commands from standard input. Extra arguments go to java,
# e.g. -Ddevice.qualifiers=w1280dp-h800dp-land for a tablet screen.
set -e
cd "$(dirname "$0")/../.."
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native "$@" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" device.DeviceConsole
