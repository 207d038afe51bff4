#!/bin/sh
# Unpacks the copied AARs into target/classes and makes R and the resource apk with Debian's aapt.
set -e
T=target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/classes $T/res-aars $T/gen $T/lstar; mkdir -p $T/classes $T/res-aars $T/gen $T/lstar/res/values
RES=""; PKGS=""
for aar in $T/aars/*.aar; do
  d=$T/res-aars/$(basename $aar .aar)
  unzip -qo $aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  rm $aar
  if [ -d $d/res ]; then
    sed -i 's/<id /<item type="id" /g' $d/res/values*/*.xml 2>/dev/null || true
    RES="$RES -S $d/res"
  fi
  [ -s $d/R.txt ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
# aapt's API 29 framework lacks android:lStar, which androidx.core uses.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/attrs.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -I $FW -F $T/lstar.apk 2>$T/aapt.log || { cat $T/aapt.log; exit 1; }
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -I $FW -I $T/lstar.apk \
  -J $T/gen --extra-packages "${PKGS#:}" -F $T/resources.apk 2>$T/aapt.log || { cat $T/aapt.log; exit 1; }
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
mkdir -p $T/classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.apk" \
  > $T/classes/com/android/tools/test_config.properties
