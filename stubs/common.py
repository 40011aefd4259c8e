"""Shared helpers of the stand-ins in this folder (not a stand-in itself): a threaded HTTP server
with JSON replies, a git runner, and RS256 (RSA PKCS#1 v1.5 with SHA-256) for JSON Web Tokens."""
import argparse
import base64
import hashlib
import json
import re
import secrets
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit


class Handler(BaseHTTPRequestHandler):
    """Subclasses set `routes`: (method, regex on the raw path, function(handler, *groups))."""
    protocol_version = 'HTTP/1.1'
    routes = []
    lock = threading.RLock()

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s\n' % (self.__class__.__module__, fmt % args))

    def body(self):
        return self.raw

    def _read(self):
        if self.headers.get('Transfer-Encoding', '').lower() == 'chunked':
            data = b''
            while True:
                size = int(self.rfile.readline().split(b';')[0].strip() or b'0', 16)
                if not size:
                    while self.rfile.readline() not in (b'\r\n', b'\n', b''):
                        pass
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        n = int(self.headers.get('Content-Length') or 0)
        return self.rfile.read(n) if n else b''

    def params(self):
        """Query parameters merged with a form or JSON object body (single values)."""
        out = {k: v[0] for k, v in self.query.items()}
        raw = self.raw
        ctype = self.headers.get('Content-Type', '')
        if raw and 'json' in ctype:
            data = json.loads(raw)
            if isinstance(data, dict):
                out.update(data)
        elif raw:
            out.update({k: v[0] for k, v in parse_qs(raw.decode()).items()})
        return out

    def send(self, status, data=b'', ctype='application/json', headers=None):
        if isinstance(data, str):
            data = data.encode()
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(data)

    def reply(self, status, obj, headers=None):
        self.send(status, json.dumps(obj, ensure_ascii=False), 'application/json;charset=UTF-8', headers)

    def dispatch(self):
        url = urlsplit(self.path)
        self.query = parse_qs(url.query, keep_blank_values=True)
        self.raw = self._read()
        with self.lock:
            for method, pattern, fn in self.routes:
                m = re.fullmatch(pattern, url.path)
                if m and method in (self.command, '*'):
                    try:
                        return fn(self, *[unquote(g) if g is not None else None for g in m.groups()])
                    except HttpError as e:
                        return self.reply(e.status, e.body, e.headers)
            self.reply(404, {'message': '404 Not Found', 'path': url.path})

    def do_GET(self):
        self.dispatch()

    do_POST = do_PUT = do_PATCH = do_DELETE = do_HEAD = do_GET


class HttpError(Exception):
    def __init__(self, status, body, headers=None):
        super().__init__(status)
        self.status, self.body, self.headers = status, body, headers


def args(description, *options):
    """Parses --port plus the given (name, kwargs) options."""
    p = argparse.ArgumentParser(description=description)
    p.add_argument('--port', type=int, required=True, help='port on localhost (0 picks a free one)')
    for name, kw in options:
        p.add_argument(name, **kw)
    return p.parse_args()


def serve(handler, port):
    server = ThreadingHTTPServer(('127.0.0.1', port), handler)
    server.daemon_threads = True
    print('listening on %d' % server.server_address[1], flush=True)
    server.serve_forever()


def git(repo, *cmd, data=None, check=True, env=None):
    """Runs git in the given repository and returns its stdout (bytes)."""
    r = subprocess.run(['git', '-C', repo, *cmd], input=data, capture_output=True, env=env)
    if check and r.returncode:
        raise RuntimeError('git %s: %s' % (' '.join(cmd), r.stderr.decode(errors='replace').strip()))
    return r.stdout if check else r


# --- RS256 -------------------------------------------------------------------------------------

def b64u(data):
    return base64.urlsafe_b64encode(data).rstrip(b'=').decode()


def unb64u(text):
    return base64.urlsafe_b64decode(text + '=' * (-len(text) % 4))


def _probably_prime(n, rounds=40):
    for p in (2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37):
        if n % p == 0:
            return n == p
    d, s = n - 1, 0
    while d % 2 == 0:
        d, s = d // 2, s + 1
    for _ in range(rounds):  # Miller-Rabin
        x = pow(secrets.randbelow(n - 3) + 2, d, n)
        if x in (1, n - 1):
            continue
        for _ in range(s - 1):
            x = pow(x, 2, n)
            if x == n - 1:
                break
        else:
            return False
    return True


def _prime(bits, e):
    while True:
        n = secrets.randbits(bits) | (3 << (bits - 2)) | 1
        if n % e != 1 and _probably_prime(n):
            return n


def rsa_key(bits=2048, e=65537):
    """Returns (n, e, d)."""
    while True:
        p, q = _prime(bits // 2, e), _prime(bits // 2, e)
        n = p * q
        if p != q and n.bit_length() == bits:
            return n, e, pow(e, -1, (p - 1) * (q - 1))


_SHA256_PREFIX = bytes.fromhex('3031300d060960864801650304020105000420')  # DigestInfo, RFC 8017


def _encoded(msg, k):
    t = _SHA256_PREFIX + hashlib.sha256(msg).digest()
    return b'\x00\x01' + b'\xff' * (k - len(t) - 3) + b'\x00' + t


def rs256_sign(msg, n, d):
    k = (n.bit_length() + 7) // 8
    return pow(int.from_bytes(_encoded(msg, k), 'big'), d, n).to_bytes(k, 'big')


def rs256_verify(msg, sig, n, e):
    k = (n.bit_length() + 7) // 8
    s = int.from_bytes(sig, 'big')
    return len(sig) == k and s < n and pow(s, e, n).to_bytes(k, 'big') == _encoded(msg, k)


def jwt_sign(claims, n, d, kid):
    head = b64u(json.dumps({'alg': 'RS256', 'typ': 'JWT', 'kid': kid}).encode())
    body = b64u(json.dumps(claims).encode())
    return '%s.%s.%s' % (head, body, b64u(rs256_sign(('%s.%s' % (head, body)).encode(), n, d)))


def jwt_verify(token, jwks):
    """Returns the claims of an RS256 token signed by a key of the JWK set, else raises ValueError."""
    try:
        head, body, sig = token.split('.')
        header = json.loads(unb64u(head))
        keys = [k for k in jwks.get('keys', []) if k.get('kty') == 'RSA' and k.get('kid') in (None, header.get('kid'))]
        signed = ('%s.%s' % (head, body)).encode()
        if header.get('alg') == 'RS256' and any(rs256_verify(signed, unb64u(sig), int.from_bytes(unb64u(k['n']), 'big'),
                                                             int.from_bytes(unb64u(k['e']), 'big')) for k in keys):
            return json.loads(unb64u(body))
    except (ValueError, KeyError, TypeError):
        pass
    raise ValueError('invalid token')
