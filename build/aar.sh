#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): puts the unpacked AARs' classes on the class
# path, links their res/ with the app's through Debian's aapt into R classes and a resource apk,
# and writes Robolectric's test config for that apk. Argument: the framework-res.apk to link against.
set -euo pipefail
target=target
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r" "$target/classes" \
    "$target/generated-test-resources/com/android/tools"
res=(-S src/main/res)
packages=com.miterio.fidouaf
for file in "$target"/aar/*.aar; do
    aar="${file%.aar}"
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
    if [ -d "$aar/res" ] && [ -s "$aar/R.txt" ]; then
        res+=(-S "$aar/res")
        packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$1" \
    --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
root=$(pwd)
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$root/$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.miterio.cgfido_flutter
CONFIG
