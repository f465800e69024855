#!/bin/sh
# Run by Maven in generate-sources, from the project's root. Unzips each AAR's classes into
# target/classes (the app's) or target/test-classes (the tests' own), makes R and the compiled
# resources with Debian's aapt, tells Robolectric where they are, and makes the stand-in server's
# self-signed certificate (see stubs/).
set -e
target=target
rm -rf $target/aar
mkdir -p $target/aar $target/classes $target/test-classes/com/android/tools $target/generated-sources/r $target/tmp
main=":$(cat $target/aars-main.txt):"
resources=""
packages=""
for aar in $(tr ':' ' ' < $target/aars-test.txt); do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    case "$main" in
        *":$aar:"*) out=$target/classes ;;
        *) out=$target/test-classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ $out = $target/classes ] || continue
    [ -d "$dir/res" ] && resources="$resources -S $dir/res"
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $resources \
    -I /usr/share/android-framework-res/framework-res.apk -J $target/generated-sources/r \
    -F $target/resources.ap_ --extra-packages "${packages#:}"
cat > $target/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$(pwd)/$target/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=hr.galbelix.noncontactdelivery
EOF
if [ ! -f $target/standin.p12 ]; then
    keytool -genkeypair -keystore $target/standin.p12 -storetype PKCS12 -storepass standin \
        -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.example \
        -ext SAN=dns:app.example,dns:api.delivery.example,dns:api.parcels.example 2>/dev/null
fi
