#!/usr/bin/env bash
# Starts the app: serves the operations server's stand-in, launches MainActivity under Robolectric
# (the host) as a user would, plays the launcher page's call, and prints what the user sees
# (src/test/java/com/wellania/htccprm/Start.java). Installs aapt first if missing, as test.sh does.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  sudo=$([ "$(id -u)" = 0 ] || echo sudo)
  $sudo apt-get update -qq
  $sudo apt-get install -y -qq aapt android-framework-res
fi
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
