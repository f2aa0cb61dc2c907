"""Stand-in for the service_fixture entry of the app's Python build, which this project does not hold.

SetupService runs it as `python3 -m service_fixture <configuration>` with the app's files/python on
PYTHONPATH. It only checks that the configuration is a job manifest with an "input" object: exit 0,
else 1.
"""
import json
import sys

try:
    with open(sys.argv[1], encoding="utf-8") as f:
        ok = isinstance(json.load(f).get("input"), dict)
except Exception:
    ok = False
print("service_fixture:", "job manifest accepted" if ok else "not a job manifest")
sys.exit(0 if ok else 1)
