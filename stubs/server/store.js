// Stand-in for the EyesUp backend: the in-memory data store, reference data and the JSON views
// (User, Post, Comment, Conversation, Message, Notification, ...) the app reads, each computed for
// one viewer. Field names follow the app's models (no @SerializedName: keys = Java field names).
'use strict';
const crypto = require('crypto');

const now = () => new Date().toISOString();
let seq = 0;
// Mongo-like 24-hex ids: seconds + random
const oid = () => Math.floor(Date.now() / 1000).toString(16).padStart(8, '0') + crypto.randomBytes(8).toString('hex');
const randomToken = () => crypto.randomBytes(24).toString('hex');

const db = {
  users: new Map(),       // id -> user record (with password)
  sessions: new Map(),    // id -> {_id, deviceId, userId, tokens:Set, refreshToken, pushToken, voipToken, base}
  tokens: new Map(),      // accessToken -> session id
  follows: new Set(),     // "a>b": a follows b
  blocks: new Set(),      // "a>b": a blocks b
  codes: new Map(),       // "phone|type" -> {phone, type, code, expires, verified, used}
  lastCode: new Map(),    // phone -> latest code (debug)
  posts: new Map(),
  comments: new Map(),
  convs: new Map(),
  messages: new Map(),
  notifs: new Map(),      // id -> notification record
  nearby: new Map(),      // userId -> settings
  reports: [],
  announcements: [],
  pushes: new Map(),      // push token -> [data map]
  uploads: new Map(),     // file name -> content type
  online: new Map(),      // userId -> connected socket count
};

// ---- reference data -------------------------------------------------------------------------
const COUNTRIES = [
  ['+1', 'United States', 'US', 'USA'], ['+1', 'Canada', 'CA', 'CAN'], ['+44', 'United Kingdom', 'GB', 'GBR'],
  ['+49', 'Germany', 'DE', 'DEU'], ['+33', 'France', 'FR', 'FRA'], ['+91', 'India', 'IN', 'IND'],
  ['+61', 'Australia', 'AU', 'AUS'], ['+81', 'Japan', 'JP', 'JPN'], ['+63', 'Philippines', 'PH', 'PHL'],
  ['+52', 'Mexico', 'MX', 'MEX'], ['+55', 'Brazil', 'BR', 'BRA'], ['+234', 'Nigeria', 'NG', 'NGA'],
].map(([callingCode, name, shortName, shortName2]) => ({ callingCode, name, shortName, shortName2 }));

const SEED_TIME = now();
const REPORT_OPTIONS = [];
[['Fake profile', 'Harassment or bullying', 'Inappropriate profile photo', 'Spam'],
  ['Nudity or sexual content', 'Violence', 'Hate speech', 'Spam', 'False information'],
  ['Harassment or bullying', 'Hate speech', 'Spam'],
  ['Harassment or bullying', 'Inappropriate content', 'Spam']].forEach((texts, type) =>
  texts.forEach((text, i) => REPORT_OPTIONS.push({ _id: oid(), toxicity: i === 0 ? 2 : 1, text, type, createdAt: SEED_TIME, updatedAt: SEED_TIME, isDeleted: false })));

