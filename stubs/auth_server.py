#!/usr/bin/env python3
"""Stand-in for the vendor's auth server and for Amazon Cognito, on 127.0.0.1.

    python3 auth_server.py PORT STATE_DIR

Auth server (JSON bodies): POST /signup records a mail address (kept in STATE_DIR/signups.txt
across runs); POST /auth answers success, shopId and a refresh token for a signed-up address
only; GET /ping answers 200; POST /update/check answers a signed-up address that sends dcid,
version and timestamp with the update files listed in STATE_DIR/update-files.json (none when it
is absent); POST /update/result appends what it is sent to STATE_DIR/update-results.jsonl.
Cognito (AWS JSON protocol, POST / with X-Amz-Target): AdminInitiateAuth (REFRESH_TOKEN_AUTH)
accepts only refresh tokens issued here; GetId and GetCredentialsForIdentity accept only ID
tokens issued here and hand out an identity and temporary keys.
"""
import hashlib
import json
import os
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STATE = sys.argv[2] if len(sys.argv) > 2 else "."
lock = threading.Lock()
signed_up = set()
refresh_tokens = {}  # refresh token -> mail address
id_tokens = {}       # ID token -> mail address
identities = {}      # identity ID -> mail address


class NotAuthorized(Exception):
    pass


def shop_id(mail):
    return "SHOP" + hashlib.sha1(mail.encode("utf-8")).hexdigest()[:8].upper()


def signup(body):
    mail = body.get("mailAddress") or ""
    if "@" not in mail:
        return {"success": False, "inquiryCode": "signup-invalid-mail"}
    with lock:
        if mail not in signed_up:
            signed_up.add(mail)
            with open(os.path.join(STATE, "signups.txt"), "a", encoding="utf-8") as f:
                f.write(mail + "\n")
    return {"success": True, "inquiryCode": ""}


def auth(body):
    mail = body.get("mailAddress") or ""
    with lock:
        if mail not in signed_up:
            return {"success": False, "inquiryCode": "auth-not-signed-up", "shopId": None, "token": None}
        token = uuid.uuid4().hex
        refresh_tokens[token] = mail
    return {"success": True, "inquiryCode": "", "shopId": shop_id(mail), "token": token}


def update_check(body):
    with lock:
        known = body.get("mailAddress") in signed_up
    if not known or not all(body.get(k) for k in ("dcid", "version", "timestamp")):
        return {"success": False, "inquiryCode": "update-check-refused", "updateFiles": [], "updateTiming": 0}
    path = os.path.join(STATE, "update-files.json")
    offer = {"updateFiles": [], "updateTiming": 0}
    if os.path.exists(path):
        with open(path, encoding="utf-8") as f:
            offer.update(json.load(f))
    return {"success": True, "inquiryCode": "", "updateFiles": offer["updateFiles"], "updateTiming": offer["updateTiming"]}


def update_result(body):
    with lock, open(os.path.join(STATE, "update-results.jsonl"), "a", encoding="utf-8") as f:
        f.write(json.dumps(body) + "\n")
    return {"success": True, "inquiryCode": ""}


def admin_initiate_auth(body):
    token = (body.get("AuthParameters") or {}).get("REFRESH_TOKEN")
    with lock:
        if body.get("AuthFlow") != "REFRESH_TOKEN_AUTH" or token not in refresh_tokens:
            raise NotAuthorized("Refresh Token has expired")
        id_token = uuid.uuid4().hex
        id_tokens[id_token] = refresh_tokens[token]
    return {"ChallengeParameters": {}, "AuthenticationResult": {
        "IdToken": id_token, "AccessToken": uuid.uuid4().hex, "ExpiresIn": 3600, "TokenType": "Bearer"}}


def login(body):
    with lock:
        for token in (body.get("Logins") or {}).values():
            if token in id_tokens:
                return id_tokens[token]
    raise NotAuthorized("Invalid login token.")


def get_id(body):
    mail = login(body)
    identity = "%s:%s" % (body.get("IdentityPoolId", "pool").split(":")[0], uuid.uuid5(uuid.NAMESPACE_URL, mail))
    with lock:
        identities[identity] = mail
    return {"IdentityId": identity}


def get_credentials_for_identity(body):
    mail = login(body)
    with lock:
        if identities.get(body.get("IdentityId")) != mail:
            raise NotAuthorized("Invalid identity.")
    return {"IdentityId": body["IdentityId"], "Credentials": {
        "AccessKeyId": "ASIA" + uuid.uuid4().hex[:16].upper(), "SecretKey": uuid.uuid4().hex,
        "SessionToken": uuid.uuid4().hex, "Expiration": time.time() + 3600}}


ROUTES = {"/signup": signup, "/auth": auth, "/update/check": update_check, "/update/result": update_result}
TARGETS = {"AdminInitiateAuth": admin_initiate_auth, "GetId": get_id,
           "GetCredentialsForIdentity": get_credentials_for_identity}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # keeps connections open, as the real servers do

    def answer(self, status, body, content_type="application/json"):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.split("?")[0] == "/ping":
            self.answer(200, {})
        else:
            self.answer(404, {"error": "not found"})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            self.answer(400, {"error": "bad json"})
            return
        target = self.headers.get("X-Amz-Target")
        if target:
            handler = TARGETS.get(target.split(".")[-1])
            amz = "application/x-amz-json-1.1"
            if handler is None:
                self.answer(400, {"__type": "UnknownOperationException", "message": target}, amz)
                return
            try:
                self.answer(200, handler(body), amz)
            except NotAuthorized as e:
                self.answer(400, {"__type": "NotAuthorizedException", "message": str(e)}, amz)
            return
        handler = ROUTES.get(self.path.split("?")[0])
        if handler is None:
            self.answer(404, {"error": "not found"})
        else:
            self.answer(200, handler(body))

    def log_message(self, fmt, *args):
        sys.stderr.write("auth-stub: " + (fmt % args) + "\n")


if __name__ == "__main__":
    os.makedirs(STATE, exist_ok=True)
    if os.path.exists(os.path.join(STATE, "signups.txt")):
        with open(os.path.join(STATE, "signups.txt"), encoding="utf-8") as f:
            signed_up.update(line.strip() for line in f if line.strip())
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
