#!/usr/bin/env bash
# 1) unpack every AAR that maven-dependency-plugin copied into target/aar-files
#    (and target/aar-test-files) into its own folder target/aar/<group.artifact-version>/
# 2) compile the app's + every AAR's resources with aapt (v1) into R.java (final ids;
#    app package + --extra-packages for each library whose R.txt is non-empty) and a
#    resource apk (.ap_) that Robolectric reads in binary-resources mode.
# usage: aapt.sh <app-package> <target-dir> <r-out-dir> <apk-out> <framework-res.apk> <jar-tool>
set -euo pipefail
pkg=$1 target=$2 r_dir=$3 apk=$4 framework=$5 jar=$6
base=$(cd "$(dirname "$0")/../.." && pwd)

for set in aar aar-test; do
  mkdir -p "$target/$set"
  for f in "$target/$set-files"/*.aar; do
    [ -e "$f" ] || continue
    d="$target/$set/$(basename "$f" .aar)"
    if [ ! -e "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
      rm -rf "$d" && mkdir -p "$d"
      (cd "$d" && "$jar" xf "$f")
      touch "$d/.unpacked"
    fi
  done
done

res_args=(-S "$base/src/main/res")      # first -S wins; libraries are overlays
extra=()
for dir in "$target"/aar/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  # a library needs its own R class when its R.txt lists any resource
  if [ -s "$dir/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    if [ -n "$p" ] && [ "$p" != "$pkg" ]; then extra+=("$p"); fi
  fi
done
extra_list=$(printf '%s\n' "${extra[@]}" | LC_ALL=C sort -u | paste -sd: -)

mkdir -p "$r_dir"
cmd=(aapt package -f -m --auto-add-overlay
     -M "$base/src/main/AndroidManifest.xml"
     "${res_args[@]}"
     -I "$framework"
     -J "$r_dir"
     -F "$apk")
if [ -d "$base/src/main/assets" ]; then cmd+=(-A "$base/src/main/assets"); fi
if [ -n "$extra_list" ]; then cmd+=(--extra-packages "$extra_list"); fi

echo "[aapt] ${cmd[*]}"
"${cmd[@]}"
