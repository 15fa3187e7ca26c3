// Stand-in for the EyesUp backend: one HTTP server on one port serving the REST API under
// /api/v1/, the server selection endpoints (/api/v1/hosts, /health), uploaded files under /files/,
// the Socket.IO namespaces (/, /posts, /friends, /conversations, /comments, /badges, /calls; Engine.IO 3
// clients allowed), an SMS stand-in (verification codes printed to stdout) and an FCM stand-in (queued
// push payloads per push token). Data lives in memory (store.js). Debug routes: /debug/codes,
// /debug/pushes, /debug/announcements, /debug/expire-token, /debug/min-version.
'use strict';
const http = require('http');
const fs = require('fs');
const os = require('os');
const path = require('path');
const crypto = require('crypto');
const Busboy = require('busboy');
const { Server } = require('socket.io');
const S = require('./store');
const { db, now, oid, uv, fullName, isMember, isInvited } = S;

const PORT = Number(process.env.PORT ?? 8080);
const HOST = process.env.HOST || undefined; // default: all interfaces
const OWN_UPLOAD_DIR = !process.env.UPLOAD_DIR; // a temp dir made here is removed on SIGINT/SIGTERM
const UPLOAD_DIR = process.env.UPLOAD_DIR || fs.mkdtempSync(path.join(os.tmpdir(), 'eyesup-uploads-'));
fs.mkdirSync(UPLOAD_DIR, { recursive: true });
const CALL_TIMEOUT_MS = Number(process.env.CALL_TIMEOUT_MS || 45000);
const CODE_TTL_MS = Number(process.env.CODE_TTL_MS || 10 * 60 * 1000);
const LOG_REQUESTS = process.env.LOG_REQUESTS === '1';
let MIN_VERSION = process.env.MIN_VERSION || ''; // a request whose `version` header is older answers 426 (forced update)

