#!/usr/bin/env bash
# Starts the hosts the app talks to, outside the JVM: prosody (stubs/xmpp) with the seed users of the backend
# stand-in's seed data (doctors as <phone>@vsun, patients as u_<phone>@chatservice; what WorkChatActivity sends to
# <phone>@xmpp.example reaches <phone>@vsun). The backend stand-in itself runs in the tests' JVM (or alone: see README).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
users=$(python3 -c '
import json, sys
seed = json.load(open(sys.argv[1], encoding="utf-8"))
for d in seed["doctors"]: print(d["phone"] + "@vsun")
for p in seed["patients"]: print("u_" + p["phone"] + "@chatservice")
' "$here/server/seed.json")
bash "$here/xmpp/start.sh" $users
