#!/usr/bin/env bash
# Unpacks the .aar libraries that Maven copied to TARGET/aar, puts their classes into TARGET/classes,
# and runs aapt once over the app's and the libraries' resources: R goes to TARGET/generated-sources/r,
# the resource package to TARGET/app.ap_, and Robolectric is told where both are.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")" && pwd)
res=() packages=()
mkdir -p "$target/classes/com/android/tools" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects the <id name=".."/> shorthand
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" -F "$target/app.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/app.ap_" "$root/src/main/AndroidManifest.xml" \
    > "$target/classes/com/android/tools/test_config.properties"
