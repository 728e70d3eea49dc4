#!/usr/bin/env bash
# Builds the tool and the Alfresco stand-in (stubs/), starts the stand-in, runs every test, stops the
# stand-in and exits with the tests' status.
set -u
cd "$(dirname "$0")"
mvn -q -B -f stubs/pom.xml compile || exit 1
mvn -q -B -f stubs/pom.xml exec:java -Dexec.args="USERNAME_PLACEHOLDER PASSWORD_PLACEHOLDER" > stubs/target/standin.log 2>&1 &
standin=$!
trap 'kill $standin 2>/dev/null; wait $standin' EXIT
until grep -q "stand-in ready" stubs/target/standin.log; do
  kill -0 $standin 2>/dev/null || { cat stubs/target/standin.log; exit 1; }
  sleep 1
done
mvn -B test
