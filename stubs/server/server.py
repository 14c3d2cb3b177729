# Stand-in for the app's server (not the real one): REST + XML-RPC over HTTPS on 127.0.0.1, seeded from profile.json.
"""
Usage: python3 stubs/server/server.py [--port 8443] [--state DIR]
  --port 0 lets the system pick a free port; the first stdout line is "READY https://localhost:<port>".
  On start it makes, if missing, run/cert.pem + run/key.pem (CN=localhost, SAN DNS:localhost,IP:127.0.0.1)
  and run/truststore.p12 (PKCS12, password "changeit") for the JVM. State lives in memory, seeded from
  profile.json; uploaded media and S3 objects are written under --state (default: a new temp dir).

REST under /exzact/api/ as the client's ApiEndpoints names it (oauth/token, then v70/... with "Authorization:
  Bearer <access_token>"; {p} below is "self" or the profile id). Server dates are UTC "yyyy-MM-dd HH:mm:ss".
  A fields= list answers the keys it names plus the identifying ones (id, name / username / key); its
  id((="5")|(="7")) part filters rows. Paths chosen here, not named by the client:
  GET  v70/profiles/{p}/optionlists/{id}/dependencies -> [{"element_path": "Page.Element"}], one per element
       that uses the option list (option-count dependencies)
  GET  v70/profiles/{p}/pages/{pid} -> one Page (ServerProxyApi.getPage); .../pages/{pid}/elements?fields=...
       and .../pages/{pid}/lookup_header?fields=... as in ApiEndpoints (ServerProxyApi)
  POST|PUT v70/profiles/{p}/pages/{pid}/records/{rid}/post_process -> {"id": rid} (ServerProxyApi)
  media_upload answers {"url": <base>/media/<name>}; private_cloud_token's STORAGE_URL is <base>/privatecloud.
Other HTTP: POST|GET /feedback, POST|GET /heartbeat (stored; GET lists them), GET /files/<path> (static),
  Box GET /2.0/search, GET /2.0/files/{id}/content (Bearer = media connector token), Dropbox GET|POST
  /2/files/download (Dropbox-API-Arg {"path"}, Bearer = company dropbox_access_token), private cloud
  GET /privatecloud/<container>/<serverId>/<profileId>/<file> (X-Auth-Token), S3 path style
  GET|PUT|HEAD /<bucket>/<key> (streaming-signed aws-chunked PUT bodies are decoded) and ListObjects
  GET /<bucket>?prefix=.

XML-RPC: POST /exzact/xmlrpc. Method names are the ServerProxy Java names. Params of every call:
  (username <string>, password <string>, ...the call's own args). Faults: -901 bad credentials or locked
  account or a device already wiped, -900 remote wipe requested (until postProcessingForRemoteWipe is
  called), -1000 SSO user, 404 unknown page/record/option list, -2 bad request.
  getHeaderForUser()                    -> [struct], every value a <string>: {PROFILE_ID,VERSION},
      {USER_ID,VERSION} (caller), {USER_ID} (other users/groups), {PAGE_ID,VERSION,IS_LOOKUP "0"/"1"},
      {SUB_PAGE_ID,VERSION}, {OPTION_LIST_ID,VERSION}, {SERVER_RECORD_ID,SERVER_RECORD_PAGE_ID
      [,SERVER_RECORD_TOP_PAGE_ID,SERVER_RECORD_TOP_RECORD_ID]}, {USER_PAGE_ID}, {USER_GROUP_ID}, {PAGE_GROUP_ID}
  getLookupHeaderForUser(pages)         pages = [struct {PAGE_ID <int>, MODIFIED_DATE <int> the client's
      latest MODIFIED_DATE of its lookup records on that page in epoch seconds (0 when it has none),
      COUNT_EQUAL_MOD_DATE <int> its records at that date, COUNT_OLDER_MOD_DATE <int> its records older}]
      -> [[pageId <int>, [ids newer], [ids at that date], [ids older]]] for each lookup page asked for;
      the 2nd/3rd id array is sent empty when the server's count there equals the client's count.
  getRecordsFromServer([[serverId, pageId, 1], ...]) -> [record]    getRecordFromServer(serverId, pageId) -> record
      record = {SERVER_ID <int>, PAGE_ID <int>, IS_LOOKUP <int>, CREATED_DATE/MODIFIED_DATE <int> epoch s,
      [PARENT_SERVER_ID, PARENT_PAGE_ID, PARENT_ELEMENT_ID <string>], [CREATED_LOCATION, MODIFIED_LOCATION,
      JAVASCRIPT_STATE <string>], FIELDS [{PAGE_ID <int>, ELEMENT_ID <int>, VALUE}]}; VALUE by data type:
      5 timestamp <int> epoch s, 3 "yyyy-MM-dd", 4 "HH:mm:ss", 7/8 option key, 9 "k1,k2", 6 "1"/"0",
      2/10/46 <double>|<int>, 11/12/13/28 media URL, 18 sub form: child count as string, 47 seconds as
      string, 50 JSON object text, others <string>.
  getPageFromServer(pageId, isSub <boolean>) -> [page, [element], [page label], [element label]]
      (ZCPage/ZCElement column names, ids/versions/flags <int>, dates <int> epoch s, _S_ICON_LINK = icon URL)
  getPageElementDependencyFromServer(pageId) -> [{PARENT_ELEMENT_ID, NOTIFY_ELEMENT_ID}]
  getOptionListFromServer(id) -> [list, [option], [option label]]
  getUserFromServer([ids]) getUserPageFromServer([ids]) getUserGroupFromServer([ids]) getPageGroupFromServer([ids])
  removeRecordAssignments(["pageId::serverRecordId", ...]) -> true      postProcessingForRemoteWipe() -> true
  postProcessingRecords([{PAGE_ID, RECORD_ID}]) -> true when every record exists, else false
  sendRecordToServer(record) -> {CLIENT_ID <int>, PAGE_ID <int>, SERVER_ID <int>, MODIFIED_DATE <string>}
      record = struct {CLIENT_ID <int> local primary key, PAGE_ID <int>, SERVER_ID <int> (0 = new record,
      else the server record to update), NAME <string> (optional), CREATED_DATE <int> epoch s,
      MODIFIED_DATE <string> "yyyyMMdd'T'HH:mm:ss" in GMT (echoed unchanged), PARENT_SERVER_ID,
      PARENT_PAGE_ID, PARENT_ELEMENT_ID <int> (0 for a top-level record), CREATED_LOCATION,
      MODIFIED_LOCATION, JAVASCRIPT_STATE, DEVICE_ID <string> (optional), FIELDS [{ELEMENT_ID <int>,
      VALUE (encoded as in the record above; media either the URL from media_upload or <base64> bytes),
      EXTENSION <string> "jpg"|"png"|"caf" with <base64>}]}. Fields not sent keep their stored value.
"""
import argparse, base64, fcntl, hashlib, json, re, secrets, ssl, subprocess, sys, tempfile, threading, time
import xmlrpc.client
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import escape

