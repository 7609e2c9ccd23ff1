#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; pom.xml runs it with "main" and "test".
#  main: support-library AAR classes into target/classes, the opvpnutil JNI stand-in, the
#        stand-in server's certificate and trust store, the daemon stand-in as assets, and the
#        resources apk that Robolectric reads (Debian's aapt).
#  test: androidx.test AAR classes into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")"
T=target

unpack_aars() { # $1 = folder of AARs, $2 = classes folder
    local tmp="$T/aars/tmp"
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        rm -rf "$tmp"; mkdir -p "$tmp"
        unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
        for jar in $(find "$tmp" -name '*.jar'); do
            unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
        done
    done
}

if [ "$1" = test ]; then
    unpack_aars "$T/aars/test" "$T/test-classes"
    exit 0
fi

unpack_aars "$T/aars/main" "$T/classes"

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$T/native"
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$T/native/libopvpnutil.so" stubs/native/opvpnutil.c

mkdir -p "$T/assets"
if [ ! -f "$T/stub-truststore.p12" ]; then
    hosts=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/server/hosts)
    keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-api \
        -ext "SAN=$hosts" -keystore "$T/stub-server.p12" -storetype PKCS12 -storepass changeit
    keytool -exportcert -rfc -alias api -keystore "$T/stub-server.p12" -storepass changeit -file "$T/assets/cafile"
    keytool -importcert -noprompt -alias api -file "$T/assets/cafile" \
        -keystore "$T/stub-truststore.p12" -storetype PKCS12 -storepass changeit
fi
for abi in armeabi-v7a arm64-v8a x86 x86_64; do
    for name in pie_openvpn nopie_openvpn; do
        cp stubs/daemon/openvpn.py "$T/assets/$name.$abi"
    done
done

mkdir -p "$T/generated"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A "$T/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated" -F "$T/resources.ap_"
