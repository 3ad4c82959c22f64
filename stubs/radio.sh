#!/usr/bin/env bash
# STAND-IN radio for runs here: a socat pseudo-terminal pair with RadioStandIn.java on one end.
# The program sees the other end at $RADIO_PORT (default /tmp/radio) through
# -Dgnu.io.rxtx.SerialPorts=$RADIO_PORT. With a command after the model, it runs the command and
# stops the stand-in when the command ends.   Usage: stubs/radio.sh F25H|F24K [command ...]
here=$(cd "$(dirname "$0")" && pwd)
port=${RADIO_PORT:-/tmp/radio}
model=${1:-F25H}
shift
socat pty,raw,echo=0,link="$port.dev" pty,raw,echo=0,link="$port" &
socat_pid=$!
while [ ! -e "$port.dev" ] || [ ! -e "$port" ]; do sleep 0.1; done
java "$here/RadioStandIn.java" "$port.dev" "$model" &
radio_pid=$!
trap 'kill $radio_pid $socat_pid 2>/dev/null' EXIT
if [ $# -gt 0 ]; then "$@"; else wait $radio_pid; fi
