// Runs the page adapter as MainActivity splices it into its injected listener, with the native
// side played on the other end of a MessageChannel.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');

const adapter = fs.readFileSync(path.join(__dirname, '../../main/assets/pegasus-native.js'), 'utf8');

function attach() {
  const window = new EventTarget();
  const channel = new MessageChannel();
  new Function('window', "window.addEventListener('message', function bind(e) { if (e.data !== 'token'"
    + " || e.ports.length !== 1) return; window.removeEventListener('message', bind);"
    + ' window.PegasusAndroidBridge = e.ports[0];' + adapter
    + "\nwindow.dispatchEvent(new Event('pegasus-android-ready')); });")(window);
  const ready = new Promise((resolve) => window.addEventListener('pegasus-android-ready', resolve));
  window.dispatchEvent(new MessageEvent('message', {data: 'token', ports: [channel.port2]}));
  const received = [];
  channel.port1.onmessage = (e) => received.push(JSON.parse(e.data));
  const next = async () => {
    while (!received.length) await new Promise((resolve) => setTimeout(resolve, 5));
    return received.shift();
  };
  return {window, native: channel.port1, ready, next};
}

test('requests settle on their replies, events reach the page and clocks are acknowledged', async (t) => {
  const {window, native, ready, next} = attach();
  t.after(() => native.close());
  await ready;
  const list = window.PegasusNative.request('list', {session: 4});
  const pick = window.PegasusNative.request('pick');
  const first = await next();
  const second = await next();
  assert.deepStrictEqual(first, {op: 'list', id: first.id, session: 4});
  assert.ok(first.id > 0 && second.id !== first.id);
  native.postMessage(JSON.stringify({id: second.id, ok: false, error: 'Valg af bræt blev annulleret.'}));
  native.postMessage(JSON.stringify({id: first.id, ok: true, value: [{id: 'b', name: 'Pegasus'}]}));
  await assert.rejects(pick, {message: 'Valg af bræt blev annulleret.'});
  assert.deepStrictEqual(await list, [{id: 'b', name: 'Pegasus'}]);

  const events = [];
  window.addEventListener('pegasus-native', (e) => events.push(e.detail));
  const clock = {event: 'clock', device: 'b', session: 4, at: 1250};
  native.postMessage(JSON.stringify({event: 'foreground'}));
  native.postMessage(JSON.stringify(clock));
  assert.deepStrictEqual(await next(), {op: 'clockAck', at: 1250, device: 'b', session: 4});
  assert.deepStrictEqual(events, [{event: 'foreground'}, clock]);
});
