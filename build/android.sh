#!/bin/bash
# Called by Maven (generate-sources) with the build folder: unpacks the AARs, makes R and the packaged
# resources with Debian's aapt, and builds native-lib from src/main/cpp with the machine's g++.
set -euo pipefail
T="$1"
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# AARs: classes onto the class path (the app's into classes/, the tests' into android-test/), resources for aapt
res_args=()
packages=ru.mitabex.mytreecommon
for aar in "$T"/test-aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$dir/res/values/values.xml"
    fi
    if [ -f "$T/aars/$name.aar" ]; then
        classes="$T/classes"
        if [ -d "$dir/res" ]; then
            res_args+=(-S "$dir/res")
            packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
        fi
    else
        classes="$T/android-test"
    fi
    mkdir -p "$classes"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
done

mkdir -p "$T/generated-sources/r" "$T/android-test/com/android/tools"
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" -I "$FRAMEWORK" -F "$T/resources.ap_" --extra-packages "$packages"
cat > "$T/android-test/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=ru.mitabex.mytreenoteslite
EOF

# native-lib
JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$T/native"
if [ ! -f "$T/native/libnative-lib.so" ] || [ -n "$(find src/main/cpp -newer "$T/native/libnative-lib.so")" ]; then
    g++ -std=c++17 -O2 -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
        -o "$T/native/libnative-lib.so" src/main/cpp/*.cpp
fi