// ---- small helpers --------------------------------------------------------------------------
const digits = (p) => String(p || '').replace(/\D/g, '');
const normPhone = (p) => { const s = String(p || '').trim(); const d = digits(s); return d ? (s.startsWith('+') ? '+' + d : d) : ''; };
const phoneKey = (p) => digits(p).slice(-10);
const samePhone = (a, b) => { const x = digits(a), y = digits(b); return !!x && !!y && (x === y || (Math.min(x.length, y.length) >= 9 && x.slice(-9) === y.slice(-9))); };
function countryOfPhone(phone) {
  const p = normPhone(phone);
  if (!p.startsWith('+')) return null;
  return COUNTRIES.filter((c) => p.startsWith(c.callingCode)).sort((a, b) => b.callingCode.length - a.callingCode.length)[0] || null;
}
const fullName = (u) => [u.firstName, u.lastName].filter(Boolean).join(' ');
const esc = (s) => String(s).replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
const matches = (hay, text) => !text || new RegExp(esc(text), 'i').test(hay || '');
function distanceKm(aLat, aLng, bLat, bLng) {
  const r = Math.PI / 180, dLat = (bLat - aLat) * r, dLng = (bLng - aLng) * r;
  const h = Math.sin(dLat / 2) ** 2 + Math.cos(aLat * r) * Math.cos(bLat * r) * Math.sin(dLng / 2) ** 2;
  return 12742 * Math.asin(Math.min(1, Math.sqrt(h)));
}
// the app reads a user's distance as a number of kilometres (FriendsAdapter: toFloat)
const fmtDistance = (km) => String(Math.round(km * 1000) / 1000);
// stored media are "files/<name>" (a bare name, as a forward sends it, is one too); views make them absolute for the viewer's host
const url = (stored, v) => (!stored ? null : /^[a-z]+:/i.test(stored) ? stored : v.base + (stored.includes('/') ? '' : 'files/') + stored);

// ---- relations ------------------------------------------------------------------------------
const follows = (a, b) => db.follows.has(a + '>' + b);
const isFriend = (a, b) => a !== b && follows(a, b) && follows(b, a);
const blocks = (a, b) => db.blocks.has(a + '>' + b);
const blockedEither = (a, b) => !!a && !!b && (blocks(a, b) || blocks(b, a));
const followingOf = (u) => [...db.follows].filter((k) => k.startsWith(u + '>')).map((k) => k.slice(u.length + 1));
const followersOf = (u) => [...db.follows].filter((k) => k.endsWith('>' + u)).map((k) => k.split('>')[0]);
const friendsOf = (u) => followingOf(u).filter((o) => follows(o, u));
const blockedBy = (u) => [...db.blocks].filter((k) => k.startsWith(u + '>')).map((k) => k.slice(u.length + 1));
const isOnline = (u) => (db.online.get(u) || 0) > 0;
const userCountry = (u) => u.country || (countryOfPhone(u.phone) || {}).shortName || null;

// ---- views ----------------------------------------------------------------------------------
function photoView(p, v) { return { _id: p._id, position: p.position, photoUrl: url(p.photoUrl, v), localId: p.localId || null }; }

function userView(u, v, extra) {
  if (!u) return null;
  const me = v.uid, photos = [...u.photos].sort((a, b) => a.position - b.position);
  const mutual = me && me !== u._id ? friendsOf(me).find((f) => isFriend(f, u._id)) : null;
  return {
    _id: u._id, firstName: u.firstName, lastName: u.lastName, fullName: fullName(u), username: u.username,
    email: u.email || null, phone: u.phone, phoneFormats: [u.phone, digits(u.phone), phoneKey(u.phone)],
    profilePhotoUrl: photos[0] ? url(photos[0].photoUrl, v) : null, coverPhotoUrl: url(u.coverPhotoUrl, v),
    photos: photos.map((p) => photoView(p, v)), about: u.about || '', type: u.type || 0, gender: u.gender,
    birthdate: u.birthdate || null, city: u.city || null, country: userCountry(u), emailVerified: false,
    createdAt: u.createdAt, updatedAt: u.updatedAt, lat: u.lat || 0, lng: u.lng || 0, distance: '',
    friendsCount: friendsOf(u._id).length, subscribersCount: followersOf(u._id).length,
    isSubscribed: follows(me, u._id), isSender: false, hasSeenMessages: !!u.hasSeenMessages,
    hasSeenNotifications: !!u.hasSeenNotifications, hasChangedUsername: !!u.hasChangedUsername,
    isFollowing: follows(me, u._id), isFollower: follows(u._id, me), isFriend: isFriend(me, u._id),
    isBlocked: blocks(me, u._id), isBlocker: blocks(u._id, me), isActive: u.isActive !== false, isVerified: true,
    isOnline: isOnline(u._id), isAvailable: !blockedEither(me, u._id) && u.isActive !== false, mutualName: mutual ? fullName(db.users.get(mutual)) : null,
    ...extra,
  };
}
const uv = (id, v) => userView(db.users.get(id), v);
const usersView = (ids, v) => ids.map((id) => uv(id, v)).filter(Boolean);

