#!/usr/bin/env bash
# Unpacks the support library AARs onto the class path and has Debian's aapt build R.java and the
# resource table (target/resources.ap_) that Robolectric reads; run by Maven in generate-sources.
set -euo pipefail
base="$1"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # unpack <aar folder> <classes folder>
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            # unzip exits 11 for a jar that holds nothing outside META-INF.
            if [ -e "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$2" > /dev/null || [ $? -eq 11 ]; fi
        done
    done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

packages=()
res_dirs=()
for dir in "$target"/unpacked/*/; do
    if [ -d "$dir/res" ]; then res_dirs+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra" \
    -S "$base/src/main/res" "${res_dirs[@]}"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.obronex.ameconnect
PROPS
