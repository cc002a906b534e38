#!/bin/bash
# Build step run by Maven (exec-maven-plugin, generate-sources): Maven puts no AAR on a class path,
# so this unpacks each AAR's classes into target/classes (test-only AARs into target/test-classes),
# builds the apklib's sources and res with the app, runs Debian's aapt to make R, and writes the
# test_config.properties through which Robolectric finds the app's resources.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/generated-sources/apklib $T/aar-res $T/assets
RES_ARGS=()
PKGS=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$T/classes
  case "$name" in androidx.test*) dest=$T/test-classes ;; esac
  if [ ! -f "$T/aar-res/$name.done" ]; then
    rm -rf "$T/aar-res/$name" && mkdir -p "$T/aar-res/$name"
    unzip -q -o "$aar" -d "$T/aar-res/$name"
    [ -f "$T/aar-res/$name/classes.jar" ] && unzip -q -o "$T/aar-res/$name/classes.jar" -d "$dest"
    for jar in "$T/aar-res/$name"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"; done
    touch "$T/aar-res/$name.done"
  fi
  pkg=$(grep -o 'package="[^"]*"' "$T/aar-res/$name/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # androidx repeats the support library's res under the same names; its classes need none here
  case "$pkg" in androidx.*) continue ;; esac
  if [ -d "$T/aar-res/$name/res" ] && [ -n "$(ls -A "$T/aar-res/$name/res")" ]; then
    RES_ARGS+=(-S "$T/aar-res/$name/res")
    PKGS+=("$pkg")
  fi
done
for apklib in $T/aar/*.apklib; do
  name=$(basename "$apklib" .apklib)
  if [ ! -f "$T/aar-res/$name.done" ]; then
    rm -rf "$T/aar-res/$name" && mkdir -p "$T/aar-res/$name"
    unzip -q -o "$apklib" -d "$T/aar-res/$name"
    cp -r "$T/aar-res/$name"/src/* $T/generated-sources/apklib/
    # LinearLayout has since made this method protected: the private copy no longer compiles
    sed -i "s/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/" $T/generated-sources/apklib/com/viewpagerindicator/IcsLinearLayout.java
    touch "$T/aar-res/$name.done"
  fi
  RES_ARGS+=(-S "$T/aar-res/$name/res")
  PKGS+=("$(grep -o 'package="[^"]*"' "$T/aar-res/$name/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
ASSETS=src/main/assets
[ -d $ASSETS ] || ASSETS=$T/assets
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES_ARGS[@]}" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -A $ASSETS -I $FRAMEWORK -F $T/resources.ap_
ROOT=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$ROOT/$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/$ASSETS
android_custom_package=com.jalrolix.mocha.app.timorleste
PROPS
