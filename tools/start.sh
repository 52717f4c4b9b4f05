#!/usr/bin/env bash
# Starts the stand-in probe (stubs/probe) and the app in Robolectric on a tablet and a phone
# screen; leaves target/start/{tablet,phone}.png and target/start/start.log.
#   tools/start.sh [MODEL] [SECONDS]     (default SV-2, 8 seconds live)
set -euo pipefail
cd "$(dirname "$0")/.."
java stubs/probe/StandInProbe.java "${1:-SV-2}" &
probe=$!
trap 'kill $probe 2>/dev/null' EXIT
rm -rf target/start
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds="${2:-8}"
cat target/start/start.log
