#!/bin/bash
# Compiles src/main/res with Debian's aapt into the R classes and target/app.ap_, puts each AAR's
# classes into target/classes, and writes Robolectric's test_config.properties (shared/android-build.md).
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools $t/extra/res/values

# A tiny "android" package holding android:lStar (API 31), which Debian's framework-res lacks.
cat > $t/extra/res/values/attrs.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
echo '<manifest package="android"/>' > $t/extra/AndroidManifest.xml
aapt package -f -x -S $t/extra/res -M $t/extra/AndroidManifest.xml -I $framework -F $t/android-extra.apk

packages=com.kc.heartlogic
res=()
for aar in $t/aar/*.aar; do
    dir=$t/aar-x/$(basename "$aar" .aar)
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d $t/classes -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done

# AARs that only the tests use (Robolectric's androidx.test): their classes go to target/test-classes.
for aar in $t/aar-test/*.aar; do
    [ -e "$aar" ] && [ ! -e "$t/aar/$(basename "$aar")" ] || continue
    unzip -q -o -p "$aar" classes.jar > $t/test-aar-classes.jar
    unzip -q -o $t/test-aar-classes.jar -d $t/test-classes -x 'META-INF/*'
done

set -o pipefail
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $framework -I $t/android-extra.apk --extra-packages "$packages" \
    -J $t/generated-sources/r -F $t/app.ap_ 2>&1 | { grep -v 'is beyond type entryCount' || true; }

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/app.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.dallatec.ecgpatch
PROPS
