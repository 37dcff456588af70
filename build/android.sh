#!/usr/bin/env bash
# Unpacks the AAR dependencies that maven-dependency-plugin copied into target/aar and runs Debian's
# aapt once over the app's and the libraries' resources, making R and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar-x"
res=() pkgs=()
for scope in compile test; do
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for aar in "$T"/aar/"$scope"/*.aar "$T"/aar/provided/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar); dir="$T/aar-x/$name"
    if [ ! -d "$dir" ]; then mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -d "$out" -x "META-INF/*" || [ $? = 11 ]; }
    done
    if [ "$scope" = compile ] && [ -d "$dir/res" ]; then
      res+=(-S "$dir/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
# The chapter pages' third-party scripts come from their npm packages (package.json), copied into the assets
# under the names GenBookChapterHTML loads; they are not committed (.gitignore).
A=src/main/assets
if [ ! -f "$A/rangy-textrange.min.js" ] || [ package.json -nt "$A/rangy-textrange.min.js" ]; then
  npm install --no-audit --no-fund --silent
  cp node_modules/jquery/dist/jquery.js node_modules/jquery/dist/jquery.min.js node_modules/json-js/json2.js "$A/"
  for r in core classapplier highlighter selectionsaverestore serializer textrange; do
    cp "node_modules/rangy/lib/rangy-$r.js" "$A/rangy-$r.min.js"
  done
fi
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "com.lorsavan:$extra" \
  -A src/main/assets -J "$T/generated-sources/r" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
