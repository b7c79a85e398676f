#!/usr/bin/env bash
# The Android half of the build, which Maven has no plugin for: puts the classes of the AARs that
# maven-dependency-plugin copied to target/aar into target/classes, the sources of the apklibs
# there into target/generated-sources/r, makes R for the app and for the libraries that read their
# own, compiles the resources into target/resources.ap_ with Debian's aapt, and tells Robolectric
# where they are (com/android/tools/test_config.properties).
set -euo pipefail
framework_res=$1
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
unpacked=$target/aar-unpacked
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
rm -rf "$unpacked"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && jar xf "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# apklibs (sources and resources): their Java sources join the generated ones, which javac compiles
for apklib in "$target"/aar/*.apklib; do
    [ -e "$apklib" ] || continue
    dir=$unpacked/$(basename "$apklib" .apklib)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$apklib")
    cp -r "$dir/src/." "$target/generated-sources/r/"
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=()
if [ ${#packages[@]} -gt 0 ]; then
    extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -I "$framework_res" -J "$target/generated-sources/r" -F "$target/resources.ap_" "${extra[@]}"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=app.landaria.player
PROPS
