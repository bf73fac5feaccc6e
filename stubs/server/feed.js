// Stand-in server, feed part (see server.js): the profiles to match with, match requests, matches,
// dislikes and notifications, with live "match-request" and "notification" socket events.
module.exports = function feed(ctx) {
  const { app, db, auth, userOf, newId, emitTo, view } = ctx;
  Object.assign(db, { requests: [], matches: [], dislikes: [], notifications: [] });
  const PAGE = 10;
  const now = () => String(Date.now());

  /** One page of list, newest first when asked; the cursor is the _id of the last item handed out. */
  function page(list, cursor) {
    const start = cursor ? list.findIndex((item) => item._id === cursor) + 1 : 0;
    const data = list.slice(start, start + PAGE);
    return { data, nextCursor: start + PAGE < list.length ? data[data.length - 1]._id : null };
  }

  const info = (user) => ({ _id: user._id, username: user.username, profilePicturePath: user.profilePicturePath });
  const matched = (a, b) => db.matches.some((m) => m.users.includes(a) && m.users.includes(b));
  const requestView = ({ _id, senderId, recipientId, userPair, status, createdAt, updatedAt }) =>
    ({ _id, senderId, recipientId, userPair, status, createdAt, updatedAt });
  ctx.matched = matched;
  ctx.matchesOf = (userId) => db.matches.filter((m) => m.users.includes(userId));

  function notify(recipientId, senderId, type, content) {
    const notification = { _id: newId(), senderId, recipientId, type, content, read: false, timestamp: now() };
    db.notifications.push(notification);
    emitTo(recipientId, 'notification', notification);
  }

  function match(a, b) {
    if (!matched(a, b)) db.matches.push({ _id: newId(), users: [a, b], conversationId: newId(), createdAt: Date.now() });
  }

  // Everyone else that the user has not yet asked, matched or passed, who fits the gender they look for.
  app.post('/feed/match-users', (req, res) => {
    const me = userOf(req.body.token);
    if (!me) return res.status(401).json({ message: 'Unauthorized' });
    const wanted = me.preferences?.gender;
    const seen = new Set([
      ...db.requests.filter((r) => r.senderId === me._id).map((r) => r.recipientId),
      ...db.dislikes.filter((d) => d.by === me._id).map((d) => d.userId),
    ]);
    const candidates = [...db.users.values()].filter((u) => u._id !== me._id && !seen.has(u._id) && !matched(me._id, u._id)
      && (!wanted || wanted === 'ANY' || u.gender === wanted));
    const { data, nextCursor } = page(candidates, req.body.nextCursor);
    res.json({ data: data.map(view), nextCursor });
  });

  app.post('/feed/match/request', auth, (req, res) => {
    const recipient = db.users.get(req.body.recipientId);
    if (!recipient || recipient._id === req.user._id) return res.status(400).json({ message: 'Unknown recipient' });
    const reverse = db.requests.find((r) => r.senderId === recipient._id && r.recipientId === req.user._id && r.status === 'PENDING');
    const request = {
      _id: newId(), senderId: req.user._id, recipientId: recipient._id, userPair: [req.user._id, recipient._id].sort().join('_'),
      status: reverse ? 'MATCHED' : 'PENDING', createdAt: now(), updatedAt: now(),
    };
    db.requests.push(request);
    if (reverse) {
      // Both asked: it is a match.
      reverse.status = 'MATCHED';
      match(req.user._id, recipient._id);
      notify(recipient._id, req.user._id, 'match', `You matched with ${req.user.username}`);
    } else {
      emitTo(recipient._id, 'match-request', { ...requestView(request), senderInfo: info(req.user), recipientInfo: info(recipient) });
      notify(recipient._id, req.user._id, 'match-request', `${req.user.username} sent you a match request`);
    }
    res.json(requestView(request));
  });

  for (const [action, status] of [['accept', 'ACCEPTED'], ['reject', 'REJECTED']]) {
    app.post(`/feed/match/${action}`, auth, (req, res) => {
      const request = db.requests.find((r) => r._id === req.body.requestId && r.recipientId === req.user._id && r.status === 'PENDING');
      if (!request) return res.status(404).json({ message: 'No such pending request' });
      request.status = status;
      request.updatedAt = now();
      if (status === 'ACCEPTED') {
        match(request.senderId, request.recipientId);
        notify(request.senderId, req.user._id, 'match-accepted', `${req.user.username} accepted your match request`);
      }
      res.json(requestView(request));
    });
  }

  app.get('/feed/match-requests', auth, (req, res) => {
    const pending = db.requests.filter((r) => r.recipientId === req.user._id && r.status === 'PENDING')
      .map((r) => ({ ...requestView(r), senderInfo: info(db.users.get(r.senderId)), recipientInfo: info(req.user) }));
    res.json(page(pending, req.query.cursor));
  });

  app.post('/feed/match/dislike', auth, (req, res) => {
    if (!db.users.has(req.body.dislikedUserId)) return res.status(400).json({ message: 'Unknown user' });
    db.dislikes.push({ by: req.user._id, userId: req.body.dislikedUserId });
    res.json({ message: 'User disliked' });
  });

  const notificationsOf = (userId) => db.notifications.filter((n) => n.recipientId === userId).reverse();

  app.get('/feed/notifications', auth, (req, res) => res.json(page(notificationsOf(req.user._id), req.query.cursor)));

  app.get('/feed/notifications/unread-count', auth, (req, res) =>
    res.json({ count: notificationsOf(req.user._id).filter((n) => !n.read).length }));

  app.post('/feed/notifications/mark-all-read', auth, (req, res) => {
    const ids = new Set(req.body.notificationIds || []);
    const marked = notificationsOf(req.user._id).filter((n) => ids.has(n._id) && !n.read);
    marked.forEach((n) => { n.read = true; });
    res.json({ message: 'Notifications marked as read', modifiedCount: marked.length });
  });

  app.post('/feed/notifications/:id/read', auth, (req, res) => {
    const notification = notificationsOf(req.user._id).find((n) => n._id === req.params.id);
    if (!notification) return res.status(404).json({ message: 'No such notification' });
    notification.read = true;
    res.json(notification);
  });
};
