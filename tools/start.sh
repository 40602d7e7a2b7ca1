#!/usr/bin/env bash
# Starts MainActivity under Robolectric with the stand-ins (src/test/java/cn/dravitro/app/StartExample.kt).
# Each argument is one step: a text to tap, or "field label=value" to type. See README.
set -euo pipefail
cd "$(dirname "$0")/.."
steps=$(IFS='|'; echo "$*")
mode=LEGACY
[ "$(uname -m)" = x86_64 ] && mode=NATIVE
exec bash tools/build.sh -q -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false \
  -Dsteps="$steps" -Drobolectric.graphicsMode=$mode