HERE = Path(__file__).resolve().parent
RUN = HERE / "run"
LOCK = threading.RLock()
ST = {}       # the whole in-memory state, filled by load()
BASE = ""     # https://localhost:<port>

# ---------------------------------------------------------------- TLS material
def ensure_tls():
    RUN.mkdir(exist_ok=True)
    cert, key, store = RUN / "cert.pem", RUN / "key.pem", RUN / "truststore.p12"
    with open(RUN / ".lock", "w") as lk:
        fcntl.flock(lk, fcntl.LOCK_EX)     # several test JVMs may start servers at once
        if not cert.exists() or not key.exists():
            subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                            "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1",
                            "-keyout", str(key), "-out", str(cert)], check=True, capture_output=True)
            store.unlink(missing_ok=True)
        if not store.exists():
            subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "localhost", "-file", str(cert),
                            "-keystore", str(store), "-storetype", "PKCS12", "-storepass", "changeit"],
                           check=True, capture_output=True)
    return cert, key

# ---------------------------------------------------------------- device auth key (RSA-OAEP, SHA-1/MGF1-SHA1)
def der_read(buf, i):
    tag, ln = buf[i], buf[i + 1]
    i += 2
    if ln & 0x80:
        k = ln & 0x7F
        ln, i = int.from_bytes(buf[i:i + k], "big"), i + k
    return tag, buf[i:i + ln], i + ln

def load_private_key(path):
    """PKCS#1 PEM: SEQUENCE {version, n, e, d, p, q, ...}; returns (n, d)."""
    der = base64.b64decode("".join(l for l in path.read_text().splitlines() if "-----" not in l))
    _, seq, _ = der_read(der, 0)
    ints, i = [], 0
    while i < len(seq):
        _, v, i = der_read(seq, i)
        ints.append(int.from_bytes(v, "big"))
    return ints[1], ints[3]

def mgf1(seed, length):
    out, c = b"", 0
    while len(out) < length:
        out, c = out + hashlib.sha1(seed + c.to_bytes(4, "big")).digest(), c + 1
    return out[:length]

def oaep_decrypt(b64):
    n, d = ST["rsa"]
    k, h = (n.bit_length() + 7) // 8, 20
    c = int.from_bytes(base64.b64decode(b64), "big")
    if c >= n:
        raise ValueError("ciphertext too large")
    em = pow(c, d, n).to_bytes(k, "big")
    mseed, mdb = em[1:1 + h], em[1 + h:]
    seed = bytes(a ^ b for a, b in zip(mseed, mgf1(mdb, h)))
    db = bytes(a ^ b for a, b in zip(mdb, mgf1(seed, k - h - 1)))
    rest = db[h:].lstrip(b"\0")
    if em[0] != 0 or db[:h] != hashlib.sha1(b"").digest() or not rest.startswith(b"\1"):
        raise ValueError("OAEP decoding error")
    return rest[1:].decode()

def device_key_ok(device_id, key):
    """key = base64(OAEP("<first 6 chars of device id>-<MM/dd/yyyy h:mm:ss a> GMT")), within 10 minutes."""
    try:
        text, head = oaep_decrypt(key), device_id[:6] + "-"
        stamp = datetime.strptime(text[len(head):], "%m/%d/%Y %I:%M:%S %p").replace(tzinfo=timezone.utc)
        return len(device_id) >= 6 and text.startswith(head) and abs(stamp.timestamp() - time.time()) <= 600
    except (ValueError, TypeError):
        return False

# ---------------------------------------------------------------- data helpers
def fmt(ts):
    return datetime.fromtimestamp(int(ts), timezone.utc).strftime("%Y-%m-%d %H:%M:%S")

def epoch(s):
    """Server date text (several client formats) -> epoch seconds; None when unreadable."""
    if isinstance(s, (int, float)):
        return int(s)
    s = str(s or "").replace("\u202f", " ").strip()
    for f in ("%Y-%m-%d %H:%M:%S", "%Y%m%dT%H:%M:%S", "%b %d, %Y %I:%M:%S %p", "%Y-%m-%dT%H:%M:%SZ"):
        try:
            return int(datetime.strptime(s, f).replace(tzinfo=timezone.utc).timestamp())
        except ValueError:
            pass
    return None

META = dict(version=1, created_date="2024-01-10 08:00:00", created_by="admin", modified_date="2024-01-10 08:00:00",
            modified_by="admin", localizations=[], dynamic_attributes=[])   # defaults of seed pages/elements/lists
PAGE_KEYS = ("id name label description version created_date created_by modified_date modified_by is_disabled "
             "reference_id_1 reference_id_2 reference_id_3 reference_id_4 reference_id_5 icon sort_order "
             "page_javascript label_icons localizations dynamic_attributes").split()
PAGE_DEFAULTS = dict(META, is_disabled=False, sort_order=0)
ELEMENT_KEYS = ("id name version label description data_type data_size created_date created_by modified_date "
                "modified_by widget_type sort_order optionlist_id default_value low_value high_value dynamic_value "
                "is_required condition_value client_validation is_disabled reference_id_1 reference_id_2 "
                "reference_id_3 reference_id_4 reference_id_5 attachment_link is_readonly validation_message is_action "
                "smart_tbl_search smart_tbl_search_col is_encrypt is_hide_typing on_change keyboard_type dynamic_label "
                "weighted_score localizations dynamic_attributes").split()
FLAGS = "is_required is_disabled is_readonly is_action is_encrypt is_hide_typing".split()
ELEMENT_DEFAULTS = dict(META, data_size=0, sort_order=0, low_value=0, high_value=0, keyboard_type=0, weighted_score=0,
                        **dict.fromkeys(FLAGS, False))
OPTION_KEYS = "id key label sort_order condition_value jump_option_list_id jump_option_list_index localizations".split()
LIST_KEYS = "id name version created_date created_by modified_date modified_by reference_id option_icons".split()
LIST_DEFAULTS = dict(META, reference_id="", option_icons="")
USER_KEYS = "id username is_active heartbeat is_group first_name last_name email".split()
IDENTITY, NUMBER_TYPES = {"id", "name", "username", "key"}, {2, 10, 46}

def truthy(v):
    return str(v).lower() in ("1", "true")

def based(v):
    """Replaces {BASE} in seed strings (recursively)."""
    if isinstance(v, str):
        return v.replace("{BASE}", BASE)
    if isinstance(v, list):
        return [based(x) for x in v]
    if isinstance(v, dict):
        return {k: based(x) for k, x in v.items()}
    return v

