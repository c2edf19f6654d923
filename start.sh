#!/bin/sh
# Starts the service stand-in and the app in MicroEmulator's window (./start.sh), or headless
# (./start.sh --headless). Phone state (record stores, photos folder, sent SMS) is under target/phone.
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
PORT=${PORT:-8099}
PHONE=target/phone
mkdir -p $PHONE/.microemulator/filesystem/photos
cp stubs/photos/*.png $PHONE/.microemulator/filesystem/photos/
java -cp "$CP" standin.ServiceStandIn $PORT stubs/standin/service-data.txt &
SERVICE=$!
sleep 1
trap 'kill $SERVICE' EXIT
MAIN=org.microemu.app.Main OPTS=
if [ "$1" = "--headless" ]; then MAIN=org.microemu.app.Headless OPTS=-Djava.awt.headless=true; fi
java $OPTS -Duser.home=$PHONE -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT \
  -Dmicroedition.locale=en -Dgps.position=${GPS:-40.7128,-74.006,10,0,0} \
  -Dsms.outbox=$PHONE/sms-outbox.txt -Dmicroedition.pim.version=1.0 -Dpim.contacts=stubs/contacts.txt \
  -Dfileconn.dir.photos=file:///photos/ \
  -cp "$CP" $MAIN --appclassloader system --device phone/device.xml --rms file com.soltavex.j2me.TrackerApp
