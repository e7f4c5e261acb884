#!/usr/bin/env python3
"""Stand-in for the node binary libresatoshi_node.so, a custom full node that no registry serves.

It holds only its own first block (in blocks/blk00000.dat) and never connects to peers, so its
wallets hold no coins, but it keeps real state: wallets are folders under <datadir>/wallets/
(wallet.json inside), chain data lives in blocks/ and chainstate/, the RPC cookie is
<datadir>/.cookie and every request is logged to <datadir>/debug.log. It serves JSON-RPC over HTTP
on 127.0.0.1 with the cookie as Basic auth, answering every method that FullNode.rpc allows.
Usage: libresatoshi_node.so -datadir=DIR -rpcport=PORT [other -options are ignored]
"""
import base64
import hashlib
import json
import os
import re
import secrets
import struct
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

GENESIS_TIME = 1231006505
DESCRIPTOR_CHARSET = "0123456789()[],'/*abcdefgh@:$%{}IJKLMNOPQRSTUVWXYZ&+-.;<=>?!^_|~ijklmnopqrstuvwxyzABCDEFGH`#\"\\ "
CHECKSUM_CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
# version, previous block hash, merkle root, time, bits, nonce
BLOCK_HEADER = struct.Struct("<I32s32sIII")


def sha256d(data):
    return hashlib.sha256(hashlib.sha256(data).digest()).digest()


def first_block():
    """The stand-in's own first block: a header over one coinbase transaction."""
    coinbase = (struct.pack("<I", 1) + b"\x01" + bytes(32) + b"\xff" * 4 + b"\x08stand-in" + b"\xff" * 4
                + b"\x01" + struct.pack("<q", 50 * 10 ** 8) + b"\x00" + bytes(4))
    header = BLOCK_HEADER.pack(1, bytes(32), sha256d(coinbase), GENESIS_TIME, 0x1D00FFFF, 0)
    return header + b"\x01" + coinbase


def descriptor_checksum(descriptor):
    """The checksum of BIP 380, or None for a character outside the descriptor character set."""
    def step(c, value):
        top, c = c >> 35, (c & 0x7FFFFFFFF) << 5 ^ value
        for bit, generator in enumerate((0xF5DEE51989, 0xA9FDCA3312, 0x1BAB10E32D, 0x3706B1677A, 0x644D626FFD)):
            if top >> bit & 1:
                c ^= generator
        return c
    c, groups = 1, []
    for char in descriptor:
        position = DESCRIPTOR_CHARSET.find(char)
        if position < 0:
            return None
        c = step(c, position & 31)
        groups.append(position >> 5)
        if len(groups) == 3:
            c = step(c, groups[0] * 9 + groups[1] * 3 + groups[2])
            groups = []
    if groups:
        c = step(c, groups[0] * 3 + groups[1] if len(groups) == 2 else groups[0])
    for _ in range(8):
        c = step(c, 0)
    c ^= 1
    return "".join(CHECKSUM_CHARSET[c >> 5 * (7 - i) & 31] for i in range(8))


class RpcError(Exception):
    def __init__(self, code, message, status=500):
        super().__init__(message)
        self.code, self.message, self.status = code, message, status


