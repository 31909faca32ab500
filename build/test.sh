#!/usr/bin/env bash
# Builds the app and runs every test. Installs Debian's aapt and android-framework-res first if
# they are missing (the pom links the resources with them).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  sudo=$([ "$(id -u)" = 0 ] || echo sudo)
  $sudo apt-get update -qq
  $sudo apt-get install -y -qq aapt android-framework-res
fi
mvn -B -q test "$@"
