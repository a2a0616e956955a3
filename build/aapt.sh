#!/bin/sh
# Run by Maven before compiling: Debian's aapt makes moe.browser.R (final ids) and the resource package
# Robolectric reads, Debian's aidl the Binder interfaces; the classes of the AARs that Maven copied to target/aar go into target/classes,
# and their resources to aapt, which makes an R for each of their packages too.
set -e
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-aar
res="-S src/main/res"
packages=""
for aar in $t/aar/*.aar; do
	[ -f "$aar" ] || continue
	d=${aar%.aar}
	rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
	unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $t/classes
	if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
		res="$res -S $d/res"
		packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
	fi
done
# AARs that only the tests need (androidx.test:monitor, which Robolectric brings)
for aar in $t/test-aar/*.aar; do
	[ -f "$aar" ] || continue
	unzip -qo "$aar" classes.jar -d $t/test-aar && mv $t/test-aar/classes.jar "${aar%.aar}.jar"
done
aapt package -f -m --auto-add-overlay ${packages:+--extra-packages ${packages#:}} \
	-M src/main/AndroidManifest.xml $res $(test -d src/main/assets && echo -A src/main/assets) \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J $t/generated-sources/r -F $t/resources.ap_
# Binder interfaces from src/main/aidl, with Debian's aidl
for f in $(find src/main/aidl -name '*.aidl'); do
	aidl --lang=java -I src/main/aidl -o $t/generated-sources/r "$f"
done
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=moe.browser
PROPS
