#!/usr/bin/env bash
# The README's start command: the device stand-in. Builds the app, starts the backend stand-in
# (or uses the one that EYESUP_SERVER names), starts the app as the launcher would, then reads
# commands on standard input (`help` lists them) and prints what a person would see.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d stubs/server/node_modules ] || (cd stubs/server && npm ci --no-audit --no-fund --loglevel=error) >&2 </dev/null
mvn -o -q -B test-compile >&2 </dev/null || mvn -q -B test-compile >&2 </dev/null
[ target/test-classpath.txt -nt pom.xml ] || mvn -o -q -B dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt >&2 </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native --add-opens java.base/java.io=ALL-UNNAMED \
  -Drobolectric.logging=stderr -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  com.ixmevo.eyesup.device.DeviceStandIn
