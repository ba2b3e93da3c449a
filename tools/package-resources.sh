#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path and packages the app's and the libraries' resources with
# Debian's aapt into target/resources.ap_, the resource APK that Robolectric loads.
# The app's R stays the hand-written src/main/java/net/valnovo/app/R.java (ids pinned in res/values/public.xml).
set -euo pipefail
T=$PWD/target
GEN=$T/generated-sources/aapt
rm -rf "$T/aar" "$GEN"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$GEN"

res=()
pkgs=()
for f in "$T"/test-aars/*.aar; do
    n=$(basename "$f" .aar)
    d=$T/aar/$n
    mkdir -p "$d"
    (cd "$d" && jar xf "$f")
    # AARs that only the tests use go to the test class path
    out=$T/classes
    [ -f "$T/aars/$n.aar" ] || out=$T/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$out" && jar xf "$j")
    done
    rm -rf "$out/META-INF"
    if [ -f "$T/aars/$n.aar" ] && [ -d "$d/res" ]; then
        # aapt v1 rejects the <id name="x"/> shorthand
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
rm "$GEN/net/valnovo/app/R.java"
