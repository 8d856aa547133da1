#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries, puts their classes on the class path,
# runs Debian's aapt over the app's and the libraries' resources (R.java and the resources apk Robolectric
# loads), and makes the backend stand-in's TLS certificate and the hosts file that points the app's host here.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aars" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=(-S "$top/src/main/res")
packages=()
IFS=: read -r -a aars < "$target/aars.txt" || true
for aar in "${aars[@]}"; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"; done
    # aapt v1 knows ids in values only as <item type="id">, not the newer <id> tag
    find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/' {} +
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

assets="$top/src/main/assets"
mkdir -p "$target/assets"
[ -d "$assets" ] || assets="$target/assets"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$assets" -I "$framework" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$assets
android_custom_package=com.solletra.solletra
PROPS

if [ ! -f "$target/truststore.jks" ]; then
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -keystore "$target/backend.jks" \
    -storepass changeit -keypass changeit -dname CN=app.scheduler.example \
    -ext san=dns:app.scheduler.example,dns:maps.googleapis.com,dns:localhost,ip:127.0.0.1 2>/dev/null
  keytool -exportcert -alias backend -keystore "$target/backend.jks" -storepass changeit -file "$target/backend.crt" 2>/dev/null
  keytool -importcert -noprompt -alias backend -file "$target/backend.crt" -keystore "$target/truststore.jks" -storepass changeit 2>/dev/null
fi
printf '127.0.0.1 app.scheduler.example maps.googleapis.com localhost\n' > "$target/hosts"
