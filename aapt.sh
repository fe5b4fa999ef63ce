#!/bin/bash
# Unpacks every AAR that Maven copied to target/aar, puts its classes into target/classes,
# and packages src/main/res with the AARs' res/ into R.java files and target/classes/resources.ap_.
set -e
T=${1:-target}
RES="-S src/main/res"
PKGS=""
mkdir -p $T/classes $T/generated-sources/r
for f in $T/aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    # aapt reads an id only in its <item type="id"> form
    # and knows no API 31 attribute such as android:lStar (its R field is added below)
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' -e 's|<attr name="android:lStar"/>||' {} +
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
# test-only AARs (androidx.test) give classes alone
for f in $T/aar-test/*.aar; do
  [ -e "$f" ] && unzip -q -o -p "$f" classes.jar > $T/test.jar && mkdir -p $T/test-classes && unzip -q -o $T/test.jar -d $T/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets $RES \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${PKGS#:}" \
  -J $T/generated-sources/r -F $T/classes/resources.ap_
# androidx.core 1.9 reads ColorStateListItem_android_lStar: let it read its own lStar attribute
find $T/generated-sources/r -name R.java -exec sed -i 's|^\(\s*public static final int ColorStateListItem_\)lStar = \([0-9]*\);|&\n\1android_lStar = \2;|' {} +
