// The page side of the port, run as the activity wraps and injects it, in a stand-in window.
const {test} = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const vm = require("node:vm");

const origin = "https://community-portal.example";
const source = fs.readFileSync(__dirname + "/../../main/assets/offline-bridge.js", "utf8");
const bridge = "(()=>{const vuDesktopOrigin=" + JSON.stringify(origin) + ";\n" + source + "\n})();";

function page() {
  const window = new EventTarget();
  vm.runInNewContext(bridge, {window, location: {origin}, CustomEvent, Map, JSON, Promise, String, Object, Error});
  return window;
}

function handOver(window) {
  const channel = new MessageChannel();
  const event = new Event("message");
  Object.assign(event, {data: "vu-desktop-port", ports: [channel.port2]});
  window.dispatchEvent(event);
  return channel.port1;
}

const next = (port) => new Promise((resolve) => port.once("message", (data) => resolve(JSON.parse(data))));

test("installs once, then answers requests by id over the handed port", async () => {
  const window = page();
  assert.strictEqual(window.vuOfflineBridgeReady, true);
  const desktop = window.vuDesktop;
  vm.runInNewContext(bridge, {window, location: {origin}});
  assert.strictEqual(window.vuDesktop, desktop);

  // A request made before the port arrives waits for it.
  const mode = desktop.mode();
  const app = handOver(window);
  const first = await next(app);
  assert.deepStrictEqual(first, {id: first.id, command: "mode"});
  app.postMessage(JSON.stringify({id: first.id, result: {offline: true}}));
  assert.deepStrictEqual(await mode, {offline: true});

  const write = desktop.write("draft", "text");
  const second = await next(app);
  assert.deepStrictEqual(second, {id: second.id, command: "write", key: "draft", value: "text"});
  assert.notStrictEqual(second.id, first.id);
  app.postMessage(JSON.stringify({id: second.id, error: "Android could not access offline storage."}));
  await assert.rejects(write, /could not access offline storage/);

  const heard = new Promise((resolve) => window.addEventListener("vu-desktop-connection", resolve));
  app.postMessage(JSON.stringify({command: "connection", offline: false}));
  assert.strictEqual((await heard).detail.offline, false);
  app.close();
});

test("does nothing on a page of another origin", () => {
  const window = new EventTarget();
  vm.runInNewContext(bridge, {window, location: {origin: "https://other.example"}});
  assert.strictEqual(window.vuOfflineBridgeReady, undefined);
});
