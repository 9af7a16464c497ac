#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs copied to target/aars, puts their classes in
# target/classes and links every resource with Debian's aapt into target/petdiary.ap_ and R classes.
# $1: Capacitor's src/main folder.
set -e
cap=$1 gen=target/generated-sources/r
res="-S src/main/res -S $cap/res" pkgs=com.getcapacitor.android
mkdir -p target/classes target/aar $gen
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  [ -f "$dir/res/values/values.xml" ] || continue
  # aapt v1 does not know the <id> tag.
  sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$dir/res/values/values.xml"
  res="$res -S $dir/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res --extra-packages "$pkgs" \
  -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk -J $gen -F target/petdiary.ap_
# The app's own R stays in src/main/java.
rm $gen/ru/cydazo/petdiary/R.java
