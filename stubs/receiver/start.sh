#!/bin/sh
# Stand-in for the MRX receiver device: a raw pty linked at /dev/ttyUSB<n> with the stand-in
# (mrx_receiver.py) on its other side. Runs until killed; socat removes the link when it ends.
#   start.sh <n> <scenario file> [--loader]
here=$(cd "$(dirname "$0")" && pwd)
exec socat pty,raw,echo=0,link=/dev/ttyUSB"$1" EXEC:"python3 -u $here/mrx_receiver.py $3 $(realpath "$2")"
