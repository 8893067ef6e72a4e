#!/usr/bin/env python3
"""Stand-in for the app's backend (Constants.CALMERA_URL + "/api_private/E_*.php"), for the word
dictionary web service (Constants.CALMERA_CIBAURL = CALMERA_URL + "/dictionary.php") and for the
file host (lesson zips, word-pack zips, icons, audio) that cannot be had here.
Python 3 standard library only. State lives in memory, seeded from the text files in data/.
Seed account: phone 13800000000, password 123456.
Run: python3 stubs/server/server.py [--port 8090] [--log /tmp/calmera-server.log]
Reset codes (no SMS can be sent) are written to stderr and to the --log file."""
import argparse, functools, io, json, math, os, random, re, struct, sys, threading, time, wave, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, unquote_plus, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
PHONE = re.compile(r"^((13[0-9])|(15[^4,\D])|(18[0-9]))\d{8}$")
HAVE, HAVENT = "1", "0"
CODE_TTL = 600
EX = ("word_pl", "word_third", "word_past", "word_done", "word_ing", "word_er", "word_est")
TIME_TYPES = ("listen", "read", "word", "speak")
LOCK = threading.RLock()
LOG = None


def load(name):
	with open(os.path.join(DATA, name), encoding="utf-8") as f:
		return json.load(f)


ACCOUNTS = load("accounts.json")
USERS = dict((u["userid"], u) for u in ACCOUNTS["users"])
PACKAGES = dict((p["packageid"], p) for p in load("packages.json"))
BOOKS = dict((b["bookid"], b) for b in load("books.json"))
WORDPACKS = load("wordpacks.json")
DICT = load("dictionary.json")
WORDS = DICT["words"]
FORMS = dict((f, w) for w, e in WORDS.items() for fs in e.get("ex", {}).values() for f in fs if f != w)
LESSONS = set(os.listdir(os.path.join(DATA, "lessons")))
TICKETS = {}
CODES = {}
FEEDBACK = []
RECORDS = {}
_stamp = [0]


def log(msg):
	line = time.strftime("%Y-%m-%d %H:%M:%S ") + msg
	with LOCK:
		print(line, file=sys.stderr, flush=True)
		if LOG:
			with open(LOG, "a", encoding="utf-8") as f:
				f.write(line + "\n")


def stamp():
	with LOCK:
		_stamp[0] = max(_stamp[0] + 1, int(time.time() * 1000))
		return _stamp[0]


def ok(**kw):
	kw["Status"] = "Success"
	return kw


def err(msg):
	return {"Status": "Error", "Message": msg}


def num(v):
	if isinstance(v, int) and not isinstance(v, bool):
		return v
	if isinstance(v, str) and re.match(r"^-?\d+$", v.strip()):
		return int(v)
	raise ValueError(v)


# ---- generated placeholder files ----

@functools.lru_cache(None)
def png(name, size=32):
	c = zlib.crc32(name.encode())
	rgb = bytes(((c >> s) & 0x7f) + 100 for s in (0, 8, 16))
	chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
		+ chunk(b"IDAT", zlib.compress((b"\0" + rgb * size) * size)) + chunk(b"IEND", b""))


@functools.lru_cache(None)
def wav(name, seconds):
	rate, freq = 8000, 330 + zlib.crc32(name.encode()) % 400
	frames = bytes(int(128 + 60 * math.sin(2 * math.pi * freq * i / rate)) for i in range(int(rate * seconds)))
	buf = io.BytesIO()
	w = wave.open(buf, "wb")
	w.setnchannels(1)
	w.setsampwidth(1)
	w.setframerate(rate)
	w.writeframes(frames)
	w.close()
	return buf.getvalue()


def make_zip(files):
	buf, dirs = io.BytesIO(), set()
	with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
		for name in sorted(files):
			d = name.rpartition("/")[0]
			if d and d not in dirs:
				dirs.add(d)
				z.writestr(zipfile.ZipInfo(d + "/", (2020, 1, 1, 0, 0, 0)), b"")
			z.writestr(zipfile.ZipInfo(name, (2020, 1, 1, 0, 0, 0)), files[name], zipfile.ZIP_DEFLATED)
	return buf.getvalue()


