#!/bin/bash
# Part of the Maven build (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path, links the app's resources with theirs through Debian's
# aapt into the resource apk Robolectric reads, and makes the stand-in phone server's certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/stub"
res=(); pkgs=()
# Material, zxing and appcompat come first, so their resources win over the rest.
for aar in "$T"/aar/com.google.android.material.material.aar "$T"/aar/com.journeyapps.*.aar \
           "$T"/aar/androidx.appcompat.appcompat.aar "$T"/aar/*.aar; do
  d=$T/aars/$(basename "$aar" .aar)
  [ -d "$d" ] && continue
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # Three constructs that aapt v1 rejects, fixed on the unpacked copies.
  find "$d/res" -path '*/values*/*.xml' -exec perl -pi -e \
    's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g; s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*" (name="android:)/<attr $1/g' {} +
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$T/resources.apk" -m -J "$T/generated-sources/r"
# The committed R.java stays; aapt's own for the app is dropped.
rm "$T/generated-sources/r/com/telribex/app/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.apk
android_custom_package=com.telribex.app
PROPS
# A fresh certificate for phones.example on each clean build, and a trust store holding it.
if [ ! -f "$T/stub/trust.p12" ]; then
  keytool -genkeypair -alias phones -keyalg RSA -keysize 2048 -dname CN=phones.example -ext SAN=dns:phones.example \
    -validity 30 -keystore "$T/stub/server.p12" -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias phones -keystore "$T/stub/server.p12" -storepass changeit -file "$T/stub/phones.cer"
  keytool -importcert -noprompt -alias phones -file "$T/stub/phones.cer" -keystore "$T/stub/trust.p12" \
    -storetype PKCS12 -storepass changeit
fi
