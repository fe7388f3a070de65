#!/usr/bin/env bash
# The Android part of the build, done here with Debian's aapt in place of the Android Gradle plugin:
# takes the classes and resources out of the AARs that Maven copied to target/aar, links the app's,
# Capacitor's and the libraries' resources and assets into the resource apk that Robolectric loads
# (binary mode, through com/android/tools/test_config.properties), and writes the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
t=$root/target
cap=$root/node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar/x" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes" "$t/assets" "$t/generated-sources/r" "$t/classes/com/android/tools"

res=(-S "$root/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in "$t/aar/$scope"/*.aar; do
    d=$t/aar/x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"; done
    [ $scope = test ] && continue
    [ -s "$d/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    if [ -d "$d/res" ]; then
      # aapt (v1) takes no <id name=".."/> in values, and Debian's framework-res (API 29) has no lStar.
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
      res+=(-S "$d/res")
    fi
  done
done

cp -r "$root/src/main/assets/." "$cap/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" \
  -J "$t/generated-sources/r" --extra-packages "$packages"
# The app's own R is the committed one, whose ids res/values/public.xml keeps.
rm "$t/generated-sources/r/com/zenvera/streamkon/R.java"

cat > "$t/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.zenvera.streamkon
EOF
