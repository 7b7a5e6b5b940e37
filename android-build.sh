#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): Maven puts no AAR on the class path, so this
# unpacks each AAR copied to target/aars into target/classes, links the app's and the AARs'
# resources with aapt into R sources and a resource apk, writes BuildConfig and tells Robolectric
# where the manifest, resources and assets are.
# Usage: android-build.sh <target dir> <MY_APP_ENV>
set -euo pipefail
target=$1
app_env=$2
root=$(cd "$(dirname "$0")" && pwd)
unpacked=$target/aar-unpacked
generated=$target/generated-sources/android
rm -rf "$unpacked" "$generated"
mkdir -p "$unpacked" "$generated" "$target/classes"

res_args=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qq -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects <id name="x"/> in values files
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# stubs/ holds the app's own CordovaInterface (it adds onProgressChanged), compiled in its place
rm -f "$target/classes/org/apache/cordova/CordovaInterface.class"

aapt package -f --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$root/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -m -J "$generated" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

mkdir -p "$generated/com/solvafen/sosim"
cat > "$generated/com/solvafen/sosim/BuildConfig.java" <<EOF
package com.solvafen.sosim;

public final class BuildConfig {
    public static final String MY_APP_ENV = "$app_env";
}
EOF

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.solvafen.sosim
EOF
