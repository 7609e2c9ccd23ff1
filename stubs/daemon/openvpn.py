#!/usr/bin/env python3
# Stand-in for the VPN daemon (OpenVPN) that the app extracts from its assets and runs through
# DaemonExecutor; the build copies it to pie_openvpn.<abi> and nopie_openvpn.<abi>.
# It builds no tunnel. It reads the --config file (refusing lport with nobind, as OpenVPN does),
# connects to the management socket it names, waits for the hold release, asks for the 'Auth'
# credentials (refusing empty ones), asks for a proxy when the config says so, reports states up
# to CONNECTED and then byte counts (the bytes of its management traffic), prints log lines, and
# exits on "signal SIGTERM".
import os
import shlex
import socket
import sys
import time


class Stop(Exception):
    pass


def log(message):
    print(time.strftime('%a %b %d %H:%M:%S %Y ') + message, flush=True)


class Management:
    def __init__(self, path):
        self.sock = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
        # Connects from the socket's folder: a relative address stays within the 108 bytes
        # that unix socket addresses allow, however long the app's cache path is.
        os.chdir(os.path.dirname(path))
        self.sock.connect(os.path.basename(path))
        self.buffer = b''
        self.sent = 0
        self.received = 0
        self.interval = 0
        self.stop = False

    def send(self, line):
        data = (line + '\r\n').encode()
        self.sock.sendall(data)
        self.sent += len(data)

    def state(self, name, detail='', remote=''):
        self.send('>STATE:%d,%s,%s,,%s' % (time.time(), name, detail, remote))
        log('State: ' + name)

    def command(self, timeout=None):
        """Reads and answers one command; None when the timeout passes first."""
        while b'\n' not in self.buffer:
            self.sock.settimeout(timeout)
            try:
                chunk = self.sock.recv(4096)
            except socket.timeout:
                return None
            if not chunk:
                raise Stop()
            self.buffer += chunk
            self.received += len(chunk)
        line, self.buffer = self.buffer.split(b'\n', 1)
        words = shlex.split(line.decode().strip())
        if words[:1] == ['state']:
            self.send('SUCCESS: real-time state notification set to ON')
        elif words[:1] == ['bytecount']:
            self.interval = int(words[1])
            self.send('SUCCESS: bytecount interval changed')
        elif words[:1] == ['signal']:
            self.stop = True
            self.send('SUCCESS: signal %s thrown' % words[1])
        return words

    def wait_for(self, name):
        while True:
            words = self.command()
            if self.stop:
                raise Stop()
            if words and words[0] == name:
                return words


def read_config(path):
    options = {}
    with open(path) as config:
        for line in config:
            words = shlex.split(line, comments=True)
            if words:
                options[words[0]] = words[1:]
    return options


def main(argv):
    options = read_config(argv[argv.index('--config') + 1])
    log('OpenVPN stand-in starting')
    if not os.path.exists(options['ca'][0]):
        log("Options error: --ca fails with '%s': No such file or directory" % options['ca'][0])
        return 1
    if 'lport' in options and 'nobind' in options:
        log("Options error: --lport and --nobind don't make sense when used together")
        return 1
    host, port = options['remote'][:2]
    proto = options['proto'][0]
    if 'lport' in options:
        log('Local port: ' + options['lport'][0])
    m = Management(options['management'][0])
    log('MANAGEMENT: Connected to management server at ' + options['management'][0])
    m.send(">INFO:OpenVPN Management Interface Version 3 -- type 'help' for more info")
    try:
        if 'management-hold' in options:
            m.send('>HOLD:Waiting for hold release:0')
            m.wait_for('hold')
            m.send('SUCCESS: hold release succeeded')
        m.state('RESOLVE')
        if 'management-query-proxy' in options:
            m.send('>PROXY:1,%s,%s' % (proto.upper(), host))
            log('Proxy: ' + ' '.join(m.wait_for('proxy')[1:]))
            m.send('SUCCESS: proxy command succeeded')
        m.state('TCP_CONNECT' if proto == 'tcp' else 'WAIT')
        log('Link remote: [AF_INET]%s:%s (%s)' % (host, port, proto))
        m.state('AUTH')
        m.send(">PASSWORD:Need 'Auth' username/password")
        username = m.wait_for('username')[2]
        m.send("SUCCESS: 'Auth' username entered, but not yet verified")
        password = m.wait_for('password')[2]
        m.send("SUCCESS: 'Auth' password entered, but not yet verified")
        if not username or not password:
            m.send(">PASSWORD:Verification Failed: 'Auth'")
            log('AUTH: Received control message: AUTH_FAILED')
            m.state('EXITING', 'auth-failure')
            return 1
        for name in ('GET_CONFIG', 'ASSIGN_IP', 'ADD_ROUTES'):
            m.state(name)
        m.state('CONNECTED', 'SUCCESS', host)
        log('Initialization Sequence Completed')
        next_count = 0
        while True:
            if m.interval and time.time() >= next_count:
                m.send('>BYTECOUNT:%d,%d' % (m.received, m.sent))
                next_count = time.time() + m.interval
            m.command(timeout=m.interval or 1)
            if m.stop:
                raise Stop()
    except Stop:
        m.state('EXITING', 'SIGTERM')
        log('SIGTERM[hard,] received, process exiting')
        return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv))
