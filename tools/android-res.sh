#!/bin/bash
# generate-sources step: AAR classes onto the class path, aapt (R.java + resource APK),
# Robolectric's test_config.properties.  Args: BASEDIR BUILDDIR APP_PKG [EXTRA_R_PKGS a:b]
set -euo pipefail
BASE=$1; T=$2; APP_PKG=$3; OWN_EXTRA=${4:-}
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar" "$T/aar-test" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aar-test" "$T/classes" "$T/test-classes" "$T/generated-sources/r" \
         "$T/generated-test-resources/com/android/tools"
# 1. unpack AARs (copied by maven-dependency-plugin); classes.jar (+ libs/*.jar) -> class dirs
for f in "$T"/aar-files/main/*.aar; do [ -f "$f" ] && unzip -qo "$f" -d "$T/aar/$(basename "$f" .aar)"; done
for f in "$T"/aar-files/test/*.aar; do [ -f "$f" ] && unzip -qo "$f" -d "$T/aar-test/$(basename "$f" .aar)"; done
for j in "$T"/aar/*/classes.jar "$T"/aar/*/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
for j in "$T"/aar-test/*/classes.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/test-classes"; done
rm -f "$T"/classes/META-INF/*.SF "$T"/classes/META-INF/*.RSA "$T"/classes/META-INF/*.DSA
# 2. aapt: app res first (wins over overlays), then every AAR res; an R class for each
#    AAR with a non-empty R.txt (its classes.jar refers to <its package>.R at run time)
RES=(-S "$BASE/src/main/res"); PKGS=(${OWN_EXTRA//:/ })
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" \
  "${RES[@]}" "${ASSETS[@]}" ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# an installed APK is signed, so it holds a META-INF/MANIFEST.MF (PetstarApplication reads it at its start)
printf 'Created-By: aapt\n' > "$T/apk-manifest.txt" && jar ufm "$T/resources.ap_" "$T/apk-manifest.txt"
# the first commit keeps its own Manifest class (permission names): drop the one aapt makes
rm -f "$T/generated-sources/r/${APP_PKG//.//}/Manifest.java"
# 3. Robolectric 4.18.1 (binary resources) reads exactly these three keys
cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
P
