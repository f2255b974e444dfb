#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run at generate-sources:
# - classes.jar out of each AAR onto the class paths (androidx.test's monitor only for the tests);
# - PageIndicator and CirclePageIndicator out of the viewpagerindicator apklib;
# - R classes and the resource apk through Debian's aapt;
# - com/android/tools/test_config.properties, which tells Robolectric where the apk and manifest are.
set -euo pipefail
base=$(cd "$1" && pwd)
target=$base/target
deps=$target/android-deps
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$target/aar" "$target/generated-sources/r" "$target/generated-sources/vpi"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" \
         "$target/generated-sources/r" "$target/generated-sources/vpi/com/viewpagerindicator"

res=()
packages=()
for aar in "$deps"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  unzip -qo "$aar" -d "$dir"
  out=$target/classes
  case $name in monitor-*|espresso-*) out=$target/test-classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

vpi=$target/aar/viewpagerindicator
unzip -qo "$deps"/library-*.apklib -d "$vpi"
cp "$vpi/src/com/viewpagerindicator/PageIndicator.java" \
   "$vpi/src/com/viewpagerindicator/CirclePageIndicator.java" \
   "$target/generated-sources/vpi/com/viewpagerindicator/"
res+=(-S "$vpi/res")
packages+=(com.viewpagerindicator)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$extra" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.dradera.core
EOF
