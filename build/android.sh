#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources (pom.xml). Maven puts no AAR on a class path,
# so this unpacks the AARs that copy-dependencies put in target/aar: their classes go to
# target/classes, their res/ to Debian's aapt, which makes R.java for the app and every library and
# the resource package that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
t=$top/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes/com/android/tools" "$t/generated-sources/r" "$t/assets"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$t/classes"
    done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
# aapt 0.2 rejects some library XML as shipped; these rewrites keep its meaning.
python3 - "$t/aar-x" <<'PY'
import pathlib, re, sys
for f in pathlib.Path(sys.argv[1]).glob('*/res/**/*.xml'):
    s = o = f.read_text(encoding='utf-8')
    if f.parent.name.startswith('values'):
        s = re.sub(r'<id name=("[^"]*")\s*/>', r'<item type="id" name=\1/>', s)
        def styleable(m):
            seen, out = set(), []
            for line in m.group(0).split('\n'):
                a = re.search(r'<attr\b[^>]*\bname="([^"]*)"', line)
                if a and a.group(1) in seen and line.strip().endswith('/>'):
                    continue
                if a:
                    seen.add(a.group(1))
                    if a.group(1).startswith('android:'):
                        line = re.sub(r'\s+format="[^"]*"', '', line)
                out.append(line)
            return '\n'.join(out)
        s = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, s, flags=re.S)
    if f.parent.name.startswith('layout'):
        s = s.replace('"@id/', '"@+id/')
    if s != o:
        f.write_text(s, encoding='utf-8')
PY
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$t/android-framework.jar" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.obmemex.circle
PROPS
# LameUtil's native library, on the tests' java.library.path (a phone's build would use the NDK).
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$t/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" src/main/jni/lamemp3.c -lmp3lame -o "$t/native/liblamemp3.so"
