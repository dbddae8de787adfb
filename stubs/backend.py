# Stand-in for the teldeto backend, for running the app on this machine.
# Keeps everything in memory (a restart forgets all). The WhatsApp message with the
# login code is replaced by a printed line.
# Usage: python3 stubs/backend.py [port] [build-seconds]   (defaults: 8787, 86400)
import base64
import binascii
import json
import re
import secrets
import sys
import threading
import time
import unicodedata
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
BUILD = int(sys.argv[2]) if len(sys.argv) > 2 else 86400
CODE_TTL, RESEND_WAIT, MAX_TRIES = 600, 60, 5

lock = threading.Lock()
codes = {}    # phone -> {"code", "exp", "tries"}
sent_at = {}  # phone -> time of the last code sent
tokens = {}   # token -> phone
users = {}    # phone -> {"sites": [site], "request": dict or None}
sites = {}    # site id -> {"id", "name", "url", "msgs": [], "changes": int}


class Fail(Exception):
    def __init__(self, status, slug):
        super().__init__(slug)
        self.status, self.slug = status, slug


def iso(t):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(t))


def slugify(name):
    ascii_name = unicodedata.normalize("NFKD", name).encode("ascii", "ignore").decode()
    base = "-".join(re.findall(r"[a-z0-9]+", ascii_name.lower())) or "sitio"
    slug, n = base, 1
    while slug in sites:
        n += 1
        slug = f"{base}-{n}"
    return slug


def user_for(headers):
    auth = headers.get("Authorization", "")
    if not auth.startswith("Bearer ") or not auth[7:].strip():
        raise Fail(401, "no_token")
    phone = tokens.get(auth[7:].strip())
    if phone is None:
        raise Fail(401, "bad_token")
    user = users.setdefault(phone, {"sites": [], "request": None})
    req = user["request"]
    if req and time.time() >= req["deadline"]:  # the build is done: the request becomes a site
        sid = slugify(req["business"])
        sites[sid] = {"id": sid, "name": req["business"], "url": f"https://{sid}.example",
                      "msgs": [], "changes": 0}
        user["sites"].append(sites[sid])
        user["request"] = None
    return phone, user


def photo_size(uri):
    try:
        return len(base64.b64decode(str(uri).split(",", 1)[-1]))
    except (binascii.Error, ValueError):
        return "undecodable"


def auth_start(body):
    phone = re.sub(r"\D", "", str(body.get("phone", "")))
    if not 8 <= len(phone) <= 15:
        raise Fail(400, "bad_phone")
    now = time.time()
    if now - sent_at.get(phone, 0) < RESEND_WAIT:
        raise Fail(429, "too_soon")
    code = f"{secrets.randbelow(10**6):06d}"
    codes[phone] = {"code": code, "exp": now + CODE_TTL, "tries": 0}
    sent_at[phone] = now
    print(f"WhatsApp to {phone}: {code}", flush=True)
    return {"ok": True}


def auth_verify(body):
    phone = re.sub(r"\D", "", str(body.get("phone", "")))
    entry = codes.get(phone)
    if entry is None:
        raise Fail(400, "no_code")
    if time.time() > entry["exp"]:
        raise Fail(400, "expired")
    if entry["tries"] >= MAX_TRIES:
        raise Fail(429, "too_many_tries")
    if str(body.get("code", "")).strip() != entry["code"]:
        entry["tries"] += 1
        raise Fail(400, "bad_code")
    del codes[phone]
    token = secrets.token_urlsafe(24)
    tokens[token] = phone
    return {"token": token}


def me(phone, user):
    out = {"phone": phone, "sites": [{k: s[k] for k in ("id", "name", "url")} for s in user["sites"]],
           "serverTime": iso(time.time())}
    req = user["request"]
    if req:
        out["request"] = {"status": "pending", "business": req["business"],
                          "createdAt": iso(req["created"]), "deadlineAt": iso(req["deadline"])}
    return out


def new_request(phone, user, body):
    business = str(body.get("business") or "").strip()
    if not business:
        raise Fail(400, "business_required")
    if user["request"]:
        raise Fail(409, "already_pending")
    now = time.time()
    photos = body.get("photos") if isinstance(body.get("photos"), list) else []
    user["request"] = {"business": business, "created": now, "deadline": now + BUILD,
                       **{k: str(body.get(k) or "") for k in ("instagram", "whatsapp", "maps", "notes")}}
    sizes = ", ".join(str(photo_size(p)) for p in photos) or "none"
    print(f"Request from {phone}: \"{business}\", photo bytes: {sizes}", flush=True)
    return {"ok": True}


def own_site(user, sid):
    site = sites.get(sid)
    if site is None or site not in user["sites"]:
        raise Fail(404, "not_found")
    return site


def post_message(site, body):
    text = str(body.get("text") or "").strip()
    if not text:
        raise Fail(400, "text_required")
    site["changes"] += 1
    reply = f'Listo: apliqué el cambio #{site["changes"]} en tu sitio: "{text}".'
    now = iso(time.time())
    site["msgs"] += [{"role": "manager", "text": text, "ts": now},
                     {"role": "assistant", "text": reply, "ts": now}]
    return {"reply": reply}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):  # quiet: only the printed lines below matter
        pass

    def body(self):
        try:
            data = json.loads(self.raw or b"{}")
        except ValueError:
            raise Fail(400, "bad_json")
        if not isinstance(data, dict):
            raise Fail(400, "bad_json")
        return data

    def route(self, method, path):
        if method == "POST" and path == "/app/auth/start":
            return auth_start(self.body())
        if method == "POST" and path == "/app/auth/verify":
            return auth_verify(self.body())
        m = re.fullmatch(r"/app/sites/([^/]+)/messages", path)
        if (method, path) not in {("GET", "/app/me"), ("POST", "/app/requests")} and not m:
            raise Fail(404, "not_found")
        phone, user = user_for(self.headers)
        if path == "/app/me":
            return me(phone, user)
        if path == "/app/requests":
            return new_request(phone, user, self.body())
        site = own_site(user, m.group(1))
        if method == "GET":
            return {"messages": [dict(x) for x in site["msgs"]]}
        return post_message(site, self.body())

    def handle_method(self, method):
        # Read the body before taking the lock, so a slow client can't hold up the others.
        self.raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            with lock:
                status, out = 200, self.route(method, self.path.split("?")[0])
        except Fail as f:
            status, out = f.status, {"error": f.slug}
        data = json.dumps(out, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self): self.handle_method("GET")
    def do_POST(self): self.handle_method("POST")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print(f"teldeto stand-in backend on http://127.0.0.1:{PORT} (build time {BUILD} s, memory only)",
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
