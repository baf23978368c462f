#!/usr/bin/env bash
# Builds each stand-in in this folder (name.c) into lib<name>.so in $1, against the JDK in $2.
set -euo pipefail
out=$1 jdk=$2
shopt -s nullglob
mkdir -p "$out"
for c in "$(dirname "$0")"/*.c; do
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$(basename "$c" .c).so" "$c"
done