@functools.lru_cache(None)
def lesson_zip(name):
	root, files = os.path.join(DATA, "lessons", name), {}
	for d, _, fs in os.walk(root):
		for f in fs:
			full = os.path.join(d, f)
			with open(full, "rb") as fh:
				files[os.path.relpath(full, root).replace(os.sep, "/")] = fh.read()
	url = json.loads(files["res/1.json"].decode("utf-8")).get("url")
	if url and url not in files:
		tags = re.findall(r"\[(\d\d):(\d\d)\.(\d\d)\]", files.get("res/1.lrc", b"").decode("utf-8"))
		end = max([int(m) * 60 + int(s) + int(x) / 100.0 for m, s, x in tags] or [0])
		files[url] = wav(name, round(end + 3, 2))
	return make_zip(files)


def entry(w, base):
	e = WORDS[w]
	return {"word_name": w, "exchange": dict((k, e.get("ex", {}).get(k, "")) for k in EX),
		"symbols": [{"ph_en": e["ph"][0], "ph_am": e["ph"][1], "ph_en_mp3": base + "/audio/%s.wav" % w,
			"parts": [{"part": k, "means": v} for k, v in e["parts"].items()]}]}


def meaning(w):
	return "".join("%s %s; " % (k, "，".join(v)) for k, v in WORDS[w]["parts"].items())


@functools.lru_cache(None)
def word_zip(bid, base):
	files, classes = {}, []
	for c in WORDPACKS[bid]:
		ws = []
		for w, sentence in c["words"].items():
			e = entry(w, base)
			files["voice/%s.wav" % w] = wav(w, 0.8)
			d = dict((k, ",".join(v) if v else "") for k, v in e["exchange"].items())
			d.update(word_name=w, sentence=sentence, voice=e["symbols"][0]["ph_en_mp3"], local_voice="voice/%s.wav" % w,
				ph_am=e["symbols"][0]["ph_am"], ph_en=e["symbols"][0]["ph_en"], meaning=meaning(w))
			ws.append(d)
		classes.append({"classid": c["classid"], "title": c["title"], "word": ws})
	files["1.JSON"] = json.dumps({"Type": "word", "Bookid": bid, "Wordclass": classes}, ensure_ascii=False).encode("utf-8")
	return make_zip(files)


def icons():
	s = set(u["usericon"] for u in USERS.values() if u["usericon"])
	s |= set(p["packageicon"] for p in PACKAGES.values()) | set(b["bookicon"] for b in BOOKS.values())
	return s | set(u["uniticon"] for b in BOOKS.values() for u in b["units"])


def file_for(path, base):
	m = re.match(r"^(lessons|words|audio)/([^/]+)\.(zip|wav)$", path)
	if m and m.group(1) == "lessons" and m.group(2) in LESSONS and m.group(3) == "zip":
		return lesson_zip(m.group(2)), "application/zip"
	if m and m.group(1) == "words" and m.group(2) in WORDPACKS and m.group(3) == "zip":
		return word_zip(m.group(2), base), "application/zip"
	if m and m.group(1) == "audio" and m.group(2) in WORDS and m.group(3) == "wav":
		return wav(m.group(2), 0.8), "audio/wav"
	if path in icons():
		return png(path), "image/png"
	return None


# ---- catalogue answers ----

def owns(u, pid):
	end = u["packages"].get(pid) or u["samples"].get(pid)
	return end is not None and int(end) > time.time()


def word_count(bid):
	return sum(len(c["words"]) for c in WORDPACKS.get(bid, []))


def wordurl(bid):
	return "words/%s.zip" % bid if bid in WORDPACKS else ""


def klass(c, pid):
	free = int(pid) < 1000000 or c.get("trial")
	return {"classid": c["classid"], "title": c["title"], "resurl": "lessons/%s.zip" % c["lesson"],
		"description": c["description"], "availability": "1" if free else "", "size": str(len(lesson_zip(c["lesson"])))}


