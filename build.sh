#!/usr/bin/env bash
# Installs what the build needs on a new machine (Debian's aapt, aidl, framework-res, gcc and unzip; React Native's
# npm package), builds the Android libraries jar (libs/), then runs Maven on the app: by default its tests.
#   bash build.sh                 build and run every test
#   bash build.sh <maven args>    the same install steps, then mvn with those arguments
set -e
cd "$(dirname "$0")"
missing=
for p in aapt aidl android-framework-res gcc unzip; do dpkg -s $p >/dev/null 2>&1 || missing="$missing $p"; done
if [ -n "$missing" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
fi
if [ ! -d libs/target/react-native/package/android ]; then
  mkdir -p libs/target/react-native
  (cd libs/target/react-native && npm pack -q react-native@0.59.10 >/dev/null \
    && tar xzf react-native-0.59.10.tgz package/android && rm react-native-0.59.10.tgz)
fi
[ -f libs/target/android-libs-1.0.jar ] && [ libs/target/android-libs-1.0.jar -nt libs/pom.xml ] \
  || mvn -B -q -f libs/pom.xml install
if [ $# -eq 0 ]; then set -- test; fi
mvn -B "$@"
