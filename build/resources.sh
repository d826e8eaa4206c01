#!/usr/bin/env bash
# Puts the AARs' classes on the class path (target/classes) and makes R classes and the resource
# package that Robolectric reads, with Debian's aapt against the framework-res.apk given as $1.
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r
for aar in $T/aars/*.aar; do
  n=$(basename "$aar" .aar)
  d=$T/aar/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    out=$T/classes; case $n in monitor-*) out=$T/test-classes;; esac
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $out
  fi
done