// post visibility for a viewer: public, own, friends' private posts, or tagged in it
function canSeePost(p, uid, privacy = true) {
  if (!p || p.isDeleted || blockedEither(p.ownerId, uid)) return false;
  if (!privacy || p.isPublic || p.ownerId === uid) return true;
  return isFriend(uid, p.ownerId) || p.taggedUserIds.includes(uid);
}
const liveComments = (postId) => [...db.comments.values()].filter((c) => c.postId === postId && !c.isDeleted);
const sharesOf = (postId) => [...db.posts.values()].filter((p) => p.sharedPostId === postId && !p.isDeleted);

function postView(p, v, depth = 0) {
  if (!p) return null;
  const likers = [...p.likes.keys()].filter((id) => !blockedEither(id, v.uid));
  const shared = p.sharedPostId ? db.posts.get(p.sharedPostId) : null;
  return {
    _id: p._id, localId: p.localId || null, type: p.type, isPublic: p.isPublic, owner: uv(p.ownerId, v), ownerId: p.ownerId,
    location: p.location || null, text: p.text || null, textClean: p.textClean || null,
    imageUrls: p.images.map((i) => url(i, v)), videoUrl: url(p.video, v), videoThumbnailUrl: url(p.videoThumbnail, v),
    audioUrl: url(p.audio, v), taggedUsers: usersView(p.taggedUserIds, v), taggedUserIds: p.taggedUserIds,
    taggedUsersCount: p.taggedUserIds.length, likers: usersView(likers.slice(-3).reverse(), v), likersCount: likers.length,
    isLiked: p.likes.has(v.uid), commentsCount: liveComments(p._id).length, sharesCount: sharesOf(p._id).length,
    sharedLink: p.sharedLink || null, sharedUser: p.sharedUserId ? uv(p.sharedUserId, v) : null,
    sharedPost: shared && depth < 1 ? postView(shared, v, depth + 1) : null, sharedPostId: p.sharedPostId || null,
    isDeleted: !!p.isDeleted, mentionUsers: usersView(p.mentionUserIds, v), mentionUserIds: p.mentionUserIds,
    hashTags: p.hashTags, showInFriends: String(p.ownerId === v.uid || isFriend(v.uid, p.ownerId)),
    showInDiscover: String(!!p.isPublic), notificationsMuted: p.mutedBy.has(v.uid), lat: p.lat, lng: p.lng,
    shareFilter: null, shareIcon: null, createdAt: p.createdAt, updatedAt: p.updatedAt,
  };
}
// PostNotification: a Post with ids instead of objects, plus isVisible
function postNotifView(p, v) {
  if (!p) return null;
  return {
    _id: p._id, type: p.type, isPublic: p.isPublic, taggedUserIds: p.taggedUserIds, ownerId: p.ownerId,
    createdAt: p.createdAt, updatedAt: p.updatedAt, isDeleted: !!p.isDeleted, text: p.text || null, location: p.location || null,
    sharedLink: p.sharedLink || null, sharedPostId: p.sharedPostId || null, sharedUserId: p.sharedUserId || null,
    mentionUserIds: p.mentionUserIds, hashTags: p.hashTags, videoUrl: url(p.video, v), videoThumbnailUrl: url(p.videoThumbnail, v),
    imageUrls: p.images.map((i) => url(i, v)), textClean: p.textClean || null, isVisible: canSeePost(p, v.uid),
  };
}

