#!/usr/bin/env bash
# Resource build: puts the support library's classes on the class path (target/classes) and runs Debian's
# aapt over the app's resources merged with the AARs' own, giving R.java (final ids) and the resource
# package that Robolectric loads. Called by the pom in generate-sources: aapt.sh BASEDIR BUILD_DIR
set -euo pipefail
base=$1; out=$2
mkdir -p "$out/classes" "$out/generated-sources/r"
res=(-S "$base/src/main/res"); pkgs=()
for f in "$out"/aar/*.aar; do
  aar=${f%.aar}; [ -d "$aar" ] || unzip -o -q "$f" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -o -q "$aar/classes.jar" -d "$out/classes"
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$out/generated-sources/r" -F "$out/resources.ap_"