class Node:
    def __init__(self, datadir):
        self.datadir = datadir
        self.wallets = {}
        self.network_active = True
        self.lock = threading.Lock()
        for name in ("blocks", "chainstate", "wallets"):
            os.makedirs(os.path.join(datadir, name), exist_ok=True)
        genesis = os.path.join(datadir, "blocks", "blk00000.dat")
        if not os.path.exists(genesis):
            block = first_block()
            with open(genesis, "wb") as f:
                f.write(b"\xf9\xbe\xb4\xd9" + struct.pack("<I", len(block)) + block)
        with open(genesis, "rb") as f:
            self.header = f.read(8 + BLOCK_HEADER.size)[8:]
        self.block_hash = sha256d(self.header)[::-1].hex()
        self.cookie = "__cookie__:" + secrets.token_hex(32)
        with open(os.path.join(datadir, ".cookie"), "w") as f:
            f.write(self.cookie)

    def log(self, line):
        with open(os.path.join(self.datadir, "debug.log"), "a") as f:
            f.write(time.strftime("%Y-%m-%dT%H:%M:%SZ ", time.gmtime()) + line + "\n")

    def wallet_file(self, name):
        return os.path.join(self.datadir, "wallets", name, "wallet.json")

    def save(self, name):
        with open(self.wallet_file(name), "w") as f:
            json.dump(self.wallets[name], f)

    def disk_size(self):
        total = 0
        for name in ("blocks", "chainstate"):
            for root, _, files in os.walk(os.path.join(self.datadir, name)):
                total += sum(os.path.getsize(os.path.join(root, f)) for f in files)
        return total

    def loaded(self, wallet):
        if wallet not in self.wallets:
            raise RpcError(-18, "Requested wallet does not exist or is not loaded")
        return self.wallets[wallet]

    def call(self, method, params, wallet):
        if method == "getblockchaininfo":
            return {"chain": "main", "blocks": 0, "headers": 0, "verificationprogress": 1.0,
                    "initialblockdownload": False, "time": GENESIS_TIME, "pruned": False,
                    "size_on_disk": self.disk_size(),
                    "recycling": {"mode": "off", "expiry_blocks": 0}}
        if method == "getnetworkinfo":
            return {"connections": 0, "networkactive": self.network_active}
        if method == "setnetworkactive":
            self.network_active = bool(params[0])
            return self.network_active
        if method == "stop":
            return "Local node stopping"
        if method == "listwallets":
            return sorted(self.wallets)
        if method == "loadwallet":
            name = params[0]
            if name in self.wallets:
                raise RpcError(-35, "Wallet \"%s\" is already loaded." % name)
            if not os.path.isdir(os.path.dirname(self.wallet_file(name))):
                raise RpcError(-18, "Wallet file verification failed. Path does not exist.")
            try:
                with open(self.wallet_file(name)) as f:
                    state = json.load(f)
                state["private_keys_enabled"], state["descriptors"], state["imported"]
            except (OSError, ValueError, KeyError, TypeError):
                raise RpcError(-4, "Wallet file verification failed. Wallet corrupted")
            self.wallets[name] = state
            return {"name": name, "warning": ""}
        if method == "createwallet":
            name, disable_private_keys, _blank, _passphrase, _avoid_reuse, descriptors = params
            folder = os.path.dirname(self.wallet_file(name))
            if os.path.exists(folder):
                raise RpcError(-4, "Wallet file verification failed. Failed to create database path '%s'. Database already exists." % folder)
            os.makedirs(folder)
            self.wallets[name] = {"private_keys_enabled": not disable_private_keys, "descriptors": descriptors, "imported": []}
            self.save(name)
            return {"name": name, "warning": ""}
        if method == "unloadwallet":
            self.loaded(params[0])
            del self.wallets[params[0]]
            return {"warning": ""}
        if method == "getwalletinfo":
            state = self.loaded(wallet)
            return {"walletname": wallet, "walletversion": 169900, "txcount": 0,
                    "private_keys_enabled": state["private_keys_enabled"], "descriptors": state["descriptors"],
                    "keypoolsize": sum(r["range"][1] - r["range"][0] + 1 for r in state["imported"] if not r["internal"])}
        if method == "importdescriptors":
            state = self.loaded(wallet)
            state["imported"] = [r for r in state["imported"] if r["desc"] not in {q["desc"] for q in params[0]}] + params[0]
            self.save(wallet)
            return [{"success": True} for _ in params[0]]
        if method == "listdescriptors":
            state = self.loaded(wallet)
            return {"wallet_name": wallet, "descriptors": [
                {"desc": r["desc"], "timestamp": r["timestamp"], "active": r["active"],
                 "internal": r["internal"], "range": r["range"], "next": 0} for r in state["imported"]]}
        if method == "getblockhash":
            if params[0] != 0:
                raise RpcError(-8, "Block height out of range")
            return self.block_hash
        if method == "getblockheader":
            if params[0] != self.block_hash:
                raise RpcError(-5, "Block not found")
            version, _, merkle_root, block_time, bits, nonce = BLOCK_HEADER.unpack(self.header)
            return {"hash": self.block_hash, "confirmations": 1, "height": 0, "version": version,
                    "merkleroot": merkle_root[::-1].hex(), "time": block_time, "nonce": nonce, "bits": "%08x" % bits}
        if method == "getdescriptorinfo":
            descriptor, _, given = params[0].partition("#")
            checksum = descriptor_checksum(descriptor)
            if checksum is None:
                raise RpcError(-5, "Invalid characters in payload")
            if given and given != checksum:
                raise RpcError(-5, "Provided checksum '%s' does not match computed checksum '%s'" % (given, checksum))
            return {"descriptor": descriptor + "#" + checksum, "checksum": checksum, "isrange": "*" in descriptor,
                    "issolvable": not descriptor.startswith(("addr(", "raw(")),
                    "hasprivatekeys": re.search("[xt]prv", descriptor) is not None}
        if method in ("listunspent", "listtransactions"):
            self.loaded(wallet)
            return []
        if method == "gettransaction":
            self.loaded(wallet)
            raise RpcError(-5, "Invalid or non-wallet transaction id")
        if method == "rescanblockchain":
            self.loaded(wallet)
            return {"start_height": 0, "stop_height": 0}
        if method == "gettxout":
            return None
        if method in ("testmempoolaccept", "sendrawtransaction"):
            raws = params[0] if method == "testmempoolaccept" else params[:1]
            if not all(isinstance(raw, str) and re.fullmatch("([0-9a-fA-F]{2})+", raw) for raw in raws):
                raise RpcError(-22, "TX decode failed")
            txids = [sha256d(bytes.fromhex(raw))[::-1].hex() for raw in raws]
            if method == "sendrawtransaction":
                raise RpcError(-25, "bad-txns-inputs-missingorspent: transaction %s spends no coin this node has" % txids[0])
            return [{"txid": txid, "allowed": False, "reject-reason": "missing-inputs"} for txid in txids]
        raise RpcError(-32601, "Method not found", 404)