def load(state_dir):
    seed = based(json.loads((HERE / "profile.json").read_text()))
    pages = {p["id"]: {**PAGE_DEFAULTS, **p, "elements": [{**ELEMENT_DEFAULTS, **e} for e in p.get("elements", [])]}
             for p in seed["pages"]}
    blobs = {k: base64.b64decode(v) for k, v in seed["blobs"].items()}
    ST.clear()
    ST.update(state=Path(state_dir), rsa=load_private_key(HERE / "device_auth_private.pem"),
              profile=seed["profile"], users={u["id"]: u for u in seed["users"]}, user_groups=seed["user_groups"],
              user_pages=seed["user_pages"], page_groups=seed["page_groups"], pages=pages,
              lists={l["id"]: {**LIST_DEFAULTS, **l} for l in seed["option_lists"]},
              records={r["id"]: r for r in seed["records"]}, assignments=seed["record_assignments"],
              files={ns: {p: blobs[b] for p, b in fs.items()} for ns, fs in seed["files"].items()},
              tokens={}, media_tokens=set(), cloud_tokens=set(), logins=[], logouts=[], feedback=[],
              heartbeats=[], post_processed=[], wiped=set())
    ST["box_ids"] = {str(5000 + i): path for i, path in enumerate(sorted(ST["files"]["box"]))}

class HttpError(Exception):
    def __init__(self, status, body):
        super().__init__(status)
        self.status, self.body = status, body

def need(cond, status=404, msg="Not found"):
    if not cond:
        raise HttpError(status, {"error_message": msg})

def page(pid):
    p = ST["pages"].get(int(pid))
    need(p, 404, f"Page {pid} not found")
    return p

def element(p, eid):
    return next((e for e in p["elements"] if e["id"] == int(eid)), None)

def user_named(name):
    name = (name or "").strip().lower()
    return next((u for u in ST["users"].values() if u["username"].lower() == name and not u["is_group"]), None)

def groups_of(u):
    return {g["group_id"] for g in ST["user_groups"] if g["user_id"] == u["id"]}

def pages_of(u):
    """Assigned pages (directly or through a group) and the sub pages their PAGE elements name."""
    main = [x["page_id"] for x in ST["user_pages"] if x["user_id"] == u["id"]]
    main += [x["page_id"] for x in ST["page_groups"] if x["group_id"] in groups_of(u)]
    main = [pid for pid in dict.fromkeys(main) if pid in ST["pages"]]
    subs, todo = [], list(main)
    while todo:
        for e in ST["pages"][todo.pop()]["elements"]:
            if e["data_type"] == 18 and e["data_size"] in ST["pages"] and e["data_size"] not in main + subs:
                subs.append(e["data_size"])
                todo.append(e["data_size"])
    return main, subs

def lists_of(page_ids):
    ids = [e["optionlist_id"] for pid in page_ids for e in ST["pages"][pid]["elements"] if e.get("optionlist_id")]
    return [i for i in dict.fromkeys(ids) if i in ST["lists"]]

def pick(obj, keys, fields=None):
    """The object's keys in order; with a fields= list only the named ones plus identity keys."""
    want = None if fields is None else {f.split("(")[0] for f in split_fields(fields)} | IDENTITY
    return {k: obj.get(k) for k in keys if want is None or k in want}

def split_fields(fields):
    out, depth, cur = [], 0, ""
    for ch in fields:
        depth += (ch == "(") - (ch == ")")
        if ch == "," and depth == 0:
            out, cur = out + [cur], ""
        else:
            cur += ch
    return [f for f in out + [cur] if f]

def id_filter(fields):
    """'id((="5")|(="7")),label' -> {5, 7}; None when the fields carry no id filter."""
    f = next((f for f in split_fields(fields or "") if f.startswith("id(")), None)
    return None if f is None else {int(x) for x in re.findall(r'="(\d+)"', f)}

def paged(req, items):
    total = len(items)
    off = int(req.q("offset", 0) or 0)
    lim = req.q("limit")
    items = items[off:off + int(lim)] if lim else items[off:]
    return 200, items, {"Total-Count": str(total)}

def children(r, eid=None):
    return [c for c in ST["records"].values() if c.get("parent_record_id") == r["id"]
            and (eid is None or c.get("parent_element_id") == eid)]

def save_media(data, ext):
    name = f"{secrets.token_hex(8)}.{re.sub(r'[^A-Za-z0-9]', '', ext or 'bin') or 'bin'}"
    (ST["state"] / "media").mkdir(parents=True, exist_ok=True)
    (ST["state"] / "media" / name).write_bytes(data)
    return f"{BASE}/media/{name}"

# ---------------------------------------------------------------- records: stored values -> wire values
def json_value(r, e, v):
    t = e["data_type"]
    if t == 18:
        return [c["id"] for c in children(r, e["id"])]
    if t in NUMBER_TYPES or t == 47:
        try:
            return float(v)
        except (TypeError, ValueError):
            return None
    if t == 5:
        return fmt(v) if isinstance(v, (int, float)) else v
    if t == 6:
        return truthy(v)
    if t == 50 and not isinstance(v, dict):
        try:
            return json.loads(v)
        except ValueError:
            return None
    return v if t == 50 else str(v)

def xml_value(r, e, v):
    t = e["data_type"]
    if t == 18:
        return str(len(children(r, e["id"])))
    if t == 6:
        return "1" if truthy(v) else "0"
    if t == 5:
        return v if isinstance(v, int) else epoch(v)
    if t == 50:
        return json.dumps(v) if isinstance(v, dict) else str(v)
    if t in NUMBER_TYPES and isinstance(v, (int, float)):
        return v
    return str(v)

def field_items(r):
    p = ST["pages"][r["page_id"]]
    for e in p["elements"]:
        v = r["fields"].get(e["name"])
        if v is not None and v != "" or (e["data_type"] == 18 and children(r, e["id"])):
            yield e, v

def record_json(r):
    """Every record key is present and non-null (the client reads them unchecked); then one key per element name."""
    out = {"id": r["id"], **{k: r.get(k, 0) for k in ("parent_record_id", "parent_page_id", "parent_element_id")},
           **{k: fmt(r.get(k) or r["modified_date"])
              for k in ("created_date", "modified_date", "server_modified_date")},
           **{k: r.get(k) or "" for k in ("created_by", "modified_by", "created_location", "modified_location",
                                          "javascript_state", "created_device_id", "modified_device_id")}}
    for e, v in field_items(r):
        out[e["name"]] = json_value(r, e, v)
    return out

def record_xml(r):
    out = {"SERVER_ID": r["id"], "PAGE_ID": r["page_id"], "IS_LOOKUP": int(bool(page(r["page_id"]).get("is_lookup"))),
           "CREATED_DATE": int(r["created_date"]), "MODIFIED_DATE": int(r["modified_date"])}
    if r.get("parent_record_id"):
        out.update(PARENT_SERVER_ID=str(r["parent_record_id"]), PARENT_PAGE_ID=str(r["parent_page_id"]),
                   PARENT_ELEMENT_ID=str(r["parent_element_id"]))
    for k in ("created_location", "modified_location", "javascript_state"):
        if r.get(k):
            out[k.upper()] = r[k]
    out["FIELDS"] = [{"PAGE_ID": r["page_id"], "ELEMENT_ID": e["id"], "VALUE": xml_value(r, e, v)}
                     for e, v in field_items(r)]
    return out

