#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied into <target>/aar-files: unpacks
# each into <target>/aar/<artifact>, puts its classes on the class path and makes R and the
# resource apk with aapt.
# Usage: aapt.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1; framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
# AARs that only the tests use (Robolectric brings them)
is_test_aar() { case "$1" in androidx.test.*) return 0;; esac; return 1; }

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
rm -rf "$target/aar"
for aar in "$target"/aar-files/*.aar; do
  mkdir -p "$target/aar" && unzip -qo "$aar" -d "$target/aar/$(basename "$aar" .aar)"
done
res_args=(-S "$root/src/main/res" -A "$root/src/main/assets")
packages=()
for dir in "$target"/aar/*/; do
  name=$(basename "$dir")
  dest="$target/classes"; is_test_aar "$name" && dest="$target/test-classes"
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] && { unzip -qqo "$jar" -x 'META-INF/*' -d "$dest" 2>/dev/null || [ $? -eq 11 ]; }
  done
  is_test_aar "$name" && continue
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  -F "$target/res.ap_" --extra-packages "$extra"
# src/main/java holds the app's own Manifest.java
find "$target/generated-sources/r" -name Manifest.java -delete