def units(b, pid):
	out = []
	for u in b["units"]:
		d = {"unitid": u["unitid"], "unitname": u["unitname"], "description": u["description"], "uniticon": u["uniticon"]}
		for t in ("read", "listen", "speak"):
			d[t] = [klass(c, pid) for c in u[t]]
		out.append(d)
	return out


def package_list(u):
	return [{"packageid": i, "packagename": PACKAGES[i]["packagename"], "packageicon": PACKAGES[i]["packageicon"],
		"description": PACKAGES[i]["description"], "endtime": e} for i, e in sorted(u["packages"].items())]


def sample_list(u):
	return [{"sampleid": i, "samplename": PACKAGES[i]["packagename"], "sampleicon": PACKAGES[i]["packageicon"],
		"description": PACKAGES[i]["description"], "endtime": e, "package": PACKAGES[i]["belong"]} for i, e in sorted(u["samples"].items())]


def by_phone(phone):
	return next((u for u in USERS.values() if phone and u["phone"] == phone), None)


def auth(p):
	u = USERS.get(p.get("userid", ""))
	if u and p.get("ticket") and TICKETS.get(u["userid"]) == p.get("ticket"):
		return u
	return None


# ---- account endpoints ----

def e_login(p):
	acc, field = p.get("account", "").strip(), "email" if p.get("type") == "email" else "phone"
	u = next((u for u in USERS.values() if acc and u.get(field) == acc), None)
	if not u or u["password"] != p.get("password", ""):
		return err("Error_Wrong_Password")
	pk, b = PACKAGES.get(u["package"]), BOOKS.get(u["book"])
	if not pk or not b:
		return err("Error_Query_Failed")
	ticket = "%032x" % random.getrandbits(128)
	TICKETS[u["userid"]] = ticket
	info = {"bookname": b["bookname"], "press": b["press"], "bookicon": b["bookicon"], "publishtime": b["publishtime"],
		"description": b["description"], "wordsize": str(word_count(b["bookid"])), "wordurl": wordurl(b["bookid"]),
		"changetime": str(b["changetime"]), "unit": units(b, pk["packageid"])}
	return ok(UserID=u["userid"], UserName=u["username"], NikiName=u["nikiname"], Ticket=ticket,
		TicketTime=str(int(time.time())), Phone=u["phone"], Email=u["email"], Location=u["location"],
		Usericon=u["usericon"], School=u["school"], Grade=u["grade"], Viplist=[], Packagelist=package_list(u),
		Samplelist=sample_list(u), Package=pk["belong"], Packageid=pk["packageid"], Packagename=pk["packagename"],
		Bookid=b["bookid"], Bookinfo=info)


def e_register(p):
	phone, pw = (p.get("account") or p.get("phone") or "").strip(), p.get("password", "")
	if not phone:
		return err("Error_Empty_Account")
	if not PHONE.match(phone):
		return err("Error_Wrong_Account")
	if not pw.strip():
		return err("Error_Empty_Password")
	if by_phone(phone):
		return err("Error_User_Exist")
	d, now = ACCOUNTS["new_user"], int(time.time())
	uid = str(max(int(i) for i in USERS) + 1)
	USERS[uid] = {"userid": uid, "phone": phone, "password": pw, "username": phone, "nikiname": "", "email": "",
		"location": "", "usericon": d["usericon"], "school": "", "grade": "", "package": d["package"], "book": d["book"],
		"packages": dict((k, str(now + v * 86400)) for k, v in d["packages"].items()),
		"samples": dict((k, str(now + v * 86400)) for k, v in d["samples"].items())}
	log("register userid=%s phone=%s" % (uid, phone))
	return ok(UserID=uid)


def e_sendcode(p):
	phone = p.get("account", "").strip()
	if not phone:
		return err("Error_Empty_Account")
	if not by_phone(phone):
		return err("Error_Sendcd_Failed")
	code = "%06d" % random.randrange(1000000)
	CODES[phone] = (code, time.time())
	log("sendcode phone=%s code=%s" % (phone, code))
	return ok()


