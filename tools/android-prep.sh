#!/usr/bin/env bash
# Runs in generate-sources (cwd = project basedir). Needs: aapt, android-framework-res (Debian), unzip, rsync.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
# Sources: src/main/java and stubs/java, less the files of tools/excluded-sources.txt (one list for kotlinc and javac)
mkdir -p $T/staged-sources
EXCL=$(mktemp)
grep -v '^\s*#' tools/excluded-sources.txt | sed -E '/^\s*$/d; s#^(src/main/java|stubs/java)/#/#' > "$EXCL" || true
rsync -a --delete --delete-excluded --exclude-from="$EXCL" src/main/java/ $( [ -d stubs/java ] && echo stubs/java/ ) $T/staged-sources/
rm -f "$EXCL"
# up to date? (lets kotlinc/javac inputs stay unchanged on a warm rerun)
if [ -f $T/app-res.apk ] && [ -f $T/test-classes/com/android/tools/test_config.properties ] && \
   [ -z "$(find pom.xml tools src/main/res stubs/res src/main/AndroidManifest.xml $T/aar-files $T/test-aar-files -newer $T/app-res.apk 2>/dev/null | head -1)" ]; then
  echo "android-prep: up to date"; exit 0
fi
rm -rf $T/res-filtered $T/generated-sources/r $T/aars $T/test-aars
mkdir -p $T/aars $T/test-aars
for f in $T/aar-files/*.aar; do unzip -qo "$f" -d $T/aars/$(basename "$f" .aar); done
for f in $T/test-aar-files/*.aar; do [ -f "$f" ] && unzip -qo "$f" -d $T/test-aars/$(basename "$f" .aar); done
mkdir -p $T/classes $T/generated-sources/r $T/res-filtered $T/test-classes/com/android/tools
RES_ARGS=()
[ -d stubs/res ] && RES_ARGS+=(-S stubs/res)
for d in $T/aars/*/; do
  n=$(basename "$d")
  # AAR classes (+ bundled libs/*.jar) go straight into target/classes: on kotlinc, javac and surefire class paths
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    cp -r "$d"res $T/res-filtered/$n
    RES_ARGS+=(-S $T/res-filtered/$n)
  fi
done
for d in $T/test-aars/*/; do [ -f "$d"classes.jar ] && unzip -qo "$d"classes.jar -d $T/test-classes; done
# aapt v1 + API 29 framework: strip attributes that API 29 does not know
grep -rlE 'android:lStar' $T/res-filtered | xargs -r sed -i -E '/android:lStar/d'
# aapt2-only shorthand <id name="x"/>  ->  <item type="id" name="x"/>
grep -rlE '<id name=' $T/res-filtered | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I $FW -F $T/app-res.apk -J $T/generated-sources/r \
  --output-text-symbols $T $( [ -d src/main/assets ] && echo -A src/main/assets )
# one small R.java per library package, ids taken from the app's R.txt (aapt's --extra-packages would copy ALL symbols into every package: 43 MB)
python3 tools/gen-lib-r.py $T/R.txt $T/generated-sources/r $T/aars/*/
B=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$B/$T/app-res.apk
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=com.xiaomi.hyper.aiphoto
P
