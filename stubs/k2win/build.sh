#!/bin/sh
# Builds the driver library stand-in, libK2Win.so, beside this script. BridJ finds it through
# java.library.path or LD_LIBRARY_PATH (e.g. LD_LIBRARY_PATH=stubs/k2win).
cd "$(dirname "$0")" && gcc -O2 -Wall -shared -fPIC -o libK2Win.so K2Win.c -lpthread
