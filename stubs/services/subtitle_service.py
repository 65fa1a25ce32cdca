#!/usr/bin/env python3
"""Stand-in for the subtitle service that SubtitleFetcher asks (the real service is not named and can't be had).

Usage: python3 subtitle_service.py FOLDER [PORT]      (listens on 127.0.0.1, port 8091 by default)
Files in FOLDER are named <Title>[.<year>|.SxxEyy][.<tags>].<language>.<srt|vtt>, e.g. Big.Movie.2010.720p.en.srt.
GET /search?title=T[&season=S][&episode=E] -> JSON [{"language": "en", "file": "Big.Movie.2010.en.srt"}, ...]
GET /file/<name> -> that file.
"""
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

FOLDER = sys.argv[1]
NAME = re.compile(r'(.+)[. _]([a-z]{2,3})\.(?:srt|vtt)$', re.I)
MARK = re.compile(r'[. _](?:(?:19|20)\d\d|S(\d+)E(\d+))(?=[. _]|$)', re.I)


def words(text):
    return re.sub(r'[^a-z0-9]+', ' ', text.lower()).strip()


def search(title, season, episode):
    found = []
    for name in sorted(os.listdir(FOLDER)):
        m = NAME.match(name)
        if not m:
            continue
        mark = MARK.search(m.group(1))
        if words(m.group(1)[:mark.start()] if mark else m.group(1)) != words(title):
            continue
        if season is not None and (not mark or not mark.group(1) or int(mark.group(1)) != season):
            continue
        if episode is not None and (not mark or not mark.group(2) or int(mark.group(2)) != episode):
            continue
        found.append({"language": m.group(2).lower(), "file": name})
    return found


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        q = parse_qs(url.query)
        if url.path == "/search" and "title" in q:
            num = lambda k: int(q[k][0]) if k in q else None
            self.reply(200, "application/json",
                       json.dumps(search(q["title"][0], num("season"), num("episode"))).encode())
        elif url.path.startswith("/file/"):
            name = os.path.basename(unquote(url.path[len("/file/"):]))
            path = os.path.join(FOLDER, name)
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    self.reply(200, "application/octet-stream", f.read())
            else:
                self.reply(404, "text/plain", b"not found")
        else:
            self.reply(400, "text/plain", b"bad request")

    def reply(self, code, mime, body):
        self.send_response(code)
        self.send_header("Content-Type", mime)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 8091), Handler).serve_forever()
