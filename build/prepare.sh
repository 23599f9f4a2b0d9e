#!/usr/bin/env bash
# Puts the AAR and apklib libraries on the class path and makes R and the resource apk with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
rm -rf "$T/unpacked" "$T/generated-sources/r"
mkdir -p "$T/unpacked" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
unpack() { # $1 library file, $2 folder its classes go to
  local name dir
  name=$(basename "${1%.*}")
  dir="$T/unpacked/$name"
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  # an apklib's libs/ holds its own old copy of the support library, which the AARs replace
  for jar in "$dir/classes.jar" $([ "${1##*.}" = aar ] && echo "$dir"/libs/*.jar); do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}
res=() packages=()
for lib in "$T"/deps/main/*.aar "$T"/deps/main/*.apklib; do
  unpack "$lib" "$T/classes"
  dir="$T/unpacked/$(basename "${lib%.*}")"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# the apklib's source was written for SDKs whose LinearLayout had this method hidden; newer ones make it protected
sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
  "$T/unpacked/library/src/com/viewpagerindicator/IcsLinearLayout.java"
for lib in "$T"/deps/test/*.aar; do
  [ -f "$T/deps/main/$(basename "$lib")" ] || unpack "$lib" "$T/test-classes"
done
# the assets: src/main/assets and the database wiso_db made from src/main/db/wiso_db.sql
rm -rf "$T/assets" && mkdir -p "$T/assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
python3 -c 'import sqlite3, sys; sqlite3.connect(sys.argv[2]).executescript(open(sys.argv[1]).read())' \
  src/main/db/wiso_db.sql "$T/assets/wiso_db"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$T")/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.directau.fyndralert
PROPS
