#!/usr/bin/env bash
# Unpacks the support-library aars copied to target/aar, puts their classes in target/classes,
# runs Debian's aapt over the app's and the aars' resources to make R and the resource apk,
# and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
base=$(pwd)
out=$base/target
# Nothing to do when the resource apk is newer than every input.
if [ -f "$out/resources.ap_" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml "$out/aar" "$out/aar-test" -newer "$out/resources.ap_" | head -n 1)" ]; then
	exit 0
fi
rm -rf "$out/aar-x"
mkdir -p "$out/aar-x" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$out"/aar/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$out/aar-x/$name
	mkdir -p "$dir"
	unzip -q -o "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then
		unzip -q -o "$dir/classes.jar" -d "$out/classes"
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
# Robolectric's own test libraries come as aars too: their classes go on the test classpath.
for aar in "$out"/aar-test/*.aar; do
	unzip -q -o -d "$out/aar-x/test" "$aar" classes.jar
	unzip -q -o "$out/aar-x/test/classes.jar" -d "$out/test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.sellerex.adzanmp3
PROPS