def main():
    options = dict(arg[1:].split("=", 1) for arg in sys.argv[1:] if arg.startswith("-") and "=" in arg)
    node = Node(os.path.abspath(options["datadir"]))
    port = int(options.get("rpcport", "8332"))

    class Handler(BaseHTTPRequestHandler):
        def log_message(self, *args):
            pass

        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length", "0")))
            expected = "Basic " + base64.b64encode(node.cookie.encode()).decode()
            if self.headers.get("Authorization") != expected:
                node.log("ThreadRPCServer incorrect password attempt")
                return self.reply(401, None)
            request = json.loads(body)
            wallet = self.path[len("/wallet/"):] if self.path.startswith("/wallet/") else ""
            method = request.get("method")
            node.log("ThreadRPCServer method=%s wallet=%s" % (method, wallet))
            try:
                with node.lock:
                    result = node.call(method, request.get("params", []), wallet)
                self.reply(200, {"result": result, "error": None, "id": request.get("id")})
            except RpcError as error:
                self.reply(error.status, {"result": None, "error": {"code": error.code, "message": error.message}, "id": request.get("id")})
            if method == "stop":
                threading.Thread(target=server.shutdown).start()

        def reply(self, status, value):
            data = b"" if value is None else json.dumps(value).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    node.log("Bound to 127.0.0.1:%d" % port)
    print("libresatoshi_node stand-in: data directory %s, RPC on 127.0.0.1:%d" % (node.datadir, port), flush=True)
    server.serve_forever()
    server.server_close()
    node.log("Shutdown: done")
    print("libresatoshi_node stand-in: stopped", flush=True)


if __name__ == "__main__":
    main()
