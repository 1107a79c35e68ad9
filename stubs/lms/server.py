#!/usr/bin/env python3
"""Stand-in for the university's learning server, used by stubs/start (Python 3, standard library only).

    python3 stubs/lms/server.py PORT [--env FILE] [--data FILE] [--token-ttl SECONDS] [--quiet]

Listens on 127.0.0.1:PORT (0 takes a free port). HTTPS with a certificate for 127.0.0.1/localhost
(subjectAltName IP:127.0.0.1, DNS:localhost) made at start with openssl, plus a PKCS12 trust store
for the app's JVM made with keytool; both live in a temporary folder removed at exit. The same port
also answers plain HTTP (MainMenuAdapter turns "https" icon addresses into "http"). Once listening
it prints, and writes to FILE when --env is given, shell lines:
    LMS_PORT=...  LMS_URL=https://127.0.0.1:PORT/  LMS_TRUSTSTORE=...  LMS_TRUSTSTORE_PASSWORD=...
    LMS_CERT=...  (the JVM takes -Djavax.net.ssl.trustStore=$LMS_TRUSTSTORE
    -Djavax.net.ssl.trustStorePassword=$LMS_TRUSTSTORE_PASSWORD -Djavax.net.ssl.trustStoreType=PKCS12)

Calls: GET api/getAppVersion.php, and local/mtimobile/server.php?wsfunction=local_mtimobile_<name>
(GET, or POST with a form or multipart body) answered by the ws_<name> methods below. State lives in
memory, seeded from data.json beside this file; a textbook is a folder books/<lbid>/ (index
content.json and <chapter id>.html, the layout LearnbookSectionedActivity and ReaderActivity read),
zipped on request with directory entries before their files and served with Range; attachments come
from files/; images are solid-colour PNGs made on request. Every address handed to the app points at
the Host the request came to.
"""

import argparse
import datetime
import email.parser
import email.policy
import hashlib
import html
import io
import json
import math
import os
import secrets
import shutil
import signal
import socket
import ssl
import struct
import subprocess
import sys
import tempfile
import threading
import time
import traceback
import urllib.parse
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
BOOKS = os.path.join(HERE, "books")
FILES = os.path.join(HERE, "files")
INDEX_FILE = "content.json"          # a textbook's index, at the top of its folder and its zip
MSK = datetime.timezone(datetime.timedelta(hours=3))
PREFIX = "local_mtimobile_"
# Calls the guest token (MtiVars.LMS_GUEST_TOKEN) may make; it gets user_id 0.
GUEST_CALLS = {"helpdesk_categories", "sync", "contacts", "news_list", "news_item"}
PALETTE = [(0x3f, 0x51, 0xb5), (0x00, 0x96, 0x88), (0xe9, 0x1e, 0x63), (0xff, 0x98, 0x00),
           (0x79, 0x55, 0x48), (0x60, 0x7d, 0x8b), (0x8b, 0xc3, 0x4a), (0x9c, 0x27, 0xb0)]


def now():
    return int(time.time())


def time_string(t):
    return datetime.datetime.fromtimestamp(t, MSK).strftime("%d.%m.%Y %H:%M")


def solid_png(name, size=64):
    """A size x size PNG of one colour picked from the name."""
    rgb = bytes(PALETTE[int(hashlib.md5(name.encode()).hexdigest(), 16) % len(PALETTE)])
    raw = b"".join(b"\x00" + rgb * size for _ in range(size))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def subst(value, base):
    """Replaces {{HOST}} in every string inside value."""
    if isinstance(value, str):
        return value.replace("{{HOST}}", base)
    if isinstance(value, list):
        return [subst(v, base) for v in value]
    if isinstance(value, dict):
        return {k: subst(v, base) for k, v in value.items()}
    return value


class ApiError(Exception):
    def __init__(self, code, message=""):
        super().__init__(code)
        self.code, self.message = code, message or code


class Ctx:
    """One call: the signed-in user (0 = guest), its token, the arguments, uploaded files, base URL."""

    def __init__(self, uid, token, args, files, base):
        self.uid, self.token, self.args, self.files, self.base = uid, token, args, files, base

    def int(self, name, default=None):
        value = self.args.get(name)
        if value is None or value == "":
            if default is None:
                raise ApiError("invalidparameter", "missing parameter " + name)
            return default
        try:
            return int(value)
        except ValueError:
            raise ApiError("invalidparameter", "bad parameter " + name)

    def json(self, name, error):
        try:
            value = json.loads(self.args[name])
        except (KeyError, ValueError):
            raise ApiError(error, "bad " + name)
        if not isinstance(value, dict):
            raise ApiError(error, "bad " + name)
        return value


