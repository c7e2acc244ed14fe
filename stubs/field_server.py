#!/usr/bin/env python3
"""Stand-in for the field server that FieldApi talks to (outside code, not this app's).

It keeps real state in memory, seeded from field-data.json: pairing codes and sign-in (with a
forced password change), the lkrc-device cookie scoped to /api/field/{driver}, the day's board,
seen marks, visit states with a version check, receipts, their print copies, edit requests and
the driver signature. A stop offers the handover signature of the latest earlier filed visit to the
same place (name and address) for reuse, under that visit's token. Paths under /practice keep a
separate copy of the same data.

Usage: python3 stubs/field_server.py [port]   (default 41862, on 127.0.0.1)
"""
import copy
import datetime
import json
import os
import secrets
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SEED = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "field-data.json"), encoding="utf-8"))
DAY_SECONDS = 24 * 3600


def filed(lines):
    """The fields a filed receipt's lines give a stop: the lines, their units and the board's collected list."""
    return dict(lines=lines, units=sum(l["qty"] for l in lines),
                collected=[{"site": l["site"], "id": l["product"], "name": l["name"], "qty": l["qty"]} for l in lines])


class World:
    """One copy of the data: the real one, or the practice one."""

    def __init__(self):
        self.drivers = {d["id"]: dict(d) for d in copy.deepcopy(SEED["drivers"])}
        self.products = copy.deepcopy(SEED["products"])
        today = datetime.date.today().isoformat()
        self.stops = {}
        now = int(time.time())
        for s in copy.deepcopy(SEED["stops"]):
            # Seeded extras: a stop added to the route, or one filed and closed some days ago.
            past = s.pop("filedDaysAgo", None)
            added, lines, signature = s.pop("added", False), s.pop("lines", []), s.pop("signature", None)
            s.update(day=today, receipt=None, units=0, collected=[], state="open", visitVersion=0,
                     editVersion=0, editStatus="", requestedChanges=[], addedAt=now if added else None,
                     seenAt=None, closedAt=None, received=0, lines=lines, signature=None, reusedFrom=None)
            if past is not None:
                s.update(day=(datetime.date.today() - datetime.timedelta(days=past)).isoformat(),
                         receipt="r-%d" % s["id"], closedAt=now, received=now - past * DAY_SECONDS,
                         signature=signature, handoverToken=secrets.token_hex(8), **filed(lines))
            self.stops[s["id"]] = s
        self.tokens = {}
        self.signatures = {}

    def board(self, driver, pending):
        mine = [s for s in self.stops.values() if s["driver"] == driver]
        rounds = {}
        for s in mine:
            for line in s["collected"]:
                items = rounds.setdefault(str(s["round"]), {})
                item = items.setdefault(line["id"], {"id": line["id"], "name": line["name"], "units": 0})
                item["units"] += line["qty"]
        asked = [int(p.split(":")[0]) for p in pending.split(",") if p.strip()]
        return {
            "drivers": [{"name": self.drivers[driver]["name"]}],
            "stops": [self.stop_json(s) for s in mine],
            "products": self.products,
            "roundItems": {k: list(v.values()) for k, v in rounds.items()},
            "purgedStops": [i for i in asked if i not in self.stops],
            "driverSignatureId": self.drivers[driver].get("signatureId"),
        }

    def previous(self, stop):
        """The latest filed visit to the same place on an earlier day, whose handover signature may be reused."""
        earlier = [s for s in self.stops.values() if s["signature"] and s["day"] < stop["day"]
                   and (s["name"], s["address"]) == (stop["name"], stop["address"])]
        return max(earlier, key=lambda s: s["day"], default=None)

    def stop_json(self, s):
        keys = ("id", "round", "day", "name", "position", "sites", "address", "entry", "receipt", "units",
                "detail", "addedAt", "seenAt", "closedAt", "vehicle", "region", "district", "collected",
                "visitVersion", "editVersion", "editStatus", "received", "dailyRound", "visitContact", "reusedFrom")
        out = {k: s.get(k) for k in keys if k in s}
        out["visitState"] = s["state"]
        out["measured"] = None
        out["filed"] = False
        out["requestedChanges"] = s["requestedChanges"]
        earlier = self.previous(s)
        out["previousHandover"] = earlier and {"day": earlier["day"], "token": earlier["handoverToken"],
                                               "name": earlier.get("handoverName"),
                                               "autoReuse": earlier.get("autoReuse", False)}
        out["correction"] = {"status": "pending"} if s["editStatus"] == "pending" else None
        return out


