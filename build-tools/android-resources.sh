#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts that Maven itself can't handle:
# unpacks each AAR dependency (its classes.jar and libs/*.jar into target/classes), links the app's
# res/ with every AAR's res/ into one resource table with aapt2 against Debian's framework-res.apk,
# writes the R classes of the AAR packages (the committed R files stay the only R of their packages)
# and Robolectric's test_config.properties.
# Usage: android-resources.sh <file with the AAR paths, ':'-separated> <target dir>
set -euo pipefail
aars=$1
target=$(cd "$2" && pwd)
base=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/android
rdir=$target/generated-sources/r
rm -rf "$work" "$rdir"
mkdir -p "$work/aar" "$work/flat" "$work/r" "$rdir" "$target/classes/com/android/tools"

links=()
packages=()
# dependencies first, so that a library's resources can override those it builds on
for aar in $({ tr ":" "\n" < "$aars"; echo; } | tac); do
    [ -n "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$work/aar/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes" -x "META-INF/*" 2>/dev/null || true
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
        links+=(-R "$work/flat/$name.zip")
    fi
done

aapt2 compile --dir src/main/res -o "$work/flat/app.zip"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt2 link --auto-add-overlay --non-final-ids -I "$framework" --manifest src/main/AndroidManifest.xml \
    "${links[@]}" -R "$work/flat/app.zip" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" --java "$work/r" -o "$work/resources.apk"

# keep the R classes of the AAR packages only
committed=$(cd src/main/java && find . -name R.java | sed 's|^\./||')
(cd "$work/r" && find . -name R.java | sed 's|^\./||') | while read -r r; do
    echo "$committed" | grep -qx "$r" || { mkdir -p "$rdir/$(dirname "$r")"; cp "$work/r/$r" "$rdir/$r"; }
done

cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.apk
android_custom_package=kr.co.ralnodor.cloudjsonviewer
PROPS
