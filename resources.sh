#!/usr/bin/env bash
# Builds what Android's build would: puts the AARs' classes on the class path, and links the app's
# resources with theirs into the resource table that Robolectric loads. Run by Maven before compiling.
set -euo pipefail
cd "$(dirname "$0")"
t=target; rm -rf $t/res $t/gen; mkdir -p $t/res $t/gen $t/classes/com/android/tools
# Every id in the committed R.java files keeps its value
awk '/final class/ {type = $5} /static final int/ {sub(";", "", $7); printf "galvatro.box:%s/%s = 0x%x\n", type, $5, $7}' \
    $(find src/main/java -name R.java) > $t/stable-ids.txt
libs=() packages=()
for file in $t/aar/*.aar; do
    aar=${file%.aar}; rm -rf "$aar"; unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $t/classes
    [ -d "$aar/res" ] || continue
    libs+=("$t/res/$(basename "$aar").zip")
    aapt2 compile --dir "$aar/res" -o "${libs[-1]}"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")")
done
aapt2 compile --dir src/main/res -o $t/res/app.zip
aapt2 link -o $t/app.apk -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    -A src/main/assets --stable-ids $t/stable-ids.txt --auto-add-overlay --java $t/gen \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" "${libs[@]}" -R $t/res/app.zip
rm $t/gen/galvatro/box/R.java # the committed one stays
cat > $t/classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.apk
android_custom_package=galvatro.box
END
