#!/usr/bin/env bash
# Starts the test SIP server (Debian's kamailio, stubs/kamailio.cfg) on 127.0.0.1:5060 in the background.
# Users (digest auth): 1001/secret1001, 1002/secret1002, 1003/secret1003, domain 127.0.0.1.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
command -v kamailio >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq kamailio >/dev/null; }
run=${TMPDIR:-/tmp}/mizudroid-sip
[ -f "$run/kamailio.pid" ] && kill "$(cat "$run/kamailio.pid")" 2>/dev/null && sleep 1
mkdir -p "$run"
sed "s#SIPDB#$here/sipdb#" "$here/kamailio.cfg" > "$run/kamailio.cfg"
kamailio -f "$run/kamailio.cfg" -P "$run/kamailio.pid" -Y "$run" -w "$run" -L /usr/lib/$(uname -m)-linux-gnu/kamailio/modules -E 2>"$run/kamailio.log" &
sleep 1
kamailio_ok=0
for i in 1 2 3 4 5 6 7 8 9 10; do
  if ss -uln 2>/dev/null | grep -q '127.0.0.1:5060'; then kamailio_ok=1; break; fi
  sleep 1
done
[ $kamailio_ok = 1 ] || { cat "$run/kamailio.log"; echo "kamailio did not start"; exit 1; }
echo "kamailio listening on 127.0.0.1:5060 (log: $run/kamailio.log)"
