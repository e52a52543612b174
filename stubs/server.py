#!/usr/bin/env python3
"""Stand-in for the login server and the VPN server's TLS end, on this machine.
POST: the login form, answered from accounts.json as the app unwraps it; GET: files from www/.
Each account's onlineport: TLS (throwaway certificate made with openssl) echoing what it receives.
Usage: python3 stubs/server.py [http_port]  (default 18080, the port that accounts.json names)"""
import base64, json, os, socket, ssl, subprocess, sys, tempfile, threading, urllib.parse
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
ACCOUNTS = json.load(open(os.path.join(HERE, 'accounts.json')))


def wrap(answer):
    inner = base64.b64encode(json.dumps([answer]).encode()).decode()
    return base64.b64encode(('HvPn1' + inner + 'Zq7Lm0x').encode())


class Handler(SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=os.path.join(HERE, 'www'), **kwargs)

    def do_POST(self):
        form = urllib.parse.parse_qs(self.rfile.read(int(self.headers['Content-Length'])).decode())
        account = ACCOUNTS.get(form.get('username', [''])[0])
        if account and form.get('password', [''])[0] == account['password']:
            body = wrap({'status': True, 'message': 'Login success.', 'data': account['data']})
        else:
            body = wrap({'status': False, 'message': 'Wrong ID or password.'})
        self.send_response(200)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def echo(tls, conn):
    try:
        with tls.wrap_socket(conn, server_side=True) as s:
            while data := s.recv(4096):
                s.sendall(data)
    except OSError:
        pass


def serve_tls(tls, host, port):
    server = socket.create_server((host, port))
    while True:
        conn, _ = server.accept()
        threading.Thread(target=echo, args=(tls, conn), daemon=True).start()


def main():
    tmp = tempfile.mkdtemp()
    cert, key = os.path.join(tmp, 'cert.pem'), os.path.join(tmp, 'key.pem')
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'ec', '-pkeyopt', 'ec_paramgen_curve:prime256v1', '-nodes',
                    '-days', '1', '-subj', '/CN=localhost', '-keyout', key, '-out', cert], check=True, capture_output=True)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(cert, key)
    for host, port in {(a['data']['serverlist']['server_name'], a['data']['onlineport']) for a in ACCOUNTS.values()}:
        threading.Thread(target=serve_tls, args=(tls, host, port), daemon=True).start()
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 18080), Handler).serve_forever()


if __name__ == '__main__':
    main()
