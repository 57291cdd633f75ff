// Page adapter. MainActivity runs these statements inside its one-shot message listener, once
// window.PegasusAndroidBridge holds the page's end of the WebMessage channel. Requests go out as
// JSON text with a fresh id and settle on the reply with that id; events are dispatched on window
// as 'pegasus-native', and each clock event is acknowledged so that the app sends the next one.
(function (port) {
  let lastId = 0;
  const waiting = new Map();
  port.onmessage = function (e) {
    const message = JSON.parse(e.data);
    if ('event' in message) {
      window.dispatchEvent(new CustomEvent('pegasus-native', {detail: message}));
      if (message.event === 'clock') {
        port.postMessage(JSON.stringify({op: 'clockAck', at: message.at,
          device: message.device, session: message.session}));
      }
      return;
    }
    const call = waiting.get(message.id);
    if (!call) return;
    waiting.delete(message.id);
    if (message.ok) call.resolve(message.value);
    else call.reject(new Error(message.error));
  };
  window.PegasusNative = {
    request(op, fields) {
      const id = ++lastId;
      return new Promise(function (resolve, reject) {
        waiting.set(id, {resolve, reject});
        port.postMessage(JSON.stringify({op, id, ...fields}));
      });
    },
  };
})(window.PegasusAndroidBridge);
