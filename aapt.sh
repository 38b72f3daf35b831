#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path, builds
# the resource apk with aapt and writes the libraries' R classes and Robolectric's test config.
set -e
cd target
rm -rf aars gen && mkdir -p aars classes gen test-classes/com/android/tools
cap=../node_modules/@capacitor/android/capacitor/src/main
res="-S ../src/main/res -S $cap/res" assets="-A $cap/assets" pkgs=com.getcapacitor.android
[ -d ../src/main/assets ] && assets="$assets -A ../src/main/assets"
for a in aar/*.aar; do
  d=aars/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d classes; done
  [ -d "$d/res" ] && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# aapt v1 knows neither <id/> in values nor the API 31 attribute android:lStar.
sed -i 's/<id name=/<item type="id" name=/; s/"android:lStar"/"android_lStar" format="float"/' aars/*/res/values/values.xml
aapt package -f -m --auto-add-overlay --ignore-assets '<dir>*-v31' -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res $assets -J gen -F res.apk \
  --custom-package com.getcapacitor.android --extra-packages "$pkgs"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ralvavia.karaoke\n' \
  "$(cd ../src/main && pwd)/AndroidManifest.xml" "$PWD/res.apk" > test-classes/com/android/tools/test_config.properties
