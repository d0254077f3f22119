#!/usr/bin/env bash
# Makes, for one test run, the key and self-signed certificate of the stand-in host (StubHost):
# one PKCS12 file that is both the stand-ins' key store and the tests' trust store, valid for
# every name in stubs/hosts. Usage: keystore.sh OUT.p12
set -euo pipefail
out="$1"
names=$(grep -v '^#' "$(dirname "$0")/hosts" | awk '{for (i = 2; i <= NF; i++) printf ",dns:%s", $i}')
rm -f "$out"
mkdir -p "$(dirname "$out")"
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 2 -dname CN=stubs \
  -ext "SAN=ip:127.0.0.1${names}" -keystore "$out" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
