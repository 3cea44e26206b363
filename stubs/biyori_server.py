"""Stand-in for the app's server (for tests and local runs): the /api/v1 calls of
BiyoriApi.kt and PronunciationSpeaker.kt, answered from in-memory state seeded from
seed.json. `--port 0` picks a free port; it prints "PORT <n>" and serves on 127.0.0.1.
"""

import argparse
import datetime
import io
import json
import math
import os
import random
import re
import secrets
import struct
import threading
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PAGE_SIZE = 5
VIEWS = ("favorites", "history", "notes", "learning", "due", "mastered")
QUIZ_MODES = ("choice", "sentence", "truth")
STATES = ("", "learning", "mastered")
# Kinds of daily plan items, in list order, with their reasons.
KINDS = (("new", "新しいことば"), ("review", "復習の日です"), ("weak", "前に間違えました"))
ENTRY_FIELDS = ("id", "magic_id", "simplified", "traditional", "pinyin", "japanese_gloss",
                "excerpt", "aliases", "body_markdown", "scene")
JSON_TYPE = "application/json; charset=utf-8"
NOT_LEARNING = {"state": "", "interval": 0, "due": ""}
OK = {"ok": True}


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def bad(message):
    return ApiError(400, "invalid_input", message)


def not_found(message="見つかりません。"):
    return ApiError(404, "not_found", message)


def today():
    return datetime.date.today()


def now_iso():
    return datetime.datetime.now().astimezone().isoformat(timespec="seconds")


def to_int(value, message="数値が正しくありません。"):
    try:
        return int(value)
    except ValueError:
        raise bad(message)


class Store:
    """All state; requests run one at a time under `lock`."""

    def __init__(self, seed, options):
        self.lock = threading.Lock()
        self.options = options
        self.categories = {c["id"]: c for c in seed["categories"]}
        self.tags = {t["id"]: t for t in seed["tags"]}
        self.words = sorted(seed["words"], key=lambda w: w["id"])
        self.by_id = {w["id"]: w for w in self.words}
        self.by_magic = {w["magic_id"]: w for w in self.words}
        self.examples = seed["examples"]
        self.sources = seed["sources"]
        self.clips = {c["id"]: c for c in seed["clips"]}
        self.users = {u["id"]: dict(u, data=new_user_data()) for u in seed["users"]}
        self.tokens = {}  # token -> user id
        self.collections = {}  # id -> {id, owner, name, entries, created_at}
        self.next_collection_id = 1

    def entry(self, word):
        result = {key: word[key] for key in ENTRY_FIELDS}
        result["category"] = short_taxonomy(self.categories[word["category"]])
        result["tags"] = [short_taxonomy(self.tags[t]) for t in word["tags"]]
        return result

    def entries(self, ids):
        return [self.entry(self.by_id[i]) for i in ids]

    def word(self, word_id):
        word = self.by_id.get(to_int(word_id))
        if word is None:
            raise not_found("ことばが見つかりません。")
        return word

    def collection(self, user, collection_id):
        found = self.collections.get(to_int(collection_id))
        if found is None or found["owner"] != user["id"]:
            raise not_found("単語帳が見つかりません。")
        return found

    def user_collections(self, user):
        return [collection_summary(c) for c in self.collections.values()
                if c["owner"] == user["id"]]

    def plan(self, data):
        """Today's items: ones touched today keep kind and status, the rest is filled up
        to the daily limits."""
        day = today().isoformat()
        if data["plan_date"] != day:
            data["plan_date"], data["plan"] = day, {}
        kept = data["plan"]
        candidates = {
            "new": [w["id"] for w in self.words if w["id"] not in data["learn"]],
            "review": personal_ids(data, "due"),
            "weak": sorted(data["weak"]),
        }
        items, used = [], set(kept)
        for kind, reason in KINDS:
            chosen = [(i, v["status"]) for i, v in kept.items() if v["kind"] == kind]
            fresh = [i for i in candidates[kind] if i not in used]
            fresh = fresh[:max(0, data["settings"]["daily_%s_limit" % kind] - len(chosen))]
            used.update(fresh)
            chosen += [(i, "todo") for i in fresh]
            items += [{"kind": kind, "status": status, "reason": reason, "id": i}
                      for i, status in chosen]
        return items

    def mark_item(self, data, word_id, status, only_todo=False):
        """Sets a word's status in today's plan; False if it has no item there."""
        for item in self.plan(data):
            if item["id"] == word_id:
                if not only_todo or item["status"] == "todo":
                    data["plan"][word_id] = {"kind": item["kind"], "status": status}
                return True
        return False


