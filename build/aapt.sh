#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of every unpacked aar on the
# output classes, runs aapt over the app's, the aars' and the stand-ins' resources, and tells
# Robolectric where the resource apk and the manifest are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out=${1:-$base/target}
classes=$out/classes
gen=$out/generated-sources/r
mkdir -p "$classes" "$gen" "$out/test-classes/com/android/tools"
for aar in "$out"/aars/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
done
res=()
pkgs=()
for dir in "$out"/aars/* "$base"/stubs/*; do
  [ -d "$dir" ] || continue
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -x "META-INF/*" -d "$classes" 2>/dev/null || true
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  --auto-add-overlay --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
# The app keeps its own Manifest class (the push permission); aapt's copy would collide with it.
rm -f "$gen/com/teldebex/yyzdwristband/Manifest.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.teldebex.yyzdwristband
PROPS
