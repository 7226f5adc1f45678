#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied into
# target/aar/{main,all}, builds the resources and every R class with Debian's aapt, and makes
# the stand-in server's key pair and the trust store that the tests use.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p $T/classes $T/test-classes $T/aar/x $T/r

unpack() { # aar, classes dir
  local name dir; name=$(basename "$1" .aar); dir=$T/aar/x/$name
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qqo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? = 11 ]
  done
}

RES=(-S src/main/res); PKGS=()
for aar in $T/aar/main/*.aar; do
  unpack "$aar" $T/classes
  dir=$T/aar/x/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 can't read these two forms; keep the R field androidx.core reads.
    { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' \
      -e 's#android:lStar="[^"]*"##'
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    RES+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in $T/aar/all/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

rm -rf $T/r/src; mkdir -p $T/r/src
# aapt 1 and its framework (API 29) predate the specialUse service type and <queries>;
# only aapt's copy of the manifest drops them.
sed -e 's/ android:foregroundServiceType="[^"]*"//' -e '/<queries>/,/<\/queries>/d' src/main/AndroidManifest.xml > $T/r/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/r/AndroidManifest.xml "${RES[@]}" -I "$FRAMEWORK" \
  -J $T/r/src -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
javac -nowarn -d $T/classes $(find $T/r/src -name R.java)

# Where Robolectric finds the app's manifest and resources.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zenvilix.big
EOF

# The stand-in server's key pair (its four host names) and a trust store that trusts it.
if [ ! -f $T/stub-trust.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext SAN=dns:api.zenvilix.com,dns:api.phoneservice.example,dns:api.callcheck.example,dns:api.dialer-backend.example \
    -keystore $T/stub-key.p12 -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore $T/stub-key.p12 -storepass changeit -file $T/stub.cer
  keytool -importcert -noprompt -alias stub -file $T/stub.cer -keystore $T/stub-trust.p12 \
    -storetype PKCS12 -storepass changeit
fi
