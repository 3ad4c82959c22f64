#!/usr/bin/env bash
# STAND-IN: builds the empty libhidapi-jni.so from stubs/hidapi-jni.c into the folder given
# (put it on -Djava.library.path).   Usage: stubs/hidapi-jni.sh <folder>
set -e
mkdir -p "$1"
gcc -shared -fPIC -o "$1/libhidapi-jni.so" "$(dirname "$0")/hidapi-jni.c"
