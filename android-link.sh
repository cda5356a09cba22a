#!/usr/bin/env bash
# Does for Maven what Gradle's Android plugin does: puts each AAR's classes on the class path
# (test-only AARs on the test class path), links the app's, Capacitor's and the AARs' resources
# and assets with aapt into target/resources.ap_ and the libraries' R classes, and tells
# Robolectric where they are (com/android/tools/test_config.properties).
set -euo pipefail
base=$1 cap=$2
t=$base/target
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/merged-assets"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/merged-assets"

res=(-S "$base/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  x=$t/aar-x/$name
  unzip -qo "$aar" -d "$x"
  dest=$t/test-classes
  [ -e "$t/aar/main/$name.aar" ] && dest=$t/classes
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  if [ "$dest" = "$t/classes" ] && [ -d "$x/res" ]; then
    # aapt 10 knows only the long form of an id item.
    find "$x/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$x/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
  fi
done

# aapt 10 stops at androidx.core's android:lStar (API 31) in Debian's framework-res.apk (API 29):
# link against the API 34 framework's resources, taken out of Robolectric's android-all 14.
framework=$t/framework/framework-res.zip
if [ ! -f "$framework" ]; then
  rm -rf "$t/framework/res-14" && mkdir -p "$t/framework/res-14"
  unzip -qo "$t/framework/android-all-14.jar" 'AndroidManifest.xml' 'resources.arsc' 'res/*' -d "$t/framework/res-14"
  jar --create --file "$framework" --no-manifest -C "$t/framework/res-14" .
fi

cp -r "$cap/assets/." "$base/src/main/assets/." "$t/merged-assets/"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$t/merged-assets" \
  -I "$framework" -J "$t/generated-sources/r" --extra-packages "$packages" \
  -F "$t/resources.ap_"
# The app's own R.java is committed, with its fixed ids.
rm "$t/generated-sources/r/org/tordanor/app/obmevik/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/merged-assets
android_custom_package=org.tordanor.app.obmevik
PROPS
