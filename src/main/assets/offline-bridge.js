// The page side of the app's message port. The activity wraps this file in an arrow function that
// defines vuDesktopOrigin, and injects it until window.vuOfflineBridgeReady is true, so it installs
// itself once and only on the site's own pages.
if (window.vuOfflineBridgeReady !== true && location.origin === vuDesktopOrigin) {
  let port = null;
  let next = 0;
  // Requests made before the port arrives wait here; answers are matched to requests by id.
  const waiting = [];
  const pending = new Map();
  const post = (message) => port ? port.postMessage(JSON.stringify(message)) : waiting.push(message);
  const request = (command, fields) => new Promise((resolve, reject) => {
    const id = String(++next);
    pending.set(id, {resolve, reject});
    post({id, command, ...fields});
  });
  const receive = (event) => {
    let message;
    try { message = JSON.parse(event.data); } catch { return; }
    // Native commands (connection, sync, prepare, outbox) become events for the page's scripts.
    if (typeof message.command === "string") {
      window.dispatchEvent(new CustomEvent("vu-desktop-" + message.command, {detail: message}));
      return;
    }
    const entry = pending.get(message.id);
    if (!entry) return;
    pending.delete(message.id);
    if ("error" in message) entry.reject(new Error(message.error)); else entry.resolve(message.result);
  };
  window.addEventListener("message", (event) => {
    if (event.data !== "vu-desktop-port" || !event.ports || !event.ports[0]) return;
    port = event.ports[0];
    port.onmessage = receive;
    waiting.splice(0).forEach(post);
  });
  window.vuDesktop = Object.freeze({
    mode: () => request("mode", {}),
    unreachable: () => request("unreachable", {}),
    status: (text) => request("status", {text}),
    read: (key) => request("read", {key}),
    write: (key, value) => request("write", {key, value}),
  });
  window.vuOfflineBridgeReady = true;
}