// ---- errors, fields, paging -----------------------------------------------------------------
class HttpError extends Error { constructor(status, message) { super(message); this.status = status; } }
const fail = (status, message) => { throw new HttpError(status, message); };
const first = (x) => (Array.isArray(x) ? x[0] : x);
const str = (x) => (first(x) == null ? undefined : String(first(x)));
const bool = (x, dflt = false) => { const s = str(x); return s == null || s === '' ? dflt : s === 'true' || s === '1'; };
const num = (x) => { const s = str(x); if (s == null || s.trim() === '') return undefined; const n = Number(s); return Number.isFinite(n) ? n : undefined; };
const int = (x) => { const n = num(x); return n == null ? undefined : Math.trunc(n); };
const list = (x) => (x == null ? [] : (Array.isArray(x) ? x : [x])).flatMap((e) => {
  if (typeof e === 'string' && /^\s*\[/.test(e)) { try { return JSON.parse(e); } catch { /* plain text */ } }
  return [e];
}).filter((e) => e != null && String(e).trim() !== '').map((e) => String(e).trim());
const skipOf = (q) => Math.max(0, int(q.skip) || 0);
const limitOf = (q) => { const l = int(q.limit); return l > 0 ? Math.min(l, 500) : 20; };
const page = (arr, q) => arr.slice(skipOf(q), skipOf(q) + limitOf(q));
const tagsOf = (b, text) => {
  const given = list(b.hashTags).map((t) => t.replace(/^#/, ''));
  return [...new Set(given.length ? given : [...String(text || '').matchAll(/#([\p{L}\p{N}_]+)/gu)].map((m) => m[1]))];
};
const userIds = (x) => [...new Set(list(x))].filter((id) => db.users.has(id));

// ---- uploads --------------------------------------------------------------------------------
const MIME = { jpg: 'image/jpeg', jpeg: 'image/jpeg', png: 'image/png', gif: 'image/gif', webp: 'image/webp', bmp: 'image/bmp',
  heic: 'image/heic', mp4: 'video/mp4', m4v: 'video/mp4', mov: 'video/quicktime', '3gp': 'video/3gpp', webm: 'video/webm',
  mkv: 'video/x-matroska', m4a: 'audio/mp4', aac: 'audio/aac', mp3: 'audio/mpeg', ogg: 'audio/ogg', wav: 'audio/wav',
  amr: 'audio/amr', pdf: 'application/pdf', vcf: 'text/vcard', txt: 'text/plain', json: 'application/json' };
const GENERIC = new Set(['', 'application/octet-stream', 'multipart/form-data', 'binary/octet-stream']);
function extFor(filename, mime) {
  const e = path.extname(filename || '').slice(1).toLowerCase();
  if (MIME[e]) return '.' + e;
  const k = Object.keys(MIME).find((x) => MIME[x] === String(mime || '').toLowerCase());
  return k ? '.' + k : '';
}
function sniff(file) {
  const b = Buffer.alloc(12), fd = fs.openSync(file, 'r');
  try { fs.readSync(fd, b, 0, 12, 0); } finally { fs.closeSync(fd); }
  if (b[0] === 0xff && b[1] === 0xd8) return 'image/jpeg';
  if (b.toString('hex', 0, 4) === '89504e47') return 'image/png';
  if (b.toString('latin1', 0, 4) === 'GIF8') return 'image/gif';
  if (b.toString('latin1', 0, 4) === 'RIFF' && b.toString('latin1', 8, 12) === 'WEBP') return 'image/webp';
  if (b.toString('latin1', 4, 8) === 'ftyp') return 'video/mp4';
  if (b.toString('latin1', 0, 3) === 'ID3') return 'audio/mpeg';
  return 'application/octet-stream';
}
const mimeOf = (name) => db.uploads.get(name) || MIME[path.extname(name).slice(1).toLowerCase()] || 'application/octet-stream';

function serveFile(req, res, name) {
  const file = path.join(UPLOAD_DIR, path.basename(name));
  let st;
  try { st = fs.statSync(file); } catch { return boom(res, 404, 'File not found'); }
  const headers = { 'Content-Type': mimeOf(path.basename(name)), 'Accept-Ranges': 'bytes', 'Cache-Control': 'public, max-age=86400' };
  const m = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  if (m && st.size > 0) {
    let start = m[1] === '' ? Math.max(0, st.size - Number(m[2])) : Number(m[1]);
    const end = m[1] !== '' && m[2] !== '' ? Math.min(Number(m[2]), st.size - 1) : st.size - 1;
    if (start > end || start >= st.size) { res.writeHead(416, { 'Content-Range': `bytes */${st.size}` }); return res.end(); }
    res.writeHead(206, { ...headers, 'Content-Range': `bytes ${start}-${end}/${st.size}`, 'Content-Length': end - start + 1 });
    return fs.createReadStream(file, { start, end }).pipe(res);
  }
  res.writeHead(200, { ...headers, 'Content-Length': st.size });
  if (req.method === 'HEAD') return res.end();
  fs.createReadStream(file).pipe(res);
}

// ---- bodies ---------------------------------------------------------------------------------
function addField(o, k, val) {
  k = k.replace(/\[\d*\]$/, '');
  if (Object.prototype.hasOwnProperty.call(o, k)) o[k] = [].concat(o[k], val); else o[k] = val;
}
const readAll = (req) => new Promise((ok, bad) => { const parts = []; req.on('data', (c) => parts.push(c)); req.on('end', () => ok(Buffer.concat(parts))); req.on('error', bad); });
function parseMultipart(req, body, files) {
  return new Promise((resolve, reject) => {
    let bb;
    try { bb = Busboy({ headers: req.headers, limits: { fileSize: 500 * 1024 * 1024 } }); } catch { return reject(new HttpError(400, 'Invalid multipart body')); }
    const writes = [];
    bb.on('field', (k, v) => addField(body, k, v));
    bb.on('file', (k, stream, info) => {
      const name = oid() + extFor(info.filename, info.mimeType), file = path.join(UPLOAD_DIR, name);
      writes.push(new Promise((ok, bad) => {
        const out = fs.createWriteStream(file);
        stream.pipe(out);
        out.on('error', bad);
        out.on('finish', () => {
          const ext = path.extname(name).slice(1), given = String(info.mimeType || '').toLowerCase();
          const mime = MIME[ext] || (!GENERIC.has(given) ? given : sniff(file));
          db.uploads.set(name, mime);
          addField(files, k, [{ name, stored: 'files/' + name, mime, filename: info.filename }]);
          ok();
        });
      }));
    });
    bb.on('error', () => reject(new HttpError(400, 'Invalid multipart body')));
    bb.on('close', () => Promise.all(writes).then(() => resolve(), reject));
    req.pipe(bb);
  });
}
async function parseBody(req) {
  const type = String(req.headers['content-type'] || '').toLowerCase(), body = {}, files = {};
  if (type.startsWith('multipart/')) { await parseMultipart(req, body, files); return { body, files }; }
  const text = (await readAll(req)).toString('utf8');
  if (!text.trim()) return { body, files };
  if (type.includes('json') || /^\s*[{[]/.test(text)) {
    try { const j = JSON.parse(text); return { body: j && typeof j === 'object' ? j : {}, files }; } catch { fail(400, 'Invalid request payload JSON format'); }
  }
  for (const [k, v] of new URLSearchParams(text)) addField(body, k, v);
  return { body, files };
}
const fileOf = (c, name) => (c.files[name] ? [].concat(c.files[name])[0] : null);
const filesOf = (c, name) => (c.files[name] ? [].concat(c.files[name]) : []);

// ---- responses, routes ----------------------------------------------------------------------
function send(res, status, obj) {
  const s = JSON.stringify(obj);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(s) });
  res.end(s);
}
const boom = (res, status, message) => send(res, status, { statusCode: status, error: http.STATUS_CODES[status], message });
// version a ("1.0.166") older than b ("1.0.167")
const older = (a, b) => {
  const x = a.split('.').map(Number), y = b.split('.').map(Number);
  for (let i = 0; i < Math.max(x.length, y.length); i++) if ((x[i] || 0) !== (y[i] || 0)) return (x[i] || 0) < (y[i] || 0);
  return false;
};
// SingleResponse<ForceUpdate>: the client record the app's update dialog shows (an empty appUrl opens the app's own store page)
const forceUpdate = () => ({ statusCode: 426, message: 'Upgrade Required', data: { code: 426, client: { _id: 'android', name: 'EyesUp',
  body: `EyesUp ${MIN_VERSION} or newer is needed. Please update the app.`, platform: 'android', version: MIN_VERSION, build: null, appUrl: '',
  isDeleted: false, createdAt: now(), updatedAt: now() } } });
class Raw { constructor(obj, status = 200) { this.obj = obj; this.status = status; } }
const routes = [];
function route(method, pattern, handler, open = false) {
  const keys = [];
  const re = new RegExp('^/' + pattern.replace(/:(\w+)/g, (_, k) => { keys.push(k); return '([^/]+)'; }) + '/?$');
  routes.push({ method, re, keys, handler, open });
}
const GET = (p, h, open) => route('GET', 'api/v1/' + p, h, open);
const POST = (p, h, open) => route('POST', 'api/v1/' + p, h, open);
const sessionOf = (h) => { const t = String(h || '').replace(/^Bearer\s+/i, '').trim(); return t ? db.sessions.get(db.tokens.get(t)) : undefined; };
const baseOf = (headers) => `http://${headers.host || 'localhost:' + PORT}/`;

async function onRequest(req, res) {
  const started = Date.now();
  if (LOG_REQUESTS) res.on('finish', () => console.log(`${req.method} ${req.url} -> ${res.statusCode} (${Date.now() - started} ms)`));
  try {
    const u = new URL(req.url, 'http://localhost');
    const pathname = u.pathname.replace(/\/{2,}/g, '/');
    if ((req.method === 'GET' || req.method === 'HEAD') && pathname.startsWith('/files/')) return serveFile(req, res, decodeURIComponent(pathname.slice(7)));
    let r = null, m = null;
    for (const x of routes) if (x.method === req.method && (m = x.re.exec(pathname))) { r = x; break; }
    if (!r) return boom(res, 404, 'Not Found');
    if (MIN_VERSION && req.headers.version && older(String(req.headers.version), MIN_VERSION)) return send(res, 426, forceUpdate());
    const session = sessionOf(req.headers.authorization);
    if (!r.open && !session) return boom(res, 401, 'Unauthorized');
    if (!r.open && expiredTokens.has(String(req.headers.authorization || '').replace(/^Bearer\s+/i, '').trim())) return boom(res, 400, 'renew token: the access token has expired');
    const params = {};
    r.keys.forEach((k, i) => { params[k] = decodeURIComponent(m[i + 1]); });
    const query = {};
    for (const [k, v] of u.searchParams) addField(query, k, v);
    const { body, files } = await parseBody(req);
    const base = baseOf(req.headers), uid = session ? session.userId : null;
    const c = { req, res, params, query, body, files, base, session, uid, me: uid ? db.users.get(uid) : null, v: { uid, base } };
    const out = await r.handler(c);
    if (out instanceof Raw) return send(res, out.status, out.obj);
    send(res, 200, out === undefined ? { statusCode: 200, message: 'OK' } : { statusCode: 200, message: 'OK', data: out });
  } catch (e) {
    if (e instanceof HttpError) return boom(res, e.status, e.message);
    console.error(e);
    if (!res.headersSent) boom(res, 500, 'An internal server error occurred');
  }
}

// ---- lookups --------------------------------------------------------------------------------
const userOr404 = (id) => db.users.get(id) || fail(404, 'User not found');
const postFor = (id, uid, privacy = true) => { const p = db.posts.get(id); return S.canSeePost(p, uid, privacy) ? p : fail(400, 'Post not found'); };
const commentFor = (id, uid) => {
  const cm = db.comments.get(id);
  return cm && !cm.isDeleted && S.canSeePost(db.posts.get(cm.postId), uid, false) && !S.blockedEither(cm.userId, uid) ? cm : fail(400, 'Comment not found');
};
const convFor = (id, uid, invitedOk = true) => {
  const cv = db.convs.get(id);
  return cv && (isMember(cv, uid) || (invitedOk && isInvited(cv, uid)) || cv.left.includes(uid)) ? cv : fail(404, 'Conversation not found');
};
const messageFor = (id, uid) => {
  const m = db.messages.get(id), cv = m && db.convs.get(m.conversationId);
  return m && cv && (isMember(cv, uid) || cv.left.includes(uid)) && S.visibleMsgs(cv, uid).includes(m) ? m : fail(404, 'Message not found');
};
const findSingle = (a, b) => [...db.convs.values()].find((cv) => cv.type === 0 && cv.members.includes(a) && cv.members.includes(b));
function findLogin(id) {
  const s = String(id || '').trim(), lower = s.toLowerCase().replace(/^@/, '');
  if (!s) return null;
  for (const u of db.users.values()) {
    if ((u.email && u.email.toLowerCase() === lower) || u.username.toLowerCase() === lower) return u;
  }
  return S.digits(s).length >= 6 ? [...db.users.values()].find((u) => S.samePhone(u.phone, s)) || null : null;
}
const phoneTaken = (phone, exceptId) => [...db.users.values()].some((u) => u._id !== exceptId && S.samePhone(u.phone, phone));
const usernameTaken = (name, exceptId) => [...db.users.values()].some((u) => u._id !== exceptId && u.username.toLowerCase() === String(name).toLowerCase());

// ---- socket emission ------------------------------------------------------------------------
let io;
const sctx = (s) => ({ uid: s.data.uid, base: s.data.base });
function roomSockets(ns, room) {
  const n = io.of(ns), ids = n.adapter.rooms.get(room);
  return ids ? [...ids].map((id) => n.sockets.get(id)).filter(Boolean) : [];
}
const userSockets = (ns, uid) => roomSockets(ns, 'u:' + uid);
function toUser(ns, uid, ev, build) { for (const s of userSockets(ns, uid)) s.emit(typeof ev === 'function' ? ev(s) : ev, build(sctx(s))); }
const emitBadges = (uid) => toUser('/badges', uid, 'notices', () => ({ op: 'u', o: S.counts(uid) }));
const CONV_EVENTS = ['single', 'group', 'greeting'];
const convAudience = (cv) => [...new Set([...cv.members, ...cv.invited.keys()])];
function emitConv(cv, op, uids = convAudience(cv)) {
  for (const uid of uids) {
    if (cv.hidden.has(uid)) continue;
    toUser('/conversations', uid, () => CONV_EVENTS[S.viewType(cv, uid)] || 'conversations', (v) => ({ op, o: S.convView(cv, v) }));
  }
}
const emitConvGone = (cv, uid) => toUser('/conversations', uid, () => CONV_EVENTS[cv.type] || 'conversations', (v) => ({ op: 'u', o: S.convView(cv, v, { isDeleted: true }) }));
function emitMessage(cv, m, op) {
  for (const s of roomSockets('/conversations', cv._id)) {
    if (isMember(cv, s.data.uid)) s.emit('message-' + s.data.uid, { op, o: S.messageView(m, sctx(s)) });
  }
}
function emitFeed(p, op) {
  const seen = { ...p, isDeleted: false };
  for (const s of io.of('/posts').sockets.values()) {
    if (S.canSeePost(seen, s.data.uid)) s.emit('feed', { op, o: S.postView(p, sctx(s)) });
  }
}
function emitFriendship(a, b) {
  toUser('/friends', a, a, (v) => ({ op: 'u', o: uv(b, v) }));
  toUser('/friends', b, b, (v) => ({ op: 'u', o: uv(a, v) }));
}
function emitPresence(uid) {
  for (const f of S.friendsOf(uid)) toUser('/friends', f, 'presence', (v) => ({ op: 'u', o: uv(uid, v) }));
}
function emitComment(cm, op) {
  const room = cm.parentId || cm.postId, ev = cm.parentId ? 'comment-' : 'post-';
  for (const s of roomSockets('/comments', room)) s.emit(ev + s.data.uid, { op, o: S.commentView(cm, sctx(s)) });
}

// ---- FCM stand-in and notifications ---------------------------------------------------------
function queuePush(uid, build, messageBody) {
  for (const s of db.sessions.values()) {
    if (s.userId !== uid || !s.pushToken) continue;
    const payload = build({ uid, base: s.base }), data = { payload: JSON.stringify(payload) };
    if (messageBody) data.message_body = messageBody;
    if (!db.pushes.has(s.pushToken)) db.pushes.set(s.pushToken, []);
    db.pushes.get(s.pushToken).push(data);
    console.log(`PUSH to ${s.pushToken}: ${payload.pushType ? 'incoming call' : 'notification type ' + payload.type}${messageBody ? ' (' + messageBody + ')' : ''}`);
  }
}
const NOTIF_TEXT = { 0: 'liked your post.', 1: 'shared your post.', 2: 'tagged you in a post.', 3: 'mentioned you in a post.',
  4: 'mentioned you in a group chat.', 5: 'commented on your post.', 6: 'replied to your comment.', 7: 'mentioned you in a comment.',
  8: 'mentioned you in a reply.', 9: 'liked your comment.', 10: 'liked your reply.', 11: 'started following you.',
  12: 'sent you a message.', 13: 'invited you to a group chat.' };
const CHAT_ONLY = new Set([4, 12]); // pushed, not kept in the notifications list
// o: {collectionId, collectionName, subCollectionId, subCollectionName, postId, commentId, conversationId, text, title, androidText, messageBody}
function notify(to, from, type, o) {
  if (!to || to === from || !db.users.has(to) || S.blockedEither(to, from)) return;
  const post = o.postId && db.posts.get(o.postId);
  if (post && post.mutedBy.has(to) && type <= 10) return;
  const { messageBody, ...fields } = o;
  const n = { _id: oid(), seq: S.nextSeq(), type, notifiedUserId: to, notifierUserId: from, createdAt: now(), hasRead: false,
    groupId: `${type}-${o.collectionId}`, title: fullName(db.users.get(from)), text: NOTIF_TEXT[type], ...fields };
  n.androidText = n.androidText || n.text;
  if (!CHAT_ONLY.has(type)) {
    if ([0, 9, 10, 11].includes(type)) {
      for (const x of db.notifs.values()) {
        if (x.type === type && x.notifiedUserId === to && x.notifierUserId === from && x.collectionId === n.collectionId && x.subCollectionId === n.subCollectionId) db.notifs.delete(x._id);
      }
    }
    db.notifs.set(n._id, n);
    emitBadges(to);
  }
  queuePush(to, (v) => S.notifView(n, v), messageBody);
}

// ---- sessions, verification codes -----------------------------------------------------------
function newSession(uid, base) {
  const s = { _id: oid(), deviceId: oid(), userId: uid, accessToken: S.randomToken(), refreshToken: S.randomToken(), pushToken: null, voipToken: null, base };
  db.tokens.set(s.accessToken, s._id);
  db.sessions.set(s._id, s);
  return s;
}
const codeKey = (phone, type) => S.phoneKey(phone) + '|' + type;
function checkCode(phone, code, type) {
  const e = db.codes.get(codeKey(phone, type));
  if (!e || Date.now() > e.expires) fail(400, 'Verification code is invalid or expired.');
  if (e.used) fail(400, 'Code is already used.');
  if (String(code || '').trim() !== e.code) fail(400, 'Invalid verification code.');
  e.verified = true;
  return e;
}

// ---- messages -------------------------------------------------------------------------------
function newConv(fields) {
  const cv = { _id: oid(), seq: S.nextSeq(), type: 0, members: [], left: [], invited: new Map(), creatorId: null, requestTo: null,
    groupName: null, groupPreviewImageUrl: null, localId: null, mutedBy: new Set(), hidden: new Set(), clearedAt: new Map(),
    read: new Map(), msgIds: [], history: [], createdAt: now(), updatedAt: now(), ...fields };
  cv.members.forEach((m) => cv.history.push({ participant: m, joinDate: cv.createdAt, isActive: true }));
  db.convs.set(cv._id, cv);
  return cv;
}
function addMessage(cv, senderId, f) {
  const t = now();
  const m = { _id: oid(), seq: S.nextSeq(), conversationId: cv._id, senderId, type: 0, mentionUserIds: [], deliveryStatus: 0,
    isDeleted: false, createdAt: t, updatedAt: t, ...f };
  db.messages.set(m._id, m);
  cv.msgIds.push(m._id);
  cv.updatedAt = t;
  const reappear = [...cv.hidden];
  cv.hidden.clear();
  cv.members.forEach((u) => cv.read.set(u, u === senderId));
  emitMessage(cv, m, 'i');
  emitConv(cv, 'u', convAudience(cv).filter((u) => !reappear.includes(u)));
  emitConv(cv, 'i', reappear);
  cv.members.forEach(emitBadges);
  return m;
}
const PREVIEW = { 1: 'sent an audio message.', 2: 'sent a photo.', 3: 'sent a video.', 4: 'shared a contact.', 6: 'shared a post.',
  7: 'called you.', 8: 'missed a call', 9: 'took a screenshot.' };
const adminMessage = (cv, actor, memberId, text) => addMessage(cv, actor, { type: 5, memberId, text });
function markRead(cv, uid) {
  if (!isMember(cv, uid)) return;
  let last = null;
  for (const id of cv.msgIds) {
    const m = db.messages.get(id);
    if (m.senderId !== uid && m.deliveryStatus === 0 && !m.isDeleted) { m.deliveryStatus = 1; m.updatedAt = now(); last = m; }
  }
  const wasUnread = cv.read.get(uid) === false;
  cv.read.set(uid, true);
  if (last) emitMessage(cv, last, 'u');
  if (last || wasUnread) { emitConv(cv, 'u'); emitBadges(uid); }
}
function leaveGroup(cv, uid, actor = uid) {
  if (!isMember(cv, uid)) return;
  cv.members = cv.members.filter((m) => m !== uid);
  if (!cv.left.includes(uid)) cv.left.push(uid);
  cv.history.filter((h) => h.participant === uid).forEach((h) => { h.isActive = false; });
  if (cv.creatorId === uid) cv.creatorId = cv.members[0] || null;
  if (cv.members.length) adminMessage(cv, actor, actor === uid ? null : uid, actor === uid ? 'left the group.' : 'removed');
}
function joinGroup(cv, uid, actor) {
  cv.invited.delete(uid);
  if (isMember(cv, uid)) return;
  cv.members.push(uid);
  cv.left = cv.left.filter((m) => m !== uid);
  cv.history.push({ participant: uid, joinDate: now(), isActive: true });
  adminMessage(cv, actor, actor === uid ? null : uid, actor === uid ? 'joined the group.' : 'added');
}

// ---- follow / block -------------------------------------------------------------------------
function setFollow(a, b, on) {
  const k = a + '>' + b, had = db.follows.has(k);
  if (on) db.follows.add(k); else db.follows.delete(k);
  if (on && !had) notify(b, a, 11, { collectionId: a, collectionName: 'users' });
  if (had !== on) emitFriendship(a, b);
}

// =============================================================================================
// REST routes
// =============================================================================================
route('GET', 'health', (c) => new Raw(health(c)), true);
GET('health', (c) => new Raw(health(c)), true);
function health(c) {
  const ts = num(c.query.timestamp), load = Math.min(50, Math.round((os.loadavg()[0] * 100) / Math.max(1, os.cpus().length) * 10) / 10);
  return { endpoint: c.base, latency: String(ts ? Math.max(0, Date.now() - ts) : 0), connections: io.engine.clientsCount,
    rountrip: ts ? Math.max(0, Date.now() - ts) : 0, sessionId: crypto.createHash('sha1').update(c.base).digest('hex').slice(0, 16), osAvgUsagePercentage: load };
}
GET('hosts', (c) => {
  const host = new URL(c.base).hostname;
  return [{ hostName: c.base, isActive: 1, stunURL: process.env.STUN_URL || `stun:${host}:3478`,
    turnURL: process.env.TURN_URL || `turn:${host}:3478 eyesup:eyesup`, osAvgUsagePercentage: health(c).osAvgUsagePercentage }];
}, true);

// ---- debug ----------------------------------------------------------------------------------
route('GET', 'debug/codes', (c) => {
  const phone = str(c.query.phone) || fail(400, 'phone is required');
  const e = [...db.lastCode.values()].filter((x) => S.samePhone(x.phone, phone)).pop() || fail(404, 'No code for this phone');
  return new Raw({ phone: e.phone, code: e.code, type: e.type, createdAt: e.createdAt });
}, true);
route('GET', 'debug/pushes', (c) => {
  const token = str(c.query.token) || fail(400, 'token is required');
  const q = db.pushes.get(token) || [];
  db.pushes.set(token, []);
  return new Raw(q);
}, true);
route('POST', 'debug/announcements', (c) => {
  const t = now(), a = { _id: oid(), title: str(c.body.title) || '', body: str(c.body.body) || '', isDeleted: false, createdAt: t, updatedAt: t, imageUrl: str(c.body.imageUrl) || null };
  db.announcements.unshift(a);
  return new Raw(a);
}, true);
// An access token the app must renew (auth/renew-token) before the API answers it again.
const expiredTokens = new Set();
route('POST', 'debug/expire-token', (c) => {
  const token = str(c.body.token) || fail(400, 'token is required');
  if (!db.tokens.has(token)) fail(404, 'Unknown token');
  expiredTokens.add(token);
  return new Raw({ token, expired: true });
}, true);
// Sets MIN_VERSION while the server runs ("" turns the forced update off).
route('POST', 'debug/min-version', (c) => { MIN_VERSION = str(c.body.version) || ''; return new Raw({ minVersion: MIN_VERSION }); }, true);

// ---- auth -----------------------------------------------------------------------------------
POST('auth/verification/send', (c) => {
  const phone = S.normPhone(str(c.body.phone)), type = int(c.body.type) ?? 0;
  if (S.digits(phone).length < 6) fail(400, 'Invalid phone number.');
  if (type === 0 && phoneTaken(phone)) fail(400, 'Phone number is already registered.');
  if (type === 1 && !phoneTaken(phone)) fail(400, 'Phone number is not registered.');
  if (type === 2) { if (!c.uid) fail(401, 'Unauthorized'); if (phoneTaken(phone, c.uid)) fail(400, 'Phone number is already registered.'); }
  const code = String(crypto.randomInt(0, 10000)).padStart(4, '0');
  db.codes.set(codeKey(phone, type), { phone, type, code, expires: Date.now() + CODE_TTL_MS, verified: false, used: false });
  db.lastCode.set(phone, { phone, code, type, createdAt: now() });
  console.log(`SMS to ${phone}: code ${code}`);
  return new Raw({ statusCode: 200, message: 'Verification code sent.' });
}, true);
POST('auth/verification/check', (c) => {
  const phone = S.normPhone(str(c.body.phone)), type = int(c.body.type) ?? 0, oldPhone = str(c.body.oldPhone);
  const e = checkCode(phone, str(c.body.code), type);
  if (type === 2 || oldPhone) {
    if (!c.me) fail(401, 'Unauthorized');
    if (oldPhone && !S.samePhone(oldPhone, c.me.phone)) fail(400, 'Old phone number does not match.');
    if (phoneTaken(phone, c.uid)) fail(400, 'Phone number is already registered.');
    c.me.phone = phone; c.me.updatedAt = now(); e.used = true;
  }
  return phone;
}, true);
POST('auth/signup', (c) => {
  const b = c.body, phone = S.normPhone(str(b.phone)), password = str(b.password) || '';
  if (!phone) fail(400, 'Phone number is required.');
  if (phoneTaken(phone)) fail(400, 'Phone number is already registered.');
  const e = db.codes.get(codeKey(phone, 0));
  if (!e || !e.verified || e.used) fail(400, 'Phone number is not verified.');
  if (password.length < 4) fail(400, 'Password must be at least 4 characters.');
  const firstName = (str(b.firstName) || '').trim(), lastName = (str(b.lastName) || '').trim();
  if (!firstName) fail(400, 'First name is required.');
  let username = (str(b.username) || '').trim().replace(/^@/, '');
  if (username && usernameTaken(username)) fail(400, 'Username is already taken.');
  if (!username) {
    const stem = (firstName + lastName).toLowerCase().replace(/[^a-z0-9_.]/g, '') || 'user';
    do username = stem + crypto.randomInt(100, 10000); while (usernameTaken(username));
  }
  e.used = true;
  const t = now(), u = { _id: oid(), firstName, lastName, username, email: null, phone, password, gender: String(int(b.gender) ?? 3),
    photos: [], coverPhotoUrl: null, about: '', type: 0, createdAt: t, updatedAt: t, hasChangedUsername: false };
  db.users.set(u._id, u);
  const s = newSession(u._id, c.base);
  return S.deviceView(s, { uid: u._id, base: c.base });
}, true);
POST('auth/login', (c) => {
  const u = findLogin(str(c.body.email) || str(c.body.phone) || str(c.body.username));
  if (!u || u.password !== str(c.body.password)) fail(400, 'Invalid credentials');
  u.isActive = true; // logging in again brings a deactivated account back
  const s = newSession(u._id, c.base);
  return S.deviceView(s, { uid: u._id, base: c.base });
}, true);
GET('auth/easy-login', (c) => { c.session.base = c.base; return S.deviceView(c.session, c.v); });
POST('auth/renew-token', (c) => {
  const s = sessionOf(str(c.body.accessToken)) || c.session || fail(401, 'Unauthorized');
  s.accessToken = S.randomToken();
  db.tokens.set(s.accessToken, s._id);
  return S.deviceView(s, { uid: s.userId, base: c.base });
}, true);
POST('auth/logout', (c) => {
  for (const [t, sid] of db.tokens) if (sid === c.session._id) db.tokens.delete(t);
  db.sessions.delete(c.session._id);
});
POST('auth/check-password', (c) => ({ isMatch: str(c.body.password) === c.me.password }));
POST('me/change-password', (c) => {
  const oldP = str(c.body.oldPassword), newP = str(c.body.newPassword) || '';
  if (oldP !== c.me.password && oldP !== newP) fail(400, 'Invalid password.');
  if (newP.length < 4) fail(400, 'Password must be at least 4 characters.');
  c.me.password = newP;
});
POST('me/forgot-password', (c) => {
  const phone = S.normPhone(str(c.body.phone)), newP = str(c.body.newPassword) || '';
  const u = [...db.users.values()].find((x) => S.samePhone(x.phone, phone)) || fail(400, 'Phone number is not registered.');
  const e = checkCode(phone, str(c.body.code), 1);
  if (newP.length < 4) fail(400, 'Password must be at least 4 characters.');
  u.password = newP; e.used = true;
}, true);

// ---- devices / activity ---------------------------------------------------------------------
POST('devices/register-push', (c) => {
  const token = str(c.body.pushToken);
  if (token) for (const s of db.sessions.values()) if (s.pushToken === token && s !== c.session) s.pushToken = null;
  Object.assign(c.session, { pushToken: token || c.session.pushToken, voipToken: str(c.body.voipToken) || c.session.voipToken,
    platform: str(c.body.platform), osVersion: str(c.body.osVersion), deviceModel: str(c.body.deviceModel), base: c.base });
  if (token && !db.pushes.has(token)) db.pushes.set(token, []);
});
POST('devices/unregister-push', (c) => {
  const token = str(c.body.pushToken);
  for (const s of db.sessions.values()) if (s.userId === c.uid && (!token || s.pushToken === token)) s.pushToken = null;
});
POST('me/activity', (c) => { c.me.isActive = bool(c.body.isActive, true); c.me.lastActiveAt = now(); emitPresence(c.uid); });
GET('throttles/:type', () => undefined);

// ---- me / users / photos --------------------------------------------------------------------
GET('me', (c) => uv(c.uid, c.v));
POST('me', (c) => {
  const b = c.body, u = c.me;
  // Every field is checked before any is stored, so a refused update changes nothing.
  const name = str(b.username) && str(b.username).replace(/^@/, '').toLowerCase() !== u.username.toLowerCase() ? str(b.username).replace(/^@/, '').trim() : null;
  if (name != null) {
    if (u.hasChangedUsername) fail(400, 'Username can only be changed once.');
    if (!/^[\w.-]{2,30}$/.test(name)) fail(400, 'Invalid username.');
    if (usernameTaken(name, u._id)) fail(400, 'Username is already taken.');
  }
  const email = str(b.email) ? str(b.email).trim().toLowerCase() : null;
  if (email != null && [...db.users.values()].some((x) => x._id !== u._id && x.email === email)) fail(400, 'Email is already in use.');
  const d = !str(b.birthdate) ? null : /^\d+$/.test(str(b.birthdate)) ? new Date(Number(str(b.birthdate))) : new Date(str(b.birthdate));
  if (d != null && isNaN(d)) fail(400, 'Invalid birthdate.');
  const phone = str(b.phone) && !S.samePhone(str(b.phone), u.phone) ? S.normPhone(str(b.phone)) : null;
  if (phone != null) {
    if (![0, 1, 2].some((t) => (db.codes.get(codeKey(phone, t)) || {}).verified)) fail(400, 'Phone number is not verified.');
    if (phoneTaken(phone, u._id)) fail(400, 'Phone number is already registered.');
  }
  for (const k of ['firstName', 'lastName', 'city']) if (str(b[k]) != null && str(b[k]).trim()) u[k] = str(b[k]).trim();
  if (str(b.about) != null) u.about = str(b.about);
  if (name != null) { u.username = name; u.hasChangedUsername = true; }
  if (email != null) u.email = email;
  if (str(b.gender) != null && /^[0-3]$/.test(str(b.gender))) u.gender = str(b.gender);
  if (str(b.country)) u.country = str(b.country).toUpperCase();
  if (str(b.type) != null && int(b.type) != null) u.type = int(b.type);
  if (d != null) u.birthdate = d.toISOString();
  if (phone != null) u.phone = phone;
  const pf = fileOf(c, 'profilePhoto'), cf = fileOf(c, 'coverPhoto');
  if (pf) { u.photos.forEach((p) => p.position++); u.photos.unshift({ _id: oid(), position: 0, photoUrl: pf.stored, localId: null }); u.photos = u.photos.slice(0, 6); }
  if (cf) u.coverPhotoUrl = cf.stored;
  u.updatedAt = now();
  emitPresence(u._id);
  return uv(u._id, c.v);
});
POST('me/remove-photo', (c) => {
  const type = int(c.body.type) ?? 0, u = c.me;
  if (type === 1) u.coverPhotoUrl = null;
  else { u.photos = u.photos.filter((p) => p.position !== 0); u.photos.sort((a, b) => a.position - b.position).forEach((p, i) => { p.position = i; }); }
  u.updatedAt = now();
});
const renumber = (u) => u.photos.forEach((p, i) => { p.position = i; });
POST('photos', (c) => {
  const f = fileOf(c, 'photo') || fail(400, 'Photo is required.'), u = c.me;
  if (u.photos.length >= 6) fail(400, 'You can upload up to 6 photos.');
  u.photos.sort((a, b) => a.position - b.position).push({ _id: oid(), position: u.photos.length, photoUrl: f.stored, localId: str(c.body.localId) || null });
  u.updatedAt = now();
  return u.photos.map((p) => S.photoView(p, c.v));
});
POST('photos/:id/delete', (c) => {
  const u = c.me, p = u.photos.find((x) => x._id === c.params.id) || fail(404, 'Photo not found');
  u.photos = u.photos.filter((x) => x !== p).sort((a, b) => a.position - b.position);
  renumber(u);
});
POST('photos/:id/position', (c) => {
  const u = c.me, p = u.photos.find((x) => x._id === c.params.id) || fail(404, 'Photo not found');
  const pos = Math.max(0, Math.min(u.photos.length - 1, int(c.body.position) ?? 0));
  const rest = u.photos.filter((x) => x !== p).sort((a, b) => a.position - b.position);
  rest.splice(pos, 0, p);
  u.photos = rest;
  renumber(u);
});
GET('countries', () => S.COUNTRIES, true);
GET('users/announcements', (c) => page(db.announcements.filter((a) => !a.isDeleted), c.query));
GET('users/:id', (c) => uv(userOr404(c.params.id)._id, c.v));

// ---- follow / friends / block / contacts ----------------------------------------------------
const visibleUsers = (ids, uid) => ids.filter((id) => db.users.has(id) && !S.blockedEither(id, uid));
const byName = (a, b) => fullName(db.users.get(a)).localeCompare(fullName(db.users.get(b)));
POST('me/follow', (c) => {
  const other = userOr404(str(c.body.userId))._id;
  if (other === c.uid) fail(400, 'You cannot follow yourself.');
  const on = bool(c.body.follow, true);
  if (on && S.blockedEither(c.uid, other)) fail(400, 'You cannot follow this user.');
  setFollow(c.uid, other, on);
  return uv(other, c.v);
});
POST('users/:id/unfollow/:otherId', (c) => {
  const { id, otherId } = c.params;
  userOr404(id); userOr404(otherId);
  if (c.uid !== id && c.uid !== otherId) fail(400, 'You can only change your own follows.');
  setFollow(id, otherId, false);
  return uv(c.uid === id ? otherId : id, c.v);
});
POST('me/friends-requests', (c) => {
  const other = userOr404(str(c.body.userId))._id;
  if (bool(c.body.accept)) { if (S.blockedEither(c.uid, other)) fail(400, 'You cannot follow this user.'); setFollow(c.uid, other, true); } else setFollow(other, c.uid, false);
});
GET('me/friends', (c) => {
  const ids = visibleUsers(S.friendsOf(c.uid), c.uid).filter((id) => !bool(c.query.isOnline) || S.isOnline(id)).sort(byName);
  return S.usersView(page(ids, c.query), c.v);
});
GET('users/:id/friends', (c) => S.usersView(page(visibleUsers(S.friendsOf(userOr404(c.params.id)._id), c.uid).sort(byName), c.query), c.v));
GET('users/:id/followers', (c) => S.usersView(page(visibleUsers(S.followersOf(userOr404(c.params.id)._id), c.uid).reverse(), c.query), c.v));
GET('users/:id/following', (c) => S.usersView(page(visibleUsers(S.followingOf(userOr404(c.params.id)._id), c.uid).reverse(), c.query), c.v));
GET('users/:id/blocked-users', (c) => S.usersView(page(S.blockedBy(c.params.id === c.uid ? c.uid : fail(400, 'You can only list your own blocked users.')), c.query), c.v));
GET('users/:id/suggested-users', (c) => {
  const id = userOr404(c.params.id)._id, out = new Map();
  for (const f of S.friendsOf(id)) {
    for (const g of S.friendsOf(f)) {
      if (g !== id && g !== c.uid && !out.has(g) && !S.follows(c.uid, g) && !S.blockedEither(g, c.uid)) out.set(g, f);
    }
  }
  return page([...out], c.query).map(([g, f]) => ({ suggestedUser: uv(g, c.v), suggestedBy: uv(f, c.v) }));
});
POST('users/:id/blocking', (c) => {
  const other = userOr404(c.params.id)._id;
  if (other === c.uid) fail(400, 'You cannot block yourself.');
  if (bool(c.body.isBlock, true)) {
    db.blocks.add(c.uid + '>' + other);
    db.follows.delete(c.uid + '>' + other); db.follows.delete(other + '>' + c.uid);
  } else db.blocks.delete(c.uid + '>' + other);
  emitFriendship(c.uid, other);
  return uv(other, c.v);
});
POST('users/suggested-contacts', (c) => {
  const phones = list(c.body.phones);
  const ids = [...db.users.values()].filter((u) => u._id !== c.uid && !S.blockedEither(u._id, c.uid) && phones.some((p) => S.samePhone(p, u.phone))).map((u) => u._id);
  return S.usersView(ids, c.v);
});

// ---- posts / feeds --------------------------------------------------------------------------
const newestFirst = (a, b) => b.seq - a.seq;
const visiblePosts = (uid, pred) => [...db.posts.values()].filter((p) => S.canSeePost(p, uid) && pred(p)).sort(newestFirst);
const hasMedia = (p) => p.images.length > 0 || !!p.video;
POST('posts', (c) => {
  const b = c.body, images = filesOf(c, 'images').slice(0, 4).map((f) => f.stored);
  const video = fileOf(c, 'video'), thumb = fileOf(c, 'videoThumbnail'), audio = fileOf(c, 'audio');
  const localId = str(b.localId);
  const dup = localId && [...db.posts.values()].find((p) => p.ownerId === c.uid && p.localId === localId && !p.isDeleted);
  if (dup) return S.postView(dup, c.v);
  const sharedPostId = str(b.sharedPostId), shared = sharedPostId ? postFor(sharedPostId, c.uid) : null;
  const text = str(b.text) || '';
  if (!text.trim() && !images.length && !video && !audio && !shared && !str(b.sharedLink) && !str(b.sharedUserId)) fail(400, 'Post is empty.');
  const t = now(), p = {
    _id: oid(), seq: S.nextSeq(), localId, ownerId: c.uid, type: int(b.type) ?? 0, isPublic: bool(b.isPublic, true), location: str(b.location) || null,
    text, textClean: str(b.textClean) || text, images, video: video && video.stored, videoThumbnail: thumb && thumb.stored, audio: audio && audio.stored,
    taggedUserIds: userIds(b.taggedUserIds).filter((id) => id !== c.uid), mentionUserIds: userIds(b.mentionUserIds), hashTags: tagsOf(b, text),
    sharedLink: str(b.sharedLink) || null, sharedUserId: str(b.sharedUserId) && db.users.has(str(b.sharedUserId)) ? str(b.sharedUserId) : null,
    sharedPostId: shared ? (shared.sharedPostId && !hasMedia(shared) && !shared.text ? shared.sharedPostId : shared._id) : null,
    lat: num(b.lat) ?? null, lng: num(b.lng) ?? null, likes: new Map(), mutedBy: new Set(), isDeleted: false, createdAt: t, updatedAt: t,
  };
  db.posts.set(p._id, p);
  if (p.lat != null && p.lng != null) Object.assign(c.me, { lat: p.lat, lng: p.lng });
  const ref = { postId: p._id, collectionId: p._id, collectionName: 'posts' };
  if (shared) { notify(db.posts.get(p.sharedPostId).ownerId, c.uid, 1, { ...ref, postId: p.sharedPostId, collectionId: p.sharedPostId }); emitFeed(db.posts.get(p.sharedPostId), 'u'); }
  p.taggedUserIds.forEach((id) => notify(id, c.uid, 2, ref));
  p.mentionUserIds.filter((id) => !p.taggedUserIds.includes(id)).forEach((id) => notify(id, c.uid, 3, ref));
  emitFeed(p, 'i');
  return S.postView(p, c.v);
});
GET('posts/discover', (c) => {
  const q = c.query;
  if (q.filter === undefined && q.sorting === undefined) {
    return page(visiblePosts(c.uid, (p) => p.isPublic || p.ownerId === c.uid || S.follows(c.uid, p.ownerId)), q).map((p) => S.postView(p, c.v));
  }
  const filter = (str(q.filter) || 'GO').toUpperCase(), sorting = int(q.sorting) || 0, limitTs = int(q.limitTimestamp) || 0;
  const media = (p) => hasMedia(p) || (p.sharedPostId && hasMedia(db.posts.get(p.sharedPostId) || { images: [] }));
  let posts = visiblePosts(c.uid, (p) => p.isPublic && media(p) && (filter === 'GO' || S.userCountry(db.users.get(p.ownerId)) === filter));
  if (sorting === 0) posts.sort((a, b) => b.likes.size - a.likes.size || b.seq - a.seq);
  if (sorting === 1 && limitTs > 0) posts = posts.filter((p) => Date.parse(p.createdAt) <= limitTs * 1000);
  if (sorting === 2) {
    const since = Date.now() - 7 * 86400000, recent = (p) => [...p.likes.values()].filter((t) => t >= since).length;
    posts.sort((a, b) => recent(b) - recent(a) || b.seq - a.seq);
  }
  return page(posts, q).map((p) => S.postView(p, c.v));
});
GET('posts/friends', (c) => page(visiblePosts(c.uid, (p) => p.ownerId === c.uid || S.isFriend(c.uid, p.ownerId)), c.query).map((p) => S.postView(p, c.v)));
GET('posts/filters', () => {
  const isos = new Set([...db.posts.values()].filter((p) => p.isPublic && !p.isDeleted).map((p) => S.userCountry(db.users.get(p.ownerId))).filter(Boolean));
  const t = now();
  return [{ _id: 'GO', countryName: 'Global', countryISOCode: 'GO', createdAt: t, updatedAt: t },
    ...[...isos].map((iso) => ({ _id: iso, countryName: (S.COUNTRIES.find((x) => x.shortName === iso) || { name: iso }).name, countryISOCode: iso, createdAt: t, updatedAt: t }))];
});
GET('users/:id/posts', (c) => page(visiblePosts(c.uid, (p) => p.ownerId === userOr404(c.params.id)._id), c.query).map((p) => S.postView(p, c.v)));
GET('users/:id/tagged-posts', (c) => page(visiblePosts(c.uid, (p) => p.taggedUserIds.includes(userOr404(c.params.id)._id)), c.query).map((p) => S.postView(p, c.v)));
GET('posts/:id', (c) => S.postView(postFor(c.params.id, c.uid, bool(c.query.privacyFilter, true)), c.v));
POST('posts/:id/edit', (c) => {
  const p = postFor(c.params.id, c.uid), b = c.body;
  if (p.ownerId !== c.uid) fail(400, 'You can only edit your own posts.');
  const oldTags = p.taggedUserIds, oldMentions = p.mentionUserIds;
  if (b.text != null) { p.text = str(b.text); p.textClean = str(b.textClean) || p.text; }
  if (b.location !== undefined) p.location = str(b.location) || null;
  if (b.isPublic != null) p.isPublic = bool(b.isPublic);
  if (b.taggedUserIds != null) p.taggedUserIds = userIds(b.taggedUserIds).filter((id) => id !== c.uid);
  if (b.mentionUserIds != null) p.mentionUserIds = userIds(b.mentionUserIds);
  if (b.hashTags != null || b.text != null) p.hashTags = tagsOf(b, p.text);
  if (num(b.lat) != null && num(b.lng) != null) { p.lat = num(b.lat); p.lng = num(b.lng); }
  p.updatedAt = now();
  const ref = { postId: p._id, collectionId: p._id, collectionName: 'posts' };
  p.taggedUserIds.filter((id) => !oldTags.includes(id)).forEach((id) => notify(id, c.uid, 2, ref));
  p.mentionUserIds.filter((id) => !oldMentions.includes(id) && !p.taggedUserIds.includes(id)).forEach((id) => notify(id, c.uid, 3, ref));
  emitFeed(p, 'u');
  return S.postView(p, c.v);
});
POST('posts/:id/delete', (c) => {
  const p = postFor(c.params.id, c.uid);
  if (p.ownerId !== c.uid) fail(400, 'You can only delete your own posts.');
  p.isDeleted = true; p.updatedAt = now();
  for (const n of db.notifs.values()) if (n.postId === p._id) db.notifs.delete(n._id);
  emitFeed(p, 'u');
  if (p.sharedPostId && db.posts.get(p.sharedPostId)) emitFeed(db.posts.get(p.sharedPostId), 'u');
  return S.postView(p, c.v);
});
POST('posts/reactions', (c) => {
  const p = postFor(str(c.body.postId), c.uid), like = bool(c.body.isLike, true);
  if (like && !p.likes.has(c.uid)) { p.likes.set(c.uid, Date.now()); notify(p.ownerId, c.uid, 0, { postId: p._id, collectionId: p._id, collectionName: 'posts' }); }
  if (!like) p.likes.delete(c.uid);
  emitFeed(p, 'u');
  return S.postView(p, c.v);
});
GET('posts/:id/likers', (c) => S.usersView(page(visibleUsers([...postFor(c.params.id, c.uid).likes.keys()].reverse(), c.uid), c.query), c.v));
GET('posts/:id/sharers', (c) => page(S.sharesOf(postFor(c.params.id, c.uid)._id).filter((p) => S.canSeePost(p, c.uid)).sort(newestFirst), c.query)
  .map((p) => ({ _id: p._id, owner: uv(p.ownerId, c.v) })));
GET('posts/:id/tagged-users', (c) => S.usersView(visibleUsers(postFor(c.params.id, c.uid).taggedUserIds, c.uid), c.v));
POST('posts/:id/remove-tag', (c) => {
  const p = postFor(c.params.id, c.uid);
  p.taggedUserIds = p.taggedUserIds.filter((id) => id !== c.uid);
  p.updatedAt = now();
  emitFeed(p, 'u');
});
POST('posts/:id/mute-notifications', (c) => {
  const p = postFor(c.params.id, c.uid);
  if (bool(c.body.mute, true)) p.mutedBy.add(c.uid); else p.mutedBy.delete(c.uid);
});

// ---- comments -------------------------------------------------------------------------------
const postRef = (p, cm) => ({ postId: p._id, commentId: cm._id, collectionId: p._id, collectionName: 'posts', subCollectionId: cm._id, subCollectionName: 'postComments' });
const replyRef = (p, parent, r) => ({ postId: p._id, commentId: r._id, collectionId: parent._id, collectionName: 'postComments', subCollectionId: r._id, subCollectionName: 'postComments' });
function newComment(c, post, f) {
  const b = c.body, message = str(b.message) || '';
  if (!message.trim()) fail(400, 'Comment message is required.');
  const t = now(), cm = { _id: oid(), seq: S.nextSeq(), postId: post._id, parentId: null, userId: c.uid, message, messageClean: str(b.messageClean) || message,
    mentionUserIds: userIds(b.mentionUserIds), hashTags: tagsOf(b, message), localId: str(b.localId) || null, likes: new Map(),
    isDeleted: false, createdAt: t, updatedAt: t, ...f };
  db.comments.set(cm._id, cm);
  return cm;
}
GET('posts/:id/comments', (c) => {
  const p = postFor(c.params.id, c.uid);
  const list_ = [...db.comments.values()].filter((x) => x.postId === p._id && !x.parentId && !x.isDeleted && !S.blockedEither(x.userId, c.uid)).sort(newestFirst);
  return page(list_, c.query).map((x) => S.commentView(x, c.v));
});
POST('posts/comments', (c) => {
  const p = postFor(str(c.body.postId), c.uid);
  const cm = newComment(c, p, {});
  notify(p.ownerId, c.uid, 5, postRef(p, cm));
  cm.mentionUserIds.filter((id) => id !== p.ownerId).forEach((id) => notify(id, c.uid, 7, postRef(p, cm)));
  emitComment(cm, 'i');
  return S.commentView(cm, c.v);
});
POST('comments/:id/reply', (c) => {
  let parent = commentFor(c.params.id, c.uid);
  if (parent.parentId) parent = commentFor(parent.parentId, c.uid);
  const p = postFor(parent.postId, c.uid, false);
  const r = newComment(c, p, { parentId: parent._id, parentCommentUserId: parent.userId, index: S.repliesOf(parent._id).length });
  notify(parent.userId, c.uid, 6, replyRef(p, parent, r));
  r.mentionUserIds.filter((id) => id !== parent.userId).forEach((id) => notify(id, c.uid, 8, replyRef(p, parent, r)));
  emitComment(r, 'i');
  emitComment(parent, 'u');
  return S.commentView(r, c.v);
});
GET('comments/:id/replies', (c) => {
  const parent = commentFor(c.params.id, c.uid);
  return page(S.repliesOf(parent._id).filter((x) => !S.blockedEither(x.userId, c.uid)), c.query).map((x) => S.commentView(x, c.v));
});
GET('comments/:id/likers', (c) => S.usersView(page(visibleUsers([...commentFor(c.params.id, c.uid).likes.keys()].reverse(), c.uid), c.query), c.v));
GET('comments/:id', (c) => S.commentView(commentFor(c.params.id, c.uid), c.v, true));
POST('comments/:id/edit', (c) => {
  const cm = commentFor(c.params.id, c.uid), b = c.body;
  if (cm.userId !== c.uid) fail(400, 'You can only edit your own comments.');
  if (str(b.message) != null) { if (!str(b.message).trim()) fail(400, 'Comment message is required.'); cm.message = str(b.message); cm.messageClean = str(b.messageClean) || cm.message; }
  if (b.mentionUserIds != null) cm.mentionUserIds = userIds(b.mentionUserIds);
  cm.hashTags = tagsOf(b, cm.message);
  cm.updatedAt = now();
  emitComment(cm, 'u');
});
POST('comments/:id/delete', (c) => {
  const cm = commentFor(c.params.id, c.uid), p = db.posts.get(cm.postId);
  if (cm.userId !== c.uid && p.ownerId !== c.uid) fail(400, 'You can only delete your own comments.');
  const gone = [cm, ...(cm.parentId ? [] : S.repliesOf(cm._id))];
  gone.forEach((x) => { x.isDeleted = true; x.updatedAt = now(); });
  for (const n of db.notifs.values()) if (gone.some((x) => x._id === n.commentId)) db.notifs.delete(n._id);
  emitComment(cm, 'u');
  if (cm.parentId && db.comments.get(cm.parentId)) emitComment(db.comments.get(cm.parentId), 'u');
});
POST('comments/:id/reactions', (c) => {
  const cm = commentFor(c.params.id, c.uid), like = bool(c.body.isLike, true), p = db.posts.get(cm.postId);
  if (like && !cm.likes.has(c.uid)) {
    cm.likes.set(c.uid, Date.now());
    const parent = cm.parentId && db.comments.get(cm.parentId);
    notify(cm.userId, c.uid, parent ? 10 : 9, parent ? replyRef(p, parent, cm) : postRef(p, cm));
  }
  if (!like) cm.likes.delete(c.uid);
  emitComment(cm, 'u');
  return S.commentView(cm, c.v);
});

// ---- conversations / messages ---------------------------------------------------------------
GET('me/conversations', (c) => {
  const type = int(c.query.type);
  const convs = [...db.convs.values()].filter((cv) => isMember(cv, c.uid) || isInvited(cv, c.uid))
    .filter((cv) => !cv.hidden.has(c.uid) && (cv.type === 1 || cv.creatorId === c.uid || S.visibleMsgs(cv, c.uid).length))
    .filter((cv) => ![0, 1, 2].includes(type) || S.viewType(cv, c.uid) === type)
    .sort((a, b) => (b.updatedAt < a.updatedAt ? -1 : b.updatedAt > a.updatedAt ? 1 : b.seq - a.seq));
  return page(convs, c.query).map((cv) => S.convView(cv, c.v));
});
POST('me/conversations', (c) => {
  const b = c.body, type = int(b.type) ?? 0, parts = [...new Set(list(b.participants))].filter((id) => id !== c.uid);
  parts.forEach(userOr404);
  const avatar = fileOf(c, 'groupPreviewImage');
  if (type !== 1) {
    if (parts.length !== 1) fail(400, 'A single conversation needs exactly one participant.');
    const other = parts[0];
    if (S.blockedEither(c.uid, other)) fail(400, 'You cannot message this user.');
    let cv = findSingle(c.uid, other);
    if (cv) { if (cv.hidden.delete(c.uid)) emitConv(cv, 'i', [c.uid]); } else {
      cv = newConv({ type: 0, members: [c.uid, other], creatorId: c.uid, requestTo: S.isFriend(c.uid, other) ? null : other, localId: str(b.localId) || null });
      emitConv(cv, 'i', [c.uid]);
    }
    return S.convView(cv, c.v);
  }
  const ok = parts.filter((id) => !S.blockedEither(c.uid, id));
  if (!ok.length) fail(400, 'A group needs at least one participant.');
  const cv = newConv({ type: 1, members: [c.uid, ...ok.filter((id) => S.isFriend(c.uid, id))], creatorId: c.uid, localId: str(b.localId) || null,
    groupName: str(b.groupName) || [c.me, ...ok.map((id) => db.users.get(id))].map((u) => u.firstName).join(', '), groupPreviewImageUrl: avatar && avatar.stored });
  ok.filter((id) => !isMember(cv, id)).forEach((id) => { cv.invited.set(id, c.uid); cv.history.push({ participant: id, joinDate: cv.createdAt, isActive: true }); });
  adminMessage(cv, c.uid, null, 'created the group.');
  emitConv(cv, 'i');
  for (const id of cv.invited.keys()) notify(id, c.uid, 13, { conversationId: cv._id, collectionId: cv._id, collectionName: 'conversations', title: cv.groupName });
  return S.convView(cv, c.v);
});
GET('conversations/:id', (c) => S.convView(convFor(c.params.id, c.uid), c.v));
POST('conversations/:id/edit', (c) => {
  const cv = convFor(c.params.id, c.uid, false), b = c.body;
  if (cv.type !== 1) fail(400, 'Only group conversations can be edited.');
  if (!isMember(cv, c.uid)) fail(412, 'Conversation is deactivated.');
  const avatar = fileOf(c, 'groupPreviewImage');
  if (avatar) cv.groupPreviewImageUrl = avatar.stored;
  if (str(b.groupName) && str(b.groupName).trim()) cv.groupName = str(b.groupName).trim();
  const kicked = list(b.kickParticipants).filter((id) => isMember(cv, id) && id !== c.uid);
  if (kicked.length && cv.creatorId !== c.uid) fail(400, 'Only the group admin can remove members.');
  for (const id of list(b.addParticipants)) {
    if (!db.users.has(id) || isMember(cv, id) || S.blockedEither(c.uid, id)) continue;
    if (S.isFriend(c.uid, id)) joinGroup(cv, id, c.uid);
    else if (!cv.invited.has(id)) { cv.invited.set(id, c.uid); cv.history.push({ participant: id, joinDate: now(), isActive: true }); notify(id, c.uid, 13, { conversationId: cv._id, collectionId: cv._id, collectionName: 'conversations', title: cv.groupName }); }
  }
  kicked.forEach((id) => { leaveGroup(cv, id, c.uid); emitConv(cv, 'u', [id]); });
  cv.updatedAt = now();
  emitConv(cv, 'u');
  return S.convView(cv, c.v);
});
POST('conversations/:id/delete', (c) => {
  const cv = convFor(c.params.id, c.uid);
  if (cv.type === 1) { cv.invited.delete(c.uid); leaveGroup(cv, c.uid); }
  cv.hidden.add(c.uid);
  cv.clearedAt.set(c.uid, S.nextSeq());
  cv.read.set(c.uid, true);
  emitConvGone(cv, c.uid);
  emitBadges(c.uid);
});
POST('conversations/:id/leave', (c) => {
  const cv = convFor(c.params.id, c.uid);
  if (cv.type !== 1) fail(400, 'Only group conversations can be left.');
  cv.invited.delete(c.uid);
  leaveGroup(cv, c.uid);
  cv.hidden.add(c.uid);
  emitConvGone(cv, c.uid);
  emitBadges(c.uid);
});
POST('conversations/:id/mute-notifications', (c) => {
  const cv = convFor(c.params.id, c.uid);
  if (bool(c.body.mute, true)) cv.mutedBy.add(c.uid); else cv.mutedBy.delete(c.uid);
  emitConv(cv, 'u', [c.uid]);
});
POST('conversations/:id/read', (c) => { markRead(convFor(c.params.id, c.uid, false), c.uid); });
GET('conversations/:id/members', (c) => S.usersView(convFor(c.params.id, c.uid).members, c.v));
GET('conversations/:id/invitable-members', (c) => {
  const cv = convFor(c.params.id, c.uid);
  return S.usersView(page(visibleUsers(S.friendsOf(c.uid), c.uid).filter((id) => !isMember(cv, id) && !isInvited(cv, id)).sort(byName), c.query), c.v);
});
GET('conversations/:id/pending-invitations', (c) => {
  const cv = convFor(c.params.id, c.uid);
  return [...cv.invited].map(([member, inviter]) => ({ _id: cv._id + ':' + member, member: uv(member, c.v), inviter: uv(inviter, c.v), conversationId: cv._id, createdAt: cv.updatedAt }));
});
POST('conversations/:id/invite', (c) => {
  const cv = convFor(c.params.id, c.uid), accept = bool(c.body.accept);
  if (cv.type === 1) {
    if (!isInvited(cv, c.uid)) fail(400, 'There is no pending invitation.');
    if (accept) joinGroup(cv, c.uid, c.uid); else { cv.invited.delete(c.uid); emitConvGone(cv, c.uid); emitConv(cv, 'u'); }
  } else if (cv.requestTo === c.uid) {
    if (accept) { cv.requestTo = null; emitConv(cv, 'u'); } else { cv.hidden.add(c.uid); cv.read.set(c.uid, true); emitConvGone(cv, c.uid); }
    emitBadges(c.uid);
  }
  return S.convView(cv, c.v, accept ? {} : { isDeleted: true });
});
POST('conversations/:id/cancel-invitation', (c) => {
  const cv = convFor(c.params.id, c.uid, false), member = str(c.body.memberId);
  if (!cv.invited.has(member)) fail(400, 'There is no pending invitation for this member.');
  if (cv.invited.get(member) !== c.uid && cv.creatorId !== c.uid) fail(400, 'Only the inviter can cancel this invitation.');
  cv.invited.delete(member);
  emitConvGone(cv, member);
  emitConv(cv, 'u');
});
GET('conversations/:id/messages', (c) => {
  const cv = convFor(c.params.id, c.uid), msgs = S.visibleMsgs(cv, c.uid);
  const end = Math.max(0, msgs.length - skipOf(c.query)), win = msgs.slice(Math.max(0, end - limitOf(c.query)), end);
  markRead(cv, c.uid);
  return win.map((m) => S.messageView(m, c.v));
});
GET('conversations/:id/photos', (c) => {
  const cv = convFor(c.params.id, c.uid);
  return page(S.visibleMsgs(cv, c.uid).filter((m) => m.type === 2 || m.type === 3).reverse(), c.query).map((m) => S.messageView(m, c.v));
});
POST('conversations/:id/screenshot', (c) => {
  const cv = convFor(c.params.id, c.uid, false);
  if (!isMember(cv, c.uid)) fail(412, 'Conversation is deactivated.');
  return S.messageView(addMessage(cv, c.uid, { type: 9, text: PREVIEW[9], localId: str(c.body.localId) || null }), c.v);
});
POST('conversations/:id/new_message', (c) => {
  const cv = convFor(c.params.id, c.uid, false), b = c.body;
  if (!isMember(cv, c.uid) || S.deactivated(cv, c.uid)) fail(412, 'Conversation is deactivated.');
  const localId = str(b.localId);
  const dup = localId && cv.msgIds.map((id) => db.messages.get(id)).find((m) => m.senderId === c.uid && m.localId === localId);
  if (dup) return S.messageView(dup, c.v);
  const type = int(b.type) ?? 0, text = str(b.text) || '';
  if (type < 0 || type > 10) fail(400, 'Invalid message type.');
  const att = fileOf(c, 'attachment'), th = fileOf(c, 'thumbnail');
  const attachmentUrl = (att && att.stored) || str(b.attachmentUrl) || null, thumbnailUrl = (th && th.stored) || str(b.thumbnailUrl) || null;
  if ([1, 2, 3].includes(type) && !attachmentUrl) fail(400, 'Attachment is required.');
  if (type === 0 && !text.trim() && !str(b.richLinkFinalUrl)) fail(400, 'Message text is required.');
  const contactId = str(b.contactId) || null, postId = str(b.postId) || null;
  if (type === 4 && !(contactId && db.users.has(contactId))) fail(400, 'Contact not found.');
  if (type === 6) postFor(postId, c.uid);
  if (cv.requestTo === c.uid) cv.requestTo = null; // replying accepts a message request
  const m = addMessage(cv, c.uid, {
    type, text, textClean: str(b.textClean) || text, isSecret: bool(b.isSecret), attachmentUrl, thumbnailUrl, localId: localId || null,
    audioDuration: int(b.audioDuration) ?? null, videoDuration: int(b.videoDuration) ?? null, width: int(b.width) ?? null, height: int(b.height) ?? null,
    contactId: type === 4 ? contactId : null, postId: type === 6 ? postId : null, mentionUserIds: userIds(b.mentionUserIds).filter((id) => isMember(cv, id)),
    richLinkTitle: str(b.richLinkTitle), richLinkImageUrl: str(b.richLinkImageUrl), richLinkFinalUrl: str(b.richLinkFinalUrl), richLinkDescription: str(b.richLinkDescription),
  });
  const sender = fullName(c.me), preview = type === 0 ? text : `${sender} ${PREVIEW[type] || 'sent a message.'}`;
  for (const to of cv.members) {
    if (to === c.uid || cv.mutedBy.has(to)) continue;
    const mentioned = cv.type === 1 && m.mentionUserIds.includes(to);
    notify(to, c.uid, mentioned ? 4 : 12, { conversationId: cv._id, collectionId: cv._id, collectionName: 'conversations', subCollectionId: m._id,
      subCollectionName: 'messages', title: cv.type === 1 ? cv.groupName : sender, text: preview, androidText: type === 0 ? text : preview });
  }
  return S.messageView(m, c.v);
});
GET('messages/:id', (c) => S.messageView(messageFor(c.params.id, c.uid), c.v));
GET('messages/:id/around', (c) => {
  const m = messageFor(c.params.id, c.uid), msgs = S.visibleMsgs(db.convs.get(m.conversationId), c.uid), i = msgs.indexOf(m);
  return msgs.slice(Math.max(0, i - (int(c.query.before) ?? 20)), i + 1 + (int(c.query.after) ?? 20)).map((x) => S.messageView(x, c.v));
});
GET('messages/:id/delete', (c) => {
  const m = messageFor(c.params.id, c.uid), cv = db.convs.get(m.conversationId);
  if (m.senderId !== c.uid) fail(400, 'You can only delete your own messages.');
  m.isDeleted = true; m.updatedAt = now();
  emitMessage(cv, m, 'u');
  emitConv(cv, 'u');
  return S.messageView(m, c.v);
});

// ---- nearby ---------------------------------------------------------------------------------
const nearbyOf = (uid) => db.nearby.get(uid) || { _id: oid(), userId: uid, maxDistance: 50, gender: -1, isVisible: true };
GET('me/nearby/settings', (c) => { const s = nearbyOf(c.uid); db.nearby.set(c.uid, s); return s; });
POST('me/nearby/settings', (c) => {
  const s = nearbyOf(c.uid), b = c.body;
  if (num(b.maxDistance) != null && num(b.maxDistance) > 0) s.maxDistance = num(b.maxDistance);
  if (b.isVisible != null) s.isVisible = bool(b.isVisible);
  if (int(b.gender) != null) s.gender = int(b.gender);
  const lat = num(b.lat), lng = num(b.lng);
  if (lat != null && lng != null && !(lat === 0 && lng === 0)) Object.assign(c.me, { lat, lng, locatedAt: now() });
  db.nearby.set(c.uid, s);
  return s;
});
POST('me/nearby', (c) => {
  const me = c.me, b = c.body, mine = nearbyOf(c.uid);
  if (me.lat == null || me.lng == null) return [];
  const gender = int(b.gender) ?? -1, friendsOnly = int(b.filter) === 0, showAll = bool(b.showAll), onlineOnly = bool(b.onlineOnly);
  const found = [];
  for (const u of db.users.values()) {
    if (u._id === c.uid || u.lat == null || u.lng == null || S.blockedEither(u._id, c.uid) || !nearbyOf(u._id).isVisible) continue;
    if (!showAll && gender >= 0 && gender <= 3 && u.gender !== String(gender)) continue;
    if ((friendsOnly && !S.isFriend(c.uid, u._id)) || (onlineOnly && !S.isOnline(u._id))) continue;
    const d = S.distanceKm(me.lat, me.lng, u.lat, u.lng);
    if (d > mine.maxDistance) continue;
    found.push([d, u._id]);
  }
  found.sort((a, b2) => a[0] - b2[0]);
  return page(found, c.query).map(([d, id]) => S.userView(db.users.get(id), c.v, { distance: S.fmtDistance(d) }));
});

// ---- notifications --------------------------------------------------------------------------
const myNotifs = (uid) => [...db.notifs.values()].filter((n) => n.notifiedUserId === uid && !S.blockedEither(uid, n.notifierUserId)).sort(newestFirst);
GET('me/notifications', (c) => page(myNotifs(c.uid), c.query).map((n) => S.notifView(n, c.v)));
GET('me/notice', (c) => S.counts(c.uid));
POST('me/notice', (c) => { if (bool(c.body.notificationsSeen, true)) { c.me.notifsSeenAt = S.nextSeq(); c.me.hasSeenNotifications = true; } emitBadges(c.uid); });
POST('notification/:id/read', (c) => {
  const n = db.notifs.get(c.params.id);
  if (!n || n.notifiedUserId !== c.uid) fail(404, 'Notification not found');
  n.hasRead = bool(c.body.hasRead, true);
  emitBadges(c.uid);
});
POST('notifications/clear-all', (c) => { myNotifs(c.uid).forEach((n) => db.notifs.delete(n._id)); emitBadges(c.uid); });

// ---- reports --------------------------------------------------------------------------------
GET('reports/:type', (c) => S.REPORT_OPTIONS.filter((o) => o.type === int(c.params.type) && !o.isDeleted));
const report = (kind, check) => (c) => {
  check(c.params.id, c.uid);
  const reportId = str(c.body.reportId);
  if (reportId && !S.REPORT_OPTIONS.some((o) => o._id === reportId)) fail(400, 'Invalid report option.');
  if (db.reports.some((r) => r.kind === kind && r.targetId === c.params.id && r.by === c.uid)) fail(400, 'You have already reported this.');
  db.reports.push({ _id: oid(), kind, targetId: c.params.id, reportId, connectivity: str(c.body.connectivity), by: c.uid, createdAt: now() });
};
POST('users/report', (c) => {
  if (!(str(c.body.body) || '').trim()) fail(400, 'Report text is required.');
  db.reports.push({ _id: oid(), kind: 'problem', body: str(c.body.body), connectivity: str(c.body.connectivity), by: c.uid, createdAt: now() });
});
POST('posts/:id/report', report('post', (id, uid) => postFor(id, uid, false)));
POST('comments/:id/report', report('comment', commentFor));
POST('users/:id/report', report('user', userOr404));
POST('messages/:id/report', report('message', messageFor));

// ---- search ---------------------------------------------------------------------------------
POST('search', (c) => {
  const b = c.body, type = int(b.type), text = (str(b.text) || '').trim().replace(/^[@#]/, ''), uid = c.uid, q = c.query;
  const userMatch = (id) => { const u = db.users.get(id); return u && [u.firstName, u.lastName, fullName(u), u.username].some((s) => S.matches(s, text)); };
  if (type === 4) {
    const hits = [];
    for (const cv of db.convs.values()) if (isMember(cv, uid)) hits.push(...S.visibleMsgs(cv, uid).filter((m) => [0, 6].includes(m.type) && text && S.matches(m.text, text)));
    return page(hits.sort(newestFirst), q).map((m) => ({ ...S.messageView(m, c.v), conversation: S.convView(db.convs.get(m.conversationId), c.v) }));
  }
  if (type === 6) {
    const p = postFor(str(b.postId), uid);
    return page(S.sharesOf(p._id).filter((x) => S.canSeePost(x, uid) && userMatch(x.ownerId)).sort(newestFirst), q).map((x) => ({ _id: x._id, owner: uv(x.ownerId, c.v) }));
  }
  if (type === 9) {
    const convs = [...db.convs.values()].filter((cv) => isMember(cv, uid) && !cv.hidden.has(uid) && (S.matches(cv.groupName, text) || cv.members.some((m) => m !== uid && userMatch(m))));
    return page(convs.sort((a, b2) => (a.updatedAt < b2.updatedAt ? 1 : -1)), q).map((cv) => S.convView(cv, c.v));
  }
  if (type === 11) {
    const tally = new Map();
    for (const p of db.posts.values()) {
      if (!S.canSeePost(p, uid)) continue;
      for (const t of p.hashTags) { const k = t.toLowerCase(); if (S.matches(k, text)) tally.set(k, (tally.get(k) || 0) + 1); }
    }
    return page([...tally].sort((a, b2) => b2[1] - a[1] || a[0].localeCompare(b2[0])), q).map(([k, n]) => ({ _id: k, hashCount: n }));
  }
  if (type === 12) {
    return page(visiblePosts(uid, (p) => S.matches(p.text, text) || p.hashTags.some((t) => S.matches(t, text))), q).map((p) => S.postView(p, c.v));
  }
  // users: likers of a post or comment, or relative to userId, or everyone
  const rel = str(b.userId) && db.users.has(str(b.userId)) ? str(b.userId) : uid;
  let ids;
  if (str(b.commentId)) ids = [...commentFor(str(b.commentId), uid).likes.keys()];
  else if (str(b.postId)) ids = [...postFor(str(b.postId), uid).likes.keys()];
  else if (type === 0) ids = S.followersOf(rel);
  else if (type === 1) ids = S.followingOf(rel);
  else if (type === 7) ids = S.friendsOf(rel);
  else if (type === 10) return S.usersView(page(S.blockedBy(uid).filter(userMatch), q), c.v);
  else ids = [...db.users.keys()].filter((id) => id !== uid);
  return S.usersView(page(visibleUsers(ids, uid).filter(userMatch).sort(byName), q), c.v);
});

// ---- places (gazetteer from stored post locations) -------------------------------------------
function gazetteer() {
  const places = new Map();
  for (const p of db.posts.values()) {
    if (p.isDeleted || !p.location || p.lat == null || p.lng == null) continue;
    const k = p.location.trim().toLowerCase();
    if (!places.has(k)) places.set(k, { display_name: p.location.trim(), lat: p.lat, lng: p.lng });
  }
  return [...places.values()];
}
const placeView = (pl) => ({ display_name: pl.display_name, lat: String(pl.lat), lon: String(pl.lng), geometry: { type: 'Point', coordinates: [pl.lng, pl.lat] } });
GET('places/search', (c) => {
  const text = (str(c.query.text) || '').trim(), lat = num(c.query.lat), lng = num(c.query.long);
  const hits = gazetteer().filter((pl) => S.matches(pl.display_name, text));
  if (lat != null && lng != null) hits.sort((a, b) => S.distanceKm(lat, lng, a.lat, a.lng) - S.distanceKm(lat, lng, b.lat, b.lng));
  return hits.slice(0, 20).map(placeView);
});
GET('places/reverse-geocode', (c) => {
  const lat = num(c.query.lat), lng = num(c.query.long);
  if (lat == null || lng == null) fail(400, 'lat and long are required.');
  const near = gazetteer().map((pl) => [S.distanceKm(lat, lng, pl.lat, pl.lng), pl]).filter(([d]) => d <= 5).sort((a, b) => a[0] - b[0]);
  return near.length ? near.slice(0, 5).map(([, pl]) => placeView(pl)) : [placeView({ display_name: `${lat.toFixed(3)}, ${lng.toFixed(3)}`, lat, lng })];
});

// =============================================================================================
// Socket.IO
// =============================================================================================
const server = http.createServer(onRequest);
io = new Server(server, { allowEIO3: true, cors: { origin: true, credentials: true }, maxHttpBufferSize: 5e6 });
const NAMESPACES = ['/', '/posts', '/friends', '/conversations', '/comments', '/badges', '/calls'];
const asObj = (d) => { if (typeof d === 'string') { try { return JSON.parse(d); } catch { return {}; } } return d && typeof d === 'object' ? d : {}; };
function authenticate(socket, next) {
  const h = socket.handshake, s = sessionOf(h.headers.authorization || h.query.token || (h.auth && h.auth.token));
  if (!s) return next(new Error('Unauthorized'));
  socket.data.uid = s.userId;
  socket.data.base = baseOf(h.headers);
  next();
}
for (const name of NAMESPACES) {
  const nsp = io.of(name);
  nsp.use(authenticate);
  nsp.on('connection', (s) => {
    const uid = s.data.uid;
    s.join('u:' + uid);
    const count = (db.online.get(uid) || 0) + 1;
    db.online.set(uid, count);
    if (count === 1) emitPresence(uid);
    s.on('disconnect', () => {
      const left = (db.online.get(uid) || 1) - 1;
      db.online.set(uid, left);
      if (left === 0) emitPresence(uid);
    });
    if (name === '/conversations') {
      s.on('join', (d) => {
        const cv = db.convs.get(asObj(d).conversationId);
        if (cv && isMember(cv, uid)) { s.join(cv._id); markRead(cv, uid); }
      });
      s.on('leave', (d) => s.leave(String(asObj(d).conversationId)));
      s.on('typing', (d) => {
        const { conversationId, isTyping } = asObj(d), cv = db.convs.get(conversationId);
        if (!cv || !isMember(cv, uid)) return;
        for (const t of roomSockets('/conversations', cv._id)) {
          if (t.data.uid !== uid) t.emit('typing', { conversationId, isTyping: !!isTyping, user: uv(uid, sctx(t)) });
        }
      });
    }
    if (name === '/comments') {
      s.on('join', (d) => { const o = asObj(d), id = o.postId || o.commentId; if (id) s.join(String(id)); });
      s.on('leave', (d) => { const o = asObj(d), id = o.postId || o.commentId; if (id) s.leave(String(id)); });
    }
    if (name === '/calls') callEvents(s);
  });
}

// ---- /calls: WebRTC signalling relay --------------------------------------------------------
const calls = new Map(); // conversationId -> {conversationId, callerId, calleeId, isVideo, callStartTimestamp, connectedAt, timer}
const busy = new Map();  // userId -> conversationId
const callRoom = (cid) => 'call:' + cid;
const otherParty = (cid, uid) => {
  const call = calls.get(cid);
  if (call) return call.callerId === uid ? call.calleeId : call.callerId;
  const cv = db.convs.get(cid);
  return cv && cv.type === 0 ? S.otherOf(cv, uid) : null;
};
const callPayload = (call, v) => ({ callerId: call.callerId, calleeId: call.calleeId, caller: uv(call.callerId, v), callee: uv(call.calleeId, v),
  conversationId: call.conversationId, isVideo: call.isVideo, callStartTimestamp: call.callStartTimestamp, platform: 'Android' });
function finishCall(cid, { missed = false, push = false } = {}) {
  const call = calls.get(cid);
  if (!call) return;
  clearTimeout(call.timer);
  calls.delete(cid);
  for (const u of [call.callerId, call.calleeId]) if (busy.get(u) === cid) busy.delete(u);
  const cv = db.convs.get(cid);
  if (!cv) return;
  if (call.connectedAt) {
    const secs = Math.round((Date.now() - call.connectedAt) / 1000);
    // the chat and the list swap the callee's first name for the other's on the callee's side
    const callee = (db.users.get(call.calleeId) || {}).firstName || '';
    addMessage(cv, call.callerId, { type: 7, text: `Call with ${callee} ended (${Math.floor(secs / 60)}:${String(secs % 60).padStart(2, '0')})` });
  } else if (missed) {
    // read as "<callee> missed a call from you" by the caller, "You missed a call from <caller>" by the callee
    const m = addMessage(cv, call.callerId, { type: 8, text: 'missed a call from' });
    if (push) {
      notify(call.calleeId, call.callerId, 12, { conversationId: cid, collectionId: cid, collectionName: 'conversations', subCollectionId: m._id,
        subCollectionName: 'messages', text: PREVIEW[8], androidText: PREVIEW[8], messageBody: 'missed a call' });
    }
  }
}
function relay(s, ev, d, includeSelf = false) {
  const cid = s.data.callRoom, targets = new Set(cid ? roomSockets('/calls', callRoom(cid)) : []);
  const other = cid && otherParty(cid, s.data.uid);
  if (other && ![...targets].some((t) => t.data.uid === other)) userSockets('/calls', other).forEach((t) => targets.add(t));
  for (const t of targets) if (includeSelf || t.id !== s.id) t.emit(ev, d);
}
function callEvents(s) {
  const uid = s.data.uid;
  const toParty = (u, ev, d, except) => userSockets('/calls', u).forEach((t) => { if (t.id !== except) t.emit(ev, d); });
  const enter = (cid) => { if (s.data.callRoom && s.data.callRoom !== cid) s.leave(callRoom(s.data.callRoom)); s.join(callRoom(cid)); s.data.callRoom = cid; };
  const cidOf = (d) => asObj(d).conversationId || s.data.callRoom;
  s.on('attemptCall', (d) => {
    const { calleeId, isVideo } = asObj(d);
    if (!calleeId || calleeId === uid || !db.users.has(calleeId) || S.blockedEither(uid, calleeId)) return s.emit('status', { callState: 1, conversationId: '', userId: calleeId || '' });
    const cv = findSingle(uid, calleeId) || newConv({ type: 0, members: [uid, calleeId], creatorId: uid, requestTo: S.isFriend(uid, calleeId) ? null : calleeId });
    const existing = calls.get(cv._id);
    if (existing && existing.callerId === calleeId && !existing.connectedAt) return s.emit('calls', { op: 'i', o: callPayload(existing, sctx(s)) });
    if (existing && existing.callerId === uid) { enter(cv._id); return s.emit('status', { callState: 0, conversationId: cv._id, userId: calleeId }); }
    if ((busy.has(calleeId) && busy.get(calleeId) !== cv._id) || (busy.has(uid) && busy.get(uid) !== cv._id)) {
      return s.emit('status', { callState: 1, conversationId: cv._id, userId: calleeId });
    }
    const call = { conversationId: cv._id, callerId: uid, calleeId, isVideo: !!isVideo, callStartTimestamp: Date.now(), connectedAt: null };
    calls.set(cv._id, call);
    busy.set(uid, cv._id); busy.set(calleeId, cv._id);
    enter(cv._id);
    for (const u of [calleeId, uid]) toUser('/calls', u, 'calls', (v) => ({ op: 'i', o: callPayload(call, v) }));
    toUser('/calls', calleeId, 'incomingCall', () => ({ conversationId: cv._id }));
    queuePush(calleeId, (v) => ({ pushType: 'call', ...callPayload(call, v) }));
    s.emit('status', { callState: 0, conversationId: cv._id, userId: calleeId });
    call.timer = setTimeout(() => {
      if (calls.get(cv._id) !== call || call.connectedAt) return;
      toParty(uid, 'status', { callState: 5, conversationId: cv._id, userId: calleeId });
      toParty(calleeId, 'callState', { callState: 0, conversationId: cv._id, userId: uid });
      finishCall(cv._id, { missed: true, push: true });
    }, CALL_TIMEOUT_MS);
  });
  s.on('call', (d, ack) => {
    const o = asObj(d);
    if (o.to) toParty(String(o.to), 'call', o, s.id);
    if (typeof ack === 'function') ack();
  });
  s.on('attemptAnswer', (d) => {
    const cid = cidOf(d), call = calls.get(cid);
    if (!call || call.calleeId !== uid) return;
    call.connectedAt = Date.now();
    clearTimeout(call.timer);
    enter(cid);
    toParty(call.callerId, 'status', { callState: 3, conversationId: cid, userId: uid });
    toParty(uid, 'answeredElseWhere', { userId: uid }, s.id);
    toParty(uid, 'callState', { callState: 3, conversationId: cid, userId: uid }, s.id);
  });
  s.on('attemptReject', (d) => {
    const cid = cidOf(d), call = calls.get(cid);
    if (!call) return;
    const other = otherParty(cid, uid);
    toParty(other, 'status', { callState: 2, conversationId: cid, userId: uid });
    toParty(uid, 'callState', { callState: 0, conversationId: cid, userId: uid }, s.id);
    finishCall(cid, { missed: true });
  });
  s.on('notAvailable', (d) => {
    const cid = cidOf(d), call = calls.get(cid);
    if (!call) return;
    toParty(otherParty(cid, uid), 'status', { callState: 1, conversationId: cid, userId: uid });
    finishCall(cid, { missed: true, push: call.calleeId === uid });
  });
  s.on('join', (d) => {
    const cid = cidOf(d), cv = db.convs.get(cid);
    if (cv && (isMember(cv, uid) || cv.left.includes(uid))) enter(cid);
  });
  s.on('rejoin', (d) => {
    const cid = cidOf(d), cv = db.convs.get(cid);
    if (!cv || !isMember(cv, uid)) return;
    enter(cid);
    relay(s, 'rejoin', { conversationId: cid, userId: uid });
  });
  s.on('leave', (d) => {
    const cid = cidOf(d);
    if (!cid) return;
    if (s.data.callRoom === cid) relay(s, 'leave', { conversationId: cid, userId: uid });
    else if (otherParty(cid, uid)) toParty(otherParty(cid, uid), 'leave', { conversationId: cid, userId: uid });
    s.leave(callRoom(cid));
    if (s.data.callRoom === cid) s.data.callRoom = null;
    const call = calls.get(cid);
    if (call) finishCall(cid, { missed: !call.connectedAt, push: !call.connectedAt && call.callerId === uid });
  });
  s.on('leaveOnly', (d) => { const cid = cidOf(d); if (cid) s.leave(callRoom(cid)); if (s.data.callRoom === cid) s.data.callRoom = null; });
  s.on('endCall', (d) => {
    const cid = cidOf(d);
    if (!cid) return;
    const msg = { conversationId: cid, userId: uid }, sent = new Set([s.id]);
    for (const t of roomSockets('/calls', callRoom(cid))) if (!sent.has(t.id) && t.data.uid !== uid) { sent.add(t.id); t.emit('endCall', msg); }
    const other = otherParty(cid, uid);
    if (other) userSockets('/calls', other).forEach((t) => { if (!sent.has(t.id)) { sent.add(t.id); t.emit('endCall', msg); } });
    const call = calls.get(cid);
    if (call) finishCall(cid, { missed: !call.connectedAt, push: !call.connectedAt && call.callerId === uid });
  });
  s.on('callState', (d) => {
    const cid = cidOf(d), call = calls.get(cid);
    s.emit('callState', { callState: !call ? 0 : call.connectedAt ? 3 : 1, conversationId: cid || '', userId: call ? call.calleeId : uid });
  });
  for (const ev of ['offer', 'answer', 'ice', 'updateStream']) s.on(ev, (d) => relay(s, ev, asObj(d)));
  s.on('startCall', (d) => relay(s, 'startCall', asObj(d), true));
}

server.listen(PORT, HOST, () => {
  console.log(`EyesUp backend stand-in: uploads in ${UPLOAD_DIR}`);
  console.log(`listening on port ${server.address().port}`);
});
for (const sig of ['SIGINT', 'SIGTERM']) {
  process.on(sig, () => {
    if (OWN_UPLOAD_DIR) fs.rmSync(UPLOAD_DIR, { recursive: true, force: true });
    process.exit(0);
  });
}
