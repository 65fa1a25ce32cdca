#!/usr/bin/env python3
"""Stand-in for the Trakt API v2 search that TraktProvider asks through trakt-java (api-v2launch.trakt.tv can't be used).

Usage: python3 trakt_search.py CATALOGUE.json [PORT]      (listens on 127.0.0.1, port 8092 by default)
CATALOGUE.json is a JSON list of Trakt entities, each with "type" ("movie", "show" or "episode") and its fields
as Trakt sends them (title, year, overview, ids, images, ...).
GET /search?query=Q[&type=T][&year=Y] with a trakt-api-key header -> [{"type", "score", "<type>": entity}, ...]
for the entities whose title holds every word of Q, best score first.
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(sys.argv[1], encoding="utf-8") as f:
    CATALOGUE = json.load(f)


def words(text):
    return re.sub(r'[^a-z0-9]+', ' ', text.lower()).split()


def search(query, kind, year):
    wanted = words(query)
    results = []
    for entity in CATALOGUE:
        title = words(entity.get("title", ""))
        if not wanted or any(w not in title for w in wanted):
            continue
        if kind and entity["type"] != kind or year and entity.get("year") != year:
            continue
        results.append({"type": entity["type"], "score": len(wanted) / len(title), entity["type"]: entity})
    return sorted(results, key=lambda r: -r["score"])


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        q = parse_qs(url.query)
        if not self.headers.get("trakt-api-key"):
            code, body = 401, []
        elif url.path != "/search" or "query" not in q:
            code, body = 400, []
        else:
            code, body = 200, search(q["query"][0], q.get("type", [None])[0],
                                     int(q["year"][0]) if "year" in q else None)
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 8092), Handler).serve_forever()
