#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to TARGET/aar, its classes into TARGET/classes (Maven puts no
# AAR on a class path), and links the app's resources with those of every unpacked AAR through Debian's aapt (v1) against
# API 29's framework-res.apk. Writes TARGET/resources.ap_ (read by Robolectric through
# com/android/tools/test_config.properties) and the library packages' R classes; the app's own
# R.java is the committed one, whose ids res/values/public.xml pins.
set -euo pipefail
target=$1
out=$target/generated-sources/aapt
rm -rf "$out" && mkdir -p "$out" "$target/classes/com/android/tools"
res=() pkgs=()
for f in "$target"/aar/*.aar; do
  d=${f%.aar}
  if [[ ! -d $d ]]; then
    unzip -q -o "$f" -d "$d"
    # aapt v1 reads no <id name=".."/> tag: write it as the item it stands for.
    [[ -d $d/res ]] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [[ -f $j ]] && unzip -q -o "$j" -x 'META-INF/*' -d "$target/classes" >/dev/null
  done
  [[ -d $d/res ]] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$out" -F "$target/resources.ap_"
rm "$out/com/elvano/smartscale/demo/R.java"
cat > "$target/classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
CONFIG
