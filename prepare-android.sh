#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars and puts
# their classes in target/classes, makes R and the resource package with Debian's aapt, tells Robolectric
# where that package is, and builds the native engine stand-in (stubs/native-lib) for this machine.
# Arguments: the build folder and the JDK's home.
set -euo pipefail
cd "$(dirname "$0")"
out=$1
jdk=$2
rm -rf "$out/aar"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/native" "$out/test-classes/com/android/tools"
res=()
pkgs=()
for aar in "$out"/aars/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$out/classes"; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
printf "android_merged_manifest=%s\nandroid_resource_apk=%s\n" "$PWD/src/main/AndroidManifest.xml" "$out/resources.ap_" > "$out/test-classes/com/android/tools/test_config.properties"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/native/libnative-lib.so" stubs/native-lib/native-lib.c