const repliesOf = (id) => [...db.comments.values()].filter((c) => c.parentId === id && !c.isDeleted);
function commentView(c, v, withPost) {
  if (!c) return null;
  const likes = [...c.likes.keys()].filter((id) => !blockedEither(id, v.uid));
  const o = {
    _id: c._id, postId: c.postId, user: uv(c.userId, v), userId: c.userId, message: c.message, messageClean: c.messageClean,
    mentionUsers: usersView(c.mentionUserIds, v), mentionUserIds: c.mentionUserIds, hashTags: c.hashTags,
    likersCount: likes.length, isLiked: c.likes.has(v.uid), isDeleted: !!c.isDeleted, status: 1, localId: c.localId || null,
    createdAt: c.createdAt, updatedAt: c.updatedAt,
  };
  if (c.parentId) Object.assign(o, { commentId: c.parentId, parentId: c.parentId, parentCommentUserId: c.parentCommentUserId, index: c.index });
  else {
    const replies = repliesOf(c._id);
    Object.assign(o, { comments: replies.slice(-3).map((r) => commentView(r, v)), commentsCount: replies.length });
  }
  if (withPost) o.post = postView(db.posts.get(c.postId), v);
  return o;
}

// ---- conversations --------------------------------------------------------------------------
const isMember = (c, uid) => c.members.includes(uid);
const isInvited = (c, uid) => c.invited.has(uid);
const otherOf = (c, uid) => c.members.find((m) => m !== uid) || c.left.find((m) => m !== uid) || null;
// a single chat opened by someone who is not a friend is a greeting (message request) for its recipient
const viewType = (c, uid) => (c.type === 0 && c.requestTo === uid && !isFriend(c.members[0], c.members[1]) ? 2 : c.type);
const visibleMsgs = (c, uid) => c.msgIds.map((id) => db.messages.get(id))
  .filter((m) => !m.isDeleted && (!c.clearedAt.has(uid) || m.seq > c.clearedAt.get(uid)));
const deactivated = (c, uid) => (c.type === 0 ? blockedEither(c.members[0], c.members[1]) || c.members.some((m) => !db.users.get(m)) : !isMember(c, uid));

function messageView(m, v) {
  if (!m) return null;
  return {
    _id: m._id, localId: m.localId || null, conversationId: m.conversationId, type: m.type, text: m.text || null,
    textClean: m.textClean || null, isSecret: !!m.isSecret, attachmentUrl: url(m.attachmentUrl, v), thumbnailUrl: url(m.thumbnailUrl, v),
    audioDuration: m.audioDuration, videoDuration: m.videoDuration, width: m.width, height: m.height,
    contact: m.contactId ? uv(m.contactId, v) : null, sender: uv(m.senderId, v), senderId: m.senderId,
    member: m.memberId ? uv(m.memberId, v) : null, post: m.postId ? postView(db.posts.get(m.postId), v) : null, postId: m.postId || null,
    mentionUsers: usersView(m.mentionUserIds, v), deliveryStatus: m.deliveryStatus, isDeleted: !!m.isDeleted,
    richLinkTitle: m.richLinkTitle || null, richLinkImageUrl: m.richLinkImageUrl || null, richLinkFinalUrl: m.richLinkFinalUrl || null,
    richLinkDescription: m.richLinkDescription || null, participantId: m.memberId || null, createdAt: m.createdAt, updatedAt: m.updatedAt,
  };
}

