#!/bin/sh
# Unpacks the AARs' classes (Maven puts no AAR on a class path) and zxing's encoder, and makes R and the resource table with aapt.
# $1: the framework resources that aapt links against; $2: the build directory (target by default).
set -e
T=${2:-target}
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-res
unpack() { # aar folder, class folder
    for a in "$1"/*.aar; do
        [ -f "$a" ] || continue
        unzip -p "$a" classes.jar > $T/aar-classes.jar
        (J=$(realpath $T/aar-classes.jar) && cd "$2" && unzip -oq "$J")
    done
}
unpack $T/aar $T/classes
unpack $T/aar-test $T/test-classes
rm -f $T/aar-classes.jar
# zxing's encoder, less its QRCodeWriter: the framework's own one (stubs/) takes that name
for j in $T/jar/*.jar; do
    [ -f "$j" ] || continue
    unzip -oq "$j" -x 'META-INF/*' com/google/zxing/qrcode/QRCodeWriter.class -d $T/classes
done
# Each AAR's res/ is another -S (older aapt wants <item type="id"> for <id>); an AAR whose code reads its own R gets it
# as an extra package.
rm -rf $T/aar-res && mkdir -p $T/aar-res
S= P=
for a in $T/aar/*.aar; do
    [ -f "$a" ] || continue
    n=$(basename "$a" .aar)
    unzip -l "$a" 'res/*' > /dev/null 2>&1 || continue
    unzip -oq "$a" 'res/*' -d $T/aar-res/$n
    find $T/aar-res/$n/res -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    S="$S -S $T/aar-res/$n/res"
    pkg=$(unzip -p "$a" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -1)
    unzip -p "$a" classes.jar > $T/aar-classes.jar
    if unzip -p $T/aar-classes.jar | grep -aq "$(echo "$pkg" | tr . /)/R\\\$"; then
        P="$P${P:+:}$pkg"
    fi
done
rm -f $T/aar-classes.jar
aapt package -f -m --auto-add-overlay ${P:+--extra-packages $P} \
    -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res $S -I "$1" -F $T/resources.ap_
