#!/bin/sh
# Unpacks the AndroidX AARs onto the class paths and makes yo.app.R (and the libraries' R) with aapt.
# Called by the pom in generate-sources: aapt.sh <project dir> <build dir> <framework-res.apk>
set -e
base="$1"; out="$2"; fw="$3"
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
unpack() { # folder of AARs, class folder
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}"
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a")
      if [ -f "$d/classes.jar" ]; then (cd "$2" && jar xf "$d/classes.jar"); fi
    fi
  done
}
unpack "$out/aar" "$out/classes"
unpack "$out/test-aar" "$out/test-classes"
assets=""; [ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
aapt package -f -m --auto-add-overlay \
  --extra-packages androidx.appcompat:androidx.core:androidx.appcompat.resources \
  -J "$out/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$out/aar/appcompat/res" -S "$out/aar/appcompat-resources/res" \
  -S "$out/aar/core/res" $assets \
  -I "$fw" -F "$out/yo.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$out/yo.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=yo.app
P
