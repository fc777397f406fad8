#!/usr/bin/env bash
# Unpacks the AARs that Maven copied under target/aar, puts their classes on the class paths and
# makes R and the resource apk with Debian's aapt (run by Maven in generate-sources).
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # kind classes-dir -> prints each unpacked AAR folder
    local kind=$1 classes=$2 aar dir
    mkdir -p "$classes"
    for aar in "$target/aar/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$classes"
        for jar in "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qqo "$jar" -d "$classes"
        done
        echo "$dir"
    done
}

unpack test "$target/aar/test-classes" > /dev/null
resources=(-S "$base/src/main/res")
packages=()
while IFS= read -r dir; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done < <(unpack main "$target/classes")

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${resources[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
