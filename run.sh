#!/bin/bash
# Starts the program through the host stand-in's runner (build first: mvn -B install -DskipTests).
# Usage: ./run.sh --data DATA.json FORMID [--params JSON] [STEP ...]
cd "$(dirname "$0")"
cpfile=$(mktemp)
mvn -q -B -Dstyle.color=never -pl 003_newdevportal dependency:build-classpath -Dmdep.outputFile="$cpfile" >/dev/null 2>&1
cp=$(cat "$cpfile"); rm -f "$cpfile"
exec java -cp "stubs/target/classes:001_bos/target/classes:002_devportal/target/classes:003_newdevportal/target/classes:$cp" standin.Runner "$@"