def store_record(p, rid, user, head, fields):
    """Creates (rid falsy) or updates a record; fields = {element name: stored value}. Returns it."""
    now = int(time.time())
    if rid:
        r = ST["records"].get(int(rid))
        need(r and r["page_id"] == p["id"], 404, f"Record {rid} not found on page {p['id']}")
    else:
        r = {"id": max(ST["records"], default=0) + 1, "page_id": p["id"], "created_by": user["username"],
             "created_date": now, "fields": {}}
        ST["records"][r["id"]] = r
    r.update({k: v for k, v in head.items() if v is not None}, modified_by=user["username"], server_modified_date=now)
    r.setdefault("modified_date", now)
    r["fields"].update(fields)
    return r

# ---------------------------------------------------------------- REST handlers
P = r"v70/profiles/(?:self|\d+)/"

def oauth_token(req):
    form = {k: v[0] for k, v in parse_qs(req.body.decode(), keep_blank_values=True).items()}
    u = user_named(form.get("username"))
    if u and u.get("sso"):
        raise HttpError(401, {"error": "invalid_grant", "error_description": "SSO Authentication required"})
    if not u or u.get("password") != form.get("password"):
        raise HttpError(400, {"error": "invalid_grant",
                              "error_description": "Invalid username/password combination. Please try again"})
    if u.get("locked"):
        raise HttpError(401, {"error": "invalid_grant", "error_description": "Account is locked"})
    token = secrets.token_hex(16)
    ST["tokens"][token] = u["id"]
    return 200, {"access_token": token, "token_type": "bearer", "expires_in": 3600,
                 "user_info": {"id": u["id"], "profile_id": ST["profile"]["id"], "username": u["username"]}}

def own(req, uid):
    need(int(uid) == req.user["id"], 403, "Access denied. Not your user. Code: 403")

def login(req, uid):
    own(req, uid)
    u = req.user
    if u["id"] in ST["wiped"]:
        raise HttpError(403, {"error_message": "Remote wipe completed. Sign in again. Code: -901"})
    if u.get("remote_wipe"):
        raise HttpError(403, {"error_message": "Remote wipe requested. Erase this device. Code: -900"})
    ST["logins"].append({"user_id": u["id"], **req.json()})
    return 200, {"id": u["id"]}

def logout(req, uid):
    own(req, uid)
    body = req.json() or {}
    if not device_key_ok(str(body.get("device_id") or ""), body.get("device_auth_key") or ""):
        raise HttpError(401, {"error_description": "Invalid device authentication key"})
    ST["logouts"].append({"user_id": req.user["id"], "device_id": body["device_id"]})
    return 200, {"id": req.user["id"]}

def listing(kind, keys):
    """GET users / pages / optionlists: the id((="5")|(="7")) filter picks rows, the rest picks keys."""
    def fn(req):
        ids, fields = id_filter(req.q("fields")), req.q("fields")
        return 200, [pick(x, keys, fields) for x in ST[kind].values() if ids is None or x["id"] in ids]
    return fn

def one_page(req, pid):
    return 200, pick(page(pid), PAGE_KEYS, req.q("fields"))

def elements(req, pid):
    return paged(req, [pick(e, ELEMENT_KEYS, req.q("fields")) for e in page(pid)["elements"]])

def dependency_map(req, pid):
    return paged(req, page(pid).get("dependencies", []))

def options(req, lid):
    lst = ST["lists"].get(int(lid))
    need(lst, 404, f"Option list {lid} not found")
    opts = [{"condition_value": None, "jump_option_list_id": None, "jump_option_list_index": None,
             "localizations": [], **o} for o in lst["options"]]
    return paged(req, [pick(o, OPTION_KEYS, req.q("fields")) for o in opts])

def list_dependencies(req, lid):
    need(int(lid) in ST["lists"], 404, f"Option list {lid} not found")
    return 200, [{"element_path": f"{p['name']}.{e['name']}"} for p in ST["pages"].values()
                 for e in p["elements"] if e.get("optionlist_id") == int(lid)]

def by_date(pid, m):
    """Record ids of a page modified after, at and before epoch second m."""
    recs = sorted((r for r in ST["records"].values() if r["page_id"] == pid), key=lambda r: r["id"])
    tests = (lambda d: d > m, lambda d: d == m, lambda d: d < m)
    return [[r["id"] for r in recs if test(r["modified_date"])] for test in tests]

def lookup_header(req, pid):
    p = page(pid)
    args = dict(re.findall(r'(\w+)\(="([^"]*)"\)', req.q("fields") or ""))
    newer, equal, older = by_date(p["id"], epoch(args.get("modified_date")) or 0)
    return 200, {"page_id": p["id"], "greater_than_mod_date": newer, "equal_to_mod_date": equal,
                 "less_equal_mod_date": sorted(equal + older), "total_record_count_server": len(newer + equal + older)}

def get_record(req, pid, rid):
    r = ST["records"].get(int(rid))
    need(r and r["page_id"] == page(pid)["id"], 404, f"Record {rid} not found")
    return 200, record_json(r)

def put_record(req, pid, rid=None):
    p, body = page(pid), req.json() or {}
    fields = {}
    for f in body.get("fields") or []:
        e = element(p, f.get("element_id"))
        need(e, 400, f"Unknown element {f.get('element_id')} on page {p['id']}")
        v, t = f.get("value"), e["data_type"]
        if f.get("encoding") == "base64":
            v = save_media(base64.b64decode(v or ""), f.get("extension"))
        elif t in NUMBER_TYPES and v not in (None, ""):
            v = float(v)
        elif t == 5:
            v = epoch(v)
        elif t == 6:
            v = "1" if truthy(v) else "0"
        fields[e["name"]] = v
    head = {"parent_record_id": body.get("parent_record_id"), "parent_page_id": body.get("parent_page_id"),
            "parent_element_id": body.get("parent_element_id"), "created_location": body.get("created_location"),
            "modified_location": body.get("modified_location"), "javascript_state": body.get("javascript_state"),
            "modified_device_id": body.get("device_id"), "modified_date": epoch(body.get("modified_date"))}
    if not rid:
        head.update(created_date=epoch(body.get("created_date")), created_device_id=body.get("device_id"))
    return 200, {"id": store_record(p, rid, req.user, head, fields)["id"]}

def post_process(req, pid, rid):
    r = ST["records"].get(int(rid))
    need(r and r["page_id"] == page(pid)["id"], 404, f"Record {rid} not found")
    ST["post_processed"].append({"page_id": r["page_id"], "record_id": r["id"], "by": req.user["username"]})
    return 200, {"id": r["id"]}

