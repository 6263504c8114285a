#!/bin/sh
# Makes R (target/generated-sources/r) and target/resources.ap_ with Debian's aapt from
# src/main/res and the res of each AAR, and unpacks the AARs' classes for the compiler and tests.
set -e
target=$1
res="-S src/main/res"
packages=""
for aar in "$target"/aar-files/*.aar "$target"/aar-files-test/*.aar; do
    name=$(basename "$aar" .aar)
    case "$aar" in *-test/*) [ -f "$target/aar-files/$name.aar" ] && continue ;; esac
    [ -f "$aar" ] || continue
    dir="$target/aar/$name"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    case "$aar" in *-test/*) classes="$target/test-classes" ;; *) classes="$target/classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    rm -rf "$classes/META-INF"
    if [ "$classes" = "$target/classes" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk $res \
    --extra-packages "${packages#:}" -J "$target/generated-sources/r" -F "$target/resources.ap_"
