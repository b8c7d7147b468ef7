#!/usr/bin/env bash
# Copies src/main/java into <build-dir>/build-src, leaving out the files that README lists between the
# "left-out" markers (one "- `path` — reason" line each), generates the AIDL interfaces, then compiles the
# native core stand-in.
# usage: build-src.sh <basedir> <build-dir> <java-home>
set -euo pipefail
BASE=$1
OUT=$2
JDK=$3
DEST=$OUT/build-src
rm -rf "$DEST"
mkdir -p "$DEST" "$OUT/native"
sed -n '/<!-- left-out:start -->/,/<!-- left-out:end -->/s/^- `\([^`]*\)`.*/\1/p' "$BASE/README.md" > "$OUT/left-out.txt"
(cd "$BASE" && find src/main/java -type f \( -name '*.kt' -o -name '*.java' \) | sort) \
  | grep -vxF -f "$OUT/left-out.txt" \
  | while read -r f; do mkdir -p "$DEST/$(dirname "${f#src/main/java/}")"; cp "$BASE/$f" "$DEST/${f#src/main/java/}"; done
# AIDL interfaces (src/main/aidl/io/...) become Java with Debian's aidl; android/... holds only the
# parcelable declarations of the framework classes they use.
find "$BASE/src/main/aidl/io" -name '*.aidl' | sort \
  | while read -r f; do aidl --lang=java -I "$BASE/src/main/aidl" -o "$DEST" "$f"; done
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
  -o "$OUT/native/liballetro_core.so" "$BASE/stubs/alletro_core/alletro_core.c" -lpthread
echo "build-src: $(find "$DEST" -type f | wc -l) sources, $(grep -c . "$OUT/left-out.txt" || true) left out"
