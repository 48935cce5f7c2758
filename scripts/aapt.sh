#!/usr/bin/env bash
# Build step (run by the pom at generate-sources): unpacks the androidx AARs that
# maven-dependency-plugin copied to target/aars, puts their classes.jar into
# target/classes, and makes R.java and the binary resources with Debian's aapt.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res_args=() pkgs=(app.actionbar com.selrevan.RichTextEditor)
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d="$T/aar/$name"
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt is older than these resources: <id name="x"/> becomes an item, android:lStar goes
    for f in "$d"/res/values*/*.xml; do
      [ -f "$f" ] || continue
      sed -i -e 's|<id name="\([^"]*\)"[^>]*/>|<item name="\1" type="id"/>|g' \
             -e '/<attr name="android:lStar"\/>/d' "$f"
    done
    res_args+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/app.ap_"
