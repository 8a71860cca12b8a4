#!/usr/bin/env bash
# Starts the ad-server stand-in on a free port, runs the example game against it under
# Robolectric (the SDK's api_path setting points at the stand-in), then prints what it received.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
java stubs/AdServerStub.java example/campaign 0 > target/stub.log 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT
for _ in $(seq 100); do grep -q listening target/stub.log && break; sleep 0.2; done
base=$(sed -n 's/.*listening on //p' target/stub.log)
mvn -B -q test -Dtest=ExampleRun -Dexample.api_base="$base"
echo "== The ad-server stand-in received =="
cat target/stub.log
