#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs onto the class paths, makes R with Debian's aapt,
# prepares the kotlinx.android.synthetic compiler plugin and tells Robolectric where the resources are.
set -euo pipefail
T=$PWD/target
mkdir -p "$T/aars" "$T/tools" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
mvn -q -B -f build/tools.xml dependency:build-classpath -Dmdep.outputFile="$T/tools/classpath.txt"
tools=$(cat "$T/tools/classpath.txt")

kae=$(tr ':' '\n' <<<"$tools" | grep '/kotlin-android-extensions-')
java -cp "$tools" build/Tools.java kae "$kae" "$T/tools/kotlin-android-extensions.jar"

# Unpacks one AAR (jetified first where it is built on the support libraries); prints its res folder.
unpack() {
  local aar=$1 dest=$2 name
  name=$(basename "$aar" .aar)
  case "$name" in album-*|roundedimageview-*)
    java -cp "$tools" build/Tools.java jetify "$aar" "$T/aars/$name-jetified.aar" >&2
    aar=$T/aars/$name-jetified.aar;;
  esac
  rm -rf "$T/aars/$name"; mkdir -p "$T/aars/$name"
  unzip -qo "$aar" -d "$T/aars/$name"
  for jar in "$T/aars/$name/classes.jar" "$T/aars/$name"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
  done
  echo "$T/aars/$name"
}

res=() packages=()
for aar in $(tr ':' ' ' < "$T/aars-main.txt"); do
  dir=$(unpack "$aar" "$T/classes")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in $(tr ':' ' ' < "$T/aars-test.txt"); do
  grep -q "$aar" "$T/aars-main.txt" || unpack "$aar" "$T/test-classes" >/dev/null
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" 2>&1 | grep -v "nothing matches overlay file" || true
[ -f "$T/generated-sources/r/com/welderix/appifix/R.java" ]

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.welderix.appifix
PROPS
