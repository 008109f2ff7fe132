#!/bin/sh
# Stand-in for the power board: a raw pty linked at /dev/ttyUSB<n> with powerboard.py on its other
# side. Runs until killed; socat removes the link when it ends.
#   start.sh <n> [powerboard.py options]
here=$(cd "$(dirname "$0")" && pwd)
n=$1
shift
exec socat pty,raw,echo=0,link=/dev/ttyUSB"$n" EXEC:"python3 -u $here/powerboard.py $*"
