#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in target/aar
# (test-scope ones onto the test class path), links the app's resources with every AAR's through
# Debian's aapt into R and the resource apk that Robolectric loads, and builds libstuff.so with gcc.
# Usage: prepare-android.sh <target dir> <java home>
set -euo pipefail
target=$1 java_home=$2
base=$(cd "$(dirname "$0")/.." && pwd)
res_args=() packages=()
for aar in "$target"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir="$target/aar-unpacked/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  out="$target/classes"
  [ "$scope" = test ] && out="$target/test-classes"
  mkdir -p "$out" && unzip -qo "$dir/classes.jar" -d "$out"
  [ "$scope" = test ] && continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt v1 reads neither <id name="x"/> nor a format on an android: attribute
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="(android:[^"]*)"|<attr name="\1"|g' {} +
    res_args+=(-S "$dir/res")
  fi
done

mkdir -p "$target/generated-sources/r"
aapt package -m -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.evrobex.downloader4tiktok
PROPS

mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libstuff.so" "$base/src/main/c/stuff.c"
