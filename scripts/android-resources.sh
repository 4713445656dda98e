#!/usr/bin/env bash
# Run by Maven at generate-sources (see pom.xml): unpacks the androidx AARs that Maven copied to
# target/aar, puts their classes where javac and surefire see them, compiles the resources with
# Debian's aapt (v1) and writes the config through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/unpacked/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # Libraries that only the tests use (androidx.test:monitor and the like) stay off the app.
    in_app=false classes="$target/test-classes"
    [ -f "$target/aar/main/$name.aar" ] && in_app=true classes="$target/classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ] && $in_app; then
        # aapt v1 reads aapt2's <id name=".."/> only as <item type="id">, and API 29 lacks
        # android:lStar: a library attr of that name keeps core's R.styleable field.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
            -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx.fragment's R.java is committed with the app's sources.
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.fragment ] && $in_app; then
        packages+=("$package")
    fi
done

# The app's own resources come first so they win; its R.java is committed, so aapt writes only the
# libraries' R classes (--custom-package names one of them instead of the app).
first=${packages[0]}
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --min-sdk-version 26 \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" \
    -F "$target/resources.ap_" -J "$target/generated-sources/r" \
    --custom-package "$first" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.calmenix.vacationscheduler
PROPS
