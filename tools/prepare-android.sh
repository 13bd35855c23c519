#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources).
# 0. links the kept sources: every file under src/main/java except those that tools/excluded-sources.txt
#    lists, into target/src-main (the source root that kotlinc and javac read)
# 1. unpacks classes.jar (+ libs/*.jar) of every AAR that maven-dependency-plugin copied into
#    target/aars/{main,all}: main-scope ones into target/classes, test-only ones into target/test-classes
# 2. runs Debian's aapt over the app's res/ + every AAR's res/ to produce the app's R.java and a
#    resource apk for Robolectric; tools/filter-r.py then writes each library package's R.java
#    (only the symbols listed in that AAR's R.txt, with the ids of the merged table)
# 3. writes test_config.properties so Robolectric finds the manifest, assets and resource apk
# (and, before 1., compiles the empty native libsqlcipher.so from stubs/native with gcc)
set -euo pipefail
BASE=$1; T=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
X=$T/aar-exploded; GEN=$T/generated-sources/r; KEPT=$T/src-main
rm -rf "$KEPT"; mkdir -p "$KEPT"
(cd "$BASE/src/main/java" && find . -type f | sed 's#^\./##' | sort) > "$T/all-sources.txt"
sed -e 's/#.*//' -e 's/[[:space:]].*//' -e '/^$/d' "$BASE/tools/excluded-sources.txt" | sort -u > "$T/excluded.txt"
comm -23 "$T/all-sources.txt" "$T/excluded.txt" | while IFS= read -r f; do
  mkdir -p "$KEPT/$(dirname "$f")"; ln -s "$BASE/src/main/java/$f" "$KEPT/$f"
done
echo "prepare-android: $(find "$KEPT" -type l | wc -l) of $(wc -l < "$T/all-sources.txt") sources kept"
# the empty native stand-in for SQLCipher's library: System.loadLibrary("sqlcipher") finds it through
# -Djava.library.path=target/native (surefire's argLine)
mkdir -p "$T/native"
[[ $T/native/libsqlcipher.so -nt $BASE/stubs/native/sqlcipher.c ]] ||
  gcc -shared -fPIC -o "$T/native/libsqlcipher.so" "$BASE/stubs/native/sqlcipher.c"
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes"
stamp=$T/aar-exploded/.stamp
if [[ -f $stamp && -z $(find "$T/aars" -newer "$stamp" -name '*.aar' | head -1) && -f $T/resources.ap_ && $(find "$BASE/src/main/res" "$BASE/src/main/assets" "$BASE/src/main/AndroidManifest.xml" -newer "$stamp" 2>/dev/null | wc -l) == 0 ]]; then
  echo "prepare-android: up to date"; exit 0
fi
resdirs=(); pkgs=()
for aar in "$T"/aars/all/*.aar; do
  n=$(basename "$aar" .aar); d=$X/$n
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  if [[ -f $T/aars/main/$n.aar ]]; then out=$T/classes; else out=$T/test-classes; fi
  [[ -f $d/classes.jar ]] && unzip -q -o "$d/classes.jar" -d "$out"
  for j in "$d"/libs/*.jar; do [[ -f $j ]] && unzip -q -o "$j" -d "$out"; done
  if [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]]; then
    # aapt2-only shorthand that Debian's aapt (v1) rejects: <id name="x"/> -> <item type="id" name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name=("[^"]*")\s*/>#<item type="id" name=\1/>#g; s#<id name=("[^"]*")\s*>\s*</id>#<item type="id" name=\1/>#g' {} +
    # android:lStar (API 31) is not in Debian's framework-res.apk (API 29): drop it from androidx.core's styleable
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E '/<attr name="android:lStar"\s*\/>/d' {} +
    resdirs+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [[ -n $p ]] && pkgs+=("$p")
done
RFULL=$T/r-full
rm -rf "$GEN" "$RFULL"; mkdir -p "$GEN" "$RFULL"
assets=(); [[ -d $BASE/src/main/assets ]] && assets=(-A "$BASE/src/main/assets")
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${resdirs[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  -J "$RFULL" \
  -F "$T/resources.ap_"
# keep the app's own R whole; library R classes only with the symbols of their R.txt
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
APP_R=$RFULL/${APP_PKG//.//}/R.java
mkdir -p "$GEN/${APP_PKG//.//}"; cp "$APP_R" "$GEN/${APP_PKG//.//}/R.java"
python3 "$BASE/tools/filter-r.py" "$APP_R" "$X" "$GEN"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$T/resources.ap_
P
touch "$stamp"
echo "prepare-android: ${#pkgs[@]} AARs unpacked"
