#!/usr/bin/env bash
# Starts the webservice stand-in (WebService.java) in the background, unless one already answers on
# 127.0.0.1:80. $1 is its folder: its keystore stub.p12 (made here, self-signed for the app's hosts),
# the photos it keeps and its log. The app's JVM points those hosts at it with the file hosts beside
# this script and trusts the keystore (the settings are in pom.xml).
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=${1:?usage: start.sh FOLDER}
up() { (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; }
up && exit 0
mkdir -p "$dir"
[ -f "$dir/stub.p12" ] || keytool -genkeypair -alias stub -keyalg RSA -validity 3650 -dname CN=hygiene-app.example \
  -ext SAN=dns:hygiene-app.example,dns:hygiene.example,dns:hc-app.example,dns:server.example,dns:photos.example \
  -keystore "$dir/stub.p12" -storetype PKCS12 -storepass stubpass -keypass stubpass 2>/dev/null
nohup java "$here/WebService.java" "$dir" > "$dir/webservice.log" 2>&1 < /dev/null &
for i in $(seq 100); do up && exit 0; sleep 0.2; done
echo "the webservice stand-in did not start; see $dir/webservice.log" >&2
exit 1
