#!/usr/bin/env python3
"""STAND-IN for the collection server that the SDK posts its events to (Env.END_POINT).

A small working server, state in memory only. It checks the body's HmacSHA256 signature
(401 when it does not match), then answers each posted event in order: an event whose device
("u") it has not registered gets error 904 with resendAfter and nonUserAllowEvents, a FIRST_RUN
registers its device, an event it already stored gets error 879, and any other is stored,
printed and answered with a success carrying its clientId (the event's "ts").

    python3 stubs/collector.py --port 8080 --key YOUR_AUTHENTICATION_KEY \
        --resend-after 60000 --non-user-allow-events true
"""
import argparse
import base64
import hashlib
import hmac
import json
from http.server import BaseHTTPRequestHandler, HTTPServer

SIGNATURE_HEADER = "X-Syrira-Signature"


def answer(events, devices, stored, settings):
    """Returns the reply to one posted array, registering devices and storing events."""
    successes, errors = [], []
    for event in events:
        device, client_id = event.get("u"), str(event.get("ts"))
        if event.get("t") == "FIRST_RUN":
            devices.add(device)
        key = (device, event.get("t"), client_id)
        if device not in devices:
            errors.append({"code": 904, "error": "user not found", "clientId": client_id,
                           "resendAfter": settings.resend_after,
                           "nonUserAllowEvents": settings.non_user_allow_events == "true"})
        elif key in stored:
            errors.append({"code": 879, "error": "already stored", "clientId": client_id})
        else:
            stored.add(key)
            print("stored", json.dumps(event, sort_keys=True), flush=True)
            successes.append({"clientId": client_id, "message": "stored"})
    return {"successes": successes, "errors": errors}


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="localhost")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--key", default="YOUR_AUTHENTICATION_KEY")
    parser.add_argument("--resend-after", type=int, default=60000, help="milliseconds")
    parser.add_argument("--non-user-allow-events", choices=["true", "false"], default="true")
    settings = parser.parse_args()
    devices, stored = set(), set()

    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            expected = base64.b64encode(
                hmac.new(settings.key.encode(), body, hashlib.sha256).digest()).decode()
            if not hmac.compare_digest(expected, self.headers.get(SIGNATURE_HEADER, "")):
                return self.reply(401, {"error": "bad signature"})
            try:
                events = json.loads(body)
                if not isinstance(events, list):
                    raise ValueError("not an array")
            except ValueError as e:
                return self.reply(400, {"error": str(e)})
            self.reply(200, answer(events, devices, stored, settings))

        def reply(self, code, payload):
            data = json.dumps(payload).encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    print(f"collector stand-in on http://{settings.host}:{settings.port}/events", flush=True)
    HTTPServer((settings.host, settings.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
