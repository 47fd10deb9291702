#!/usr/bin/env bash
# Run by the build: installs Capacitor from npm, unpacks the AARs that Maven copied onto the class
# path, compiles all resources with Debian's aapt into target/resources.ap_ for Robolectric, and
# makes the backend stand-in's certificate, which the tests trust.
set -euo pipefail
cd "$(dirname "$0")/.."
npm ci --no-audit --no-fund --loglevel=error
cap=node_modules/@capacitor/android/capacitor/src/main
res=() packages=()
for kind in aar test-aar; do
  classes=target/classes; [ $kind = aar ] || classes=target/test-classes
  mkdir -p $classes
  for aar in target/$kind/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $classes -x 'META-INF/*'
    [ $kind = aar ] && [ -d "$dir/res" ] || continue
    find "$dir/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  done
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=dev.obleria.android\n' \
  "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
[ -f target/backend.p12 ] || keytool -genkeypair -keystore target/backend.p12 -storetype PKCS12 -storepass stand-in \
  -alias backend -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=mobile-backend.example -ext SAN=dns:mobile-backend.example
