// Stand-in server, messages part (see server.js): the inbox of matches and chunked upload sessions.
const fs = require('fs');
const path = require('path');
const multer = require('multer');

module.exports = function messages(ctx) {
  const { app, db, media, auth, matchesOf } = ctx;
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
  app.post('/message/start-session', (req, res) => {
    const { sessionId, recipientId, text = '', fileUploads = [] } = req.body;
    if (!sessionId || !recipientId) return res.status(400).json({ sessionId, success: false });
    db.uploadSessions.set(sessionId, {
      sessionId, recipientId, text,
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
    session.media = session.files.map((f) => {
      const name = `${f.fileId}-${f.originalname}`;
      fs.writeFileSync(path.join(media, name), Buffer.concat(f.chunks));
      return name;
    });
    db.uploadSessions.delete(session.sessionId);
    res.json({ sessionId: session.sessionId, status: 'SENT' });
  });
};