def code_error(phone, code):
	c = CODES.get(phone)
	if not c:
		return "Error_Code_Notexist"
	if time.time() - c[1] > CODE_TTL:
		return "Error_Code_Timeout"
	if c[0] != code.strip():
		return "Error_Code_Notmatch"
	return None


def e_checkcode(p):
	m = code_error(p.get("account", "").strip(), p.get("code", ""))
	return err(m) if m else ok()


def e_resetpassword(p):
	phone = p.get("phone", "").strip()
	m, u = code_error(phone, p.get("code", "")), by_phone(phone)
	if m:
		return err(m)
	if not u:
		return err("Error_Query_Failed")
	if not p.get("password", "").strip():
		return err("Error_Empty_Password")
	u["password"] = p["password"]
	del CODES[phone]
	return ok()


def e_changepassword(p):
	u = auth(p)
	if not u:
		return err("Error_Wrong_Ticket")
	if p.get("old") != u["password"]:
		return err("Error_Wrong_Password")
	if not p.get("new", "").strip():
		return err("Error_Empty_Password")
	u["password"] = p["new"]
	return ok()


def e_userupdate(p):
	u, f, v = USERS.get(p.get("userid", "")), p.get("field"), p.get("value", "").strip()
	if not u:
		return err("Error_Wrong_Userid")
	if f not in ("email", "username", "nikiname"):
		return err("Error_Wrong_Field")
	if not v:
		return err("Error_Empty_Value")
	if f == "email" and not re.match(r"^[^@\s]+@[^@\s]+\.[^@\s]+$", v):
		return err("Error_Wrong_Email")
	u[f] = v
	return ok()


def e_feedback(p):
	uid, c = p.get("userid", ""), p.get("content", "").strip()
	if uid not in USERS:
		return err("Error_Wrong_Userid")
	if not c:
		return err("Error_Empty_Content")
	FEEDBACK.append((uid, int(time.time()), c))
	log("feedback userid=%s content=%s" % (uid, json.dumps(c, ensure_ascii=False)))
	return ok()


def e_activate(p):
	return err("Error_Wrong_Code")


# ---- packages and books ----

def e_packagelist(p):
	if not auth(p):
		return err("Error_Wrong_Ticket")
	return ok(Package=[{"packageid": i, "packagename": k["packagename"], "price": k["price"], "description": k["description"],
		"finish": k["finish"], "appinit": k["appinit"], "packageicon": k["packageicon"]}
		for i, k in sorted(PACKAGES.items(), key=lambda x: int(x[0])) if int(i) < 1000000])


def owned_package(p):
	u = auth(p)
	if not u:
		return None, err("Error_Wrong_Ticket")
	pid = p.get("packageid", "")
	if pid not in PACKAGES or not owns(u, pid):
		return None, err("Error_Wrong_Package")
	return u, PACKAGES[pid]


def e_packageinfo(p):
	u, k = owned_package(p)
	if not u:
		return k
	return ok(Packageid=k["packageid"], Changetime=str(k["changetime"]), Book=[{"bookid": b, "bookname": BOOKS[b]["bookname"],
		"description": BOOKS[b]["description"], "bookicon": BOOKS[b]["bookicon"], "ISBN": BOOKS[b]["ISBN"],
		"publishtime": BOOKS[b]["publishtime"], "changetime": BOOKS[b]["changetime"], "availability": "1"} for b in k["books"]])


def e_updatepackage(p):
	u, k = owned_package(p)
	if not u:
		return k
	try:
		since = num(p.get("changetime") or "0")
	except ValueError:
		return err("Error_Wrong_Changetime")
	return ok(Version="OLD" if k["changetime"] > since else "NEW")


def e_bookinfo(p):
	u, k = owned_package(p)
	if not u:
		return k
	bid = p.get("bookid", "")
	if bid not in k["books"]:
		return err("Error_Wrong_Book")
	b = BOOKS[bid]
	return ok(Bookid=bid, Press=b["press"], Wordsize=str(word_count(bid)), Wordurl=wordurl(bid), Unit=units(b, k["packageid"]))