def delete_assignments(req, uid):
    own(req, uid)
    ids = id_filter(req.q("fields")) or set()
    gone = [a for a in ST["assignments"] if a["user_id"] == req.user["id"] and a["id"] in ids]
    ST["assignments"] = [a for a in ST["assignments"] if a not in gone]
    return 200, [{"id": a["id"], "record_id": a["record_id"], "page_id": a["page_id"]} for a in gone]

def media_upload(req, pid):
    page(pid)
    body = req.json() or {}
    need(body.get("file_data"), 400, "Missing file_data")
    return 200, {"url": save_media(base64.b64decode(body["file_data"]), body.get("extension"))}

def media_connector_token(req):
    token, now = secrets.token_hex(16), int(time.time())
    ST["media_tokens"].add(token)
    loc = (req.json() or {}).get("location", 3)
    return 200, {"media_token": {"MODIFIED_DATE": now, "CURRENT_DATE": now, "ACCESS_TOKEN": token, "location": loc}}

def private_cloud_token(req):
    body, token = req.json() or {}, secrets.token_hex(16)
    ST["cloud_tokens"].add(token)
    return 200, {"private_token": {"AUTH_TOKEN": token, "STORAGE_URL": f"{BASE}/privatecloud",
                                   "country": body.get("country", ""), "region": body.get("region", "")}}

COMPANY_KEYS = ("profile_id name version title home_message_url home_message_file_path faqurl faq_file_path "
                "background_link background_landscape_link app_idle_timeout app_background2_link done_button_link "
                "sync_button_link base_color top_text_color text_color text_hl_color server_id rsa_pub_key "
                "dropbox_access_token dropbox_token_secret dropbox_user_id old_server_id_list login_fail_count "
                "created_date records_download_size max_login_attempts button_text_color show_submit_button "
                "enable_button_text_color home_message heartbeat_interval modified_date sync_threshold "
                "dynamic_attributes").split()
COMPANY_DEFAULTS = dict(home_message_url="", background_landscape_link="", app_background2_link="",
                        done_button_link="", sync_button_link="", server_id="", old_server_id_list="", home_message="",
                        dropbox_user_id=0, login_fail_count=0, max_login_attempts=0, heartbeat_interval=0,
                        created_date=0, modified_date=0, dynamic_attributes=[])

def company_info(req):
    """Keys: snake_case of the Kotlin properties of CompanyInfo (project convention)."""
    company = {**COMPANY_DEFAULTS, **ST["profile"], "profile_id": ST["profile"]["id"]}
    return 200, {k: company.get(k) for k in COMPANY_KEYS}

def user_header(req, uid):
    """Keys: snake_case of UserHeader's Kotlin properties; record_assignments keeps RecordAssignment's keys."""
    own(req, uid)
    u = req.user
    main, subs = pages_of(u)
    direct = {x["page_id"] for x in ST["user_pages"] if x["user_id"] == u["id"]}
    looks = [pid for pid in main if ST["pages"][pid].get("is_lookup")]
    mine = [a for a in ST["assignments"] if a["user_id"] == u["id"]]

    def version(pid):
        return {"page_id": pid, "version": ST["pages"][pid]["version"]}

    def assigned(a):
        return {"ASSIGNMENT_ID": a["id"], "SERVER_RECORD_ID": a["record_id"],
                "SERVER_RECORD_LOOKUP": "Y" if ST["pages"][a["page_id"]].get("is_lookup") else "N",
                "SERVER_RECORD_TOP_PAGE_ID": a["top_page_id"], "SERVER_RECORD_TOP_RECORD_ID": a["top_record_id"]}
    return 200, {
        "user_id": u["id"], "user_version": u["version"],
        "profile": {"id": ST["profile"]["id"], "version": ST["profile"]["version"]},
        "option_lists": [{"id": i, "version": ST["lists"][i]["version"]} for i in lists_of(main + subs)],
        "user_page_details": [x for x in ST["user_pages"] if x["user_id"] == u["id"]],
        "user_group_details": [x for x in ST["user_groups"] if x["user_id"] == u["id"]],
        "page_group_details": [x for x in ST["page_groups"] if x["group_id"] in groups_of(u)],
        "page_assignments": [version(pid) for pid in main if pid in direct and pid not in looks],
        "page_assignments_via_groups": [version(pid) for pid in main if pid not in direct and pid not in looks],
        "lookup_pages": [version(pid) for pid in looks],
        "sub_pages": [version(pid) for pid in subs],
        "users_assigned_to_pages": [{"user_id": o["id"], "is_group": o["is_group"]}
                                    for o in ST["users"].values() if o["id"] != u["id"]],
        "record_assignments": [{"SERVER_RECORD_PAGE_ID": pid, "ASSIGNED_RECORDS": [
            assigned(a) for a in mine if a["page_id"] == pid]} for pid in dict.fromkeys(a["page_id"] for a in mine)]}

REST = [("POST", r"oauth/token", oauth_token, False),
        ("GET", P + r"company_info", company_info, True),
        ("GET", P + r"users/(\d+)/user_header", user_header, True),
        ("POST", P + r"users/(\d+)/login", login, True),
        ("POST", P + r"users/(\d+)/logout", logout, True),
        ("GET", P + r"users", listing("users", USER_KEYS), True),
        ("DELETE", P + r"users/(\d+)/record_assignments", delete_assignments, True),
        ("GET", P + r"pages", listing("pages", PAGE_KEYS), True),
        ("GET", P + r"pages/(\d+)", one_page, True),
        ("GET", P + r"pages/(\d+)/elements", elements, True),
        ("GET", P + r"pages/(\d+)/dependency_map", dependency_map, True),
        ("GET", P + r"pages/(\d+)/lookup_header", lookup_header, True),
        ("GET", P + r"pages/(\d+)/records/(\d+)", get_record, True),
        ("POST", P + r"pages/(\d+)/records", put_record, True),
        ("PUT", P + r"pages/(\d+)/records/(\d+)", put_record, True),
        ("POST", P + r"pages/(\d+)/records/(\d+)/post_process", post_process, True),
        ("PUT", P + r"pages/(\d+)/records/(\d+)/post_process", post_process, True),
        ("POST", P + r"pages/(\d+)/media_upload", media_upload, True),
        ("GET", P + r"optionlists", listing("lists", LIST_KEYS), True),
        ("GET", P + r"optionlists/(\d+)/options", options, True),
        ("GET", P + r"optionlists/(\d+)/dependencies", list_dependencies, True),
        ("POST", r"v70/media_connector_token", media_connector_token, True),
        ("POST", r"v70/private_cloud_token", private_cloud_token, True)]

