#!/usr/bin/env bash
# Run by the pom (generate-sources): unpacks the AARs copied to target/aar (and target/aar-test), puts their
# classes on the class paths, then has Debian's aapt build R.java for the app and for each library with
# resources (target/generated-sources/r) and the resources apk Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes" "$T/tmp" "$T/aar-x"
res=() pkgs=()
[ -d src/main/res ] && res=(-S src/main/res)
for a in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  [ -f "$a" ] || continue
  n=$(basename "$a" .aar) d=$T/aar-x/$n out=$T/classes
  case $a in */aar-test/*) [ -f "$T/aar/$n.aar" ] && continue; out=$T/test-classes ;; esac
  if [ ! -e "$out/.aar/$n" ]; then
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$a")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$out" && jar xf "$j"); done
    # an R is made only for the libraries whose classes refer to an R of their own package
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -f "$d/classes.jar" ] && [ -n "$(cd "$out" && jar tf "$d/classes.jar" | grep '\.class$' |
      xargs -r grep -la "${p//.//}/R\\$" || true)" ] && echo "$p" > "$d/r-package"
    if [ -d "$d/res" ]; then
      # aapt 1 rejects <id> tags, a format on android: attrs in styleables, and "@id/" not yet declared
      find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
        's/<id name=/<item type="id" name=/g; s/(<attr) format="[^"]*"( name="android:)/$1$2/g;
         s/(<attr name="android:[^"]*") format="[^"]*"/$1/g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    fi
    mkdir -p "$out/.aar" && touch "$out/.aar/$n"
  fi
  [ "$out" = "$T/classes" ] || continue
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
  [ -f "$d/r-package" ] && pkgs+=("$(cat "$d/r-package")")
done
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(printf "%s\n" "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
