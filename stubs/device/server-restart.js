// Stand-in for stopping the backend and starting it again: ServerStandIn preloads this into the
// backend stand-in (node -r). SIGUSR2 stops its HTTP server and drops every open connection, as a
// stopped server would; the next SIGUSR2 listens again on the same port. The data in memory stays,
// as a restarted backend keeps its database.
'use strict';
const http = require('http');
const createServer = http.createServer;
http.createServer = function (...args) {
  const server = createServer.apply(this, args), open = new Set();
  let address, wait; // wait keeps the process alive while nothing listens
  server.on('connection', (c) => { open.add(c); c.on('close', () => open.delete(c)); });
  process.on('SIGUSR2', () => {
    if (server.listening) {
      address = server.address();
      wait = setInterval(() => {}, 60000);
      server.close();
      for (const c of open) c.destroy();
    } else {
      clearInterval(wait);
      server.listen(address.port, address.address);
    }
  });
  return server;
};
