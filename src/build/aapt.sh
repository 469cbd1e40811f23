#!/bin/bash
# Android resource step for a Maven build without the Android SDK.
# Needs Debian packages: aapt, android-framework-res, unzip.
#  1. unpack every AAR copied by maven-dependency-plugin into target/aar/{main,test}/<name>/
#  2. put AAR classes (classes.jar + libs/*.jar) into target/classes (main) / target/test-classes (test)
#  3. aapt1 fixes: <id> shorthand in library values; android:lStar (API 31) via a stub -I package
#  4. aapt package: link app + library res into target/aapt/resources.ap_, write R.java for the
#     library packages into target/generated-sources/aapt (the app's own R.java is committed)
set -euo pipefail
base=${1:-$(cd "$(dirname "$0")/../.." && pwd)}
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }

unpack() { # $1 = main|test, $2 = class output dir
  local f d
  mkdir -p "$2"
  for f in "$t/aar/$1"/*.aar; do
    [ -e "$f" ] || continue
    d=${f%.aar}
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack main "$t/classes"
unpack test "$t/test-classes"

# aapt1 compatibility of the unpacked library resources: aapt2's <id name="x"/> shorthand
# is spelled <item type="id" name="x"/> for aapt1.
find "$t"/aar/main/*/res -path '*/values*/*.xml' -print0 |
  xargs -0 -r sed -i 's/<id name=/<item type="id" name=/g'

rm -rf "$t/aapt" "$t/generated-sources/aapt"
mkdir -p "$t/aapt/stub/res/values" "$t/generated-sources/aapt" "$t/aapt/assets/reader"
# Assets: the committed ones plus reader/Readability.js from the npm package @mozilla/readability.
[ -e "$base/node_modules/@mozilla/readability/Readability.js" ] || npm ci --prefix "$base" --no-audit --no-fund
cp -R "$base/src/main/assets/." "$t/aapt/assets/"
cp "$base/node_modules/@mozilla/readability/Readability.js" "$t/aapt/assets/reader/Readability.js"
# Debian's framework-res.apk is API 29; androidx.core's ColorStateListItem styleable needs
# android:lStar (API 31) and the manifest uses dataExtractionRules (31) and localeConfig (33).
# Build a tiny "android" package holding only those attributes at their public platform ids
# (android.R.attr values of android-all 15) and pass it as a second -I.
cat > "$t/aapt/stub/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
XML
cat > "$t/aapt/stub/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
    <attr name="dataExtractionRules" format="reference" />
    <public type="attr" name="dataExtractionRules" id="0x0101063e" />
    <attr name="localeConfig" format="reference" />
    <public type="attr" name="localeConfig" id="0x0101065b" />
</resources>
XML
aapt package -f -x -M "$t/aapt/stub/AndroidManifest.xml" -S "$t/aapt/stub/res" -F "$t/aapt/android-api31-stub.apk"

res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$t"/aar/main/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

echo "aapt: linking $(( ${#res_args[@]} / 2 )) res dirs; R classes for $extra"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$fw" -I "$t/aapt/android-api31-stub.apk" \
  "${res_args[@]}" \
  -A "$t/aapt/assets" \
  --extra-packages "$extra" \
  -J "$t/generated-sources/aapt" \
  -F "$t/aapt/resources.ap_" \
  2> >(grep -v '^ResourceType W .*\(entry count inconsistent\|is beyond type entryCount\)' >&2)
# No manifest merger without AGP: the app manifest stands in for the merged one (test_config.properties).
cp "$base/src/main/AndroidManifest.xml" "$t/aapt/AndroidManifest.xml"
# The app's R.java is committed (src/main/java); drop aapt's copy after checking that every
# committed id equals the id aapt gave (public.xml pins them).
gen=$t/generated-sources/aapt/com/alsavan/app/R.java
mv "$gen" "$t/aapt/R.java.generated"
ids() { # prints "class.field 0x7f......" for every int field of an R.java
  awk '/class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); c = substr($0, RSTART + 6, RLENGTH - 6) }
       match($0, /int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+)/) {
         split(substr($0, RSTART + 4, RLENGTH - 4), kv, / *= */)
         v = kv[2]; if (v !~ /^0x/) v = sprintf("0x%08x", v); print c "." kv[1], tolower(v) }' "$1" | sort
}
missing=$(comm -23 <(ids "$base/src/main/java/com/alsavan/app/R.java") <(ids "$t/aapt/R.java.generated"))
if [ -n "$missing" ]; then
  echo "Committed R.java ids differ from aapt's (fix res/values/public.xml):" >&2
  echo "$missing" >&2
  exit 1
fi
