#!/bin/sh
# Starts the GeoICE applet in IcedTea-Web: copies the built jar into the demo site, serves
# stubs/site on localhost:8000, runs javaws on the JNLP with the browser stand-in, and stops the
# server when the applet closes. Extra arguments go to javaws, e.g. -param guiEnabled=off.
here=$(cd "$(dirname "$0")" && pwd)
cp "$here/../target/geoice.jar" "$here/site/geoice.jar" || exit 1
python3 -m http.server 8000 --bind 127.0.0.1 --directory "$here/site" >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 1
BROWSER="$here/browser" javaws -Xnofork -jnlp http://localhost:8000/geoice.jnlp "$@"
