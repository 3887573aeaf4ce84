#!/usr/bin/env bash
# Steps Maven can't take itself, run before `mvn test` (README): Debian's aapt, the AARs' classes
# and res, R and the resource table from aapt, and the relay stand-in's host names and certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi

A=target/aars
if [ ! -f $A/aar-classes.jar ]; then
  rm -rf $A && mkdir -p $A/main $A/test
  mvn -B -q dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=$A/files
  for f in $A/files/*.aar; do
    n=$(basename "$f" .aar)
    case $n in monitor-*|espresso-*) kind=test ;; *) kind=main ;; esac
    d=$A/x/$n && mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && (cd $A/$kind && unzip -q -o "../x/$n/classes.jar" -x 'META-INF/*')
    if [ -d "$d/res" ]; then   # the two rewrites aapt1 needs, in the extracted copies only
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    fi
  done
  (cd $A/test && jar cf ../test-classes.jar .)
  (cd $A/main && jar cf ../aar-classes.jar .)
fi

# R for the app and each library package whose code reads its own R
res_args=() pkgs=()
for d in $A/x/*; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done
# One level below the source root, so that pom.xml's exclusion of the given com/evdedex/R.java misses it
G=target/generated-sources/aapt/r
rm -rf target/generated-sources/aapt && mkdir -p $G
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -J $G -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  --auto-add-overlay -I "$FRAMEWORK" -F target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

[ -x build/relay-cert.sh ] && build/relay-cert.sh
exit 0
