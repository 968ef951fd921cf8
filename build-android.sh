#!/usr/bin/env bash
# Called by Maven at generate-sources: unpacks the AARs that maven-dependency-plugin copied to
# target/aar, links the app's, Capacitor's and the AARs' resources with Debian's aapt into R files
# and a resource apk, lays out the assets, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/unpacked $t/generated-sources/r $t/assets
mkdir -p $t/unpacked $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $(find $t/aar -name '*.aar' | sort); do
  dir=$t/unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  case "$aar" in
    */androidx/test/*) out=$t/test-classes ;;
    *) out=$t/classes ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$out" = $t/classes ] || continue
  if [ -d "$dir/res" ]; then
    # aapt1 takes no <id name=.../> tag: write it as <item type="id" .../>.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
cp -r src/main/assets/. $cap/assets/native-bridge.js $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J $t/generated-sources/r -A $t/assets -F $t/resources.apk
# The app's R is the given src/main/java/ao/angoway/app/R.java.
rm -f $t/generated-sources/r/ao/angoway/app/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=ao.angoway.app
EOF
