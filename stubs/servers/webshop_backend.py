#!/usr/bin/env python3
"""Stand-in for the webshop backend (https://www.webshop.example and https://www.velnerel.com), which
can't be had here. It serves the two POSTs the app makes, over https with the key in server.pem:
  /updateusertagforappmobile  checks the checksum and the signed deviceData JWT, records the device by
                              hwid and answers the app's settings (webshop_settings.json) and the
                              device's tags
  /{lang}/trackappurlinwebview records the reported URL
It prints what it received and answered. The hosts are mapped to this machine by ./hosts (README)."""
import base64, hashlib, hmac, json, ssl, sys, time
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

HERE = Path(__file__).parent
SETTINGS = json.loads((HERE / "webshop_settings.json").read_text())
devices = {}  # hwid -> what the app last told about the device
visits = []   # URLs reported from the second screen


def form(handler):
    length = int(handler.headers.get("Content-Length", 0))
    head = f"Content-Type: {handler.headers['Content-Type']}\r\n\r\n".encode()
    message = BytesParser().parsebytes(head + handler.rfile.read(length))
    return {part.get_param("name", header="content-disposition"): part.get_payload(decode=True).decode()
            for part in message.get_payload()}


def b64(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def verified_claims(fields):
    """The deviceData claims, or None when the checksum, the signature or the expiry is wrong."""
    key = int(fields.get("key", "0"))
    expected = hashlib.md5(f"{key * 666}{SETTINGS['checksumSalt']}".encode()).hexdigest().upper()
    if fields.get("checksum") != expected:
        return None
    try:
        header, payload, signature = fields["deviceData"].split(".")
        if json.loads(b64(header)).get("alg") != "HS256":
            return None
        mac = hmac.new(expected.lower().encode(), f"{header}.{payload}".encode(), hashlib.sha256).digest()
        claims = json.loads(b64(payload))
    except (KeyError, ValueError):
        return None
    if not hmac.compare_digest(mac, b64(signature)) or claims.get("exp", 0) < time.time():
        return None
    return claims


def tags(device):
    """The device's tags, of the four types the app reads: integer, bool, list and string."""
    return [
        {"tagname": "Language", "type": "string", "value": device.get("language", "")},
        {"tagname": "PushEnabled", "type": "bool", "value": device.get("pushenabled") == "1"},
        {"tagname": "SyncCount", "type": "integer", "value": device["syncs"]},
        {"tagname": "Notifications", "type": "list", "value": "$" + "$".join(device["notifications"]) + "$"},
    ]


class Backend(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        print(f"<- {status} {data.decode()}", flush=True)
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        fields = form(self)
        print(f"-> {self.headers['Host']} {self.path} {fields}", flush=True)
        if self.path == "/updateusertagforappmobile":
            claims = verified_claims(fields)
            if claims is None:
                return self.answer(403, {"error": "invalid checksum or deviceData"})
            print(f"   deviceData {claims}", flush=True)
            device = devices.setdefault(claims["hwid"], {"syncs": 0, "notifications": []})
            device["syncs"] += 1
            for name in ("pushtoken", "pushenabled", "language", "devicemodel", "deviceosversion"):
                if name in claims:
                    device[name] = claims[name]
            if "notificationid" in claims:
                device["notifications"].append(claims["notificationid"])
            device["cookieLogin"] = fields.get("cookieLogin", "")
            answer = {k: v for k, v in SETTINGS.items() if k != "checksumSalt"}
            answer["pwtags"] = tags(device)
            return self.answer(200, answer)
        if self.path.endswith("/trackappurlinwebview"):
            visits.append({k: fields.get(k, "") for k in ("url", "ctrk", "token")})
            return self.answer(200, {"status": "ok", "recorded": len(visits)})
        self.answer(404, {"error": "not found"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 443
    server = ThreadingHTTPServer(("127.0.0.1", port), Backend)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(HERE / "server.pem")
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"webshop backend stand-in on https://127.0.0.1:{port}", flush=True)
    server.serve_forever()
