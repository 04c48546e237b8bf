#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support library AARs (classes onto the class
# paths, res into aapt), makes R and the resources APK with aapt, writes Robolectric's
# test_config.properties and builds the engine stand-in libDLS19.so.
# Arguments: the AAR folder, framework-res.apk, the JDK home.
set -eu
aars=$1 framework=$2 jdk=$3 t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/native
res=() pkgs=()
for a in "$aars"/*.aar; do
	d=$aars/x/$(basename "$a" .aar)
	rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
	case $a in *androidx.test*) out=$t/test-classes ;; *) out=$t/classes ;; esac
	[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
	if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
		res+=(-S "$d/res")
		pkgs+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2))
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res[@]}" \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lannotro.dls3\n' \
	"$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o $t/native/libDLS19.so stubs/engine/DLS19.c
