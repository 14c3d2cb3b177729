#!/usr/bin/env bash
# Starts the stand-in server (stubs/server) and the app under Robolectric at its launcher, then runs a
# script of actions, e.g.  ./run-app.sh 'type et_password secret1; type et_username alice; click btn_login; idle 2000; dump'
# (builds what changed, then runs only AppDriver; without a script it prints the screen and writes a PNG)
cd "$(dirname "$0")" && exec mvn -q test -Dkotlin.compiler.daemon=false -Dtest=AppDriver \
  -Dsurefire.failIfNoSpecifiedTests=false -Dscript="${1:-}"
