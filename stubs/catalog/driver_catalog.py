"""Stand-in for the driver catalog's host: the release API of the repositories that DriverCatalog reads.

    python3 stubs/catalog/driver_catalog.py FOLDER [PORT]

Serves on 127.0.0.1 (port 0, the default, picks a free one) and prints the address it serves first.
Each folder FOLDER/<owner>/<repo>/<tag>/ is a release, each ZIP in it an asset. It answers
GET /repos/<owner>/<repo>/releases with the releases, newest first, each asset's size and sha256
digest computed from the file as it is then, and serves the files at the download addresses it
gives. An unknown repository or file is 404. The app is pointed at it through the "menu"
preferences key catalog_api.
"""
import hashlib
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import quote, unquote

ROOT = os.path.abspath(sys.argv[1])


class Catalog(BaseHTTPRequestHandler):
    def do_GET(self):
        parts = [unquote(p) for p in self.path.split("?")[0].strip("/").split("/")]
        if any(p in ("", ".", "..") for p in parts):
            return self.answer(404, b"not found")
        if len(parts) == 4 and parts[0] == "repos" and parts[3] == "releases":
            repo = os.path.join(ROOT, parts[1], parts[2])
            if not os.path.isdir(repo):
                return self.answer(404, b'{"message": "Not Found"}')
            return self.answer(200, json.dumps(self.releases(parts[1], parts[2], repo)).encode())
        path = os.path.join(ROOT, *parts[1:])
        if len(parts) == 5 and parts[0] == "download" and parts[4].endswith(".zip") and os.path.isfile(path):
            with open(path, "rb") as f:
                return self.answer(200, f.read(), "application/zip")
        self.answer(404, b"not found")

    def releases(self, owner, name, repo):
        host, port = self.server.server_address[:2]
        tags = [t for t in os.listdir(repo) if os.path.isdir(os.path.join(repo, t))]
        tags.sort(key=lambda t: os.path.getmtime(os.path.join(repo, t)), reverse=True)
        out = []
        for tag in tags:
            assets = []
            for file in sorted(os.listdir(os.path.join(repo, tag))):
                path = os.path.join(repo, tag, file)
                if not file.endswith(".zip") or not os.path.isfile(path):
                    continue
                with open(path, "rb") as f:
                    digest = hashlib.sha256(f.read()).hexdigest()
                assets.append({"name": file, "size": os.path.getsize(path), "digest": "sha256:" + digest,
                               "browser_download_url": "http://%s:%d/download/%s" % (
                                   host, port, "/".join(quote(p) for p in (owner, name, tag, file)))})
            out.append({"tag_name": tag, "name": tag, "assets": assets})
        return out

    def answer(self, code, body, kind="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        sys.stderr.write("[catalog stand-in] " + format % args + "\n")


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 0), Catalog)
print("http://127.0.0.1:%d" % server.server_address[1], flush=True)
server.serve_forever()