function convView(c, v, extra) {
  const uid = v.uid, other = c.type === 0 ? otherOf(c, uid) : null, msgs = visibleMsgs(c, uid);
  const inviter = c.invited.get(uid) || (viewType(c, uid) === 2 ? other : null);
  return {
    _id: c._id, name: c.type === 1 ? c.groupName : other ? fullName(db.users.get(other) || {}) : '', type: viewType(c, uid),
    members: usersView(c.members, v), otherUser: other ? uv(other, v) : null, groupName: c.groupName || null,
    groupPreviewImageUrl: url(c.groupPreviewImageUrl, v), lastMessage: messageView(msgs[msgs.length - 1], v) || null,
    hasRead: c.read.get(uid) !== false, isMuted: c.mutedBy.has(uid),
    isOnline: c.members.some((m) => m !== uid && isOnline(m)), isDeleted: false, isOpen: !deactivated(c, uid),
    isInvited: isInvited(c, uid) || viewType(c, uid) === 2, inviter: inviter ? uv(inviter, v) : null, hideInviteButtons: false,
    localId: c.localId || null, readStatus: c.members.map((m) => ({ participant: m, hasRead: c.read.get(m) !== false })),
    participantsHistory: c.history.map((h) => ({ participant: h.participant, hasRead: c.read.get(h.participant) !== false, joinDate: h.joinDate, isActive: h.isActive })),
    createdAt: c.createdAt, updatedAt: c.updatedAt, ...extra,
  };
}

// unread counts (NotifsCount) of one user
function counts(uid) {
  const u = db.users.get(uid) || {};
  const o = { _id: uid, unreadConversationsCount: 0, unreadSingleConversationsCount: 0, unreadGroupConversationsCount: 0,
    unreadGreetingsConversationsCount: 0, unreadNotificationsCount: 0 };
  for (const c of db.convs.values()) {
    if (!isMember(c, uid) || c.hidden.has(uid) || c.read.get(uid) !== false || !visibleMsgs(c, uid).length) continue;
    o.unreadConversationsCount++;
    o[['unreadSingleConversationsCount', 'unreadGroupConversationsCount', 'unreadGreetingsConversationsCount'][viewType(c, uid)]]++;
  }
  for (const n of db.notifs.values()) if (n.notifiedUserId === uid && !n.hasRead && !(u.notifsSeenAt >= n.seq)) o.unreadNotificationsCount++;
  return o;
}

function notifView(n, v) {
  const post = n.postId ? db.posts.get(n.postId) : null, c = n.commentId ? db.comments.get(n.commentId) : null;
  const conv = n.conversationId ? db.convs.get(n.conversationId) : null;
  return {
    _id: n._id, type: n.type, collectionId: n.collectionId, collectionName: n.collectionName, subCollectionId: n.subCollectionId || null,
    subCollectionName: n.subCollectionName || null, notifiedUserId: n.notifiedUserId, notifierUserId: n.notifierUserId,
    notifierUser: uv(n.notifierUserId, v), notifiedUser: uv(n.notifiedUserId, v), notifiersCount: 0, groupId: n.groupId,
    post: postNotifView(post, v), comment: c ? commentView(c, v) : null, conversation: conv && (isMember(conv, v.uid) || isInvited(conv, v.uid)) ? convView(conv, v) : null,
    text: n.text, title: n.title, androidText: n.androidText, store_uri: null, createdAt: n.createdAt, hasRead: !!n.hasRead,
    userNotices: counts(n.notifiedUserId),
  };
}

function deviceView(s, v) {
  return { _id: s._id, deviceId: s.deviceId, accessToken: s.accessToken, refreshToken: s.refreshToken, pushToken: s.pushToken || null, user: uv(s.userId, v) };
}

module.exports = {
  db, now, oid, randomToken, nextSeq: () => ++seq, COUNTRIES, REPORT_OPTIONS, digits, normPhone, samePhone, phoneKey, countryOfPhone,
  fullName, matches, distanceKm, fmtDistance, url, follows, isFriend, blocks, blockedEither, followingOf, followersOf, friendsOf,
  blockedBy, isOnline, userCountry, userView, uv, usersView, canSeePost, liveComments, sharesOf, postView, repliesOf, commentView,
  isMember, isInvited, otherOf, viewType, visibleMsgs, deactivated, messageView, convView, counts, notifView, deviceView, photoView,
};