def new_user_data():
    return {
        "favorites": set(), "notes": {}, "weak": set(),
        "learn": {},  # word id -> {state, interval, due}
        "history": {},  # word id -> {count, last}
        "correct": 0, "incorrect": 0,
        "reviews": {},  # ISO date -> reviews that day
        "settings": {"daily_new_limit": 3, "daily_review_limit": 10, "daily_weak_limit": 3},
        "plan_date": "", "plan": {},  # word id -> {kind, status}, for plan_date only
    }


def short_taxonomy(item):
    return {key: item[key] for key in ("id", "name", "slug")}


def user_json(user):
    return {key: user[key] for key in ("id", "username", "email", "is_admin")}


def collection_summary(collection):
    return {"id": collection["id"], "name": collection["name"],
            "entry_count": len(collection["entries"]), "created_at": collection["created_at"]}


def personal_ids(data, view):
    """Word ids in one of the user's lists (VIEWS)."""
    if view == "favorites":
        return sorted(data["favorites"])
    if view == "history":
        return list(reversed(data["history"]))
    if view == "notes":
        return sorted(data["notes"])
    learn, day = data["learn"], today().isoformat()
    if view == "due":
        return sorted(i for i, v in learn.items() if v["state"] == "learning" and v["due"] <= day)
    return sorted(i for i, v in learn.items() if v["state"] == view)


def paged(ids, page):
    start = (page - 1) * PAGE_SIZE
    return ids[start:start + PAGE_SIZE], start + PAGE_SIZE < len(ids)


def tone_wav(text):
    """A short mono 16-bit sine tone: 0.15 s per character, at most 3 s."""
    rate = 16000
    frames = int(rate * min(3.0, 0.15 * max(1, len(text))))
    samples = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 440 * n / rate)))
                       for n in range(frames))
    buffer = io.BytesIO()
    with wave.open(buffer, "wb") as out:
        out.setnchannels(1)
        out.setsampwidth(2)
        out.setframerate(rate)
        out.writeframes(samples)
    return buffer.getvalue()


def apk_path():
    return "/downloads/biyori-%s.apk" % store.options.latest_name


# ---- routes

store = None  # the Store, set in main()
ROUTES = []  # (method, compiled path, handler, needs a token)


def route(method, pattern, auth=True):
    def add(handler):
        ROUTES.append((method, re.compile(pattern), handler, auth))
        return handler
    return add


class Request:
    def __init__(self, user, token, args, query, form):
        self.user, self.token, self.args, self.query, self.form = user, token, args, query, form
        self.data = user and user["data"]

    def q(self, name):  # a query parameter
        return self.query.get(name, [""])[0]

    def f(self, name):  # a form field
        return self.form.get(name, [""])[0]

    def page(self):
        return max(1, to_int(self.q("page") or "1"))


def session(user):
    token = secrets.token_hex(24)
    store.tokens[token] = user["id"]
    return {"token": token, "user": user_json(user)}


