#!/usr/bin/env python3
"""Stands in for the lobby server, which can't be had here. It serves any number of displays on
127.0.0.1, each on its own thread, and answers their requests (one JSON object a line) from what
they sent and what it holds in memory. Each line typed on its standard input is sent as it is to
every connected display. Usage: python3 stubs/lobby_server.py [port]   (default 9000)"""
import json
import socketserver
import sys
import threading

lock = threading.Lock()
displays, bindings, members, connections = {}, [], {}, []


def answer(req):
    method = req.get("method")
    if method == "onDisplayLogin":
        if not req.get("deviceid"):
            return {"method": "onLoginError", "error": "the deviceid is empty"}
        displays[req["deviceid"]] = req.get("ip", "")
        return {"method": "onDisplayLoginSuccess", "deviceid": req["deviceid"], "ip": displays[req["deviceid"]]}
    if method == "heartbeat":
        return {"method": "heartbeat", "heart": req.get("heart", "0"), "directTo": req.get("directTo", "main")}
    if method == "onBindDisplayDevice":
        binding = {k: req.get(k) for k in ("displayid", "devicecode", "deviceip", "displaytype")}
        bindings.append(binding)
        return dict(binding, method="onDisplayBindSuccess")
    if method == "onDisplayMemberAdd":
        member = {k: req.get(k) or "" for k in ("phone", "email", "name", "title", "address")}
        if not member["phone"] and not member["email"]:
            return {"method": method, "result": "0", "error": "a phone or an email is needed"}
        if member["email"] and any(m["email"] == member["email"] for m in members.values()):
            return {"method": method, "result": "0", "error": "the email is held already"}
        member["membership_id"] = str(len(members) + 1)
        members[member["membership_id"]] = member
        return dict(member, method=method, result="1")
    if method == "onDisplayMemberQuery":
        email = req.get("email")
        found = members.get(req.get("membership_id")) or next(
            (m for m in members.values() if email and m["email"] == email), None)
        reply = dict(found or {}, method="onDisplayMemberQueryResult", result="1" if found else "0")
        reply.update(displayType=req.get("displayType"), actionType=req.get("actionType"))
        return reply
    return None


class Display(socketserver.StreamRequestHandler):
    def setup(self):
        super().setup()
        self.write_lock = threading.Lock()
        with lock:
            connections.append(self)

    def finish(self):
        with lock:
            connections.remove(self)
        super().finish()

    def send(self, line):
        with self.write_lock:
            self.wfile.write(line.encode("utf-8") + b"\n")
            self.wfile.flush()

    def handle(self):
        for raw in self.rfile:
            line = raw.decode("utf-8", "replace").strip()
            try:
                req = json.loads(line)
                with lock:
                    reply = answer(req)
            except (ValueError, AttributeError):
                reply = None
            print("<", line, flush=True)
            if reply is None:
                print("  skipped: not a request this server knows", flush=True)
                continue
            reply = json.dumps(reply)
            self.send(reply)
            print(">", reply, flush=True)


def push():
    for line in sys.stdin:
        with lock:
            targets = list(connections)
        for display in targets:
            try:
                display.send(line.strip())
            except OSError as e:
                print("  not sent:", e, flush=True)


if __name__ == "__main__":
    socketserver.ThreadingTCPServer.daemon_threads = True
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 9000
    with socketserver.ThreadingTCPServer(("127.0.0.1", port), Display) as server:
        threading.Thread(target=push, daemon=True).start()
        print("lobby server stand-in on 127.0.0.1:%d" % port, flush=True)
        try:
            server.serve_forever()
        except KeyboardInterrupt:
            pass
