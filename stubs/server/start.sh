#!/bin/sh
# Starts the stand-in for the app's servers and the geocoders (StubServer.java) in the background
# on ports 80 and 443 and prints its pid. Run from anywhere; paths are the project's.
# It serves a fresh copy of stubs/server/data in target/stub-data (uploads are written there),
# the database target/stub-data/main.sqlite and the map archives in src/main/assets.
cd "$(dirname "$0")/../.." || exit 1
mkdir -p target
if [ ! -f target/stub.jks ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -keystore target/stub.jks \
    -storepass changeit -keypass changeit -dname CN=stub \
    -ext SAN=dns:api.guide-service.example,dns:api.cityguides.example,dns:guides.example,dns:routes.example,dns:api.example,dns:contact.example,dns:geocode-maps.yandex.ru,dns:dev.virtualearth.net \
    >/dev/null 2>&1 || exit 1
fi
rm -rf target/stub-data && cp -r stubs/server/data target/stub-data
[ -f target/stub-data/main.sqlite ] || cp src/main/assets/en/main.sqlite target/stub-data/main.sqlite
rm -f target/stub-server.log
java -Dstub.keystore=target/stub.jks -Dstub.storepass=changeit -Dstub.maps=src/main/assets \
  stubs/server/StubServer.java target/stub-data >target/stub-server.log 2>&1 &
pid=$!
# wait until it listens (the source launcher compiles first)
for i in $(seq 60); do
  grep -q "^stub server:" target/stub-server.log 2>/dev/null && break
  kill -0 $pid 2>/dev/null || { cat target/stub-server.log >&2; exit 1; }
  sleep 0.5
done
echo $pid
