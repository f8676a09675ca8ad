#!/bin/bash
# Resource step: unpacks each AAR, compiles src/main/res with each unpacked AAR's res into R.java (app package and
# every library package) and the resource APK, and puts each AAR's classes.jar on the class path.
# Arguments: target directory, app package, framework-res.apk.
set -e
target=$1; package=$2; framework=$3
root=$(cd "$(dirname "$0")/../.." && pwd)
mkdir -p "$target/generated-sources/r" "$target/classes"
args=(); packages=()
for file in "$target"/aar-files/*.aar; do
    aar="$target/aar/$(basename "$file" .aar)"
    [ -d "$aar" ] || { mkdir -p "$aar"; unzip -qo "$file" -d "$aar"; }
    [ -f "$aar/classes.jar" ] && (cd "$target/classes" && unzip -qo "$aar/classes.jar")
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
    -M "$root/src/main/AndroidManifest.xml" -A "$root/src/main/assets" -S "$root/src/main/res" "${args[@]}" \
    -I "$framework" --extra-packages "$extra" -F "$target/res.ap_"
