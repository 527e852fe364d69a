#!/usr/bin/env bash
# Puts the AARs that Maven resolved on the class path (their classes unzipped into target/classes, or
# target/test-classes for test-only ones) and makes the R classes and the resource package with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
main=$(tr ':' '\n' < aars-main.txt)
rm -rf aars generated-sources/r
mkdir -p aars classes test-classes/com/android/tools generated-sources/r
res_args=()
packages=()
for aar in $(tr ':' '\n' < aars-test.txt); do
    dir=aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    out=test-classes
    if grep -qxF "$aar" <<< "$main"; then out=classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ "$out" = classes ] && [ -d "$dir/res" ]; then
        # aapt 1 knows API 29 at most: drop folders for API 30 and up, and write ids in its older form.
        for folder in "$dir"/res/*; do
            if [[ $folder =~ -v([0-9]+)$ ]] && (( BASH_REMATCH[1] >= 30 )); then rm -rf "$folder"; fi
        done
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# R classes only for the library packages whose code reads them.
used=$(grep -rhoa '[a-z0-9_/]*/R\$' classes | sort -u || true)
extra=()
for package in "${packages[@]}"; do
    if grep -qxF "${package//.//}/R\$" <<< "$used"; then extra+=("$package"); fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages "$(IFS=:; echo "${extra[*]}")"
root=$(cd .. && pwd)
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_custom_package=com.ak.contacts
PROPS
