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
# The chapter page's third-party scripts: npm packages (package.json, package-lock.json), copied into the
# assets under the names GenBookChapterHTML loads; the copies and node_modules are git-ignored.
command -v npm >/dev/null || { echo "build/android.sh: npm is missing (install Node.js and npm)" >&2; exit 1; }
if [ ! -f node_modules/.package-lock.json ] || [ package-lock.json -nt node_modules/.package-lock.json ] \
    || [ package.json -nt node_modules/.package-lock.json ]; then
  npm install --no-audit --no-fund --silent && touch node_modules/.package-lock.json
fi
A=src/main/assets N=node_modules
cp "$N/jquery/dist/jquery.js" "$N/jquery/dist/jquery.min.js" "$N/json-js/json2.js" \
  "$N/jquery-columnizer/src/jquery.columnizer.js" "$A/"
for m in core classapplier highlighter selectionsaverestore serializer textrange; do
  cp "$N/rangy/lib/rangy-$m.js" "$A/rangy-$m.min.js"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "com.lorsavan:$extra" \
  -A src/main/assets -J "$T/generated-sources/r" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
