#!/bin/bash
# Stands in for the app's XMPP server: starts Debian's prosody with prosody.cfg.lua (127.0.0.1:5222)
# if nothing answers on 5222 yet, then registers users, each with Constant.password as password.
# Usage: stubs/xmpp/start.sh [USER@HOST | SEED_FILE]...
#   SEED_FILE holds one "user host" per line (blank lines and lines starting with # are skipped).
# Run data, pid and log go to $PROSODY_DIR (default /tmp/msd-prosody).
set -e
HERE="$(cd "$(dirname "$0")" && pwd)"
RUN="${PROSODY_DIR:-/tmp/msd-prosody}"
CFG="$RUN/prosody.cfg.lua"
CONSTANT="$HERE/../../src/main/java/com/norterix/net/microsearchdoctor/constant/Constant.java"
PWD_VALUE="$(sed -n 's/.*String password = "\(.*\)";.*/\1/p' "$CONSTANT" | head -n 1)"
[ -n "$PWD_VALUE" ] || { echo "no Constant.password in $CONSTANT" >&2; exit 1; }

up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }

mkdir -p "$RUN/data" "$RUN/certs"
sed -e "s#@RUN@#$RUN#g" -e "s#@HERE@#$HERE#g" "$HERE/prosody.cfg.lua" > "$CFG"
if ! up; then
	setsid prosody --config "$CFG" -F < /dev/null > "$RUN/stdout.log" 2>&1 &
	for i in $(seq 1 100); do up && break; sleep 0.2; done
	up || { echo "prosody did not start, see $RUN" >&2; exit 1; }
fi

register() {
	prosodyctl --config "$CFG" register "$1" "$2" "$PWD_VALUE" > /dev/null
}
for arg in "$@"; do
	if [ -f "$arg" ]; then
		while read -r user host _ || [ -n "$user" ]; do
			case "$user" in ''|'#'*) continue ;; esac
			register "$user" "$host"
		done < "$arg"
	else
		register "${arg%@*}" "${arg#*@}"
	fi
done
echo "prosody on 127.0.0.1:5222 (run folder $RUN)"
