#!/bin/bash
# Unpacks the AARs that the dependency plugin copied to target/aars: their classes go to
# target/classes (androidx.test ones, used by Robolectric, to target/test-aar-classes), their
# resources go into one aapt pass with the app's own, which writes R and target/res/resources.ap_.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/generated-sources/r && mkdir -p $T/aar-x $T/classes $T/test-aar-classes $T/generated-sources/r $T/res
RES=() PKGS=()
for aar in $T/aars/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  out=$T/classes; case $(basename "$aar") in androidx.test*) out=$T/test-aar-classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d $out -x 'META-INF/*' || [ $? = 11 ]; fi
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F $T/res/resources.ap_
