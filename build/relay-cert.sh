#!/usr/bin/env bash
# The relay stand-in's (stubs/com/evdedex/standin/RelayServer.java) host names and TLS certificate.
# Every https://*.example host named in src/main/java goes to target/relay/hosts, mapped to
# 127.0.0.1 (for -Djdk.net.hosts.file); target/relay/keystore.jks holds the server's key pair with
# those hosts as its SAN, target/relay/truststore.jks (password changeit) only its certificate
# (for -Djavax.net.ssl.trustStore). Made again only when the host list changes.
set -euo pipefail
cd "$(dirname "$0")/.."
R=target/relay
STOREPASS=relaystandin   # also RelayServer.KEYSTORE_PASSWORD

hosts=$(grep -rhoE 'https://[A-Za-z0-9.-]+\.example\b' src/main/java | sed 's#^https://##' | sort -u)
[ -n "$hosts" ] || { echo "relay-cert.sh: no *.example hosts found" >&2; exit 1; }
list=$(for h in $hosts; do echo "127.0.0.1 $h"; done)

if [ -f $R/keystore.jks ] && [ -f $R/truststore.jks ] && [ "$(cat $R/hosts 2>/dev/null)" = "$list" ]; then
  exit 0
fi
rm -rf $R && mkdir -p $R
quiet() { local out; out=$("$@" 2>&1) || { echo "$out" >&2; return 1; }; }
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
quiet keytool -genkeypair -keystore $R/keystore.jks -storetype JKS -storepass $STOREPASS -keypass $STOREPASS \
  -alias relay -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=relay.example, O=evdeDex relay stand-in" \
  -ext "SAN=${san%,}" -ext "EKU=serverAuth"
quiet keytool -exportcert -keystore $R/keystore.jks -storepass $STOREPASS -alias relay -file $R/relay.cer
quiet keytool -importcert -noprompt -keystore $R/truststore.jks -storetype JKS -storepass changeit \
  -alias relay -file $R/relay.cer
echo "$list" > $R/hosts