def rest(req, sub):
    for method, pattern, fn, auth in REST:
        m = re.fullmatch(pattern, sub)
        if m and method == req.method:
            if auth:
                token = req.headers.get("Authorization", "")
                uid = ST["tokens"].get(token[7:]) if token.startswith("Bearer ") else None
                if uid is None:
                    raise HttpError(401, {"error": "invalid_token", "error_description": "Invalid access token"})
                req.user = ST["users"][uid]
            return fn(req, *m.groups())
    raise HttpError(404, {"error_message": f"No such endpoint: {req.method} {sub}"})

# ---------------------------------------------------------------- XML-RPC
Fault = xmlrpc.client.Fault

def xml_user(username, password, method):
    u = user_named(username)
    if u and u.get("sso"):
        raise Fault(-1000, "SSO Authentication required")
    if not u or u.get("password") != password:
        raise Fault(-901, "Invalid username/password combination")
    if u.get("locked"):
        raise Fault(-901, "Account is locked")
    if u["id"] in ST["wiped"]:
        raise Fault(-901, "Remote wipe completed. Sign in again")
    if u.get("remote_wipe") and method != "postProcessingForRemoteWipe":
        raise Fault(-900, "Remote wipe requested. This device will be erased")
    return u

def columns(obj, keys, rename=None):
    """REST snake_case keys -> ZC* column names; None dropped, booleans as 0/1, dates as epoch seconds."""
    out = {}
    for k in keys:
        v = obj.get(k)
        if v is None:
            continue
        col = (rename or {}).get(k, k.upper())
        out[col] = int(v) if isinstance(v, bool) else epoch(v) if k.endswith("_date") else \
            json.dumps(v) if isinstance(v, (dict, list)) else v
    return out

def x_header(u):
    main, subs = pages_of(u)
    items = [{"PROFILE_ID": ST["profile"]["id"], "VERSION": ST["profile"]["version"]},
             {"USER_ID": u["id"], "VERSION": u["version"]}]
    items += [{"USER_ID": o["id"]} for o in ST["users"].values() if o["id"] != u["id"]]
    items += [{"PAGE_ID": pid, "VERSION": ST["pages"][pid]["version"],
               "IS_LOOKUP": int(bool(ST["pages"][pid].get("is_lookup")))} for pid in main]
    items += [{"SUB_PAGE_ID": pid, "VERSION": ST["pages"][pid]["version"]} for pid in subs]
    items += [{"OPTION_LIST_ID": lid, "VERSION": ST["lists"][lid]["version"]} for lid in lists_of(main + subs)]
    for a in (a for a in ST["assignments"] if a["user_id"] == u["id"]):
        item = {"SERVER_RECORD_ID": a["record_id"], "SERVER_RECORD_PAGE_ID": a["page_id"]}
        if a.get("top_record_id"):
            item.update(SERVER_RECORD_TOP_PAGE_ID=a["top_page_id"], SERVER_RECORD_TOP_RECORD_ID=a["top_record_id"])
        items.append(item)
    items += [{"USER_PAGE_ID": x["id"]} for x in ST["user_pages"] if x["user_id"] == u["id"]]
    items += [{"USER_GROUP_ID": x["id"]} for x in ST["user_groups"] if x["user_id"] == u["id"]]
    items += [{"PAGE_GROUP_ID": x["id"]} for x in ST["page_groups"] if x["group_id"] in groups_of(u)]
    return [{k: str(v) for k, v in item.items()} for item in items]

def x_lookup_header(u, asked):
    out = []
    for a in asked:
        a = a if isinstance(a, dict) else {"PAGE_ID": a}
        p = ST["pages"].get(int(a["PAGE_ID"]))
        if not p or not p.get("is_lookup"):
            continue
        newer, equal, older = by_date(p["id"], int(a.get("MODIFIED_DATE") or 0))
        out.append([p["id"], newer, [] if len(equal) == int(a.get("COUNT_EQUAL_MOD_DATE") or 0) else equal,
                    [] if len(older) == int(a.get("COUNT_OLDER_MOD_DATE") or 0) else older])
    return out

def x_record(u, rid, pid):
    r = ST["records"].get(int(rid))
    need(r and r["page_id"] == int(pid), 404, f"Record {rid} not found on page {pid}")
    return record_xml(r)

def x_records(u, entries):
    return [record_xml(ST["records"][int(e[0])]) for e in entries
            if int(e[0]) in ST["records"] and ST["records"][int(e[0])]["page_id"] == int(e[1])]

def x_page_full(u, pid, is_sub=False):
    p = page(pid)
    head = {k: p.get(k) for k in PAGE_KEYS if k not in ("localizations", "dynamic_attributes")}
    pg = columns(head, head, {"icon": "_S_ICON_LINK", "label_icons": "LABEL_ICONS_URL"})
    els = [{"PAGE_ID": p["id"], **columns(e, [k for k in ELEMENT_KEYS if k not in (
        "on_change", "weighted_score", "localizations", "dynamic_attributes")], {"optionlist_id": "OPTION_LIST_ID"})}
        for e in p["elements"]]
    for e in els:
        e.setdefault("OPTION_LIST_ID", 0)
    labels = [{"PAGE_ID": p["id"], "LANG_CODE": l["language_code"], "LABEL": l["label"]} for l in p["localizations"]]
    el_labels = [{"PAGE_ID": p["id"], "ELEMENT_ID": e["id"], "LANG_CODE": l["language_code"], "LABEL": l["label"]}
                 for e in p["elements"] for l in e["localizations"]]
    return [pg, els, labels, el_labels]

def x_dependencies(u, pid):
    return [{"PARENT_ELEMENT_ID": d["PARENT_ELEMENT_ID"], "NOTIFY_ELEMENT_ID": d["NOTIFY_ELEMENT_ID"]}
            for d in page(pid).get("dependencies", [])]

def x_option_list(u, lid):
    lst = ST["lists"].get(int(lid))
    need(lst, 404, f"Option list {lid} not found")
    head = columns(lst, LIST_KEYS, {"id": "OPTION_LIST_ID", "option_icons": "OPTION_ICONS_URL"})
    if not lst.get("option_icons"):
        head.pop("OPTION_ICONS_URL", None)
    opts = [{"OPTION_LIST_ID": lst["id"], **columns(o, OPTION_KEYS[:-1], {"id": "OPTION_ID", "key": "KEY_VALUE"})}
            for o in lst["options"]]
    labels = [{"OPTION_ID": o["id"], "OPTION_LIST_ID": lst["id"], "LANG_CODE": l["language_code"], "LABEL": l["label"]}
              for o in lst["options"] for l in o.get("localizations", [])]
    return [head, opts, labels]

def x_users(u, ids):
    return [{"ID": x["id"], "USERNAME": x["username"], "PROFILE_ID": ST["profile"]["id"], "IS_ACTIVE": x["is_active"],
             "IS_GROUP": x["is_group"], "FIRSTNAME": x["first_name"], "LASTNAME": x["last_name"],
             "EMAIL": x["email"], "VERSION": x["version"]} for i in ids if (x := ST["users"].get(int(i)))]

