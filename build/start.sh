#!/usr/bin/env bash
# Starts the app: serves the operations server's stand-in, launches MainActivity under Robolectric
# (the host) as a user would, plays the launcher page's call, and prints what the user sees
# (src/test/java/com/wellania/htccprm/Start.java).
exec bash "$(dirname "$0")/test.sh" -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