@route("POST", r"/api/v1/auth/register", auth=False)
def register(r):
    username, email, password = r.f("username").strip(), r.f("email").strip(), r.f("password")
    if not username or not email or not password.strip():
        raise bad("すべての項目を入力してください。")
    for other in store.users.values():
        if other["username"].lower() == username.lower():
            raise ApiError(409, "username_taken", "このユーザー名は使われています。")
        if other["email"].lower() == email.lower():
            raise ApiError(409, "email_taken", "このメールアドレスは登録済みです。")
    user = {"id": max(store.users, default=0) + 1, "username": username, "email": email,
            "password": password, "is_admin": False, "data": new_user_data()}
    store.users[user["id"]] = user
    return session(user)


@route("POST", r"/api/v1/auth/login", auth=False)
def login(r):
    identifier, password = r.f("identifier").strip(), r.f("password")
    if not identifier or not password:
        raise bad("ユーザー名とパスワードを入力してください。")
    for user in store.users.values():
        if identifier == user["username"] or identifier.lower() == user["email"].lower():
            if secrets.compare_digest(user["password"].encode(), password.encode()):
                return session(user)
    raise ApiError(401, "invalid_credentials", "ユーザー名またはパスワードが違います。")


@route("POST", r"/api/v1/auth/logout")
def logout(r):
    store.tokens.pop(r.token, None)
    return OK


@route("GET", r"/api/v1/me")
def me(r):
    return {"user": user_json(r.user)}


@route("GET", r"/api/v1/daily")
def daily(r):
    return {"entry": store.entry(store.words[today().toordinal() % len(store.words)])}


@route("GET", r"/api/v1/entries")
def entries(r):
    q, category, tag, page = r.q("q").strip().lower(), r.q("category"), r.q("tag"), r.page()
    found = []
    for word in store.words:
        text = " ".join(word[k] for k in ("simplified", "traditional", "pinyin",
                                          "japanese_gloss", "aliases"))
        if category and store.categories[word["category"]]["slug"] != category:
            continue
        if tag and tag not in [store.tags[t]["slug"] for t in word["tags"]]:
            continue
        if q in text.lower():
            found.append(word["id"])
    shown, has_more = paged(found, page)
    return {"entries": store.entries(shown), "total": len(found), "page": page,
            "has_more": has_more}


@route("GET", r"/api/v1/taxonomy")
def taxonomy(r):
    def full(item, count):
        return dict(short_taxonomy(item), description=item.get("description", ""),
                    entry_count=count)
    return {
        "categories": [full(c, sum(w["category"] == c["id"] for w in store.words))
                       for c in store.categories.values()],
        "tags": [full(t, sum(t["id"] in w["tags"] for w in store.words))
                 for t in store.tags.values()],
    }


@route("GET", r"/api/v1/entries/([^/]+)")
def entry_detail(r):
    word = store.by_magic.get(r.args[0])
    if word is None:
        raise not_found("ことばが見つかりません。")
    wid, data = word["id"], r.data
    if r.q("history") == "1":
        # Moved to the end, so the dict holds the views in order.
        seen = data["history"][wid] = data["history"].pop(wid, {"count": 0, "last": ""})
        seen["count"] += 1
        seen["last"] = now_iso()

    def pick(rows, keys):
        return [{k: row[k] for k in keys} for row in rows if row["entry"] == wid]

    learn = data["learn"].get(wid, NOT_LEARNING)
    seen = data["history"].get(wid, {"count": 0, "last": ""})
    return {
        "entry": store.entry(word),
        "examples": pick(store.examples, ("id", "chinese", "japanese", "pinyin", "focus_text",
                                          "usage_note", "source_url")),
        "sources": pick(store.sources, ("id", "title", "url", "platform", "author", "notes")),
        "audio_clips": pick(store.clips.values(), ("id", "title", "url", "mime_type")),
        "related": store.entries(i for i in word["related"] if i in store.by_id),
        "personal": {
            "favorite": wid in data["favorites"],
            "note_markdown": data["notes"].get(wid, ""),
            "learning_state": learn["state"], "interval_days": learn["interval"],
            "due_date": learn["due"], "view_count": seen["count"], "last_read_at": seen["last"],
        },
        "collections": store.user_collections(r.user),
    }


