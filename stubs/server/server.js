// Stand-in for the app's own server, which can't be had here: a small working replacement that keeps
// its data in memory. HTTP with express, live events with socket.io, on this machine only.
// PORT (default 18080) sets the port; OUTBOX (default ./outbox) is where each e-mail it "sends" is written;
// MEDIA (default ./media) holds the files that are uploaded to it.
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const http = require('http');
const express = require('express');
const { Server } = require('socket.io');

const outbox = process.env.OUTBOX || path.join(__dirname, 'outbox');
const media = process.env.MEDIA || path.join(__dirname, 'media');
for (const dir of [outbox, media]) fs.mkdirSync(dir, { recursive: true });

const db = { users: new Map(), tokens: new Map(), otps: new Map() };

const hash = (password) => crypto.createHash('sha256').update(String(password)).digest('hex');
const newId = () => crypto.randomBytes(12).toString('hex');

function sendMail(to, subject, text) {
  const file = path.join(outbox, `${Date.now()}-${crypto.randomBytes(3).toString('hex')}-${to}.txt`);
  fs.writeFileSync(file, `To: ${to}\nSubject: ${subject}\n\n${text}\n`);
}

function createUser({ email, username, password = null, gender = 'ANY', dateOfBirth = null, authProvider = 'local' }) {
  const user = {
    _id: newId(), email, username, gender, dateOfBirth: dateOfBirth || new Date(0).toISOString().replace('Z', '+0000'),
    address: 'Not Specified', preferences: { gender: 'ANY', ageRange: { min: 18, max: 100 }, locationRangeKM: 100 },
    bio: '', interests: [], photos: [], thumbnailPicturePath: '', profilePicturePath: '', coverPicturePath: '',
    profileCompleteness: 0, authProvider, passwordHash: password == null ? null : hash(password),
  };
  db.users.set(user._id, user);
  return user;
}

const findByEmail = (email) => [...db.users.values()].find((u) => u.email === String(email).toLowerCase());

function issueToken(user) {
  const token = crypto.randomBytes(24).toString('hex');
  db.tokens.set(token, user._id);
  return token;
}

/** The signed-in user of a raw token (the app sends no "Bearer"), or undefined. */
const userOf = (token) => db.users.get(db.tokens.get(token));

/** Express middleware: the Authorization header must name a session; req.user is its user. */
function auth(req, res, next) {
  req.user = userOf(req.get('Authorization'));
  if (!req.user) return res.status(401).json({ message: 'Unauthorized' });
  next();
}

/** Checks and uses up the OTP last mailed to email. */
function takeOtp(email, otp, consume) {
  const entry = db.otps.get(String(email).toLowerCase());
  if (!entry || entry.otp !== String(otp) || entry.expires < Date.now()) return false;
  if (consume) db.otps.delete(String(email).toLowerCase());
  return true;
}

const app = express();
app.use(express.json({ limit: '5mb' }));
const server = http.createServer(app);
// Live events: a client connects with ?token=<session> and joins the room of its user.
const io = new Server(server);
io.on('connection', (socket) => {
  const user = userOf(socket.handshake.query.token);
  if (!user) return socket.disconnect(true);
  socket.data.userId = user._id;
  socket.join(user._id);
  ctx.onSocket.forEach((handler) => handler(socket, user));
});
const emitTo = (userId, event, payload) => io.to(userId).emit(event, payload);

const ctx = { app, server, io, db, media, auth, userOf, createUser, findByEmail, issueToken, sendMail, newId, emitTo, onSocket: [] };

app.post('/auth/otp/send', (req, res) => {
  const email = String(req.body.email || '').trim().toLowerCase();
  if (!/^[^@\s]+@[^@\s]+$/.test(email)) return res.status(400).json({ message: 'A valid email is required' });
  const otp = String(crypto.randomInt(100000, 1000000));
  db.otps.set(email, { otp, expires: Date.now() + 10 * 60 * 1000 });
  sendMail(email, 'Your verification code', `Your OTP is ${otp}`);
  res.json({ message: 'OTP sent' });
});

app.post('/auth/otp/verify', (req, res) => {
  if (!takeOtp(req.body.email, req.body.otp, false)) return res.status(400).json({ message: 'Invalid OTP' });
  res.json({ message: 'OTP verified' });
});

app.post('/auth/signup', (req, res) => {
  const { username, email, password, confirmPassword, gender, dateOfBirth, otp } = req.body;
  if (!username || !email || !password) return res.status(400).json({ message: 'username, email and password are required' });
  if (password !== confirmPassword) return res.status(400).json({ message: 'Passwords do not match' });
  if (findByEmail(email)) return res.status(409).json({ message: 'Email already registered' });
  if (!takeOtp(email, otp, true)) return res.status(400).json({ message: 'Invalid OTP' });
  const user = createUser({ email: email.toLowerCase(), username, password, gender, dateOfBirth });
  res.status(201).json({ token: issueToken(user) });
});

const incompleteFields = (u) => ['bio', 'profilePicturePath'].filter((f) => !u[f]);

app.post('/auth/login', (req, res) => {
  const user = findByEmail(req.body.email || '');
  if (!user || user.passwordHash !== hash(req.body.password)) return res.status(401).json({ message: 'Invalid email or password' });
  res.json({ token: issueToken(user), incompleteFields: incompleteFields(user) });
});

// The sign-in services' tokens are unsigned JWTs from their stand-ins (stubs/android): the payload names the account.
for (const provider of ['facebook', 'google']) {
  app.post(`/auth/${provider}`, (req, res) => {
    let claims;
    try {
      claims = JSON.parse(Buffer.from(String(req.body.accessToken).split('.')[1], 'base64url').toString());
    } catch (e) {
      return res.status(401).json({ message: 'Invalid access token' });
    }
    if (claims.iss !== provider || !claims.email) return res.status(401).json({ message: 'Invalid access token' });
    const user = findByEmail(claims.email) || createUser({ email: claims.email.toLowerCase(), username: claims.name, authProvider: provider });
    res.json({ token: issueToken(user), incompleteFields: incompleteFields(user) });
  });
}

app.post('/auth/password/reset', (req, res) => {
  const { email, otp, newPassword } = req.body;
  const user = findByEmail(email || '');
  if (!user || !newPassword || !takeOtp(email, otp, true)) return res.status(400).json({ message: 'Invalid reset request' });
  user.passwordHash = hash(newPassword);
  res.json({ token: issueToken(user) });
});

app.post('/auth/password/change', (req, res) => {
  const { token, email, currentPassword, newPassword } = req.body;
  const user = userOf(token);
  if (!user || user.email !== String(email).toLowerCase() || user.passwordHash !== hash(currentPassword) || !newPassword) {
    return res.status(400).json({ message: 'Could not change password' });
  }
  user.passwordHash = hash(newPassword);
  res.json({ message: 'Password changed' });
});

app.get('/auth/user', auth, (req, res) => {
  const { _id, email, username } = req.user;
  res.json({ _id, email, username });
});

require('./profile')(ctx);
require('./feed')(ctx);
require('./messages')(ctx);
require('./calls')(ctx);

const port = Number(process.env.PORT || 18080);
server.listen(port, '127.0.0.1', () => console.log(`server stand-in on http://127.0.0.1:${port}`));

module.exports = ctx;
