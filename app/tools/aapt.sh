#!/usr/bin/env bash
# Usage: aapt.sh <source root (holds src/main)> <build dir> <framework-res.apk> [aapt2|aapt]
# Run by maven-antrun-plugin after dependency:copy-dependencies put every AAR/apklib in
# <build dir>/aar/<groupId>.<artifactId>.<aar|apklib>. Unzips them, puts AAR classes on the class path
# (apklib sources into generated-sources/apklib), merges assets, compiles app + library resources into
# <build dir>/resources.ap_ and writes R.java for the app and every library package into generated-sources/r.
set -euo pipefail
base=$1 out=$2 fw=$3 tool=${4:-aapt2}
gen=$out/generated-sources/r src=$out/generated-sources/apklib assets=$out/merged-assets
rm -rf "$gen" "$src" "$assets" "$out/aars" "$out/flat"
mkdir -p "$gen" "$src" "$assets" "$out/aars" "$out/flat" "$out/classes" "$out/test-classes"
libres=() pkgs=()
for lib in "$out"/aar/*.aar "$out"/aar/*.apklib; do
  [[ -f $lib ]] || continue
  d=$out/aars/$(basename "${lib%.*}")
  unzip -qo "$lib" -d "$d"
  # AAR: classes.jar and libs/*.jar onto the class path; androidx.test (Robolectric's monitor) is test-only
  dest=$out/classes; [[ $(basename "$d") == androidx.test.* ]] && dest=$out/test-classes
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [[ -f $j ]] && { unzip -qqo "$j" -x 'META-INF/*' -d "$dest" || [[ $? == 11 ]]; }  # 11: nothing to exclude
  done
  # apklib: Java sources (android.util.FloatMath is gone from the API since 23)
  if [[ -d $d/src ]]; then
    cp -r "$d/src/." "$src/"
    grep -rl 'FloatMath' "$src" | xargs -r sed -i -e '/import android.util.FloatMath;/d' -e 's/FloatMath\.floor(/(float) Math.floor(/g'
  fi
  [[ -d $d/assets ]] && cp -r "$d/assets/." "$assets/"
  # resources, and an R class for each library with resources (its classes reference <its package>.R)
  if [[ -s $d/R.txt || ( ${lib##*.} == apklib && -d $d/res ) ]]; then
    [[ -d $d/res ]] && libres+=("$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
[[ -d $base/src/main/assets ]] && cp -r "$base/src/main/assets/." "$assets/"   # the app's assets win
pkgs+=(android.support.v7.palette)
extra=$(IFS=:; echo "${pkgs[*]}")
if [[ $tool == aapt2 ]]; then
  # overlays: a later -R wins, so libraries first and the app last
  R=()
  for r in "${libres[@]}"; do
    f=$out/flat/$(basename "$(dirname "$r")").zip
    aapt2 compile --dir "$r" -o "$f"; R+=(-R "$f")
  done
  aapt2 compile --dir "$base/src/main/res" -o "$out/flat/app.zip"
  set -x
  aapt2 link -o "$out/resources.ap_" -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" \
    --java "$gen" --extra-packages "$extra" --auto-add-overlay --no-version-vectors \
    "${R[@]}" -R "$out/flat/app.zip" -A "$assets"
else
  # aapt v1: the first -S wins, so the app first. It cannot pin any type but attr at 0x7f01 ("First type is not attr!")
  S=(); for r in "${libres[@]}"; do S+=(-S "$r"); done
  set -x
  aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${S[@]}" -I "$fw" -J "$gen" --extra-packages "$extra" \
    -F "$out/resources.ap_" -A "$assets"
fi
