#!/usr/bin/env python3
"""Stand-in for the university's learning server, used by stubs/start (Python 3, standard library only).

    python3 stubs/lms/server.py PORT [--env FILE]

Listens on 127.0.0.1:PORT (0 takes a free port). HTTPS with a certificate for 127.0.0.1/localhost
(subjectAltName IP:127.0.0.1, DNS:localhost) made at start with openssl, plus a PKCS12 trust store
for the app's JVM made with keytool; both live in a temporary folder removed at exit. The same port
also answers plain HTTP (MainMenuAdapter turns "https" icon addresses into "http"). Once listening
it prints, and writes to FILE when --env is given, shell lines:
    LMS_PORT=...  LMS_URL=https://127.0.0.1:PORT/  LMS_TRUSTSTORE=...  LMS_TRUSTSTORE_PASSWORD=...
    LMS_CERT=...  (the JVM takes -Djavax.net.ssl.trustStore=$LMS_TRUSTSTORE
    -Djavax.net.ssl.trustStorePassword=$LMS_TRUSTSTORE_PASSWORD -Djavax.net.ssl.trustStoreType=PKCS12)

Calls: GET api/getAppVersion.php, and local/mtimobile/server.php?wsfunction=local_mtimobile_<name>
(GET, or POST with a form or multipart body) answered by the ws_<name> methods below with the keys
the app reads. Sign-in (auth, form wsusername and wspassword) checks the password and issues a token
that lives token_ttl seconds; every other call needs a live token. State lives in memory, seeded
from data.json beside this file; a textbook is a folder books/<lbid>/ (index content.json and
<chapter id>.html, the layout LearnbookSectionedActivity and ReaderActivity read), zipped on request
with directory entries before their files and served with Range to the token in the Cookie;
attachments come from files/; images (a .png attachment too) are solid-colour PNGs made on request.
Every address handed to the app points at the Host the request came to.
"""

import argparse
import datetime
import email.parser
import email.policy
import hashlib
import html
import http.cookies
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


def attachment_bytes(name):
    """A .png attachment is a solid-colour image; any other comes from files/."""
    if name.endswith(".png"):
        return solid_png(name)
    with open(os.path.join(FILES, name), "rb") as f:
        return f.read()


def subst(value, base):
    """Replaces {{HOST}} in every string inside value."""
    if isinstance(value, str):
        return value.replace("{{HOST}}", base)
    if isinstance(value, list):
        return [subst(v, base) for v in value]
    if isinstance(value, dict):
        return {k: subst(v, base) for k, v in value.items()}
    return value


class Refused(Exception):
    """A call the server turns down: answered in the envelope as "exception" {errorcode, message}."""

    def __init__(self, errorcode, message):
        super().__init__(message)
        self.errorcode, self.message = errorcode, message


def find(table, key, errorcode, message):
    """table[key], or Refused(errorcode, message) for an unknown key."""
    if key not in table:
        raise Refused(errorcode, message)
    return table[key]


class Ctx:
    """One call: the signed-in user, its token, the arguments, uploaded files, base URL, and the
    page title (the data's title of the call; a handler may set its own)."""

    def __init__(self, uid, token, args, files, base, title):
        self.uid, self.token, self.args, self.files, self.base, self.title = uid, token, args, files, base, title

    def int(self, name):
        return int(self.args[name])

    def json(self, name):
        return json.loads(self.args[name])


