#!/bin/bash
# Rebuilds the bundled data in ../assets from the sources in this folder:
#   main.sql          -> en/main.sqlite                (sqlite3)
#   city.osm          -> offlineMap1055-v2.zip         (osmosis + mapsforge writer, GraphHopper 0.3)
#   main_json.txt.in  -> en/main_json.txt              (sqlite_hash = md5 of main.sqlite, sizes in bytes)
# Needs: apt-get install -y sqlite3 zip unzip osmosis libmapsforge-java libguava-java; mvn; java 11+.
# The outputs are committed, so the app build does not run this.
set -euo pipefail
SRC=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$SRC/../assets/en"
ASSETS=$(cd "$SRC/../assets" && pwd)
NAME=offlineMap1055
# GraphHopper.load() only adds "-gh" to a path without dots, as on the phone: work without dots.
WORK=$(mktemp -d /tmp/beldmouthXXXXXX)
trap 'rm -rf "$WORK"' EXIT

# 1. main database
rm -f "$ASSETS/en/main.sqlite"
sqlite3 "$ASSETS/en/main.sqlite" < "$SRC/main.sql"

# 2. mapsforge map (osmosis with the writer plugin on an explicit class path)
CP=$(ls /usr/share/osmosis/*.jar | tr '\n' ':')
for j in jpf commons-compress commons-codec commons-io protobuf osmpbf guava mapsforge-core mapsforge-map \
         mapsforge-map-reader mapsforge-map-writer jts-core kxml2 trove4j jaxb-api jaxb-core jaxb-runtime; do
    CP="$CP/usr/share/java/$j.jar:"
done
mkdir -p "$WORK/out/$NAME-gh"
java -cp "$CP" org.openstreetmap.osmosis.core.Osmosis -q \
    --read-xml file="$SRC/city.osm" \
    --mapfile-writer file="$WORK/out/$NAME-gh/$NAME.map" bbox=50.0000,10.0000,50.0200,10.0300

# 3. GraphHopper graphs: car in <name>-gh/, foot in <name>-gh/<name>-gh/
mvn -q -f "$SRC/tools-pom.xml" dependency:build-classpath -Dmdep.outputFile="$WORK/cp.txt"
GHCP=$(cat "$WORK/cp.txt")
JOPTS="--add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED"
java $JOPTS -cp "$GHCP" "$SRC/GraphBuilder.java" build "$SRC/city.osm" "$WORK/car" CAR
java $JOPTS -cp "$GHCP" "$SRC/GraphBuilder.java" build "$SRC/city.osm" "$WORK/foot" FOOT
cp "$WORK"/car/* "$WORK/out/$NAME-gh/"
mkdir -p "$WORK/out/$NAME-gh/$NAME-gh"
cp "$WORK"/foot/* "$WORK/out/$NAME-gh/$NAME-gh/"
rm -f "$ASSETS/$NAME-v2.zip"
(cd "$WORK/out" && zip -q -r -X "$ASSETS/$NAME-v2.zip" "$NAME-gh")

# 4. check: unpack as StartActivity does into a "mobotex" folder, route The Anchor Tavern ->
#    Station Inn by car and on foot, open the .map
mkdir -p "$WORK/mobotex"
unzip -q "$ASSETS/$NAME-v2.zip" -d "$WORK/mobotex"
java $JOPTS -cp "$GHCP" "$SRC/GraphBuilder.java" verify "$WORK/mobotex" "$NAME" 50.0047 10.0060 50.0120 10.0253

# 5. startup JSON describing the bundled database and map archive
sed -e "s/@SQLITE_HASH@/$(md5sum "$ASSETS/en/main.sqlite" | cut -d' ' -f1)/" \
    -e "s/@SQLITE_SIZE@/$(stat -c %s "$ASSETS/en/main.sqlite")/" \
    -e "s/@MAP_ZIP_SIZE@/$(stat -c %s "$ASSETS/$NAME-v2.zip")/g" \
    "$SRC/main_json.txt.in" > "$ASSETS/en/main_json.txt"
ls -l "$ASSETS/en/main.sqlite" "$ASSETS/en/main_json.txt" "$ASSETS/$NAME-v2.zip"
