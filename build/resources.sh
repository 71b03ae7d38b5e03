#!/bin/sh
# Unpacks the AARs' classes (Maven puts no AAR on a class path) and makes R and the resource table with aapt.
# $1: the framework resources that aapt links against.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-res
unpack() { # aar folder, class folder
    for a in "$1"/*.aar; do
        [ -f "$a" ] || continue
        unzip -p "$a" classes.jar > $T/aar-classes.jar
        (cd "$2" && unzip -oq "$OLDPWD/$T/aar-classes.jar")
    done
}
unpack $T/aar $T/classes
unpack $T/aar-test $T/test-classes
rm -f $T/aar-classes.jar
# androidx.core reads its own R
rm -rf $T/aar-res/core && mkdir -p $T/aar-res/core
unzip -oq $T/aar/core-*.aar 'res/*' -d $T/aar-res/core
aapt package -f -m --auto-add-overlay --extra-packages androidx.core \
    -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res -S $T/aar-res/core/res -I "$1" -F $T/resources.ap_