class State:
    def __init__(self, data, token_ttl=None):
        self.lock = threading.RLock()
        self.data = data
        t0 = now()
        self.token_ttl = token_ttl if token_ttl is not None else data.get("token_ttl", 604800)
        self.guest_token = data.get("guest_token")
        self.page_sizes = data.get("page_sizes", {})
        self.titles = data.get("titles", {})
        self.tokens = {}                                   # token -> (user id, expiry)
        self.users = {u["id"]: dict(u) for u in data["users"]}
        self.avatars = {}                                  # path -> (content type, bytes)
        self.viewed_news = {u["id"]: set(u.get("viewed_news", [])) for u in data["users"]}
        self.favorites = {u["id"]: set(u.get("webinar_favorites", [])) for u in data["users"]}
        self.news = [dict(n, time=t0 - n.get("ago", 0)) for n in data["news"]]
        self.categories = [dict(c) for c in data["forum_categories"]]
        self.forums = {f["id"]: dict(f) for f in data["forums"]}
        self.discussions = {d["id"]: dict(d) for d in data["discussions"]}
        self.posts = {}
        for p in data["posts"]:
            created = t0 - p.get("ago", 0)
            self.posts[p["id"]] = {"id": p["id"], "discussionid": p["discussionid"], "parentid": p.get("parentid", 0),
                                   "userid": p["userid"], "subject": p.get("subject", ""), "message": p["message"],
                                   "created": created, "modified": created,
                                   "likes": {int(k): v for k, v in p.get("likes", {}).items()}}
        self.hd_categories = data["helpdesk_categories"]
        self.topics = {}
        self.hd_message_id = 0
        for t in data["helpdesk_topics"]:
            msgs = []
            for m in t["messages"]:
                self.hd_message_id += 1
                msgs.append({"id": self.hd_message_id, "author": m["author"], "text": m["text"],
                             "time": t0 - m.get("ago", 0)})
            self.topics[t["id"]] = {"id": t["id"], "owner": t["owner"], "category_id": t["category_id"],
                                    "name": t["name"], "status": t.get("status", 1),
                                    "curator": t.get("curator", data.get("default_curator", 0)),
                                    "seen": t0 - t.get("seen_ago", 0), "messages": msgs,
                                    "created": min(m["time"] for m in msgs) if msgs else t0,
                                    "edited": max(m["time"] for m in msgs) if msgs else t0,
                                    "client_keys": set(), "email": "", "ins": ""}
        self.topic_keys = {}                               # (owner, client key) -> topic id
        self.reading = {}                                  # (user id, chapter id) -> state
        self.learnbooks = {b["id"]: b for b in data["learnbooks"]}
        self.quizzes = {q["id"]: q for q in data["quizzes"]}
        self.attempts = {}                                 # attempt id -> attempt
        self.next_attempt = 1
        self.webinars = {w["id"]: dict(w, timeopen=t0 + w.get("start_in", 0)) for w in data["webinars"]}
        self.zip_cache = {}

    # ----- common -----

    def session(self, token):
        """The user id of a live token, 0 for the guest token, None otherwise."""
        if token and token == self.guest_token:
            return 0
        entry = self.tokens.get(token)
        if entry and entry[1] > now():
            return entry[0]
        return None

    def params(self, uid, token, title=""):
        live = uid is not None
        return {"request_token": token or "", "response_token": token if live and token else "",
                "request_token_active": 1 if live else 0, "user_id": uid or 0,
                "page_title": title, "back_button_title": "", "server_timestamp": now(),
                "user_info": {"unviewed_news": self.unviewed_news(uid) if uid else [],
                              "unread_helpdesk_subjects": self.unread_topics(uid) if uid else []}}

    def call(self, fn, token, args, files, base):
        name = fn[len(PREFIX):] if fn and fn.startswith(PREFIX) else None
        with self.lock:
            if name == "auth":
                return self.auth(args, base)
            uid = self.session(token)
            if uid is None or (uid == 0 and name not in GUEST_CALLS):
                return {"params": self.params(None, token),
                        "exception": {"errorcode": "invalidtoken", "message": "Invalid or expired token"}}
            handler = getattr(self, "ws_" + name, None) if name else None
            if handler is None:
                return {"params": self.params(uid, token),
                        "exception": {"errorcode": "invalidfunction", "message": "Unknown function " + str(fn)}}
            try:
                result, title = handler(Ctx(uid, token, args, files, base))
            except ApiError as e:
                return {"params": self.params(uid, token), "exception": {"errorcode": e.code, "message": e.message}}
            return {"params": self.params(uid, token, title), "result": result}

    def title(self, name):
        return self.titles.get(name, "")

    def size(self, kind):
        return max(1, int(self.page_sizes.get(kind, 10)))

    def user_image(self, uid, base):
        user = self.users.get(uid)
        if user and user.get("avatar"):
            return base + user["avatar"]
        return "%s/files/img/user-%d.png" % (base, uid)

    def person(self, uid, base):
        user = self.users.get(uid, {})
        return user.get("firstname", "Неизвестный"), user.get("lastname", "пользователь"), self.user_image(uid, base)

    def userinfo(self, uid, token, base):
        u = self.users[uid]
        return {"id": uid, "token": token, "username": u["username"], "firstname": u["firstname"],
                "lastname": u["lastname"], "image": self.user_image(uid, base),
                "info_fields": u.get("info_fields", []), "user_learnbooks": u.get("learnbooks", [])}

    # ----- account -----

    def auth(self, args, base):
        login, password = args.get("wsusername", ""), args.get("wspassword", "")
        for u in self.users.values():
            if u.get("password") is not None and u.get("username") == login and u["password"] == password:
                token = secrets.token_hex(16)
                self.tokens[token] = (u["id"], now() + self.token_ttl)
                return {"params": self.params(u["id"], token, self.title("auth")),
                        "result": self.userinfo(u["id"], token, base)}
        return {"params": self.params(None, ""),
                "exception": {"errorcode": "invalidlogin", "message": "Неверный логин или пароль"}}

    def ws_userinfo(self, c):
        return self.userinfo(c.uid, c.token, c.base), self.title("userinfo")

    def ws_set_user_avatar(self, c):
        upload = c.files.get("avatar")
        if not upload or not upload[2]:
            raise ApiError("invalidparameter", "no avatar part")
        filename, ctype, body = upload
        ext = os.path.splitext(filename)[1].lower().lstrip(".") or "jpg"
        if not ext.isalnum():
            ext = "jpg"
        path = "/files/avatar/%d-%s.%s" % (c.uid, secrets.token_hex(4), ext)
        if not ctype or "*" in ctype:
            ctype = "image/png" if ext == "png" else "image/jpeg"
        self.avatars[path] = (ctype, body)
        self.users[c.uid]["avatar"] = path
        return {"image": c.base + path}, self.title("userinfo")

    def ws_index(self, c):
        items = []
        for m in sorted(self.data["menu"], key=lambda m: m["weight"]):
            items.append({"id": str(m["id"]), "activity": m["activity"], "title": m["title"],
                          "image": "%s/files/img/menu-%d.png" % (c.base, m["id"]), "weight": m["weight"],
                          "activity_params": subst(m.get("activity_params", {}), c.base)})
        return items, self.title("index")

    def ws_contacts(self, c):
        return subst(self.data["contacts"], c.base), self.title("contacts")

    # ----- news -----

    def unviewed_news(self, uid):
        seen = self.viewed_news.get(uid, set())
        return [n["id"] for n in self.news if n["id"] not in seen]

    def news_item(self, n, uid, base):
        d = self.discussions.get(n["discussionid"], {})
        return {"id": n["id"], "name": n["name"], "image": ("%s/files/img/news-%d.png" % (base, n["id"])) if n.get("image") else "",
                "formated_time": time_string(n["time"]), "time": n["time"], "discussionid": n["discussionid"],
                "attachment_count": len(d.get("attachments", [])),
                "viewed": 1 if n["id"] in self.viewed_news.get(uid, set()) else 0}

    def mark_news_viewed(self, uid, news_id):
        if uid:
            self.viewed_news.setdefault(uid, set()).add(news_id)

    def ws_news_list(self, c):
        page, per = c.int("page", 0), self.size("news")
        items = sorted(self.news, key=lambda n: (n["time"], n["id"]), reverse=True)
        return {"current_page": page, "number_of_pages": max(1, math.ceil(len(items) / per)),
                "number_of_news": len(items), "news_perpage": per, "news_per_page": per,
                "viewed_news": sorted(self.viewed_news.get(c.uid, set())),
                "news_list": [self.news_item(n, c.uid, c.base) for n in items[page * per:(page + 1) * per]]
                }, self.title("news_list")

    def ws_news_item(self, c):
        nid = c.int("id")
        n = next((n for n in self.news if n["id"] == nid), None)
        if n is None:
            raise ApiError("invalidrecord", "no news %d" % nid)
        self.mark_news_viewed(c.uid, nid)
        return dict(self.news_item(n, c.uid, c.base), html=subst(n["html"], c.base)), n["name"]

    def ws_news_discussion(self, c):
        did = c.int("id")
        n = next((n for n in self.news if n["discussionid"] == did), None)
        if n is None or did not in self.discussions:
            raise ApiError("invaliddiscussionid", "no news discussion %d" % did)
        self.mark_news_viewed(c.uid, n["id"])
        return self.discussion_full(self.discussions[did], c), n["name"]

    # ----- forums -----

    def thread(self, did):
        """The posts of a discussion, oldest first; the first one opens it."""
        return sorted((p for p in self.posts.values() if p["discussionid"] == did), key=lambda p: (p["created"], p["id"]))

    def first_post(self, did):
        posts = self.thread(did)
        return next((p for p in posts if p["parentid"] == 0), posts[0] if posts else None)

    def replies(self, did):
        first = self.first_post(did)
        return [p for p in self.thread(did) if first is None or p["id"] != first["id"]]

    def last_post_time(self, did):
        return max((p["created"] for p in self.thread(did)), default=0)

    def scores(self, post, uid):
        values = list(post["likes"].values())
        return values.count(1), values.count(-1), post["likes"].get(uid, 0)

    def post_json(self, p, c):
        first, last, photo = self.person(p["userid"], c.base)
        likes, dislikes, mine = self.scores(p, c.uid)
        d = self.discussions.get(p["discussionid"], {})
        return {"id": p["id"], "discussionid": p["discussionid"], "parentid": p["parentid"],
                "subject": p["subject"] or ("" if p["parentid"] else d.get("name", "")),
                "message": subst(p["message"], c.base), "created": p["created"], "modified": p["modified"],
                "creator_id": p["userid"], "creator_firstname": first, "creator_lastname": last,
                "creator_photo": photo, "likes": likes, "dislikes": dislikes, "your_like": mine}

    def commentators(self, did, base):
        counts = {}
        for p in self.replies(did):
            counts[p["userid"]] = counts.get(p["userid"], 0) + 1
        ranked = sorted(counts.items(), key=lambda kv: (-kv[1], kv[0]))[:5]
        return [{"photo_url": self.user_image(uid, base), "weight": n} for uid, n in ranked]

    def creator(self, did, c):
        first = self.first_post(did)
        uid = first["userid"] if first else 0
        fn, ln, photo = self.person(uid, c.base)
        return {"creator_id": uid, "creator_firstname": fn, "creator_lastname": ln, "creator_photo": photo}

    def discussion_item(self, d, c):
        first = self.first_post(d["id"])
        likes, dislikes, _ = self.scores(first, c.uid) if first else (0, 0, 0)
        return dict({"id": d["id"], "forumid": d["forumid"], "name": d["name"],
                     "last_post_time": self.last_post_time(d["id"]), "answers_count": len(self.replies(d["id"])),
                     "likes": likes, "dislikes": dislikes, "commentators": self.commentators(d["id"], c.base)},
                    **self.creator(d["id"], c))

    def discussion_full(self, d, c):
        first = self.first_post(d["id"])
        replies = self.replies(d["id"])
        popular = sorted((p for p in replies if self.scores(p, 0)[0] > 0),
                         key=lambda p: (-self.scores(p, 0)[0], p["created"]))[:3]
        attachments = []
        for name in d.get("attachments", []):
            attachments.append({"name": name, "filesize": len(self.attachment_bytes(name)),
                                "link": "%s/files/attach/%d/%s" % (c.base, d["id"], urllib.parse.quote(name))})
        return dict({"id": d["id"], "forumid": d["forumid"], "name": d["name"],
                     "share_url": "%s/mod/forum/discuss.php?d=%d" % (c.base, d["id"]),
                     "answers_count": len(replies),
                     "first_post": self.post_json(first, c) if first else {},
                     "popular_list": [self.post_json(p, c) for p in popular], "attachments": attachments},
                    **self.creator(d["id"], c))

    def forum_json(self, f):
        ds = [d for d in self.discussions.values() if d["forumid"] == f["id"]]
        return {"id": f["id"], "categoryid": f["categoryid"], "name": f["name"], "intro": f.get("intro", ""),
                "discussion_count": len(ds),
                "last_discussion_time": max((self.last_post_time(d["id"]) for d in ds), default=0)}

    def ws_forum_category(self, c):
        return {"categories_list": [{"id": k["id"], "parentid": k["parentid"], "name": k["name"],
                                     "description": k.get("description", "")} for k in self.categories],
                "forums_list": [self.forum_json(f) for f in self.forums.values() if not f.get("news")]
                }, self.title("forum_category")

    def ws_forum_discussions(self, c):
        f = self.forums.get(c.int("forumid"))
        if f is None:
            raise ApiError("invalidforumid", "no such forum")
        anchor, later, per = c.int("discussionid", 0), c.int("later", 0), self.size("discussions")
        ds = sorted((d for d in self.discussions.values() if d["forumid"] == f["id"]),
                    key=lambda d: (self.last_post_time(d["id"]), d["id"]), reverse=True)
        total = len(ds)
        if anchor:
            ids = [d["id"] for d in ds]
            if anchor not in ids:
                raise ApiError("invaliddiscussionid", "no such discussion in the forum")
            i = ids.index(anchor)
            ds = ds[max(0, i - per):i] if later else ds[i + 1:i + 1 + per]
        else:
            ds = ds[:per]
        return dict(self.forum_json(f), subscribed=0, discussions_pages_count=max(1, math.ceil(total / per)),
                    discussions_list=[self.discussion_item(d, c) for d in ds]), f["name"]

    def ws_forum_discussion(self, c):
        d = self.discussions.get(c.int("id"))
        if d is None:
            raise ApiError("invaliddiscussionid", "no such discussion")
        return self.discussion_full(d, c), d["name"]

    def ws_forum_posts(self, c):
        d = self.discussions.get(c.int("discussionid"))
        if d is None:
            raise ApiError("invaliddiscussionid", "no such discussion")
        postid, direction, per = c.int("postid", 0), c.int("direction", 1), self.size("posts")
        first = self.first_post(d["id"])
        replies = self.replies(d["id"])
        ids, n = [p["id"] for p in replies], len(replies)
        if postid and postid not in ids and not (first and postid == first["id"]):
            raise ApiError("invalidpostid", "no such post in the discussion")
        if not postid or postid not in ids:
            lo, hi = (max(0, n - per), n) if direction < 0 else (0, min(n, per))
        else:
            i = ids.index(postid)
            if direction > 0:
                lo, hi = i + 1, min(n, i + 1 + per)
            elif direction < 0:
                lo, hi = max(0, i - per), i
            else:
                lo = max(0, i - per // 2)
                hi = min(n, lo + per)
                lo = max(0, hi - per)
        page = replies[lo:hi]
        parent_ids = sorted({p["parentid"] for p in page} - {0, first["id"] if first else 0})
        return dict({"id": d["id"], "forumid": d["forumid"], "name": d["name"], "answers_count": n,
                     "last_post_time": self.last_post_time(d["id"]), "posts_pages_count": max(1, math.ceil(n / per)),
                     "more_old": lo, "more_new": n - hi,
                     "first_post": self.post_json(first, c) if first else {},
                     "posts_list": [self.post_json(p, c) for p in page],
                     "parents_list": [self.post_json(self.posts[i], c) for i in parent_ids if i in self.posts]},
                    **self.creator(d["id"], c)), d["name"]

    def ws_forum_post(self, c):
        p = self.posts.get(c.int("id"))
        if p is None:
            raise ApiError("invalidpostid", "no such post")
        return self.post_json(p, c), ""

    def ws_forum_parentposts(self, c):
        p = self.posts.get(c.int("postid"))
        if p is None:
            raise ApiError("invalidpostid", "no such post")
        chain = [p]
        while chain[-1]["parentid"] and self.posts.get(chain[-1]["parentid"], {}).get("parentid"):
            chain.append(self.posts[chain[-1]["parentid"]])
        return [self.post_json(x, c) for x in reversed(chain)], self.title("forum_parentposts")

    def ws_forum_like2(self, c):
        p = self.posts.get(c.int("postid"))
        if p is None:
            raise ApiError("invalidpostid", "no such post")
        score = c.int("score")
        if score not in (1, -1, 0):
            raise ApiError("incorrectlike", "score must be 1, -1 or 0")
        if score:
            p["likes"][c.uid] = score
        else:
            p["likes"].pop(c.uid, None)
        likes, dislikes, mine = self.scores(p, c.uid)
        return {"likes": likes, "dislikes": dislikes, "your_like": mine}, ""

    def ws_forum_addpost(self, c):
        new = c.json("newpost", "couldnotadd")
        try:
            forumid, parentid = int(new.get("forumid") or 0), int(new.get("parentid") or 0)
        except (TypeError, ValueError):
            raise ApiError("couldnotadd", "bad ids")
        subject = str(new.get("subject") or "").strip()
        text = str(new.get("text") or new.get("message") or "").strip()
        t = now()
        if parentid == 0:
            f = self.forums.get(forumid)
            if f is None:
                raise ApiError("invalidforumid", "no such forum")
            if f.get("news") or not subject or not text:
                raise ApiError("cannotcreatediscussion", "a new topic needs a subject and a text")
            did = max(self.discussions) + 1
            self.discussions[did] = {"id": did, "forumid": forumid, "name": subject}
            parent = None
        else:
            parent = self.posts.get(parentid)
            if parent is None:
                raise ApiError("invalidparentpostid", "no such parent post")
            did = parent["discussionid"]
            if forumid and forumid != self.discussions[did]["forumid"]:
                raise ApiError("notpartofdiscussion", "the post is not in that forum")
            if not text:
                raise ApiError("couldnotadd", "empty text")
        pid = max(self.posts) + 1
        self.posts[pid] = {"id": pid, "discussionid": did, "parentid": parentid, "userid": c.uid,
                           "subject": subject if parent is None else "",
                           "message": html.escape(text).replace("\n", "<br>"),
                           "created": t, "modified": t, "likes": {}}
        d = self.discussions[did]
        posts = {"posts_list": [self.post_json(self.posts[pid], c)] if parent is not None else []}
        return {"discussion": self.discussion_full(d, c), "posts": posts}, d["name"]

    def ws_last_discussions(self, c):
        uid, page, per = c.int("userid"), c.int("page", 0), self.size("profile")
        if uid not in self.users:
            raise ApiError("no_user", "no such user")
        mine = [d for d in self.discussions.values()
                if not self.forums.get(d["forumid"], {}).get("news") and (self.first_post(d["id"]) or {}).get("userid") == uid]
        mine.sort(key=lambda d: (self.first_post(d["id"])["created"], d["id"]), reverse=True)
        items = []
        for d in mine[page * per:(page + 1) * per]:
            x = self.discussion_item(d, c)
            items.append({k: x[k] for k in ("id", "name", "likes", "dislikes", "answers_count", "last_post_time", "commentators")})
        fn, ln, photo = self.person(uid, c.base)
        return {"id": uid, "firstname": fn, "lastname": ln, "position": self.users[uid].get("position", ""),
                "image": photo, "discussions_count": len(mine), "last_discussions": items}, "%s %s" % (fn, ln)

    def ws_last_posts(self, c):
        uid, page, per = c.int("userid"), c.int("page", 0), self.size("profile")
        if uid not in self.users:
            raise ApiError("no_user", "no such user")
        mine = [p for p in self.posts.values() if p["userid"] == uid and p["parentid"]
                and not self.forums.get(self.discussions[p["discussionid"]]["forumid"], {}).get("news")]
        mine.sort(key=lambda p: (p["created"], p["id"]), reverse=True)
        items = []
        for p in mine[page * per:(page + 1) * per]:
            likes, dislikes, _ = self.scores(p, c.uid)
            first = self.first_post(p["discussionid"])
            items.append({"id": p["id"], "discussionid": p["discussionid"], "first_post": first["id"],
                          "subject": self.discussions[p["discussionid"]]["name"],
                          "message": subst(p["message"], c.base), "created": p["created"],
                          "likes": likes, "dislikes": dislikes})
        fn, ln, photo = self.person(uid, c.base)
        return {"id": uid, "firstname": fn, "lastname": ln, "position": self.users[uid].get("position", ""),
                "image": photo, "posts_count": len(mine), "last_posts": items}, "%s %s" % (fn, ln)

    # ----- help desk -----

    def unread(self, t):
        return [m for m in t["messages"] if m["author"] != t["owner"] and m["time"] > t["seen"]]

    def unread_topics(self, uid):
        return sorted(t["id"] for t in self.topics.values() if t["owner"] == uid and self.unread(t))

    def topic_json(self, t):
        fn, ln, _ = self.person(t["curator"], "")
        return {"id": t["id"], "name": t["name"], "category_id": t["category_id"], "status": t["status"],
                "create_time": t["created"], "edit_time": t["edited"], "time_string": time_string(t["edited"]),
                "unread_count": len(self.unread(t)), "messages_count": len(t["messages"]),
                "curator_firstname": fn, "curator_lastname": ln}

    def ws_helpdesk_categories(self, c):
        return {"categories": self.hd_categories}, self.title("helpdesk_categories")

    def ws_helpdesk_list(self, c):
        mine = sorted((t for t in self.topics.values() if t["owner"] == c.uid), key=lambda t: t["edited"], reverse=True)
        return {"subjects": [self.topic_json(t) for t in mine], "categories": self.hd_categories}, self.title("helpdesk_list")

    def ws_helpdesk_topic(self, c):
        t = self.topics.get(c.int("id"))
        if t is None or t["owner"] != c.uid:
            raise ApiError("invalidrecord", "no such topic")
        t["seen"] = max(now(), t["edited"])
        messages = []
        for m in t["messages"]:
            fn, ln, photo = self.person(m["author"], c.base)
            messages.append({"id": m["id"], "text": m["text"], "time": m["time"], "time_string": time_string(m["time"]),
                             "creator_firstname": fn, "creator_lastname": ln, "creator_photo": photo,
                             "is_mine": 1 if m["author"] == c.uid else 0})
        return {"subject": self.topic_json(t), "messages": messages}, t["name"]

    def ws_sync(self, c):
        status = c.json("status", "invalidparameter")
        if c.uid:
            for key, st in (status.get("book_chapters") or {}).items():
                try:
                    chapter = int(key)
                except ValueError:
                    continue
                old = self.reading.get((c.uid, chapter))
                if old is None or int(st.get("edit_time", 0)) >= old.get("edit_time", 0):
                    self.reading[(c.uid, chapter)] = dict(old or {}, **st)
        mapping = []
        for key, topic in (status.get("help_desks") or {}).items():
            if not isinstance(topic, dict):
                continue
            tid = self.topic_keys.get((c.uid, key))
            if tid is None and key.isdigit() and self.topics.get(int(key), {}).get("owner") == c.uid and c.uid:
                tid = int(key)
            if tid is None:
                if not topic.get("name") or "category_id" not in topic:
                    continue
                tid = max(self.topics, default=0) + 1
                self.topics[tid] = {"id": tid, "owner": c.uid, "category_id": int(topic["category_id"]),
                                    "name": topic["name"], "status": 1, "curator": self.data.get("default_curator", 0),
                                    "seen": now(), "messages": [], "created": now(), "edited": now(),
                                    "client_keys": set(), "email": topic.get("email", ""), "ins": topic.get("ins", "")}
                self.topic_keys[(c.uid, key)] = tid
                mapping.append({"client_id": key, "server_id": tid})
            t = self.topics[tid]
            for mkey, m in sorted((topic.get("messages") or {}).items(), key=lambda kv: kv[1].get("time", 0)):
                if mkey in t["client_keys"]:
                    continue
                t["client_keys"].add(mkey)
                self.hd_message_id += 1
                t["messages"].append({"id": self.hd_message_id, "author": c.uid, "text": m.get("text", ""),
                                      "time": int(m.get("time") or now())})
                if m.get("status") in (3, 4):
                    t["status"] = m["status"]
                t["edited"] = max(t["edited"], now())
        return {"status": True, "help_desk": mapping}, self.title("sync")

    # ----- textbooks -----

    def book_index(self, lbid):
        path = os.path.join(BOOKS, str(lbid), INDEX_FILE)
        if not os.path.isfile(path):
            return None
        with open(path, encoding="utf-8") as f:
            return json.load(f)

    def book_zip(self, lbid):
        """(zip bytes, unpacked size) of books/<lbid>/, directory entries before their files; None without a folder."""
        folder = os.path.join(BOOKS, str(lbid))
        if not os.path.isdir(folder):
            return None
        entries = []
        for dirpath, dirnames, filenames in os.walk(folder):
            dirnames.sort()
            rel = os.path.relpath(dirpath, folder).replace(os.sep, "/")
            if rel != ".":
                entries.append((rel + "/", None))
            for name in sorted(filenames):
                entries.append(((name if rel == "." else rel + "/" + name), os.path.join(dirpath, name)))
        key = tuple((n, p and os.stat(p).st_mtime_ns, p and os.path.getsize(p)) for n, p in entries)
        cached = self.zip_cache.get(lbid)
        if cached and cached[0] == key:
            return cached[1]
        index = self.book_index(lbid) or {}
        stamp = time.gmtime(max(int(index.get("modified", 0)), 315532800))[:6]
        buf, unpacked = io.BytesIO(), 0
        with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
            for name, path in entries:
                info = zipfile.ZipInfo(name, date_time=stamp)
                if path is None:
                    info.external_attr = (0o40755 << 16) | 0x10
                    z.writestr(info, b"")
                else:
                    with open(path, "rb") as f:
                        body = f.read()
                    unpacked += len(body)
                    info.compress_type = zipfile.ZIP_DEFLATED
                    info.external_attr = 0o644 << 16
                    z.writestr(info, body)
        value = (buf.getvalue(), unpacked)
        self.zip_cache[lbid] = (key, value)
        return value

    def can_read(self, uid, lbid):
        return lbid in self.users.get(uid, {}).get("learnbooks", [])

    def book_modified(self, lbid):
        index = self.book_index(lbid)
        return int(index["modified"]) if index else int(self.learnbooks[lbid].get("modified", 0))

    def quiz_best(self, uid, qid):
        done = [a for a in self.attempts.values() if a["user"] == uid and a["quiz"] == qid and a["finished"]]
        return max(done, key=lambda a: (a["sumgrade"] / max(1, a["maxgrade"]), a["num"]), default=None)

    def ws_lb_list(self, c):
        books = []
        for lb in sorted(self.learnbooks.values(), key=lambda b: (b.get("weight", 0), b["id"])):
            available = self.can_read(c.uid, lb["id"])
            packed = self.book_zip(lb["id"]) if available else None
            grade = ""
            control = [q for q in self.quizzes.values() if q["lbid"] == lb["id"] and q["step"] == "control"]
            best = [self.quiz_best(c.uid, q["id"]) for q in control]
            if control and all(best):
                grade = "%d%%" % round(100 * sum(a["sumgrade"] for a in best) / max(1, sum(a["maxgrade"] for a in best)))
            books.append({"id": lb["id"], "name": lb["name"], "available": 1 if available else 0,
                          "mobile_not_supported": 0, "disciplinecat_id": lb["disciplinecat_id"],
                          "control": lb.get("control", ""), "grade": grade, "date": lb.get("date", ""),
                          "image": "%s/files/img/learnbook-%d.png" % (c.base, lb["id"]), "weight": lb.get("weight", 0),
                          "modified": self.book_modified(lb["id"]),
                          "zip_size": len(packed[0]) if packed else 0, "client_size": packed[1] if packed else 0,
                          "download_url": "%s/files/learnbook/%d.zip" % (c.base, lb["id"]) if packed else ""})
        return {"learnbooks": books, "disciplinecats": self.data["disciplinecats"]}, self.title("lb_list")

    def ws_lb_userinfo(self, c):
        lbid = c.int("lbid")
        if lbid not in self.learnbooks:
            raise ApiError("invalidrecord", "no such learnbook")
        packed = self.book_zip(lbid)
        if not self.can_read(c.uid, lbid) or packed is None:
            return None, self.learnbooks[lbid]["name"]
        index = self.book_index(lbid) or {}
        chapters = [ch["id"] for b in index.get("books", []) for ch in b.get("chapters", [])]
        states = []
        for ch in chapters:
            st = self.reading.get((c.uid, ch))
            if st:
                try:
                    part = float(st.get("stop_reader_part") or 0)
                except ValueError:
                    part = 0.0
                states.append({"id": ch, "viewed_versions": [str(st.get("modified", ""))],
                               "readed_versions": [str(st.get("modified", ""))] if st.get("was_read") in ("1", "true", 1, True) else [],
                               "stop_reader_part": part, "stop_reader_index_path": st.get("stop_reader_index_path", ""),
                               "edit_time": int(st.get("edit_time", 0))})
        return {"id": lbid, "download_url": "%s/files/learnbook/%d.zip" % (c.base, lbid),
                "modified": self.book_modified(lbid), "zip_size": len(packed[0]), "client_size": packed[1],
                "chapters_userinfo": states, "user_marks": []}, self.learnbooks[lbid]["name"]

    def ws_lb_content(self, c):
        lbid = c.int("lbid")
        lb = self.learnbooks.get(lbid)
        if lb is None:
            raise ApiError("invalidrecord", "no such learnbook")
        if not self.can_read(c.uid, lbid):
            raise ApiError("nopermissions", "the learnbook is not yours")
        modules, total_weight, total_part = [], 0, 0
        for pos, m in enumerate(lb.get("modules", []), 1):
            quizes = []
            for qid in m.get("quizes", []):
                q = self.quizzes[qid]
                best = self.quiz_best(c.uid, qid)
                grade = round(100 * best["sumgrade"] / max(1, best["maxgrade"])) if best else 0
                part = round(q.get("weight", 0) * grade / 100)
                total_weight, total_part = total_weight + q.get("weight", 0), total_part + part
                quizes.append({"id": qid, "name": q["name"], "step": q["step"], "weightpart": part,
                               "weight": q.get("weight", 0), "access": True, "grade": grade})
            modules.append({"bookid": m.get("bookid", 0), "name": m["name"], "pos": pos, "quizes": quizes})
        return {"lbid": lbid, "timemodified": self.book_modified(lbid),
                "finalgrade": round(100 * total_part / total_weight) if total_weight else 0,
                "finalweightpart": total_part, "finalweight": total_weight, "modules": modules}, lb["name"]

    # ----- quizzes -----

    def ws_attempt_start(self, c):
        q = self.quizzes.get(c.int("quizid"))
        if q is None:
            raise ApiError("invalidquizid", "no such quiz")
        if not self.can_read(c.uid, q["lbid"]):
            raise ApiError("nopermissions", "the quiz is not yours")
        a = next((a for a in self.attempts.values() if a["user"] == c.uid and a["quiz"] == q["id"] and not a["finished"]), None)
        if a is None:
            num = 1 + sum(1 for a in self.attempts.values() if a["user"] == c.uid and a["quiz"] == q["id"])
            a = {"id": self.next_attempt, "user": c.uid, "quiz": q["id"], "num": num, "finished": False,
                 "start": now(), "sumgrade": 0, "maxgrade": len(q["questions"]), "timefinish": 0}
            self.attempts[a["id"]] = a
            self.next_attempt += 1
        questions, images = [], []
        for slot, question in enumerate(q["questions"], 1):
            text = question["text"]
            if question.get("image"):
                url = "%s/files/quiz/q%d-%s.png" % (c.base, q["id"], question["image"])
                images.append(url)
                text += '<p><img src="%s" width="160" height="160"></p>' % url
            questions.append({"text": text, "usageid": a["id"], "slotid": slot, "single": question.get("single", 1),
                              "steps": 0, "answers": [{"text": ans["text"], "ordernum": i, "selected": False}
                                                      for i, ans in enumerate(question["answers"])]})
        return {"quizid": q["id"], "attemptid": a["id"], "quizname": q["name"], "finished": False,
                "questions": questions, "images": images, "resources": q.get("resources", [])}, q["name"]

    def ws_attempt_process(self, c):
        sent = c.json("attempt_result", "errorprocessingresponses")
        try:
            a = self.attempts.get(int(sent.get("attemptid")))
        except (TypeError, ValueError):
            a = None
        if a is None:
            raise ApiError("invalidquizid", "no such attempt")
        if a["user"] != c.uid:
            raise ApiError("notyourattempt", "the attempt is not yours")
        if a["finished"]:
            raise ApiError("attemptalreadyclosed", "the attempt is already closed")
        q = self.quizzes[a["quiz"]]
        if sent.get("finished", True):
            sumgrade = 0
            for i, question in enumerate(sent.get("questions") or []):
                slot = question.get("slotid") or (i + 1)
                if not isinstance(slot, int) or not 1 <= slot <= len(q["questions"]):
                    raise ApiError("errorprocessingresponses", "unknown question")
                right = {k for k, ans in enumerate(q["questions"][slot - 1]["answers"]) if ans["correct"]}
                chosen = {ans.get("ordernum") for ans in question.get("answers") or [] if ans.get("selected")}
                sumgrade += 1 if chosen == right else 0
            a.update(finished=True, sumgrade=sumgrade, timefinish=now())
        done = sorted((x for x in self.attempts.values() if x["user"] == c.uid and x["quiz"] == q["id"] and x["finished"]),
                      key=lambda x: x["num"])
        return [{"attemptid": x["id"], "num": x["num"], "maxgrade": x["maxgrade"], "sumgrade": x["sumgrade"],
                 "timefinish": x["timefinish"], "mark": str(x["sumgrade"])} for x in done], q["name"]

    # ----- webinars -----

    def webinar_json(self, w, uid, base):
        ended = w["timeopen"] + 60 * w["timelimit"] < now()
        return {"id": w["id"], "name": w["name"], "type": w.get("type", ""), "timeopen": w["timeopen"],
                "timelimit": w["timelimit"], "live": 1 if w.get("live") and not ended else 0,
                "in_favorites": 1 if w["id"] in self.favorites.get(uid, set()) else 0,
                "url": subst(w.get("url", ""), base), "isarchive": 1 if self.archived(w) else 0,
                "description_urls": subst(w.get("records", []), base), "teacher": w.get("teacher", ""),
                "foto": "%s/files/img/%s.png" % (base, w["photo"]) if w.get("photo") else ""}

    def archived(self, w):
        return w["timeopen"] + 60 * w["timelimit"] < now()

    def webinar_page(self, items, page, per):
        """Pages count from 1 (ActivityWebinarsTabbed asks for 1, then current_page + 1); 0 reads as 1."""
        page = max(1, page)
        return {"current_page": page, "number_of_pages": max(1, math.ceil(len(items) / per)),
                "number_of_webinars": len(items), "webinar_list": items[(page - 1) * per:page * per]}

    def ws_webinar_list(self, c):
        archive, page, name = c.int("isarchive", 0), c.int("page", 1), c.args.get("name", "").strip().lower()
        items = [w for w in self.webinars.values() if self.archived(w) == bool(archive) and name in w["name"].lower()]
        items.sort(key=lambda w: (w["timeopen"], w["id"]), reverse=bool(archive))
        return self.webinar_page([self.webinar_json(w, c.uid, c.base) for w in items], page, self.size("webinars")), \
            self.title("webinar_list")

    def ws_webinar_favorite(self, c):
        items = sorted((w for w in self.webinars.values() if w["id"] in self.favorites.get(c.uid, set())),
                       key=lambda w: (w["timeopen"], w["id"]))
        return self.webinar_page([self.webinar_json(w, c.uid, c.base) for w in items], 1, max(1, len(items))), \
            self.title("webinar_favorite")

    def ws_webinar_modify(self, c):
        wid, action = c.int("id"), c.int("action")
        if wid not in self.webinars:
            raise ApiError("invalidrecord", "no such webinar")
        if action not in (1, 2):
            raise ApiError("invalidparameter", "action must be 1 or 2")
        favorites = self.favorites.setdefault(c.uid, set())
        favorites.add(wid) if action == 1 else favorites.discard(wid)
        return {"id": wid, "in_favorites": 1 if wid in favorites else 0}, ""

    # ----- files -----

    def attachment_bytes(self, name):
        path = os.path.join(FILES, os.path.basename(name))
        if os.path.isfile(path):
            with open(path, "rb") as f:
                return f.read()
        return solid_png(name) if name.endswith(".png") else ("Вложение " + name + "\n").encode("utf-8")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "lms-stub/1"

    def log_message(self, fmt, *args):
        if not self.server.quiet:
            sys.stderr.write("[lms] %s\n" % (fmt % args))

    def log_error(self, fmt, *args):
        if not fmt.startswith("Request timed out"):
            self.log_message(fmt, *args)

    def base(self):
        return "https://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1])

    def send(self, code, body, ctype, extra=(), head=False):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        if not head:
            self.wfile.write(body)

    def send_json(self, value, head=False):
        self.send(200, json.dumps(value, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8", head=head)

    def do_GET(self):
        self.route(head=False)

    def do_HEAD(self):
        self.route(head=True)

    def do_POST(self):
        self.route(head=False)

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        ctype = self.headers.get("Content-Type", "")
        fields, files = {}, {}
        if ctype.startswith("multipart/"):
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b"Content-Type: " + ctype.encode("latin-1") + b"\r\nMIME-Version: 1.0\r\n\r\n" + body)
            for part in msg.iter_parts():
                name = part.get_param("name", header="content-disposition")
                data = part.get_payload(decode=True) or b""
                if part.get_filename() is not None:
                    files[name] = (part.get_filename(), part.get("Content-Type", ""), data)
                else:
                    fields[name] = data.decode("utf-8", "replace")
        elif body:
            fields = {k: v[0] for k, v in urllib.parse.parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items()}
        return fields, files

    def route(self, head):
        try:
            self.answer(head)
        except Exception:
            traceback.print_exc()
            self.send(500, b"internal error\n", "text/plain; charset=utf-8", head=head)

    def answer(self, head):
        url = urllib.parse.urlsplit(self.path)
        path = urllib.parse.unquote(url.path)
        query = {k: v[0] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        state = self.server.state
        if path == "/local/mtimobile/server.php":
            fields, files = self.read_body() if self.command == "POST" else ({}, {})
            args = dict(query, **fields)
            reply = state.call(args.get("wsfunction"), args.get("wstoken"), args, files, self.base())
            return self.send_json(reply, head)
        if self.command == "POST":
            self.read_body()
        if path == "/api/getAppVersion.php":
            return self.send_json(state.data["app_version"], head)
        if path.startswith("/pages/") and os.path.basename(path) in state.data.get("pages", {}):
            page = subst(state.data["pages"][os.path.basename(path)], self.base())
            return self.send(200, page.encode("utf-8"), "text/html; charset=utf-8", head=head)
        if path.startswith("/files/learnbook/") and path.endswith(".zip"):
            return self.send_book(path, query, head)
        if path.startswith(("/files/img/", "/files/quiz/")) and path.endswith(".png"):
            return self.send(200, solid_png(os.path.basename(path)), "image/png",
                             [("Cache-Control", "max-age=86400")], head)
        if path.startswith("/files/avatar/"):
            with state.lock:
                found = state.avatars.get(path)
            if found:
                return self.send(200, found[1], found[0], head=head)
        if path.startswith("/files/attach/"):
            parts = path.split("/")
            if len(parts) == 5 and parts[3].isdigit():
                d = state.discussions.get(int(parts[3]))
                if d and parts[4] in d.get("attachments", []):
                    ctype = "image/png" if parts[4].endswith(".png") else "text/plain; charset=utf-8"
                    return self.send(200, state.attachment_bytes(parts[4]), ctype,
                                     [("Content-Disposition", "attachment; filename*=UTF-8''" + urllib.parse.quote(parts[4]))], head)
        if path == "/":
            return self.send(200, b"learning server stand-in\n", "text/plain; charset=utf-8", head=head)
        self.send(404, b"not found\n", "text/plain; charset=utf-8", head=head)

    def send_book(self, path, query, head):
        state = self.server.state
        name = os.path.basename(path)[:-4]
        cookie = {}
        for item in (self.headers.get("Cookie") or "").split(";"):
            if "=" in item:
                k, v = item.strip().split("=", 1)
                cookie[k] = v
        with state.lock:
            uid = state.session(cookie.get("wstoken") or query.get("wstoken"))
            lbid = int(name) if name.isdigit() else None
            if lbid not in state.learnbooks:
                return self.send(404, b"not found\n", "text/plain; charset=utf-8", head=head)
            if not uid or not state.can_read(uid, lbid):
                return self.send(403, b"forbidden\n", "text/plain; charset=utf-8", head=head)
            packed = state.book_zip(lbid)
        if packed is None:
            return self.send(404, b"not found\n", "text/plain; charset=utf-8", head=head)
        body, total = packed[0], len(packed[0])
        extra = [("Accept-Ranges", "bytes"), ("Content-Disposition", 'attachment; filename="book_%d.zip"' % lbid)]
        wanted = (self.headers.get("Range") or "").strip()
        if wanted.startswith("bytes=") and "," not in wanted:
            first, _, last = wanted[6:].partition("-")
            try:
                if first:
                    lo, hi = int(first), (int(last) if last else total - 1)
                else:
                    lo, hi = max(0, total - int(last)), total - 1
            except ValueError:
                lo, hi = 0, total - 1
            if lo >= total or lo > hi:
                return self.send(416, b"", "application/zip", [("Content-Range", "bytes */%d" % total)], head)
            hi = min(hi, total - 1)
            return self.send(206, body[lo:hi + 1], "application/zip",
                             extra + [("Content-Range", "bytes %d-%d/%d" % (lo, hi, total))], head)
        self.send(200, body, "application/zip", extra, head)


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def finish_request(self, request, client_address):
        """TLS when the first byte is a handshake record, plain HTTP otherwise."""
        request.settimeout(30)
        try:
            first = request.recv(1, socket.MSG_PEEK)
        except OSError:
            return
        conn = request
        if first == b"\x16":
            try:
                conn = self.tls.wrap_socket(request, server_side=True)
            except (ssl.SSLError, OSError) as e:
                if not self.quiet:
                    sys.stderr.write("[lms] TLS handshake failed: %s\n" % e)
                return
        try:
            self.RequestHandlerClass(conn, client_address, self)
        finally:
            if conn is not request:
                try:
                    conn.close()
                except OSError:
                    pass


def make_tls(folder):
    key, cert = os.path.join(folder, "key.pem"), os.path.join(folder, "cert.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
                    "-days", "30", "-subj", "/CN=127.0.0.1",
                    "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost"],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    password = secrets.token_hex(12)
    store = os.path.join(folder, "truststore.p12")
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "lms-stub", "-file", cert, "-keystore", store,
                    "-storetype", "PKCS12", "-storepass", password],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context, cert, store, password


def main():
    ap = argparse.ArgumentParser(description="Learning-server stand-in (HTTPS on 127.0.0.1).")
    ap.add_argument("port", type=int, help="port to listen on; 0 takes a free one")
    ap.add_argument("--env", help="also write the LMS_* lines to this file")
    ap.add_argument("--data", default=os.path.join(HERE, "data.json"), help="seed data (JSON)")
    ap.add_argument("--token-ttl", type=int, help="token lifetime in seconds (default: the data's token_ttl)")
    ap.add_argument("--quiet", action="store_true", help="no request log")
    opts = ap.parse_args()

    with open(opts.data, encoding="utf-8") as f:
        state = State(json.load(f), opts.token_ttl)
    folder = tempfile.mkdtemp(prefix="lms-stub-")
    try:
        tls, cert, store, password = make_tls(folder)
        server = Server(("127.0.0.1", opts.port), Handler)
        server.state, server.tls, server.quiet = state, tls, opts.quiet
        port = server.server_address[1]
        lines = ["LMS_PORT=%d" % port, "LMS_URL=https://127.0.0.1:%d/" % port, "LMS_TRUSTSTORE=%s" % store,
                 "LMS_TRUSTSTORE_PASSWORD=%s" % password, "LMS_CERT=%s" % cert]
        if opts.env:
            with open(opts.env + ".part", "w") as f:
                f.write("\n".join(lines) + "\n")
            os.replace(opts.env + ".part", opts.env)
        print("\n".join(lines), flush=True)
        signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
        try:
            server.serve_forever()
        except KeyboardInterrupt:
            pass
        finally:
            server.server_close()
    finally:
        shutil.rmtree(folder, ignore_errors=True)


if __name__ == "__main__":
    main()
