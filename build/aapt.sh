#!/usr/bin/env bash
# Does for Maven what the Android build would: unpacks each AAR, puts its classes on the class path
# (target/classes), compiles the app's res with the AARs' res through Debian's aapt into
# target/resources.ap_, writes the AndroidX packages' R classes, and tells Robolectric where the
# manifest and resources are (com/android/tools/test_config.properties).
set -euo pipefail
T=target
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/classes $T/aar-res $T/generated-sources/r $T/test-classes/com/android/tools
res=() pkgs=()
for a in $T/aar/*.aar; do
  n=$(basename "$a" .aar) d=$T/aar/$n
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # Debian's aapt (v1) does not read three things newer res use: rewrite a copy.
  cp -r "$d/res" $T/aar-res/$n
  find $T/aar-res/$n -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/android:lStar/d' \
    -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
  res+=(-S $T/aar-res/$n)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app keeps its own R.java with the same ids (res/values/public.xml pins them).
mv $T/generated-sources/r/com/valravik/arrow_puncher/R.java $T/aapt-R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.valravik.arrow_puncher
PROPS