class State:
    def __init__(self, data):
        self.lock = threading.RLock()
        self.data = data
        t0 = now()
        self.tokens = {}                                   # token -> (user id, expiry)
        self.users = {u["id"]: dict(u) for u in data["users"]}
        self.avatars = {}                                  # path -> JPEG bytes
        self.viewed_news = {u["id"]: set(u.get("viewed_news", [])) for u in data["users"]}
        self.favorites = {u["id"]: set(u.get("webinar_favorites", [])) for u in data["users"]}
        self.news = [dict(n, time=t0 - n["ago"]) for n in data["news"]]
        self.forums = {f["id"]: f for f in data["forums"]}
        self.discussions = {d["id"]: d for d in data["discussions"]}
        self.posts = {}
        for p in data["posts"]:
            created = t0 - p["ago"]
            self.posts[p["id"]] = {"id": p["id"], "discussionid": p["discussionid"], "parentid": p["parentid"],
                                   "userid": p["userid"], "message": p["message"], "created": created,
                                   "modified": created, "likes": {int(k): v for k, v in p.get("likes", {}).items()}}
        self.topics = {}
        self.hd_message_id = 0
        for t in data["helpdesk_topics"]:
            msgs = []
            for m in t["messages"]:
                self.hd_message_id += 1
                msgs.append({"id": self.hd_message_id, "author": m["author"], "text": m["text"], "time": t0 - m["ago"]})
            self.topics[t["id"]] = {"id": t["id"], "owner": t["owner"], "category_id": t["category_id"],
                                    "name": t["name"], "status": t["status"], "curator": t["curator"],
                                    "seen": t0 - t["seen_ago"], "messages": msgs,
                                    "created": min(m["time"] for m in msgs), "edited": max(m["time"] for m in msgs),
                                    "client_keys": set()}
        self.topic_keys = {}                               # (owner, client key) -> topic id
        self.reading = {}                                  # (user id, chapter id) -> state
        self.learnbooks = {b["id"]: b for b in data["learnbooks"]}
        self.quizzes = {q["id"]: q for q in data["quizzes"]}
        self.attempts = {}                                 # attempt id -> attempt
        self.next_attempt = 1
        self.webinars = {w["id"]: dict(w, timeopen=t0 + w["start_in"]) for w in data["webinars"]}

    # ----- common -----

    def session(self, token):
        """The user id of a live token, None otherwise."""
        entry = self.tokens.get(token)
        if entry and entry[1] > now():
            return entry[0]
        return None

    def params(self, uid, token, title=""):
        live = uid is not None
        return {"request_token": token or "", "response_token": token if live else "",
                "request_token_active": 1 if live else 0, "user_id": uid if live else 0,
                "page_title": title, "back_button_title": "", "server_timestamp": now(),
                "user_info": {"unviewed_news": self.unviewed_news(uid) if live else [],
                              "unread_helpdesk_subjects": self.unread_topics(uid) if live else []}}

    def call(self, fn, token, args, files, base):
        name = fn[len(PREFIX):]
        with self.lock:
            if name == "auth":
                return self.auth(args, base)
            uid = self.session(token)
            if uid is None:
                return {"params": self.params(None, token),
                        "exception": {"errorcode": "invalidtoken", "message": "Invalid or expired token"}}
            c = Ctx(uid, token, args, files, base, self.data["titles"].get(name, ""))
            try:
                result = getattr(self, "ws_" + name)(c)
            except Refused as e:
                return {"params": self.params(uid, token, c.title),
                        "exception": {"errorcode": e.errorcode, "message": e.message}}
            return {"params": self.params(uid, token, c.title), "result": result}

    def user_image(self, uid, base):
        avatar = self.users[uid].get("avatar")
        return base + avatar if avatar else "%s/files/img/user-%d.png" % (base, uid)

    def person(self, uid, base):
        user = self.users[uid]
        return user["firstname"], user["lastname"], self.user_image(uid, base)

    def userinfo(self, uid, token, base):
        u = self.users[uid]
        return {"id": uid, "token": token, "username": u["username"], "firstname": u["firstname"],
                "lastname": u["lastname"], "image": self.user_image(uid, base),
                "info_fields": u["info_fields"], "user_learnbooks": u["learnbooks"]}

    # ----- account -----

    def auth(self, args, base):
        login, password = args.get("wsusername", ""), args.get("wspassword", "")
        for u in self.users.values():
            if u.get("username") == login and u.get("password") == password:
                token = secrets.token_hex(16)
                self.tokens[token] = (u["id"], now() + self.data["token_ttl"])
                return {"params": self.params(u["id"], token), "result": self.userinfo(u["id"], token, base)}
        return {"params": self.params(None, ""),
                "exception": {"errorcode": "invalidlogin", "message": "Неверный логин или пароль"}}

    def ws_userinfo(self, c):
        return self.userinfo(c.uid, c.token, c.base)

    def ws_set_user_avatar(self, c):
        """Keeps the JPEG the app sends (avatar.jpg) under a new address."""
        path = "/files/avatar/%d-%s" % (c.uid, secrets.token_hex(4))
        self.avatars[path] = c.files["avatar"]
        self.users[c.uid]["avatar"] = path
        return {"image": c.base + path}

    def ws_index(self, c):
        return [{"id": str(m["id"]), "activity": m["activity"], "title": m["title"],
                 "image": "%s/files/img/menu-%d.png" % (c.base, m["id"]), "weight": m["weight"],
                 "activity_params": subst(m["activity_params"], c.base)} for m in self.data["menu"]]

    def ws_contacts(self, c):
        return self.data["contacts"]

    # ----- news -----

    def unviewed_news(self, uid):
        return [n["id"] for n in self.news if n["id"] not in self.viewed_news[uid]]

    def news_item(self, n, uid, base):
        d = self.discussions[n["discussionid"]]
        return {"id": n["id"], "name": n["name"], "image": ("%s/files/img/news-%d.png" % (base, n["id"])) if n["image"] else "",
                "formated_time": time_string(n["time"]), "time": n["time"], "discussionid": n["discussionid"],
                "attachment_count": len(d.get("attachments", [])),
                "viewed": 1 if n["id"] in self.viewed_news[uid] else 0}

    def ws_news_list(self, c):
        page, per = c.int("page"), self.data["page_sizes"]["news"]
        items = sorted(self.news, key=lambda n: (n["time"], n["id"]), reverse=True)
        return {"current_page": page, "number_of_pages": max(1, math.ceil(len(items) / per)),
                "number_of_news": len(items), "news_perpage": per,
                "viewed_news": sorted(self.viewed_news[c.uid]),
                "news_list": [self.news_item(n, c.uid, c.base) for n in items[page * per:(page + 1) * per]]}

    def ws_news_item(self, c):
        nid = c.int("id")
        n = next(n for n in self.news if n["id"] == nid)
        self.viewed_news[c.uid].add(nid)
        c.title = n["name"]
        return {"name": n["name"], "html": subst(n["html"], c.base)}

    def ws_news_discussion(self, c):
        did = c.int("id")
        n = next(n for n in self.news if n["discussionid"] == did)
        self.viewed_news[c.uid].add(n["id"])
        return self.discussion_full(self.discussions[did], c)

    # ----- forums -----

    def forum(self, fid):
        return find(self.forums, fid, "invalidforumid", "Forum ID was incorrect or didn't exist")

    def discussion(self, did):
        return find(self.discussions, did, "invaliddiscussionid", "Discussion ID was incorrect or didn't exist")

    def post(self, pid):
        return find(self.posts, pid, "invalidpostid", "Post ID was incorrect")

    def thread(self, did):
        """The posts of a discussion, oldest first."""
        return sorted((p for p in self.posts.values() if p["discussionid"] == did), key=lambda p: (p["created"], p["id"]))

    def first_post(self, did):
        """The post that opens the discussion (parentid 0)."""
        return next(p for p in self.posts.values() if p["discussionid"] == did and not p["parentid"])

    def replies(self, did):
        return [p for p in self.thread(did) if p["parentid"]]

    def last_post_time(self, did):
        return max(p["created"] for p in self.thread(did))

    def scores(self, post, uid):
        values = list(post["likes"].values())
        return values.count(1), values.count(-1), post["likes"].get(uid, 0)

    def post_json(self, p, c):
        first, last, photo = self.person(p["userid"], c.base)
        likes, dislikes, mine = self.scores(p, c.uid)
        return {"id": p["id"], "parentid": p["parentid"],
                "subject": "" if p["parentid"] else self.discussions[p["discussionid"]]["name"],
                "message": p["message"], "created": p["created"], "modified": p["modified"],
                "creator_id": p["userid"], "creator_firstname": first, "creator_lastname": last,
                "creator_photo": photo, "likes": likes, "dislikes": dislikes, "your_like": mine}

    def commentators(self, did, base):
        counts = {}
        for p in self.replies(did):
            counts[p["userid"]] = counts.get(p["userid"], 0) + 1
        ranked = sorted(counts.items(), key=lambda kv: (-kv[1], kv[0]))[:5]
        return [{"photo_url": self.user_image(uid, base), "weight": n} for uid, n in ranked]

    def creator(self, did, c):
        uid = self.first_post(did)["userid"]
        fn, ln, photo = self.person(uid, c.base)
        return {"creator_id": uid, "creator_firstname": fn, "creator_lastname": ln, "creator_photo": photo}

    def discussion_item(self, d, c):
        likes, dislikes, _ = self.scores(self.first_post(d["id"]), c.uid)
        return {"id": d["id"], "name": d["name"], "last_post_time": self.last_post_time(d["id"]),
                "answers_count": len(self.replies(d["id"])), "likes": likes, "dislikes": dislikes,
                "creator_photo": self.creator(d["id"], c)["creator_photo"],
                "commentators": self.commentators(d["id"], c.base)}

    def discussion_full(self, d, c):
        replies = self.replies(d["id"])
        popular = sorted((p for p in replies if self.scores(p, 0)[0] > 0),
                         key=lambda p: (-self.scores(p, 0)[0], p["created"]))[:3]
        attachments = [{"name": name, "filesize": len(attachment_bytes(name)),
                        "link": "%s/files/attach/%s" % (c.base, urllib.parse.quote(name))}
                       for name in d.get("attachments", [])]
        return dict({"id": d["id"], "forumid": d["forumid"], "name": d["name"],
                     "share_url": "%s/mod/forum/discuss.php?d=%d" % (c.base, d["id"]),
                     "answers_count": len(replies), "first_post": self.post_json(self.first_post(d["id"]), c),
                     "popular_list": [self.post_json(p, c) for p in popular], "attachments": attachments},
                    **self.creator(d["id"], c))

    def forum_json(self, f):
        ds = [d for d in self.discussions.values() if d["forumid"] == f["id"]]
        return {"id": f["id"], "categoryid": f["categoryid"], "name": f["name"], "intro": f["intro"],
                "discussion_count": len(ds),
                "last_discussion_time": max((self.last_post_time(d["id"]) for d in ds), default=0)}

    def ws_forum_category(self, c):
        return {"categories_list": self.data["forum_categories"],
                "forums_list": [self.forum_json(f) for f in self.forums.values() if not f.get("news")]}

    def ws_forum_discussions(self, c):
        f = self.forum(c.int("forumid"))
        anchor, later, per = c.int("discussionid"), c.int("later"), self.data["page_sizes"]["discussions"]
        ds = sorted((d for d in self.discussions.values() if d["forumid"] == f["id"]),
                    key=lambda d: (self.last_post_time(d["id"]), d["id"]), reverse=True)
        total = len(ds)
        if anchor:
            i = [d["id"] for d in ds].index(anchor)
            ds = ds[max(0, i - per):i] if later else ds[i + 1:i + 1 + per]
        else:
            ds = ds[:per]
        return dict(self.forum_json(f), subscribed=0, discussions_pages_count=max(1, math.ceil(total / per)),
                    discussions_list=[self.discussion_item(d, c) for d in ds])

    def ws_forum_discussion(self, c):
        return self.discussion_full(self.discussion(c.int("id")), c)

    def ws_forum_posts(self, c):
        d = self.discussion(c.int("discussionid"))
        postid, direction, per = c.int("postid"), c.int("direction"), self.data["page_sizes"]["posts"]
        first = self.first_post(d["id"])
        replies = self.replies(d["id"])
        ids, n = [p["id"] for p in replies], len(replies)
        if postid not in ids:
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
        parent_ids = sorted({p["parentid"] for p in page} - {first["id"]})
        return dict({"id": d["id"], "forumid": d["forumid"], "name": d["name"], "answers_count": n,
                     "last_post_time": self.last_post_time(d["id"]), "posts_pages_count": max(1, math.ceil(n / per)),
                     "more_old": lo, "more_new": n - hi, "first_post": self.post_json(first, c),
                     "posts_list": [self.post_json(p, c) for p in page],
                     "parents_list": [self.post_json(self.posts[i], c) for i in parent_ids]},
                    **self.creator(d["id"], c))

    def ws_forum_parentposts(self, c):
        chain = [self.post(c.int("postid"))]
        while chain[-1]["parentid"] and self.posts[chain[-1]["parentid"]]["parentid"]:
            chain.append(self.posts[chain[-1]["parentid"]])
        return [self.post_json(x, c) for x in reversed(chain)]

    def ws_forum_like2(self, c):
        p = self.post(c.int("postid"))
        score = c.int("score")
        if score:
            p["likes"][c.uid] = score
        else:
            p["likes"].pop(c.uid, None)
        likes, dislikes, mine = self.scores(p, c.uid)
        return {"likes": likes, "dislikes": dislikes, "your_like": mine}

    def ws_forum_addpost(self, c):
        new = c.json("newpost")
        parentid, t = new["parentid"], now()
        if parentid == 0:
            self.forum(new["forumid"])
            did = max(self.discussions) + 1
            self.discussions[did] = {"id": did, "forumid": new["forumid"], "name": new["subject"].strip()}
        else:
            did = self.post(parentid)["discussionid"]
        pid = max(self.posts) + 1
        self.posts[pid] = {"id": pid, "discussionid": did, "parentid": parentid, "userid": c.uid,
                           "message": html.escape(new["text"].strip()).replace("\n", "<br>"),
                           "created": t, "modified": t, "likes": {}}
        posts = {"posts_list": [self.post_json(self.posts[pid], c)] if parentid else []}
        return {"discussion": self.discussion_full(self.discussions[did], c), "posts": posts}

    def ws_last_discussions(self, c):
        uid, page, per = c.int("userid"), c.int("page"), self.data["page_sizes"]["profile"]
        mine = [d for d in self.discussions.values()
                if not self.forums[d["forumid"]].get("news") and self.first_post(d["id"])["userid"] == uid]
        mine.sort(key=lambda d: (self.first_post(d["id"])["created"], d["id"]), reverse=True)
        items = []
        for d in mine[page * per:(page + 1) * per]:
            x = self.discussion_item(d, c)
            items.append({k: x[k] for k in ("id", "name", "likes", "dislikes", "answers_count", "last_post_time", "commentators")})
        fn, ln, photo = self.person(uid, c.base)
        return {"id": uid, "firstname": fn, "lastname": ln, "position": self.users[uid]["position"],
                "image": photo, "discussions_count": len(mine), "last_discussions": items}

    def ws_last_posts(self, c):
        uid, page, per = c.int("userid"), c.int("page"), self.data["page_sizes"]["profile"]
        mine = [p for p in self.posts.values() if p["userid"] == uid and p["parentid"]
                and not self.forums[self.discussions[p["discussionid"]]["forumid"]].get("news")]
        mine.sort(key=lambda p: (p["created"], p["id"]), reverse=True)
        items = []
        for p in mine[page * per:(page + 1) * per]:
            likes, dislikes, _ = self.scores(p, c.uid)
            items.append({"id": p["id"], "discussionid": p["discussionid"], "first_post": self.first_post(p["discussionid"])["id"],
                          "subject": self.discussions[p["discussionid"]]["name"], "message": p["message"],
                          "created": p["created"], "likes": likes, "dislikes": dislikes})
        fn, ln, photo = self.person(uid, c.base)
        return {"firstname": fn, "lastname": ln, "image": photo, "posts_count": len(mine), "last_posts": items}

    # ----- help desk -----

    def unread(self, t):
        return [m for m in t["messages"] if m["author"] != t["owner"] and m["time"] > t["seen"]]

    def unread_topics(self, uid):
        return sorted(t["id"] for t in self.topics.values() if t["owner"] == uid and self.unread(t))

    def topic_json(self, t):
        curator = self.users[t["curator"]]
        return {"id": t["id"], "name": t["name"], "category_id": t["category_id"], "status": t["status"],
                "create_time": t["created"], "edit_time": t["edited"], "time_string": time_string(t["edited"]),
                "unread_count": len(self.unread(t)), "messages_count": len(t["messages"]),
                "curator_firstname": curator["firstname"], "curator_lastname": curator["lastname"]}

    def ws_helpdesk_categories(self, c):
        return {"categories": self.data["helpdesk_categories"]}

    def ws_helpdesk_list(self, c):
        mine = sorted((t for t in self.topics.values() if t["owner"] == c.uid), key=lambda t: t["edited"], reverse=True)
        return {"subjects": [self.topic_json(t) for t in mine], "categories": self.data["helpdesk_categories"]}

    def ws_helpdesk_topic(self, c):
        t = self.topics[c.int("id")]
        t["seen"] = max(now(), t["edited"])
        messages = []
        for m in t["messages"]:
            fn, ln, photo = self.person(m["author"], c.base)
            messages.append({"id": m["id"], "text": m["text"], "time": m["time"], "time_string": time_string(m["time"]),
                             "creator_firstname": fn, "creator_lastname": ln, "creator_photo": photo,
                             "is_mine": 1 if m["author"] == c.uid else 0})
        c.title = t["name"]
        return {"subject": {"status": t["status"]}, "messages": messages}

    def ws_sync(self, c):
        """Stores reading states (the latest edit_time wins) and help-desk topics and messages; a
        new topic comes under a client key, and a key or message sent again is not added twice."""
        status = c.json("status")
        for key, st in status.get("book_chapters", {}).items():
            old = self.reading.get((c.uid, int(key)))
            if old is None or st["edit_time"] >= old["edit_time"]:
                self.reading[(c.uid, int(key))] = dict(old or {}, **st)
        for key, topic in status.get("help_desks", {}).items():
            tid = self.topic_keys.get((c.uid, key))
            if tid is None and key.isdigit() and int(key) in self.topics:
                tid = int(key)
            if tid is None:
                tid = max(self.topics) + 1
                self.topics[tid] = {"id": tid, "owner": c.uid, "category_id": topic["category_id"],
                                    "name": topic["name"], "status": 1, "curator": self.data["default_curator"],
                                    "seen": now(), "messages": [], "created": now(), "edited": now(),
                                    "client_keys": set()}
                self.topic_keys[(c.uid, key)] = tid
            t = self.topics[tid]
            for mkey, m in sorted(topic["messages"].items(), key=lambda kv: kv[1]["time"]):
                if mkey in t["client_keys"]:
                    continue
                t["client_keys"].add(mkey)
                self.hd_message_id += 1
                t["messages"].append({"id": self.hd_message_id, "author": c.uid, "text": m["text"], "time": m["time"]})
                if m.get("status") in (3, 4):
                    t["status"] = m["status"]
                t["edited"] = now()
        return {"status": True}

    # ----- textbooks -----

    def book_index(self, lbid):
        with open(os.path.join(BOOKS, str(lbid), INDEX_FILE), encoding="utf-8") as f:
            return json.load(f)

    def book_zip(self, lbid):
        """(zip bytes, unpacked size) of books/<lbid>/, directory entries before their files; None without a folder."""
        folder = os.path.join(BOOKS, str(lbid))
        if not os.path.isdir(folder):
            return None
        stamp = time.gmtime(self.book_modified(lbid))[:6]
        buf, unpacked = io.BytesIO(), 0
        with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
            for dirpath, dirnames, filenames in os.walk(folder):
                dirnames.sort()
                rel = os.path.relpath(dirpath, folder).replace(os.sep, "/")
                prefix = "" if rel == "." else rel + "/"
                if prefix:
                    z.writestr(zipfile.ZipInfo(prefix, date_time=stamp), b"")
                for name in sorted(filenames):
                    with open(os.path.join(dirpath, name), "rb") as f:
                        body = f.read()
                    unpacked += len(body)
                    z.writestr(zipfile.ZipInfo(prefix + name, date_time=stamp), body, zipfile.ZIP_DEFLATED)
        return buf.getvalue(), unpacked

    def can_read(self, uid, lbid):
        return lbid in self.users[uid]["learnbooks"]

    def book_modified(self, lbid):
        """The index's modified for a book with a folder, the data's for one without."""
        if os.path.isdir(os.path.join(BOOKS, str(lbid))):
            return int(self.book_index(lbid)["modified"])
        return int(self.learnbooks[lbid]["modified"])

    def quiz_best(self, uid, qid):
        done = [a for a in self.attempts.values() if a["user"] == uid and a["quiz"] == qid and a["finished"]]
        return max(done, key=lambda a: (a["sumgrade"] / max(1, a["maxgrade"]), a["num"]), default=None)

    def ws_lb_list(self, c):
        books = []
        for lb in sorted(self.learnbooks.values(), key=lambda b: (b["weight"], b["id"])):
            available = self.can_read(c.uid, lb["id"])
            packed = self.book_zip(lb["id"]) if available else None
            grade = ""
            control = [q for q in self.quizzes.values() if q["lbid"] == lb["id"] and q["step"] == "control"]
            best = [self.quiz_best(c.uid, q["id"]) for q in control]
            if control and all(best):
                grade = "%d%%" % round(100 * sum(a["sumgrade"] for a in best) / max(1, sum(a["maxgrade"] for a in best)))
            books.append({"id": lb["id"], "name": lb["name"], "available": 1 if available else 0,
                          "mobile_not_supported": 0, "disciplinecat_id": lb["disciplinecat_id"],
                          "control": lb["control"], "grade": grade, "date": lb["date"],
                          "image": "%s/files/img/learnbook-%d.png" % (c.base, lb["id"]), "weight": lb["weight"],
                          "modified": self.book_modified(lb["id"]),
                          "zip_size": len(packed[0]) if packed else 0, "client_size": packed[1] if packed else 0,
                          "download_url": "" if available and not packed else "%s/files/learnbook/%d.zip" % (c.base, lb["id"])})
        return {"learnbooks": books, "disciplinecats": self.data["disciplinecats"]}

    def ws_lb_userinfo(self, c):
        lbid = c.int("lbid")
        packed = self.book_zip(lbid)
        chapters = [ch["id"] for b in self.book_index(lbid)["books"] for ch in b["chapters"]]
        states = []
        for ch in chapters:
            st = self.reading.get((c.uid, ch))
            if st:
                states.append({"id": ch, "viewed_versions": [str(st["modified"])],
                               "readed_versions": [str(st["modified"])] if st.get("was_read") == "1" else [],
                               "stop_reader_part": float(st.get("stop_reader_part") or 0),
                               "stop_reader_index_path": st.get("stop_reader_index_path", ""),
                               "edit_time": st["edit_time"]})
        return {"id": lbid, "download_url": "%s/files/learnbook/%d.zip" % (c.base, lbid),
                "modified": self.book_modified(lbid), "zip_size": len(packed[0]), "client_size": packed[1],
                "chapters_userinfo": states, "user_marks": []}

    def ws_lb_content(self, c):
        lbid = c.int("lbid")
        lb = self.learnbooks[lbid]
        modules, total_weight, total_part = [], 0, 0
        for pos, m in enumerate(lb["modules"], 1):
            quizes = []
            for qid in m["quizes"]:
                q = self.quizzes[qid]
                best = self.quiz_best(c.uid, qid)
                grade = round(100 * best["sumgrade"] / max(1, best["maxgrade"])) if best else 0
                part = round(q["weight"] * grade / 100)
                total_weight, total_part = total_weight + q["weight"], total_part + part
                quizes.append({"id": qid, "step": q["step"], "weightpart": part, "weight": q["weight"],
                               "access": True, "grade": grade})
            modules.append({"bookid": m["bookid"], "name": m["name"], "pos": pos, "quizes": quizes})
        c.title = lb["name"]
        return {"lbid": lbid, "timemodified": self.book_modified(lbid),
                "finalgrade": round(100 * total_part / total_weight) if total_weight else 0,
                "finalweightpart": total_part, "finalweight": total_weight, "modules": modules}

    # ----- quizzes -----

    def ws_attempt_start(self, c):
        q = find(self.quizzes, c.int("quizid"), "invalidquizid", "Invalid quiz ID")
        if not self.can_read(c.uid, q["lbid"]):
            raise Refused("nopermissions", "Sorry, but you do not currently have permissions to do that")
        a = next((a for a in self.attempts.values() if a["user"] == c.uid and a["quiz"] == q["id"] and not a["finished"]), None)
        if a is None:
            num = 1 + sum(1 for a in self.attempts.values() if a["user"] == c.uid and a["quiz"] == q["id"])
            a = {"id": self.next_attempt, "user": c.uid, "quiz": q["id"], "num": num, "finished": False,
                 "sumgrade": 0, "maxgrade": len(q["questions"]), "timefinish": 0}
            self.attempts[a["id"]] = a
            self.next_attempt += 1
        questions, images = [], []
        for slot, question in enumerate(q["questions"], 1):
            text = question["text"]
            if question.get("image"):
                url = "%s/files/quiz/q%d-%s.png" % (c.base, q["id"], question["image"])
                images.append(url)
                text += '<p><img src="%s" width="160" height="160"></p>' % url
            questions.append({"text": text, "usageid": a["id"], "slotid": slot, "single": question["single"],
                              "steps": 0, "answers": [{"text": ans["text"], "ordernum": i, "selected": False}
                                                      for i, ans in enumerate(question["answers"])]})
        return {"quizid": q["id"], "attemptid": a["id"], "quizname": q["name"], "finished": False,
                "questions": questions, "images": images, "resources": q.get("resources", [])}

    def ws_attempt_process(self, c):
        """Grades the sent attempt (a question scores 1 when the selected answers are exactly the
        correct ones) and lists the user's finished attempts of the quiz."""
        sent = c.json("attempt_result")
        a = self.attempts[sent["attemptid"]]
        if a["user"] != c.uid:
            raise Refused("notyourattempt", "This is not your attempt")
        if a["finished"]:
            raise Refused("attemptalreadyclosed", "This attempt has already been finished")
        q = self.quizzes[a["quiz"]]
        sumgrade = 0
        for question in sent["questions"]:
            right = {k for k, ans in enumerate(q["questions"][question["slotid"] - 1]["answers"]) if ans["correct"]}
            chosen = {ans["ordernum"] for ans in question["answers"] if ans.get("selected")}
            sumgrade += 1 if chosen == right else 0
        a.update(finished=True, sumgrade=sumgrade, timefinish=now())
        done = sorted((x for x in self.attempts.values() if x["user"] == c.uid and x["quiz"] == q["id"] and x["finished"]),
                      key=lambda x: x["num"])
        return [{"attemptid": x["id"], "num": x["num"], "maxgrade": x["maxgrade"], "sumgrade": x["sumgrade"],
                 "timefinish": x["timefinish"], "mark": str(x["sumgrade"])} for x in done]

    # ----- webinars -----

    def archived(self, w):
        return w["timeopen"] + 60 * w["timelimit"] < now()

    def webinar_json(self, w, uid, base):
        return {"id": w["id"], "name": w["name"], "type": w["type"], "timeopen": w["timeopen"],
                "timelimit": w["timelimit"], "live": 1 if w["live"] and not self.archived(w) else 0,
                "in_favorites": 1 if w["id"] in self.favorites[uid] else 0,
                "url": subst(w["url"], base), "isarchive": 1 if self.archived(w) else 0,
                "description_urls": subst(w["records"], base), "teacher": w["teacher"],
                "foto": "%s/files/img/%s.png" % (base, w["photo"]) if w["photo"] else ""}

    def ws_webinar_list(self, c):
        """Pages count from 1 (ActivityWebinarsTabbed asks for 1, then current_page + 1)."""
        archive, page, per = c.int("isarchive"), c.int("page"), self.data["page_sizes"]["webinars"]
        name = c.args.get("name", "").strip().lower()
        items = [w for w in self.webinars.values() if self.archived(w) == bool(archive) and name in w["name"].lower()]
        items.sort(key=lambda w: (w["timeopen"], w["id"]), reverse=bool(archive))
        return {"current_page": page, "number_of_pages": max(1, math.ceil(len(items) / per)),
                "webinar_list": [self.webinar_json(w, c.uid, c.base) for w in items[(page - 1) * per:page * per]]}

    def ws_webinar_favorite(self, c):
        items = sorted((w for w in self.webinars.values() if w["id"] in self.favorites[c.uid]),
                       key=lambda w: (w["timeopen"], w["id"]))
        return {"current_page": 1, "number_of_pages": 1,
                "webinar_list": [self.webinar_json(w, c.uid, c.base) for w in items]}

    def ws_webinar_modify(self, c):
        """Action 1 adds the webinar to the favourites, 2 takes it out; the app reads no key of the result."""
        wid, favorites = c.int("id"), self.favorites[c.uid]
        favorites.add(wid) if c.int("action") == 1 else favorites.discard(wid)
        return {}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "lms-stub/1"

    def base(self):
        return "https://" + self.headers["Host"]

    def send(self, code, body, ctype, extra=()):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, value):
        self.send(200, json.dumps(value, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def read_body(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("multipart/"):                 # the avatar upload: file parts only
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b"Content-Type: " + ctype.encode("latin-1") + b"\r\nMIME-Version: 1.0\r\n\r\n" + body)
            return {}, {part.get_param("name", header="content-disposition"): part.get_payload(decode=True)
                        for part in msg.iter_parts()}
        return {k: v[0] for k, v in urllib.parse.parse_qs(body.decode("utf-8"), keep_blank_values=True).items()}, {}

    def route(self):
        try:
            self.answer()
        except Exception:
            traceback.print_exc()
            self.send(500, b"internal error\n", "text/plain; charset=utf-8")

    def answer(self):
        url = urllib.parse.urlsplit(self.path)
        path = urllib.parse.unquote(url.path)
        state = self.server.state
        if path == "/local/mtimobile/server.php":
            query = {k: v[0] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
            fields, files = self.read_body() if self.command == "POST" else ({}, {})
            args = dict(query, **fields)
            return self.send_json(state.call(args["wsfunction"], args.get("wstoken"), args, files, self.base()))
        if path == "/api/getAppVersion.php":
            return self.send_json(state.data["app_version"])
        if path.startswith("/pages/") and os.path.basename(path) in state.data["pages"]:
            page = subst(state.data["pages"][os.path.basename(path)], self.base())
            return self.send(200, page.encode("utf-8"), "text/html; charset=utf-8")
        if path.startswith("/files/learnbook/") and path.endswith(".zip"):
            return self.send_book(int(os.path.basename(path)[:-4]))
        if path.startswith(("/files/img/", "/files/quiz/")) and path.endswith(".png"):
            return self.send(200, solid_png(os.path.basename(path)), "image/png")
        if path.startswith("/files/avatar/"):
            with state.lock:
                found = state.avatars.get(path)
            if found:
                return self.send(200, found, "image/jpeg")
        if path.startswith("/files/attach/"):
            name = os.path.basename(path)
            ctype = "image/png" if name.endswith(".png") else "text/plain; charset=utf-8"
            return self.send(200, attachment_bytes(name), ctype)
        self.send(404, b"not found\n", "text/plain; charset=utf-8")

    def send_book(self, lbid):
        """The zip to the token in the Cookie (DownloadService's "wstoken=..."); a Range of
        "bytes=N-" (a resumed download) gets the rest from byte N."""
        state = self.server.state
        cookie = http.cookies.SimpleCookie(self.headers.get("Cookie", ""))
        with state.lock:
            uid = state.session(cookie["wstoken"].value if "wstoken" in cookie else None)
            if uid is None or not state.can_read(uid, lbid):
                return self.send(403, b"forbidden\n", "text/plain; charset=utf-8")
            body = state.book_zip(lbid)[0]
        total = len(body)
        wanted = self.headers.get("Range", "")
        if not wanted.startswith("bytes="):
            return self.send(200, body, "application/zip")
        first, _, last = wanted[6:].partition("-")
        lo, hi = int(first), min(int(last or total - 1), total - 1)
        if lo >= total:
            return self.send(416, b"", "application/zip", [("Content-Range", "bytes */%d" % total)])
        return self.send(206, body[lo:hi + 1], "application/zip", [("Content-Range", "bytes %d-%d/%d" % (lo, hi, total))])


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
                sys.stderr.write("TLS handshake failed: %s\n" % e)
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
    opts = ap.parse_args()

    with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
        state = State(json.load(f))
    folder = tempfile.mkdtemp(prefix="lms-stub-")
    try:
        tls, cert, store, password = make_tls(folder)
        server = Server(("127.0.0.1", opts.port), Handler)
        server.state, server.tls = state, tls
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
