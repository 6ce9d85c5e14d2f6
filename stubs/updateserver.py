#!/usr/bin/env python3
"""Stand-in for the maker's update and licence server (the UpdateConfig / UpdateTestMode URLs).

Serves update info and update files from a folder, one sub-folder per product URL:
  <folder>/pelsavel/*.aup  agent packages (lib/version.nfo: version.agent, version.agentbuildno, release.date)
  <folder>/jre/*.zip, <folder>/model/*.zip  (version.nfo: version.number, version.buildno, release.date)
It speaks the agent's protocol (components.base.net.HTTPSConnection.sendUpdateRequest): POST of the Base64 JSON
of an UpdateRequest with a ProductId header and Basic auth; the answer is a Base64 UpdateRequest.
  .../<product>/checkVersion  newest package of the product folder; "available" if it is newer than the
                              version the request names (the JRE check names the running Java version).
                              No support contract is known here, so agent and model updates are not "useable".
  .../<product>/getVersion    the file named by updateFileName, with header Success: true
  .../key/getKeyUpdate        licence keys: always refused (HTTP 500 with an error UpdateRequest)
Usage: stubs/updateserver.py FOLDER [PORT (8188)] [LOGIN:PASSWORD]   (listens on 127.0.0.1)
Point the agent at it with <config>/updateTestMode.xml, e.g. <pelsaVelUpdateUrl>http://127.0.0.1:8188/update/pelsavel
"""
import base64, http.server, json, os, re, sys, time, zipfile

ROOT = sys.argv[1]
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8188
AUTH = "Basic " + base64.b64encode(sys.argv[3].encode()).decode() if len(sys.argv) > 3 else None
NO_SUPPORT = {"pelsavel", "model"}  # products whose updates need a support contract


def version_key(v):
    return [int(p) if p.isdigit() else 0 for p in re.split(r"[._-]", v or "")]


def package_info(path):
    with zipfile.ZipFile(path) as z:
        names = z.namelist()
        nfo = "lib/version.nfo" if "lib/version.nfo" in names else "version.nfo"
        props = dict(l.split("=", 1) for l in z.read(nfo).decode().splitlines() if "=" in l and not l.startswith("#"))
    version = props.get("version.agent") or props.get("version.number")
    build = props.get("version.agentbuildno") or props.get("version.buildno")
    try:
        released = time.mktime(time.strptime(props["release.date"], "%d.%m.%Y"))
    except (KeyError, ValueError):
        released = os.path.getmtime(path)
    return version, build, int(released * 1000)


class Handler(http.server.BaseHTTPRequestHandler):
    def answer(self, code, request, success_header=None, **fields):
        request.update(fields)
        body = base64.b64encode(json.dumps(request).encode())
        self.send_response(code)
        if success_header:
            self.send_header("Success", success_header)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        request = json.loads(base64.b64decode(self.rfile.read(int(self.headers.get("Content-Length", 0)))))
        product, action = self.path.rstrip("/").split("/")[-2:]
        print("%s %s %s productId=%s productType=%s version=%s" % (self.client_address[0], product, action,
              request.get("productId"), request.get("productType"), request.get("updateVersion")), flush=True)
        if AUTH and self.headers.get("Authorization") != AUTH:
            return self.answer(401, request, success=False, resultMessage="login refused")
        if action == "getKeyUpdate":
            return self.answer(500, request, success=False, resultMessage="License key request refused")
        folder = os.path.join(ROOT, product)
        if action == "checkVersion":
            packages = [os.path.join(folder, f) for f in os.listdir(folder)] if os.path.isdir(folder) else []
            newest = max(((package_info(p), p) for p in packages), default=None, key=lambda i: version_key(i[0][0]))
            if newest is None or version_key(newest[0][0]) <= version_key(request.get("updateVersion")):
                return self.answer(200, request, success=True, updateAvailable=False)
            (version, build, released), path = newest
            return self.answer(200, request, success=True, updateAvailable=True, updateUseable=product not in NO_SUPPORT,
                               updateVersion=version, updateBuildno=build, updateReleaseDate=released,
                               updateFileName=os.path.basename(path))
        if action == "getVersion":
            path = os.path.join(folder, os.path.basename(request.get("updateFileName") or ""))
            if not os.path.isfile(path):
                return self.answer(200, request, "false", success=False, resultMessage="no such file")
            self.send_response(200)
            self.send_header("Success", "true")
            self.send_header("Content-Length", str(os.path.getsize(path)))
            self.end_headers()
            with open(path, "rb") as f:
                self.wfile.write(f.read())
            return
        self.answer(404, request, success=False, resultMessage="unknown request " + self.path)


http.server.ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