def x_rows(table, cols):
    def fn(u, ids):
        want = {int(i) for i in ids}
        return [{c: row[k] for c, k in cols.items()} for row in ST[table] if row["id"] in want]
    return fn

def x_remove_assignments(u, keys):
    pairs = {tuple(int(x) for x in str(k).split("::")[:2]) for k in keys}
    ST["assignments"] = [a for a in ST["assignments"]
                         if not (a["user_id"] == u["id"] and (a["page_id"], a["record_id"]) in pairs)]
    return True

def x_post_processing(u, items):
    ok = True
    for it in items:
        r = ST["records"].get(int(it.get("RECORD_ID", 0)))
        ok = ok and bool(r) and r["page_id"] == int(it.get("PAGE_ID", 0))
        if r:
            ST["post_processed"].append({"page_id": r["page_id"], "record_id": r["id"], "by": u["username"]})
    return ok

def x_remote_wipe(u):
    if u.get("remote_wipe"):
        ST["wiped"].add(u["id"])
    return True

def x_send_record(u, rec):
    p = page(rec.get("PAGE_ID", 0))
    need("MODIFIED_DATE" in rec and "CLIENT_ID" in rec, -2, "CLIENT_ID and MODIFIED_DATE are required")
    fields = {}
    for f in rec.get("FIELDS") or []:
        e = element(p, f.get("ELEMENT_ID", 0))
        need(e, -2, f"Unknown element {f.get('ELEMENT_ID')} on page {p['id']}")
        v = f.get("VALUE")
        if isinstance(v, (bytes, bytearray)):
            v = save_media(bytes(v), f.get("EXTENSION") or "jpg")
        elif isinstance(v, datetime):
            v = int(v.replace(tzinfo=timezone.utc).timestamp())
        elif e["data_type"] == 6:
            v = "1" if truthy(v) else "0"
        fields[e["name"]] = v
    modified = rec["MODIFIED_DATE"]
    head = {"name": rec.get("NAME"), "client_id": rec["CLIENT_ID"], "javascript_state": rec.get("JAVASCRIPT_STATE"),
            "created_location": rec.get("CREATED_LOCATION"), "modified_location": rec.get("MODIFIED_LOCATION"),
            "modified_device_id": rec.get("DEVICE_ID"),
            "modified_date": epoch(str(modified))}   # the GMT string, or a dateTime.iso8601 read as UTC
    if int(rec.get("PARENT_SERVER_ID") or 0):
        head.update(parent_record_id=int(rec["PARENT_SERVER_ID"]), parent_page_id=int(rec.get("PARENT_PAGE_ID") or 0),
                    parent_element_id=int(rec.get("PARENT_ELEMENT_ID") or 0))
    if not int(rec.get("SERVER_ID") or 0):
        head.update(created_date=epoch(rec.get("CREATED_DATE")), created_device_id=rec.get("DEVICE_ID"))
    r = store_record(p, int(rec.get("SERVER_ID") or 0), u, head, fields)
    return {"CLIENT_ID": int(rec["CLIENT_ID"]), "PAGE_ID": p["id"], "SERVER_ID": r["id"], "MODIFIED_DATE": modified}

XMLRPC = {"getHeaderForUser": x_header, "getLookupHeaderForUser": x_lookup_header,
          "getRecordsFromServer": x_records, "getRecordFromServer": x_record,
          "getPageFromServer": x_page_full, "getPageElementDependencyFromServer": x_dependencies,
          "getOptionListFromServer": x_option_list, "getUserFromServer": x_users,
          "getUserPageFromServer": x_rows("user_pages", {"ID": "id", "USERID": "user_id", "PAGEID": "page_id", **{
              k.upper(): k for k in ("is_collect", "is_view", "is_create_ticket", "is_service_ticket")}}),
          "getUserGroupFromServer": x_rows("user_groups", {"ID": "id", "GROUP_ID": "group_id", "USER_ID": "user_id"}),
          "getPageGroupFromServer": x_rows("page_groups", {"ID": "id", "GROUP_ID": "group_id", "PAGE_ID": "page_id"}),
          "removeRecordAssignments": x_remove_assignments, "postProcessingRecords": x_post_processing,
          "postProcessingForRemoteWipe": x_remote_wipe, "sendRecordToServer": x_send_record}

def xml_call(req):
    try:
        params, method = xmlrpc.client.loads(req.body, use_builtin_types=True)
        if method not in XMLRPC:
            raise Fault(-32601, f"Unknown method {method}")
        if len(params) < 2:
            raise Fault(-901, "Invalid username/password combination")
        user = xml_user(params[0], params[1], method)
        try:
            body = xmlrpc.client.dumps((XMLRPC[method](user, *params[2:]),), methodresponse=True)
        except HttpError as ex:  # the shared helpers' errors (unknown page, record, element ...)
            raise Fault(ex.status, ex.body["error_message"])
        except (TypeError, ValueError, KeyError, AttributeError) as ex:
            raise Fault(-2, f"Bad request for {method}: {ex}")
    except Fault as f:
        body = xmlrpc.client.dumps(f, methodresponse=True)
    return 200, body.encode(), {"Content-Type": "text/xml"}

# ---------------------------------------------------------------- file stores (static, Box, Dropbox, private cloud, S3)
def bearer(req):
    h = req.headers.get("Authorization", "")
    return h[7:] if h.startswith("Bearer ") else None

def box_search(req):
    need(bearer(req) in ST["media_tokens"], 401, "Unauthorized")
    q, off, lim = (req.q("query") or "").lower(), int(req.q("offset", 0)), int(req.q("limit", 30))
    hits = [(i, p) for i, p in sorted(ST["box_ids"].items()) if q and q in p.rsplit("/", 1)[-1].lower()]
    folders = sorted({"/".join(p.split("/")[:n]) for p in ST["files"]["box"] for n in range(1, p.count("/") + 1)})

    def entry(i, p):
        parts = p.split("/")
        path = [{"type": "folder", "id": "0", "name": "All Files"}] + [
            {"type": "folder", "id": str(6000 + folders.index("/".join(parts[:n]))), "name": parts[n - 1]}
            for n in range(1, len(parts))]
        return {"type": "file", "id": i, "name": parts[-1],
                "path_collection": {"total_count": len(path), "entries": path}}
    entries = [entry(*h) for h in hits[off:off + lim]]
    return 200, {"total_count": len(hits), "offset": off, "limit": lim, "entries": entries}

def box_content(req, fid):
    need(bearer(req) in ST["media_tokens"], 401, "Unauthorized")
    need(fid in ST["box_ids"])
    return 200, ST["files"]["box"][ST["box_ids"][fid]]