@route("POST", r"/api/v1/learn/entries/(\d+)/favorite")
def favorite(r):
    wid, value = store.word(r.args[0])["id"], r.f("favorite")
    if value not in ("1", "0"):
        raise bad("お気に入りの値が正しくありません。")
    if value == "1":
        r.data["favorites"].add(wid)
    else:
        r.data["favorites"].discard(wid)
    return OK


@route("POST", r"/api/v1/learn/entries/(\d+)/note")
def note(r):
    wid, text = store.word(r.args[0])["id"], r.f("note")
    if text.strip():
        r.data["notes"][wid] = text
    else:
        r.data["notes"].pop(wid, None)
    return OK


@route("POST", r"/api/v1/learn/entries/(\d+)/state")
def learning_state(r):
    wid, state = store.word(r.args[0])["id"], r.f("state").strip()
    if state not in STATES:
        raise bad("学習状態が正しくありません。")
    if state == "":
        r.data["learn"].pop(wid, None)
        return OK
    if state == "learning":
        store.mark_item(r.data, wid, "started", only_todo=True)
    learn = r.data["learn"].setdefault(wid, dict(NOT_LEARNING))
    learn["state"] = state
    if state == "learning" and not learn["due"]:
        learn["due"] = today().isoformat()
    return OK


@route("GET", r"/api/v1/learn/entries")
def personal_list(r):
    view = r.q("view")
    if view not in VIEWS:
        raise bad("一覧の種類が正しくありません。")
    page = r.page()
    ids = personal_ids(r.data, view)
    shown, has_more = paged(ids, page)
    return {"view": view, "total": len(ids), "page": page, "has_more": has_more,
            "entries": store.entries(shown)}


@route("POST", r"/api/v1/learn/history/clear")
def history_clear(r):
    r.data["history"].clear()
    return OK


@route("POST", r"/api/v1/learn/history/(\d+)/delete")
def history_delete(r):
    r.data["history"].pop(store.word(r.args[0])["id"], None)
    return OK


@route("GET", r"/api/v1/learn/collections")
def collections(r):
    return {"collections": store.user_collections(r.user)}


@route("POST", r"/api/v1/learn/collections")
def collection_create(r):
    name = r.f("name").strip()
    if not name:
        raise bad("単語帳の名前を入力してください。")
    created = {"id": store.next_collection_id, "owner": r.user["id"], "name": name,
               "entries": [], "created_at": now_iso()}
    store.collections[created["id"]] = created
    store.next_collection_id += 1
    return OK


@route("GET", r"/api/v1/learn/collections/(\d+)")
def collection_detail(r):
    found = store.collection(r.user, r.args[0])
    return {"id": found["id"], "name": found["name"], "entries": store.entries(found["entries"])}


@route("POST", r"/api/v1/learn/collections/add")
def collection_add(r):
    found = store.collection(r.user, r.f("collection_id"))
    wid = store.word(r.f("entry_id"))["id"]
    if wid not in found["entries"]:
        found["entries"].append(wid)
    return OK


@route("POST", r"/api/v1/learn/collections/(\d+)/remove/(\d+)")
def collection_remove(r):
    found, wid = store.collection(r.user, r.args[0]), int(r.args[1])
    if wid in found["entries"]:
        found["entries"].remove(wid)
    return OK


@route("POST", r"/api/v1/learn/collections/(\d+)/delete")
def collection_delete(r):
    del store.collections[store.collection(r.user, r.args[0])["id"]]
    return OK


