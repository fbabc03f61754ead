#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (called by pom.xml in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes in
# target/classes, links the app's, Capacitor's and the AARs' resources with Debian's aapt into
# target/app.ap_ (R classes for the libraries in target/generated-sources/r) and tells
# Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
A=$T/aar
G=$T/generated-sources/r
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$A/x" "$G" "$T/lstar"
mkdir -p "$A/x" "$G" "$T/classes" "$T/lstar/res/values" "$T/test-classes/com/android/tools"

res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android
for aar in "$A"/*.aar; do
  d=$A/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  for jar in "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*'
  done
  if [ -d "$d/res" ]; then
    # aapt1 can't read the <id name=".."/> shorthand.
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done

# framework-res.apk is API 29; androidx.core names android:lStar (API 31).
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$T/lstar/res/values/attrs.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/lstar/lstar.apk"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A "$CAP/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$T/lstar/lstar.apk" \
  -J "$G" --extra-packages "$pkgs" -F "$T/app.ap_"
# The app's R is the one in src/main/java.
rm -f "$G/app/evviria/app/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=app.evviria.app
PROPS
