#!/usr/bin/env python3
"""Stand-in for Sentry's ingest, which can't be had here: accepts the SDK's envelopes at the DSN's
address (the string resource sentry_dsn: http://public@localhost:18765/1) and prints each event's
message or exception, its tags (cat, type, platform, version) and its user id."""
import gzip, json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Ingest(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.headers.get("Content-Encoding") == "gzip":
            body = gzip.decompress(body)
        lines = body.decode().split("\n")
        # an envelope: its header, then each item's header followed by its payload
        for header, payload in zip(lines[1::2], lines[2::2]):
            if json.loads(header).get("type") != "event":
                continue
            event = json.loads(payload)
            message = event.get("message", {})
            text = message.get("formatted") or message.get("message") if isinstance(message, dict) else message
            if not text:
                text = "; ".join(f"{e.get('type')}: {e.get('value')}" for e in event.get("exception", {}).get("values", []))
            tags = {k: v for k, v in event.get("tags", {}).items() if k in ("cat", "type", "platform", "version")}
            print(f"{event.get('level', '')} {text} tags={tags} user={event.get('user', {}).get('id')}", flush=True)
        self.send_response(200)
        self.send_header("Content-Length", "2")
        self.end_headers()
        self.wfile.write(b"{}")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18765
    print(f"Sentry ingest stand-in on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Ingest).serve_forever()
