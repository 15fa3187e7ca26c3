#!/usr/bin/env bash
# Lays out the sources that the build compiles: every file under src/main/java and stubs/java,
# except the files named in build-excluded.txt (one path a line, relative to the project root).
# usage: src-prep.sh PROJECT_DIR OUT_DIR
set -euo pipefail
P=$1; OUT=$2
rm -rf "$OUT"; mkdir -p "$OUT"
ex=$(mktemp); grep -v '^\s*#' "$P/build-excluded.txt" 2>/dev/null | sed '/^\s*$/d' | sort -u > "$ex" || true
for root in src/main/java stubs/java; do
  [ -d "$P/$root" ] || continue
  (cd "$P" && find "$root" -type f \( -name '*.java' -o -name '*.kt' \) | sort) | comm -23 - "$ex" |
  while read -r f; do
    d="$OUT/${f#$root/}"; mkdir -p "$(dirname "$d")"; cp -p "$P/$f" "$d"
  done
done
rm -f "$ex"
echo "src-prep: $(find "$OUT" -type f | wc -l) source files"
