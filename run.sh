#!/usr/bin/env bash
# Starts the built game in MicroEmulator's window (240x320); builds it first if needed.
# With no display it uses xvfb-run (apt-get install xvfb) when that is there.
set -euo pipefail
cd "$(dirname "$0")"
if [ -z "${DISPLAY:-}" ] && command -v xvfb-run >/dev/null; then
  exec xvfb-run -a -s "-screen 0 640x480x24" "$0"
fi
[ -f target/imarpg7-1.0.jar ] && [ -d target/emu ] || mvn -B -q -DskipTests package
exec java -cp "target/emu/*" org.microemu.app.Main --resizableDevice 240 320 --quit \
  --appclasspath target/imarpg7-1.0.jar IMARPG7
