#!/usr/bin/env bash
# Run by Maven (exec, generate-sources): unpacks the AARs that dependency:copy-dependencies put in
# target/aars (classes into target/classes, or target/test-classes for runtime and test ones) and
# runs aapt on the app's and the AARs' resources: R into target/generated-sources/r, the resource
# apk for Robolectric into target/resources.ap_.
set -euo pipefail
framework=$1
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/generated-sources/r $t/classes $t/test-classes
res=() packages=()
for scope in $t/aars/*; do
  case $(basename "$scope") in compile|provided) out=$t/classes ;; *) out=$t/test-classes ;; esac
  for aar in "$scope"/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -x 'jni/*' -d "$d" 2>/dev/null
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $out 2>/dev/null
    done
    if [ -d "$d/res" ]; then
      # old aapt: no <id/> shorthand, no android:lStar (API 31) in the API 29 framework
      sed -i -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' \
             -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' "$d"/res/values*/*.xml 2>/dev/null || true
      res+=(-S "$d/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" "${assets[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I "$framework" -F $t/resources.ap_
