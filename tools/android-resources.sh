#!/usr/bin/env bash
# Android glue for a Maven build without the Android SDK.
#   $1 = project basedir, $2 = target dir, $3 = framework-res.apk to link against
# Expects target/aar-files/{main,test}/*.aar (maven-dependency-plugin copy-dependencies).
set -euo pipefail
BASE=$1
TARGET=$2
FRAMEWORK=${3:-/usr/share/android-framework-res/framework-res.apk}

# 1. Unpack every AAR into target/aar/<scope>/<groupId.artifactId>/ and expand its
#    classes.jar (and libs/*.jar) into the class output dir of its scope, where javac and
#    surefire find them (system scope cannot point at files made during the build).
rm -rf "$TARGET/aar"
for scope in main test; do
  if [ "$scope" = main ]; then out=$TARGET/classes; else out=$TARGET/test-classes; fi
  mkdir -p "$out"
  for aar in "$TARGET/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$TARGET/aar/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
  done
  rm -f "$out/META-INF/MANIFEST.MF"
done

# 2. AAR res/ is written for aapt2; Debian's aapt (aapt1) needs some fixes:
#    - <id name="x"/> shorthand  ->  <item type="id" name="x"/>
#    - android:lStar (API 31) is unknown to the API 29 framework-res.apk: replace it in
#      core's ColorStateListItem styleable by a local attr "android_lStar", so the field
#      R.styleable.ColorStateListItem_android_lStar that core's bytecode uses still exists
find "$TARGET/aar/main" -path '*/res/values*' -name '*.xml' -print0 |
  xargs -0 -r sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'

# 3. aapt: app res first (wins), then every AAR's res as an overlay; an R class for each
#    AAR package whose R.txt is not empty (--extra-packages), so library bytecode finds
#    its R fields (AARs ship no R classes).
res_args=(-S "$BASE/src/main/res")
packages=()
for dir in "$TARGET/aar/main"/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  if [ -f "$dir/R.txt" ] && [ ! -s "$dir/R.txt" ]; then continue; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
extra=$(IFS=:; echo "${packages[*]}")

rm -rf "$TARGET/generated-sources/aapt"
mkdir -p "$TARGET/generated-sources/aapt"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -A "$BASE/src/main/assets" \
  --extra-packages "$extra" \
  -J "$TARGET/generated-sources/aapt" \
  -F "$TARGET/resources.ap_"

# 4. Tell Robolectric where the binary resources are (read from the test class path).
#    android_resource_apk is the key that matters: the .ap_ holds resources.arsc, the
#    compiled XML and the binary AndroidManifest.xml. The other two are optional here.
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.mimero.smartvus.cn
PROPS
