#!/bin/bash
# Starts the program through the host stand-in's runner (build first: mvn -B install -DskipTests).
# Usage: ./run.sh --data DATA.json FORMID [--params JSON] [STEP ...]
cd "$(dirname "$0")"
cpfile=$(mktemp)
mvn -q -B -Dstyle.color=never -pl 003_newdevportal dependency:build-classpath -Dmdep.outputFile="$cpfile" >/dev/null 2>&1
cp=$(cat "$cpfile"); rm -f "$cpfile"
exec java -cp "003_newdevportal/target/classes:$cp" standin.Runner "$@"
