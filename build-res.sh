#!/usr/bin/env bash
# Android resources without the Android SDK or Gradle; run by Maven in generate-sources, after
# maven-dependency-plugin has copied every AAR to target/aar/<scope>/.  For each AAR it unzips
# it, puts its classes on the class path (target/classes, or target/test-classes for test-scoped
# ones) and hands its res/ and package to Debian's aapt, which writes the R classes and
# target/resources.ap_.  Last it writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail

BASEDIR=${BASEDIR:-$(cd "$(dirname "$0")" && pwd)}
TARGET=${TARGET:-$BASEDIR/target}
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_PACKAGE=com.ralvinia.calculator
EXPLODED=$TARGET/aar-exploded
GEN=$TARGET/generated-sources/aapt
TEST_CFG=$TARGET/generated-test-resources/aapt/com/android/tools
mkdir -p "$EXPLODED" "$TARGET/classes" "$TARGET/test-classes" "$TEST_CFG"

res_args=()
packages=()
for scope in compile runtime test; do
  [ -d "$TARGET/aar/$scope" ] || continue
  if [ "$scope" = test ]; then classes=$TARGET/test-classes; else classes=$TARGET/classes; fi
  for aar in "$TARGET/aar/$scope"/*.aar; do
    dir=$EXPLODED/$(basename "$aar" .aar)
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -qq -o "$aar" -d "$dir"
      # aapt v1 rejects <id name="x"/> and <attr format=".." name="android:x"/> of aapt2-built AARs
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
          s{<id(\s+name="[^"]*")\s*/>}{<item type="id"$1/>}g;
          s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
          s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g;'
      fi
      touch "$dir/.done"
    fi
    # exit code 11 = "excluded filename not matched": fine
    unzip -qq -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' 'module-info.class' 2>/dev/null || [ $? -eq 11 ]
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
    fi
  done
done
packages+=(com.ralvinia.commonlib app.core.base)

rm -rf "$GEN"; mkdir -p "$GEN"
# The app's res comes first, so it wins over the AARs'.
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" \
  --custom-package "$APP_PACKAGE" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$GEN" --output-text-symbols "$TARGET" -F "$TARGET/resources.ap_"

{
  echo "android_merged_manifest=$MANIFEST"
  echo "android_resource_apk=$TARGET/resources.ap_"
  echo "android_custom_package=$APP_PACKAGE"
} > "$TEST_CFG/test_config.properties"
