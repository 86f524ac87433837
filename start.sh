#!/bin/bash
# Starts the Clickbox server with its server folder ($1, default ./server): the services (stubs/services.sh), the
# stand-in server for LIFE, Clickbox, NevilCC and Grinder (port $STANDIN_PORT, world stubs/world.json), then the
# program. A missing core config and CLICKBOX_SERVERS are written pointing at this machine.
set -e
cd "$(dirname "$0")"
SERVER_DIR=$(realpath -m "${1:-server}")
PORT=${STANDIN_PORT:-8099}
URL=http://localhost:$PORT
bash stubs/services.sh
ls target/clickbox-server-*.jar >/dev/null 2>&1 || mvn -B -q package -DskipTests
JAR=$(ls target/clickbox-server-*.jar | head -1)
mkdir -p "$SERVER_DIR/data/clickbox/distributor"
[ -f "$SERVER_DIR/cgmsrv.config" ] || cat > "$SERVER_DIR/cgmsrv.config" <<CONFIG
<configuration>
  <appSettings>
    <add key="httpsProxy" value=""/>
    <add key="ereceptServerUrl" value=""/>
    <add key="needClientAuth" value="0"/>
    <add key="lookupDatabase" value="jdbc:postgresql://localhost:5432/cgmsrv_lookup?user=clickbox&amp;password=clickbox"/>
    <add key="grinderUrl" value="$URL"/>
    <add key="authToken" value="central-token"/>
  </appSettings>
</configuration>
CONFIG
[ -f "$SERVER_DIR/data/clickbox/distributor/CLICKBOX_SERVERS" ] || echo "{\"prod\": \"$URL\", \"test\": \"$URL\"}" > "$SERVER_DIR/data/clickbox/distributor/CLICKBOX_SERVERS"
if ! curl -sf "$URL/life/version" >/dev/null; then
    java -cp "$JAR" -Dloader.main=standin.StandInServer org.springframework.boot.loader.PropertiesLauncher "$PORT" stubs/world.json > "$SERVER_DIR/standin.log" 2>&1 &
    for i in $(seq 60); do curl -sf "$URL/life/version" >/dev/null && break; sleep 1; done
fi
exec java -Dcgmsrv.path="$SERVER_DIR" -Dlife.server="$URL" -Dlife.server.test="$URL" -Dnevilcc.server="$URL" -Dnevilcc.server.test="$URL" -jar "$JAR"