def dropbox_download(req):
    need(bearer(req) == ST["profile"]["dropbox_access_token"], 401, "Unauthorized")
    path = json.loads(req.headers.get("Dropbox-API-Arg") or "{}").get("path", "").lstrip("/")
    if path not in ST["files"]["dropbox"]:
        raise HttpError(409, {"error_summary": "path/not_found/"})
    return 200, ST["files"]["dropbox"][path], {"Dropbox-API-Result": json.dumps({"name": path.rsplit("/", 1)[-1],
                                                                                 "path_display": "/" + path})}

def private_cloud(req, path):
    need(req.headers.get("X-Auth-Token") in ST["cloud_tokens"], 401, "Unauthorized")
    need(path in ST["files"]["privatecloud"])
    return 200, ST["files"]["privatecloud"][path]

def aws_chunked(body):
    """The payload of a streaming-signed body: chunks "<hex size>;chunk-signature=...CRLF<data>CRLF"."""
    out, i = b"", 0
    while True:
        j = body.index(b"\r\n", i)
        size = int(body[i:j].split(b";")[0], 16)
        if not size:
            return out
        out, i = out + body[j + 2:j + 2 + size], j + 4 + size

def s3(req, bucket, key):
    store = ST["files"]["s3"]
    if req.method == "PUT":
        streaming = req.headers.get("x-amz-content-sha256", "").startswith("STREAMING-")
        body = aws_chunked(req.body) if streaming else req.body
        store[f"{bucket}/{key}"] = body
        target = ST["state"] / "s3" / bucket / key
        target.parent.mkdir(parents=True, exist_ok=True)
        target.write_bytes(body)
        return 200, b"", {"ETag": f'"{hashlib.md5(body).hexdigest()}"'}
    if key:
        if f"{bucket}/{key}" not in store:
            return 404, b"<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>", \
                {"Content-Type": "application/xml"}
        data = store[f"{bucket}/{key}"]
        return 200, data, {"ETag": f'"{hashlib.md5(data).hexdigest()}"'}
    prefix = req.q("prefix") or ""
    keys = sorted(k[len(bucket) + 1:] for k in store if k.startswith(f"{bucket}/{prefix}"))
    now = datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.000Z")
    items = "".join(f"<Contents><Key>{escape(k)}</Key><LastModified>{now}</LastModified><ETag>&quot;"
                    f"{hashlib.md5(store[f'{bucket}/{k}']).hexdigest()}&quot;</ETag><Size>{len(store[f'{bucket}/{k}'])}"
                    f"</Size><StorageClass>STANDARD</StorageClass></Contents>" for k in keys)
    xml = (f'<?xml version="1.0" encoding="UTF-8"?><ListBucketResult xmlns="http://s3.amazonaws.com/doc/2006-03-01/">'
           f"<Name>{escape(bucket)}</Name><Prefix>{escape(prefix)}</Prefix><KeyCount>{len(keys)}</KeyCount>"
           f"<MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>{items}</ListBucketResult>")
    return 200, xml.encode(), {"Content-Type": "application/xml"}

def media_file(req, name):
    f = ST["state"] / "media" / name
    need("/" not in name and f.is_file())
    return 200, f.read_bytes()

def static_file(req, path):
    need(path in ST["files"]["static"])
    return 200, ST["files"]["static"][path]

def kept(kind):
    def fn(req):
        if req.method == "GET":
            return 200, ST[kind]
        try:
            item = req.json()
        except ValueError:
            item = req.body.decode(errors="replace")
        ST[kind].append(item)
        return (200, "Feedback received") if kind == "feedback" else (200, {"status": "ok", "count": len(ST[kind])})
    return fn

ROUTES = [(r"/exzact/xmlrpc", ("POST",), xml_call),
          (r"/feedback", ("GET", "POST"), kept("feedback")),
          (r"/heartbeat", ("GET", "POST"), kept("heartbeats")),
          (r"/files/(.+)", ("GET",), static_file),
          (r"/media/([^/]+)", ("GET",), media_file),
          (r"/2\.0/search", ("GET",), box_search),
          (r"/2\.0/files/(\w+)/content", ("GET",), box_content),
          (r"/2/files/download", ("GET", "POST"), dropbox_download),
          (r"/privatecloud/(.+)", ("GET",), private_cloud),
          (r"/([^/]+)/?(.*)", ("GET", "PUT"), s3)]

TYPES = {"png": "image/png", "jpg": "image/jpeg", "jpeg": "image/jpeg", "caf": "audio/x-caf", "html": "text/html",
         "pdf": "application/pdf", "mp4": "video/mp4"}

# ---------------------------------------------------------------- HTTP plumbing
class Req:
    def __init__(self, handler, method, body):
        parts = urlsplit(handler.path)
        self.method, self.headers, self.body, self.user = method, handler.headers, body, None
        self.path, self.query = unquote(parts.path), parse_qs(parts.query, keep_blank_values=True)

    def q(self, name, default=None):
        return self.query.get(name, [default])[0]

    def json(self):
        return json.loads(self.body) if self.body.strip() else None

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt_, *args):
        sys.stderr.write(fmt_ % args + "\n")

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", ""):
            data = b""
            while (size := int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)):
                data += self.rfile.read(size)
                self.rfile.readline()
            while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                pass
            return data
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def handle_any(self):
        method = "GET" if self.command == "HEAD" else self.command
        req = Req(self, method, self.read_body())
        try:
            with LOCK:
                if req.path.startswith("/exzact/api/"):
                    out = rest(req, req.path[len("/exzact/api/"):].rstrip("/"))
                else:
                    route = next(((fn, m) for pat, ms, fn in ROUTES if method in ms
                                  and (m := re.fullmatch(pat, req.path))), None)
                    need(route, 404, f"No such endpoint: {method} {req.path}")
                    out = route[0](req, *route[1].groups())
        except HttpError as ex:
            out = ex.status, ex.body
        except Exception as ex:  # a fault in this stand-in: answer 500 and keep serving
            out = 500, {"error_message": f"Server error: {ex!r}"}
        status, body, headers = out[0], out[1], dict(out[2]) if len(out) > 2 else {}
        if isinstance(body, (bytes, bytearray)):
            ext = req.path.rsplit(".", 1)[-1].lower()
            headers.setdefault("Content-Type", TYPES.get(ext, "application/octet-stream"))
        elif isinstance(body, str):
            body, headers["Content-Type"] = body.encode(), "text/plain; charset=utf-8"
        else:
            body, headers["Content-Type"] = json.dumps(body).encode(), "application/json"
        self.send_response(status)
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = handle_any

def main():
    global BASE
    ap = argparse.ArgumentParser(description="Stand-in for the app's server (not the real one).")
    ap.add_argument("--port", type=int, default=8443)
    ap.add_argument("--state", default=None)
    args = ap.parse_args()
    cert, key = ensure_tls()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(str(cert), str(key))
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    port = server.server_address[1]
    BASE = f"https://localhost:{port}"
    load(args.state or tempfile.mkdtemp(prefix="stub-server-"))
    print(f"READY {BASE}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == "__main__":
    main()
