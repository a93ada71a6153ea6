#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven resolved, puts their
# classes on the class paths, runs Debian's aapt over the app's res and every AAR's res (R.java for
# the app and each library package, plus the resource APK), and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aars $t/generated-sources/r
mkdir -p $t/aars $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
main=$(tr ':' '\n' < $t/aars-main.txt)
res=() pkgs=() n=0
for aar in $(tr ':' '\n' < $t/aars-test.txt); do
  n=$((n + 1)); d=$t/aars/$n-$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  out=$t/test-classes
  if grep -qxF "$aar" <<< "$main"; then out=$t/classes; fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $out
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.example.jcrocker.myapplication
PROPS
