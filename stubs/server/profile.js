// Stand-in server, profile part (see server.js): the signed-in user's profile, pictures, location and
// account deletion, and the uploaded media that the app shows.
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const multer = require('multer');

module.exports = function profile(ctx) {
  const { app, db, auth, userOf, media } = ctx;
  const upload = multer({ storage: multer.memoryStorage() });

  /** The user as the app's User type has it: every field, no secrets. */
  const view = ({ passwordHash, authProvider, ...user }) => user;
  ctx.view = view;

  function saveMedia(file) {
    const name = `${crypto.randomBytes(8).toString('hex')}${path.extname(file.originalname || '')}`;
    fs.writeFileSync(path.join(media, name), file.buffer);
    return { path: `media/${name}`, mimetype: file.mimetype, thumbnailPath: `media/${name}`, size: file.size };
  }
  ctx.saveMedia = saveMedia;

  app.post('/profile', (req, res) => {
    const user = userOf(req.body.token);
    if (!user) return res.status(401).send('Unauthorized');
    res.json(view(user));
  });

  app.put('/profile/:jwt', (req, res) => {
    const user = userOf(req.params.jwt);
    if (!user) return res.status(401).send('Unauthorized');
    const editable = ['username', 'dateOfBirth', 'gender', 'address', 'preferences', 'bio', 'interests'];
    for (const field of editable) if (req.body[field] !== undefined && req.body[field] !== null) user[field] = req.body[field];
    res.json(view(user));
  });

  for (const [route, field] of [['uploadProfilePicture', 'profilePicturePath'], ['uploadCoverPicture', 'coverPicturePath']]) {
    app.put(`/profile/:jwt/${route}`, upload.single('file'), (req, res) => {
      const user = userOf(req.params.jwt);
      if (!user) return res.status(401).send('Unauthorized');
      if (!req.file) return res.status(400).send('A file is required');
      const saved = saveMedia(req.file);
      user[field] = saved.path;
      if (field === 'profilePicturePath') user.thumbnailPicturePath = saved.thumbnailPath;
      user.photos.push(saved);
      res.json(field === 'profilePicturePath' ? view(user) : true);
    });
  }

  app.post('/profile/location/update', auth, (req, res) => {
    const { longitude, latitude } = req.body;
    if (typeof longitude !== 'number' || typeof latitude !== 'number') return res.status(400).send('longitude and latitude are required');
    req.user.location = { longitude, latitude };
    res.json({ longitude, latitude, success: true });
  });

  app.delete('/profile/delete', auth, (req, res) => {
    db.users.delete(req.user._id);
    for (const [token, id] of db.tokens) if (id === req.user._id) db.tokens.delete(token);
    res.json({ message: 'Account deleted', success: true });
  });

  // Media is served to signed-in users only, as the app sends its token with each image request.
  app.get('/media/:name', (req, res) => {
    if (!userOf(req.get('Authorization'))) return res.status(401).send('Unauthorized');
    const file = path.join(media, path.basename(req.params.name));
    if (!fs.existsSync(file)) return res.status(404).send('Not found');
    console.log(`media sent: ${req.params.name}`);
    res.sendFile(file);
  });
};
