#!/usr/bin/env bash
# Does the Android build's part for Maven: puts each AAR's classes on the class path, makes R and
# the resource package with Debian's aapt, and readies what a run here needs (the test config that
# Robolectric reads, the host names of the cashier server, its stand-in's certificate).
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res=()
packages=()
for file in "$aar"/*.aar; do
    dir=${file%.aar}
    [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=cc.dormerex.senguocashier.v2
PROPS

echo "127.0.0.1 localhost api.vendor.example" > "$target/hosts"
if [ ! -f "$target/cashier-trust.p12" ]; then
    keytool -genkeypair -alias cashier -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=api.vendor.example -ext SAN=dns:api.vendor.example \
        -keystore "$target/cashier-server.p12" -storetype PKCS12 -storepass cashier >/dev/null 2>&1
    keytool -exportcert -alias cashier -keystore "$target/cashier-server.p12" -storepass cashier \
        -file "$target/cashier.cer" >/dev/null 2>&1
    keytool -importcert -noprompt -alias cashier -file "$target/cashier.cer" \
        -keystore "$target/cashier-trust.p12" -storetype PKCS12 -storepass cashier >/dev/null 2>&1
fi