def e_currentbook(p):
	u, k = owned_package(p)
	if not u:
		return k
	if p.get("bookid", "") not in k["books"]:
		return err("Error_Wrong_Book")
	u["package"], u["book"] = k["packageid"], p["bookid"]
	return ok()


# ---- sync records (URL-encoded JSON bodies) ----

def records(uid):
	return RECORDS.setdefault(uid, {"class": {}, "time": {}, "word": {}, "book": {}})


def store(r, rec):
	if rec == "":
		return
	todo = []
	for c in rec.get("classrecord") or []:
		if not (c["bookid"] and c["classid"]):
			raise ValueError(c)
		todo.append(("class", (str(c["bookid"]), str(c["classid"])), {"bookid": str(c["bookid"]), "classid": str(c["classid"]),
			"status": num(c["status"]), "score": num(c["score"])}))
	for t in rec.get("timerecord") or []:
		if t["type"] not in TIME_TYPES or num(t["endtime"]) < num(t["starttime"]):
			raise ValueError(t)
		todo.append(("time", (num(t["starttime"]), t["type"]), {"starttime": num(t["starttime"]), "endtime": num(t["endtime"]), "type": t["type"]}))
	for w in rec.get("wordrecord") or []:
		if not isinstance(w["wordname"], str) or not w["wordname"].strip():
			raise ValueError(w)
		todo.append(("word", w["wordname"], {"wordname": w["wordname"], "cright": num(w["cright"]), "cprompt": num(w["cprompt"]), "cwrong": num(w["cwrong"])}))
	for kind, key, new in todo:
		old = r[kind].get(key)
		if kind == "class" and old:
			new = dict(new, status=max(new["status"], old["status"]), score=max(new["score"], old["score"]))
		if kind == "time" and old:
			continue
		if not old or any(old[k] != v for k, v in new.items()):
			new["stamp"] = stamp()
			r[kind][key] = new


def since(r, kind, last):
	out = [dict((k, str(v)) for k, v in x.items() if k != "stamp") for x in r[kind].values() if x["stamp"] > last]
	return out or ""


def e_studyrecord(p):
	u = auth(p)
	if not u:
		return err("Error_Wrong_Ticket")
	r, flag, rec = records(u["userid"]), p.get("flag_up"), p.get("record", "")
	if flag == HAVENT:
		try:
			last = num(p.get("lasttime") or "0")
		except ValueError:
			return err("Error_Invalid_Record")
		return ok(Time=str(stamp()), Flag_Down=HAVE, Record={"classrecord": since(r, "class", last),
			"timerecord": since(r, "time", last), "wordrecord": since(r, "word", last)})
	if flag != HAVE or not (rec == "" or isinstance(rec, dict)):
		return err("Error_Invalid_Record")
	try:
		store(r, rec)
	except (ValueError, TypeError, KeyError, AttributeError):
		return err("Error_Invalid_Record")
	return ok(Time="", Flag_Down=HAVENT)


def e_wordbook(p):
	u = auth(p)
	if not u:
		return err("Error_Wrong_Ticket")
	book, flag, words = records(u["userid"])["book"], p.get("flag_up"), p.get("word", "")
	if flag == HAVENT:
		return ok(Word=[{"wordname": w, "stage": "1"} for w, s in sorted(book.items()) if s == "1"])
	if flag != HAVE or not (words == "" or isinstance(words, list)):
		return err("Error_Invalid_Record")
	try:
		todo = [(w["wordname"].strip(), str(w["stage"])) for w in words or []]
	except (TypeError, KeyError, AttributeError):
		return err("Error_Invalid_Record")
	if any(not w or s not in ("0", "1") for w, s in todo):
		return err("Error_Invalid_Record")
	book.update(todo)
	return ok()


