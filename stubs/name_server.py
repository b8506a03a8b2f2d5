#!/usr/bin/env python3
"""Stand-in for the name server that LoginClient asks (a TCP line protocol; see app/core/LoginClient.java).

Request:  check_name|<name>|<applicationId>|<deviceId>|?!|!|!?|
Reply:    check_name|1|?!|!|!?|  the name is free for this device (it is now given to it)
          check_name|0|?!|!|!?|  the name is taken by another device
A name is given to the first device that checks it. The names given out and their devices are kept in
memory, and in a JSON file when one is named.

Usage: python3 stubs/name_server.py PORT [NAMES.json]
"""
import json
import os
import socketserver
import sys
import threading

TAIL = "|?!|!|!?|"
port = int(sys.argv[1])
path = sys.argv[2] if len(sys.argv) > 2 else None
names = json.load(open(path)) if path and os.path.exists(path) else {}
lock = threading.Lock()


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        for raw in self.rfile:
            fields = raw.decode("utf-8").strip().split("|")
            if fields[0] != "check_name" or len(fields) < 4:
                continue
            name, device = fields[1], fields[3]
            with lock:
                free = names.setdefault(name, device) == device
                if path:
                    with open(path, "w") as f:
                        json.dump(names, f)
            self.wfile.write(("check_name|" + ("1" if free else "0") + TAIL + "\n").encode("utf-8"))


socketserver.ThreadingTCPServer.allow_reuse_address = True
socketserver.ThreadingTCPServer(("127.0.0.1", port), Handler).serve_forever()
