# Compiles the app's resources and every AAR's with Debian's aapt: R.java for the app package
# (org.calmelio.analytics.widget), the same R as org.calmelio.analytics and each library package;
# puts the AARs' classes beside the app's, and tells Robolectric where the resources are.
set -e
mkdir -p target/generated-sources/r target/res target/classes target/test-classes/com/android/tools
res=(-S src/main/res); pk=org.calmelio.analytics
for a in target/aars/*.aar; do
  d="${a%.aar}"; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -q -o "../$(basename "$a")")
  [ -f "$d/classes.jar" ] && (cd target/classes && unzip -q -o "../../$d/classes.jar" -x 'META-INF/*')
  [ -d "$d/res" ] && res+=(-S "$d/res") && pk="$pk:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pk" -F target/res/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/res/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=org.calmelio.analytics.widget
P
