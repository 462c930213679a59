#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs (classes into target/classes), links the
# libraries' and the app's resources with aapt2 into the resource apk Robolectric reads, keeping
# the ids the committed R.java gives, and writes the library R classes and Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/flat $t/assets $t/generated-sources/r $t/r-all
mkdir -p $t/aar $t/flat $t/assets $t/generated-sources/r $t/r-all $t/classes $t/test-classes/com/android/tools

overlays=()
packages=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" -d $t/aar/$name
  [ -f $t/aar/$name/classes.jar ] && unzip -qo $t/aar/$name/classes.jar -d $t/classes
  if [ -d $t/aar/$name/res ] && [ -n "$(ls -A $t/aar/$name/res)" ]; then
    aapt2 compile --dir $t/aar/$name/res -o $t/flat/$name.flata
    overlays+=(-R $t/flat/$name.flata)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/$name/AndroidManifest.xml | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o $t/flat/app.flata

# the app's own assets, and the blocker extension's stand-in packed beside them
cp -r src/main/assets/. $t/assets/
cp -r stubs/adpro-shield $t/assets/adpro-shield

# Keep R.java's ids: a first link names every resource, then each gets R.java's id or, for the
# libraries' own, a free one of a type id R.java doesn't use; the second link takes them all.
link() {
  aapt2 link -I $framework --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay "${overlays[@]}" -R $t/flat/app.flata -A $t/assets "$@"
}
link -o $t/first.apk --emit-ids $t/emitted-ids.txt
python3 - $t/emitted-ids.txt src/main/java/com/gallatec/android/R.java > $t/stable-ids.txt <<'PY'
import re, sys
fixed, kind = {}, None
for line in open(sys.argv[2]):
    m = re.search(r'static final class (\w+)', line)
    if m: kind = m.group(1)
    m = re.search(r'public static int (\w+) = (\d+);', line)
    if m: fixed[(kind, m.group(1))] = int(m.group(2))
names = [re.match(r'(\S+):(\w+)/(\S+) = ', l).groups() for l in open(sys.argv[1]) if ' = ' in l]
type_ids = {k: v >> 16 & 0xff for (k, _), v in fixed.items()}
free = (i for i in range(1, 256) if i not in type_ids.values())
used = {}
for v in fixed.values(): used.setdefault(v >> 16 & 0xff, set()).add(v & 0xffff)
for package, kind, name in names:
    key = (kind, name.replace('.', '_'))
    if key in fixed and package == 'com.gallatec.android':
        value = fixed[key]
    else:
        if kind not in type_ids: type_ids[kind] = next(free)
        entries = used.setdefault(type_ids[kind], set())
        entry = next(i for i in range(0x10000) if i not in entries)
        entries.add(entry)
        value = 0x7f000000 | type_ids[kind] << 16 | entry
    print(f"{package}:{kind}/{name} = 0x{value:08x}")
PY
link -o $t/resources.apk --stable-ids $t/stable-ids.txt --java $t/r-all \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# library R classes only: the app's R is the committed one
(cd $t/r-all && find . -name R.java ! -path './com/gallatec/android/*' -exec cp --parents {} "$top/$t/generated-sources/r/" \;)

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$t/resources.apk
android_merged_assets=$top/$t/assets
android_custom_package=com.gallatec.android
PROPS
