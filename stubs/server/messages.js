// Stand-in server, messages part (see server.js): the inbox, conversations, sending (directly or through a
// chunked upload session), read and unsend, and the chat's socket events (chat-message, its acks, typing,
// match-connected and match-disconnected).
const multer = require('multer');
const mime = require('mime-types');

module.exports = function messages(ctx) {
  const { app, db, auth, matchesOf } = ctx;
  db.messages = [];
  const partnerOf = (match, userId) => db.users.get(match.users.find((id) => id !== userId));
  ctx.online = (userId) => ctx.io.sockets.adapter.rooms.has(userId);

  // The user's matches, each as the other user with the conversation's last message.
  app.get('/message/matches', auth, (req, res) => {
    const search = String(req.query.search || '').toLowerCase();
    const matches = matchesOf(req.user._id).map((match) => {
      const partner = partnerOf(match, req.user._id);
      const lastMessage = db.messages.filter((m) => m.conversationId === match.conversationId && !m.unsent).pop() || null;
      return { matchId: partner._id, username: partner.username, profilePicturePath: partner.profilePicturePath,
        isOnline: ctx.online(partner._id), conversationId: match.conversationId, lastMessage };
    }).filter((m) => m.username.toLowerCase().includes(search));
    res.json({ matches });
  });
  const upload = multer({ storage: multer.memoryStorage() });
  db.uploadSessions = new Map();

  // A session announces its files and their chunk counts; chunks come one by one; completing it
  // assembles each file, and fails while any announced chunk is missing.
  const stamp = () => new Date().toISOString().replace('Z', '+0000');
  const conversationOf = (a, b) => matchesOf(a).find((m) => m.users.includes(b));

  /** Stores a message from sender to recipient and delivers it: the ack to the sender, the message to the recipient. */
  function deliver(sender, recipientId, messageJobId, text, media) {
    const match = conversationOf(sender._id, recipientId);
    if (!match) {
      ctx.emitTo(sender._id, 'chat-message-failed', { success: false, messageJobId, status: 'FAILED' });
      return null;
    }
    const message = { _id: ctx.newId(), conversationId: match.conversationId, senderId: sender._id, recipientId,
      text: text || '', media, timestamp: stamp(), status: 'SENT', read: false };
    db.messages.push(message);
    ctx.emitTo(sender._id, 'chat-message-sent', { success: true, messageJobId, message, status: 'SENT' });
    ctx.emitTo(recipientId, 'chat-message', message);
    return message;
  }
  const mediaOf = (saved, originalname) => ({ path: saved.path, thumbnailPath: saved.thumbnailPath, originalFileName: originalname,
    mimetype: saved.mimetype, size: saved.size, dimensions: { width: 0, height: 0 }, shouldCensor: false });

  app.post('/message/match/send', auth, upload.array('files'), (req, res) => {
    const media = (req.files || []).map((file) => mediaOf(ctx.saveMedia(file), file.originalname));
    const message = deliver(req.user, req.body.recipientId, req.body.messageJobId, req.body.text, media);
    if (!message) return res.status(403).json({ success: false, message: 'Not matched' });
    res.json({ success: true, message });
  });

  // Newest first, limit at a time; the cursor is the _id of the oldest message handed out.
  app.get('/message/messages/:recipientId', auth, (req, res) => {
    const match = conversationOf(req.user._id, req.params.recipientId);
    if (!match) return res.status(404).json({ message: 'Not matched' });
    // The cursor is looked up among all of the conversation's messages, so one unsent since still counts.
    const whole = db.messages.filter((m) => m.conversationId === match.conversationId).reverse();
    const start = req.query.cursor ? whole.findIndex((m) => m._id === req.query.cursor) + 1 : 0;
    const all = whole.slice(start).filter((m) => !m.unsent);
    const limit = Number(req.query.limit) || 10;
    const messages = all.slice(0, limit);
    res.json({ messages, nextCursor: limit < all.length ? messages[messages.length - 1]._id : null });
  });

  app.put('/message/:id/read', auth, (req, res) => {
    const message = db.messages.find((m) => m._id === req.params.id && m.recipientId === req.user._id);
    if (!message) return res.status(404).json({ success: false, message: 'No such message' });
    message.read = true;
    message.status = 'READ';
    res.json({ success: true, message: 'Message marked as read' });
  });

  app.put('/message/:id/unsend', auth, (req, res) => {
    const message = db.messages.find((m) => m._id === req.params.id && m.senderId === req.user._id && !m.unsent);
    if (!message) return res.status(404).json({ message: 'No such message' });
    message.unsent = true;
    res.json({ message: 'Message unsent' });
  });

  // Typing goes to the other user with the sender filled in; matches hear when a user comes and goes.
  ctx.onSocket.push((socket, user) => {
    const tellMatches = (event) => matchesOf(user._id).forEach((m) =>
      ctx.emitTo(m.users.find((id) => id !== user._id), event, { matchId: user._id }));
    tellMatches('match-connected');
    socket.on('typing', (event) => {
      if (event && event.to) ctx.emitTo(event.to, 'typing', { from: user._id, to: event.to, isTyping: !!event.isTyping });
    });
    socket.on('disconnect', () => { if (!ctx.online(user._id)) tellMatches('match-disconnected'); });
  });

  // The emoji list that the app loads, in the emoji-test format.
  app.get('/emoji-test.txt', (req, res) => res.type('text/plain').sendFile(require('path').join(__dirname, 'emoji-test.txt')));

  app.post('/message/start-session', auth, (req, res) => {
    const { sessionId, recipientId, text = '', fileUploads = [] } = req.body;
    if (!sessionId || !recipientId) return res.status(400).json({ sessionId, success: false });
    db.uploadSessions.set(sessionId, {
      sessionId, recipientId, text, sender: req.user,
      files: fileUploads.map((f) => ({ fileId: f.fileId, originalname: f.originalname, totalChunks: f.totalChunks, chunks: [] })),
    });
    res.json({ sessionId, success: true });
  });

  app.post('/message/upload-chunk', upload.single('chunk'), (req, res) => {
    const { sessionId, fileId } = req.body;
    const chunkNumber = Number(req.body.chunkNumber);
    const file = db.uploadSessions.get(sessionId)?.files.find((f) => f.fileId === fileId);
    if (!file || !req.file || !(chunkNumber >= 0 && chunkNumber < file.totalChunks)) {
      return res.status(400).json({ sessionId, fileId, chunkNumber, totalChunks: file?.totalChunks ?? 0, success: false });
    }
    file.chunks[chunkNumber] = req.file.buffer;
    res.json({ sessionId, fileId, chunkNumber, totalChunks: file.totalChunks, success: true });
  });

  app.post('/message/complete-session', (req, res) => {
    const session = db.uploadSessions.get(req.body.sessionId);
    const complete = session && session.files.every((f) => f.chunks.filter(Boolean).length === f.totalChunks);
    if (!complete) return res.status(400).json({ sessionId: req.body.sessionId, status: 'FAILED' });
    const files = session.files.map((f) => {
      const data = Buffer.concat(f.chunks);
      const saved = ctx.saveMedia({ buffer: data, originalname: f.originalname, size: data.length,
        mimetype: mime.lookup(f.originalname) || 'application/octet-stream' });
      return mediaOf(saved, f.originalname);
    });
    db.uploadSessions.delete(session.sessionId);
    const message = deliver(session.sender, session.recipientId, session.sessionId, session.text, files);
    res.status(message ? 200 : 403).json({ sessionId: session.sessionId, status: message ? 'SENT' : 'FAILED' });
  });
};