@route("GET", r"/api/v1/learn/quiz/(\d+)")
def quiz(r):
    word, mode = store.word(r.args[0]), r.q("mode")
    if mode not in QUIZ_MODES:
        raise bad("クイズの種類が正しくありません。")
    others = [w for w in store.words if w is not word]
    question = {"mode": mode, "entry": store.entry(word), "shown_entry_id": 0,
                "shown_meaning": "", "sentence": word["japanese_gloss"], "options": []}
    if mode == "truth":
        shown = word if random.random() < 0.5 else random.choice(others)
        question.update(shown_entry_id=shown["id"], shown_meaning=shown["japanese_gloss"],
                        sentence="")
        return question
    options = [word] + random.sample(others, min(3, len(others)))
    random.shuffle(options)
    question["options"] = [store.entry(w) for w in options]
    examples = [e for e in store.examples if e["entry"] == word["id"]]
    if mode == "sentence" and examples:
        chinese = random.choice(examples)["chinese"]
        question["sentence"] = chinese.replace(word["simplified"], "＿＿")
    return question


@route("POST", r"/api/v1/learn/quiz/(\d+)")
def quiz_answer(r):
    wid, mode = store.word(r.args[0])["id"], r.f("mode")
    if mode not in QUIZ_MODES:
        raise bad("クイズの種類が正しくありません。")
    if mode == "truth":
        shown = to_int(r.f("shown"))
        if r.f("answer") not in ("1", "0"):
            raise bad("答えが正しくありません。")
        correct = (r.f("answer") == "1") == (shown == wid)
    else:
        correct = to_int(r.f("selected")) == wid
    r.data["correct" if correct else "incorrect"] += 1
    if not correct:
        r.data["weak"].add(wid)
    return {"correct": correct}


@route("GET", r"/api/v1/learn/today")
def learning_today(r):
    data, day = r.data, today()
    items, reviews = store.plan(data), data["reviews"]

    def reviews_on(days_ago):
        return reviews.get((day - datetime.timedelta(days=days_ago)).isoformat(), 0)

    # Counts back from today, or from yesterday while today has no review yet.
    streak, start = 0, 0 if reviews_on(0) else 1
    while reviews_on(start + streak):
        streak += 1
    return {
        "stats": {
            "today_done": sum(i["status"] == "done" for i in items),
            "today_total": len(items),
            "today_reviews": reviews_on(0),
            "week_reviews": sum(reviews_on(n) for n in range(7)),
            "correct": data["correct"], "incorrect": data["incorrect"],
            "weak": len(data["weak"]), "streak_days": streak,
        },
        "counts": {view: len(personal_ids(data, view)) for view in VIEWS},
        "settings": dict(data["settings"]),
        "items": [{"kind": i["kind"], "status": i["status"], "reason": i["reason"],
                   "entry": store.entry(store.by_id[i["id"]])} for i in items],
    }


@route("POST", r"/api/v1/learn/review/(\d+)")
def review(r):
    wid, rating, data = store.word(r.args[0])["id"], r.f("rating"), r.data
    old = data["learn"].get(wid, NOT_LEARNING)["interval"]
    steps = {"again": 1, "hard": max(1, old), "good": max(1, old * 2), "easy": max(4, old * 3)}
    if rating not in steps:
        raise bad("評価が正しくありません。")
    store.mark_item(data, wid, "done")
    interval, day = steps[rating], today()
    data["learn"][wid] = {"state": "mastered" if interval >= 21 else "learning",
                          "interval": interval,
                          "due": (day + datetime.timedelta(days=interval)).isoformat()}
    if rating == "again":
        data["weak"].add(wid)
    elif rating in ("good", "easy"):
        data["weak"].discard(wid)
    day = day.isoformat()
    data["reviews"][day] = data["reviews"].get(day, 0) + 1
    return OK


@route("POST", r"/api/v1/learn/today/(\d+)/skip")
def skip(r):
    if not store.mark_item(r.data, store.word(r.args[0])["id"], "skipped"):
        raise not_found("今日の学習にありません。")
    return OK


