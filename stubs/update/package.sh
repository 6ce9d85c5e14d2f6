#!/bin/sh
# Builds sample update packages for the update-server stand-in (stubs/updateserver.py) into FOLDER:
#   FOLDER/jre/jre-VERSION.zip        version.nfo (version.product=jre), jre/, updater.jar
#   FOLDER/pelsavel/SimpleClicks_PelsaVel_Update-VERSION.aup   lib/version.nfo, lib/brand.nfo, updater.jar
# updater.jar is built from Updater.java here (stand-in for the maker's updater).
# Usage: stubs/update/package.sh FOLDER [JRE_VERSION (17.0.99)] [AGENT_VERSION (1.0.1)]
set -e
DIR=$(cd "$(dirname "$0")" && pwd); OUT=$(mkdir -p "$1" && cd "$1" && pwd)
JV=${2:-17.0.99}; AV=${3:-1.0.1}; T=$(mktemp -d)
javac -d "$T/cls" "$DIR/Updater.java" && jar cfe "$T/updater.jar" Updater -C "$T/cls" .
DATE=$(date +%d.%m.%Y)
mkdir -p "$T/jre/jre/bin" "$T/agent/lib" "$OUT/jre" "$OUT/pelsavel"
printf 'version.product=jre\nversion.number=%s\nversion.buildno=1\nrelease.date=%s\n' "$JV" "$DATE" > "$T/jre/version.nfo"
echo "JRE $JV" > "$T/jre/jre/release"; cp "$T/updater.jar" "$T/jre/"
printf 'version.product=pelsavel\nversion.agent=%s\nversion.agentbuildno=2\nrelease.date=%s\n' "$AV" "$DATE" > "$T/agent/lib/version.nfo"
printf 'brand=examplesoft\nagent.name=PelsaVel Agent\nagent.shortname=PelsaVel\n' > "$T/agent/lib/brand.nfo"
cp "$T/updater.jar" "$T/agent/"
(cd "$T/jre" && zip -qr "$OUT/jre/jre-$JV.zip" .) && (cd "$T/agent" && zip -qr "$OUT/pelsavel/SimpleClicks_PelsaVel_Update-$AV.aup" .)
rm -rf "$T"; ls -R "$OUT"
