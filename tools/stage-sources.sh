#!/usr/bin/env bash
# Copies src/main/java (less the files listed in excluded-sources.txt) and stubs/java into
# target/staged-src, which both compilers read.
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
OUT=$BASE/target/staged-src
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$BASE/src/main/java/." "$OUT/"
[ -d "$BASE/stubs/java" ] && cp -r "$BASE/stubs/java/." "$OUT/"
if [ -f "$BASE/excluded-sources.txt" ]; then
  sed -e 's/[[:space:]].*//' -e '/^#/d' -e '/^$/d' "$BASE/excluded-sources.txt" | while read -r p; do
    rm -f "$OUT/${p#src/main/java/}"
  done
fi
echo "stage-sources: $(find "$OUT" -name '*.java' -o -name '*.kt' | wc -l) files"
