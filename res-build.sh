#!/usr/bin/env bash
# Packs src/main/res (and src/main/assets, and times-square's res) into <target>/app.ap_ with Debian's aapt, every
# resource id of the app pinned to the value the first commit's R.java gives it. Fails on a resource that R.java lacks.
# Usage: res-build.sh <target dir>
set -euo pipefail
cd "$(dirname "$0")"
target=${1:-target}
pins="$target/res-pins"
rm -rf "$pins"; mkdir -p "$pins/values"
python3 - "$pins/values" <<'EOF'
import os, re, sys, glob
out = sys.argv[1]
r = open('src/main/java/com/norterix/net/microsearchdoctor/R.java', encoding='utf-8').read()
ids = {}
for m in re.finditer(r'public static final class (\w+) \{(.*?)\n\t\}', r, re.S):
	for n, v in re.findall(r'public static final int (\w+) = (0x[0-9a-fA-F]+);', m.group(2)):
		ids[(m.group(1), n)] = v
found, new_ids = set(), set()
for path in sorted(glob.glob('src/main/res/*/*')):
	kind = os.path.basename(os.path.dirname(path)).split('-')[0]
	text = open(path, encoding='utf-8', errors='replace').read() if path.endswith('.xml') else ''
	if kind == 'values':
		for t, n in re.findall(r'<(string|color|dimen|style|integer|bool|attr|array|string-array|integer-array|plurals)\s+name="([^"]+)"', text):
			t = {'string-array': 'array', 'integer-array': 'array'}.get(t, t)
			found.add((t, n))
		for t, n in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
			found.add((t, n))
		for n in re.findall(r'<attr\s+name="([^":]+)"', text):
			found.add(('attr', n))
	else:
		found.add((kind, os.path.splitext(os.path.basename(path))[0].split('.')[0]))
	new_ids.update(re.findall(r'"@\+id/(\w+)"', text))
found.update(('id', n) for n in new_ids)
key = lambda k: (k[0], k[1].replace('.', '_'))
missing = sorted(k for k in found if key(k) not in ids)
if missing:
	sys.exit('resources that R.java lacks: ' + ', '.join('%s/%s' % k for k in missing))
with open(os.path.join(out, 'public.xml'), 'w') as f:
	f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
	for t, n in sorted(found):
		f.write('\t<public type="%s" name="%s" id="%s"/>\n' % (t, n, ids[key((t, n))]))
	f.write('</resources>\n')
with open(os.path.join(out, 'ids.xml'), 'w') as f:
	f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
	for n in sorted(new_ids):
		f.write('\t<item type="id" name="%s"/>\n' % n)
	f.write('</resources>\n')
EOF
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# times-square's resources (its AAR, which the build unpacks into <target>/aar) join the app's; aapt writes its R flat
ts="$target/aar/times-square" gen="$target/generated-sources/times-square/com/squareup/timessquare"
mkdir -p "$gen"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -S "$pins" -S "$ts/res" --auto-add-overlay "${assets[@]}" \
	--extra-packages com.squareup.timessquare -J "$ts" -I /usr/share/android-framework-res/framework-res.apk -F "$target/app.ap_"
mv "$ts/R.java" "$gen/R.java"
