// Stand-in server, calls part (see server.js): relays the call events between matched users, with the
// sender's identity, and the WebRTC signalling (offer, answer, ice-candidate) as it comes.
module.exports = function calls(ctx) {
  const types = { 'call-request': 'CALL', 'call-accept': 'ACCEPT', 'call-reject': 'REJECT', 'call-busy': 'BUSY', 'call-missed': 'MISSED', 'call-end': 'END' };
  ctx.onSocket.push((socket, user) => {
    for (const [event, type] of Object.entries(types)) {
      socket.on(event, (data) => {
        if (!data || !data.to || !ctx.matched(user._id, data.to)) return;
        ctx.emitTo(data.to, event, { from: user._id, to: data.to, mode: data.mode || 'VIDEO', payload: '', type,
          username: user.username, profilePicturePath: user.profilePicturePath });
      });
    }
    for (const event of ['offer', 'answer', 'ice-candidate']) {
      socket.on(event, (data) => {
        if (data && data.to && ctx.matched(user._id, data.to)) ctx.emitTo(data.to, event, { ...data, from: user._id });
      });
    }
  });
};