WORLDS = {"": World(), "/practice": World()}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body=None, cookie=None):
        data = json.dumps(body if body is not None else {}, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        if cookie:
            self.send_header("Set-Cookie", cookie)
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}") if length else {}

    def split(self):
        path, _, query = self.path.partition("?")
        prefix = "/practice" if path.startswith("/practice/") else ""
        return WORLDS[prefix], path[len(prefix):], query

    def signed_in(self, world, driver):
        for part in (self.headers.get("Cookie") or "").split(";"):
            name, _, value = part.strip().partition("=")
            if name == "lkrc-device" and world.tokens.get(value) == driver:
                return True
        return False

    def device_cookie(self, world, driver):
        token = secrets.token_hex(16)
        world.tokens[token] = driver
        prefix = "/practice" if world is WORLDS["/practice"] else ""
        return f"lkrc-device={token}; Path={prefix}/api/field/{driver}; Max-Age={DAY_SECONDS}; HttpOnly"

    def do_GET(self):
        world, path, query = self.split()
        parts = path.strip("/").split("/")
        if len(parts) < 3 or parts[:2] != ["api", "field"] or not parts[2].isdigit():
            return self.reply(404)
        driver = int(parts[2])
        if not self.signed_in(world, driver):
            return self.reply(401)
        if len(parts) == 3:
            return self.reply(200, world.board(driver, self.headers.get("X-LKRC-Pending") or ""))
        if parts[3] == "receipts" and len(parts) >= 5:
            stop = world.stops.get(int(parts[4]))
            if not stop or stop["driver"] != driver or not stop["receipt"]:
                return self.reply(404)
            if len(parts) == 6 and parts[5] == "print":
                if stop["editStatus"] == "pending":
                    return self.reply(409)
                return self.reply(200, self.print_copy(world, driver, stop, "includeSource=true" in query))
            return self.reply(200, {"stop": stop["id"], "round": stop["round"], "day": stop["day"],
                                    "sites": stop["sites"], "name": stop["name"], "units": stop["units"],
                                    "lines": stop["lines"], "received": stop["received"],
                                    "revision": stop["editVersion"], "pending": stop["editStatus"] == "pending"})
        return self.reply(404)

    def print_copy(self, world, driver, stop, source):
        amounts = {}
        for line in stop["lines"]:
            amounts[line["product"]] = amounts.get(line["product"], 0) + line["qty"]
        signature = world.signatures.get(world.drivers[driver].get("signatureId"))
        return {"stop": stop["id"], "round": stop["round"], "day": stop["day"], "amounts": amounts,
                "units": stop["units"], "region": stop.get("region", ""), "name": stop["name"],
                "bins": str(stop["sites"]), "driver": world.drivers[driver]["name"],
                "vehicle": stop.get("vehicle", ""), "signature": stop["signature"] if source else "",
                "driverSignature": signature, "reusedFrom": stop["reusedFrom"]}

    def do_POST(self):
        world, path, _ = self.split()
        body = self.body()
        if path == "/api/android/pair":
            found = [d for d in world.drivers.values() if d["code"] == str(body.get("code", ""))]
            if not found:
                return self.reply(401)
            driver = found[0]["id"]
            return self.reply(200, {"driver": driver}, self.device_cookie(world, driver))
        if path == "/api/android/login":
            found = [d for d in world.drivers.values()
                     if d["login"] == body.get("login") and d["password"] == body.get("password")]
            if not found:
                return self.reply(401)
            user = found[0]
            if user["mustChange"]:
                new = body.get("newPassword")
                if new is None:
                    return self.reply(200, {"mustChange": True})
                if len(new) < 4 or new == user["password"]:
                    return self.reply(400)
                user.update(password=new, mustChange=False)
            return self.reply(200, {"driver": user["id"]}, self.device_cookie(world, user["id"]))
        parts = path.strip("/").split("/")
        if len(parts) != 4 or parts[:2] != ["api", "field"] or not parts[2].isdigit():
            return self.reply(404)
        driver, action = int(parts[2]), parts[3]
        if not self.signed_in(world, driver):
            return self.reply(401)
        if action == "logout":
            for token in [t for t, d in world.tokens.items() if d == driver]:
                del world.tokens[token]
            return self.reply(200)
        if action == "signature":
            current = world.drivers[driver].get("signatureId")
            if current and body.get("previous") != current:
                return self.reply(409)
            new = f"sig-{driver}-{len(world.signatures) + 1}"
            world.signatures[new] = body["signature"].split(",", 1)[1]
            world.drivers[driver]["signatureId"] = new
            return self.reply(200, {"id": new})
        if action == "seen":
            for stop_id in body:
                stop = world.stops.get(stop_id)
                if stop and stop["driver"] == driver:
                    stop["seenAt"] = int(time.time())
            return self.reply(200)
        stop = world.stops.get(body.get("stopId"))
        if not stop or stop["driver"] != driver:
            return self.reply(404)
        if action == "visit-state":
            if body.get("version") != stop["visitVersion"] or stop["receipt"]:
                return self.reply(409)
            stop.update(state=body["state"], visitVersion=stop["visitVersion"] + 1)
            return self.reply(200)
        if action == "receipts":
            if stop["receipt"] and stop["receipt"] != body["id"]:
                return self.reply(409)
            # A visit signed under a driver signature that has since been replaced is refused.
            if body.get("driverSignatureId") != world.drivers[driver].get("signatureId"):
                return self.reply(409)
            # A reuse names the token of the previous handover that the stop offers; any other is refused.
            earlier = world.previous(stop) if "reuse" in body else None
            if "reuse" in body and (not earlier or body["reuse"].get("token") != earlier["handoverToken"]):
                return self.reply(409)
            return self.reply(200, {"id": self.file_receipt(world, stop, body, earlier)})
        if action == "edit":
            if body.get("receipt") != stop["receipt"] or body.get("version") != stop["editVersion"]:
                return self.reply(409)
            names = {p["id"]: p["name"] for p in world.products}
            before = {(l["site"], l["product"]): l["qty"] for l in stop["lines"]}
            after = {(l["site"], l["product"]): l["qty"] for l in body["lines"]}
            stop["requestedChanges"] = [{"site": k[0], "name": names.get(k[1], k[1]), "before": before.get(k, 0),
                                         "after": after.get(k, 0)} for k in sorted(set(before) | set(after))
                                        if before.get(k, 0) != after.get(k, 0)]
            stop.update(editStatus="pending", editVersion=stop["editVersion"] + 1, pendingLines=body["lines"])
            return self.reply(200, {"status": "pending"})
        return self.reply(404)

    @staticmethod
    def file_receipt(world, stop, body, earlier):
        names = {p["id"]: p["name"] for p in world.products}
        lines = [{"site": l["site"], "product": l["product"], "name": names.get(l["product"], l["product"]),
                  "qty": l["qty"]} for l in body["lines"]]
        signature = earlier["signature"] if earlier else body.get("signature", "").split(",", 1)[-1]
        stop.update(receipt=body["id"], received=int(time.time()), signature=signature,
                    reusedFrom=earlier and earlier["day"], handoverName=body.get("handoverName"),
                    handoverToken=secrets.token_hex(8), **filed(lines))
        return body["id"]

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 41862
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
