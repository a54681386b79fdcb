#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): puts the classes of every AAR on the class path,
# makes R for the app and each library package with aapt, links the resource apk that Robolectric
# loads, and writes Robolectric's test_config.properties.
# Usage: scripts/android-resources.sh <framework-res.apk>
set -euo pipefail
framework=$1
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar-unpacked

unpack() { # unpack <aar> <classes dir>: the AAR once, its jars into the class dir
  local d=$t/aar-unpacked/$(basename "$1" .aar)
  if [ ! -d "$d" ]; then
    unzip -q -o "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
    done
  fi
  echo "$d"
}

res_args=(); packages=()
for aar in $t/aars/*.aar; do
  d=$(unpack "$aar" $t/classes)
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  res_args+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
for aar in $t/test-aars/*.aar; do unpack "$aar" $t/test-aar-classes > /dev/null; done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework" \
  -J $t/generated-sources/r -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.valtemex.ppa.ppa
PROPS