@route("POST", r"/api/v1/learn/settings")
def learning_settings(r):
    values = {}
    for key in ("new", "review", "weak"):
        raw = r.f(key + "_limit").strip()
        if not (raw.isascii() and raw.isdigit()):
            raise bad("上限は0以上の整数にしてください。")
        values["daily_%s_limit" % key] = int(raw)
    r.data["settings"] = values
    return OK


@route("GET", r"/api/v1/app/android/latest", auth=False)
def latest_update(r):
    options = store.options
    return {"latest_version_code": options.latest_code,
            "latest_version_name": options.latest_name,
            "minimum_supported_version_code": options.min_code,
            "apk_url": apk_path(), "release_notes": options.notes}


# Handlers below answer (content type, bytes) instead of JSON.

@route("GET", r"/api/v1/speech", auth=False)
def speech(r):
    text = r.q("text").strip()
    if not text:
        raise bad("読み上げる文字を入力してください。")
    return "audio/wav", tone_wav(text)


@route("GET", r"/media/clips/(\d+)\.wav", auth=False)
def clip(r):
    found = store.clips.get(int(r.args[0]))
    if found is None:
        raise not_found("音声が見つかりません。")
    return "audio/wav", tone_wav(found["title"])


@route("GET", r"(/downloads/biyori-[^/]+\.apk)", auth=False)
def apk(r):
    if r.args[0] != apk_path():
        raise not_found()
    body = ("stand-in apk %s\n" % store.options.latest_name).encode()
    return "application/vnd.android.package-archive", body


# ---- HTTP

class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_GET(self):
        self.answer(*self.dispatch("GET"))

    def do_POST(self):
        self.answer(*self.dispatch("POST"))

    def do_HEAD(self):
        self.answer(*error_answer(not_found()), head=True)

    def dispatch(self, method):
        parts = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length > 0 else b""
        try:
            query = parse_qs(parts.query, keep_blank_values=True)
            form = parse_qs(body.decode("utf-8"), keep_blank_values=True)
            with store.lock:
                return self.run(method, parts.path, query, form)
        except UnicodeDecodeError:
            return error_answer(bad("文字コードが正しくありません。"))
        except ApiError as error:
            return error_answer(error)

    def run(self, method, path, query, form):
        for route_method, pattern, handler, needs_auth in ROUTES:
            match = pattern.fullmatch(path)
            if match is None or route_method != method:
                continue
            user, token = self.authenticate() if needs_auth else (None, None)
            result = handler(Request(user, token, match.groups(), query, form))
            if isinstance(result, tuple):
                return (200,) + result
            return 200, JSON_TYPE, json_bytes(result)
        raise not_found()

    def authenticate(self):
        header = self.headers.get("Authorization", "")
        token = header[7:].strip() if header.startswith("Bearer ") else ""
        user_id = store.tokens.get(token) if token else None
        if user_id is None:
            raise ApiError(401, "unauthorized", "ログインしてください。")
        return store.users[user_id], token

    def answer(self, status, content_type, body, head=False):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if not head:
            self.wfile.write(body)


def error_answer(error):
    body = {"error": {"code": error.code, "message": error.message}}
    return error.status, JSON_TYPE, json_bytes(body)


def json_bytes(value):
    return json.dumps(value, ensure_ascii=False).encode("utf-8")


def main():
    global store
    parser = argparse.ArgumentParser(description="Stand-in for the app's server.")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--latest-code", type=int, default=17)
    parser.add_argument("--latest-name", default="1.0.17")
    parser.add_argument("--min-code", type=int, default=0)
    parser.add_argument("--notes", default="")
    here = os.path.dirname(os.path.abspath(__file__))
    parser.add_argument("--seed", default=os.path.join(here, "seed.json"))
    options = parser.parse_args()
    with open(options.seed, encoding="utf-8") as seed_file:
        store = Store(json.load(seed_file), options)
    server = ThreadingHTTPServer(("127.0.0.1", options.port), Handler)
    print("PORT %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