API = {"E_login.php": e_login, "E_register.php": e_register, "E_sendcode.php": e_sendcode, "E_checkcode.php": e_checkcode,
	"E_resetpassword.php": e_resetpassword, "E_changepassword.php": e_changepassword, "E_userupdate.php": e_userupdate,
	"E_feedback.php": e_feedback, "E_activate.php": e_activate, "E_packagelist.php": e_packagelist,
	"E_packageinfo.php": e_packageinfo, "E_updatepackage.php": e_updatepackage, "E_bookinfo.php": e_bookinfo,
	"E_currentbook.php": e_currentbook, "E_studyrecord.php": e_studyrecord, "E_wordbook.php": e_wordbook}
JSON_BODY = ("E_studyrecord.php", "E_wordbook.php")


def dictionary(q, base):
	if not q.get("key") or q.get("key") != DICT["key"]:
		return 403, {"errno": 403, "errmsg": "invalid key"}
	if q.get("type", "json") != "json":
		return 400, {"errno": 400, "errmsg": "type must be json"}
	w = q.get("w", "").strip().lower()
	w = w if w in WORDS else FORMS.get(w)
	return 200, entry(w, base) if w else {"word_name": "", "symbols": []}


def form(text):
	return dict((k, v[0]) for k, v in parse_qs(text, keep_blank_values=True).items())


class Handler(BaseHTTPRequestHandler):
	def log_message(self, fmt, *args):
		log("%s %s" % (self.address_string(), fmt % args))

	def base(self):
		return "http://" + (self.headers.get("Host") or "localhost:%d" % self.server.server_port)

	def reply(self, code, body, ctype, headers=()):
		self.send_response(code)
		self.send_header("Content-Type", ctype)
		self.send_header("Content-Length", str(len(body)))
		for k, v in headers:
			self.send_header(k, v)
		self.end_headers()
		self.wfile.write(body)

	def reply_json(self, obj, code=200):
		self.reply(code, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

	def do_POST(self):
		u = urlsplit(self.path)
		name = u.path.rsplit("/", 1)[-1]
		body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
		if not u.path.startswith("/api_private/") or name not in API:
			return self.reply_json(err("Error_No_Such_Api"), 404)
		if name in JSON_BODY:
			text = body.strip()
			try:
				p = json.loads(text if text.startswith("{") else unquote_plus(text))
			except ValueError:
				p = None
			if not isinstance(p, dict):
				return self.reply_json(err("Error_Invalid_Record"))
			p = dict((k, v if k in ("record", "word") else str(v)) for k, v in p.items())
		else:
			p = form(u.query)
			p.update(form(body))
		with LOCK:
			res = API[name](p)
		self.reply_json(res)

	def do_GET(self):
		u = urlsplit(self.path)
		path = unquote(u.path).lstrip("/")
		if path == "dictionary.php":
			code, obj = dictionary(form(u.query), self.base())
			return self.reply_json(obj, code)
		with LOCK:
			found = file_for(path, self.base())
		if not found:
			return self.reply(404, b"not found", "text/plain")
		body, ctype = found
		m = re.match(r"^bytes=(\d*)-(\d*)$", (self.headers.get("Range") or "").strip())
		if m and (m.group(1) or m.group(2)):
			total = len(body)
			if m.group(1):
				start, end = int(m.group(1)), min(int(m.group(2) or total - 1), total - 1)
			else:
				start, end = max(total - int(m.group(2)), 0), total - 1
			if start >= total:
				return self.reply(416, b"", ctype, [("Content-Range", "bytes */%d" % total)])
			if start <= end:
				return self.reply(206, body[start:end + 1], ctype, [("Content-Range", "bytes %d-%d/%d" % (start, end, total))])
		self.reply(200, body, ctype)


def main():
	global LOG
	a = argparse.ArgumentParser(description="Stand-in backend, dictionary and file host for the app")
	a.add_argument("--port", type=int, default=8090)
	a.add_argument("--log", default="/tmp/calmera-server.log")
	args = a.parse_args()
	LOG = args.log
	if os.path.dirname(LOG):
		os.makedirs(os.path.dirname(LOG), exist_ok=True)
	srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
	log("stand-in server listening on http://localhost:%d" % args.port)
	try:
		srv.serve_forever()
	except KeyboardInterrupt:
		pass


if __name__ == "__main__":
	main()
