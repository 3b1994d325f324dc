#!/usr/bin/env bash
# Starts the program against the Evernote stand-in (EvernoteStandIn.java beside this file). The
# stand-in is started first, and stopped afterwards, when nothing listens on 127.0.0.1:443 yet.
# It binds port 443, so run this as root.
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/stand-in.classpath
if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
  java -cp "$(cat target/stand-in.classpath)" stubs/evernote/EvernoteStandIn.java &
  standin=$!
  trap 'kill $standin' EXIT
  until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do
    kill -0 $standin
    sleep 0.5
  done
fi
mvn -B javafx:run -Pstand-in
