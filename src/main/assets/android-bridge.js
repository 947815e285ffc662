// The page half of the TrypNoteAndroid bridge: numbered requests that the app settles through
// window.tryNoteAndroidReply, and files staged in Base64 chunks for the requests that read them.
(() => {
  const native = window.TrypNoteAndroid;
  if (!native) return;
  // 300,000 bytes make 400,000 Base64 characters, the most that one chunk may hold.
  const CHUNK_BYTES = 300000;
  const waiting = new Map();
  let next = 1;

  window.tryNoteAndroidReply = (id, value, error) => {
    const pending = waiting.get(id);
    if (!pending) return;
    waiting.delete(id);
    if (error == null) pending.resolve(value);
    else pending.reject(new Error(error));
  };

  const request = (type, payload = {}) => new Promise((resolve, reject) => {
    const id = next++;
    waiting.set(id, {resolve, reject});
    native.request(id, type, JSON.stringify(payload));
  });

  // Stages a Blob under a name and resolves with the token that "save", "preview" and
  // "document" take.
  const stageFile = async (name, blob) => {
    const token = native.beginFile(name);
    if (!token) throw new Error('Unable to stage the file.');
    const bytes = new Uint8Array(await blob.arrayBuffer());
    for (let start = 0; start < bytes.length; start += CHUNK_BYTES) {
      let binary = '';
      for (const byte of bytes.subarray(start, start + CHUNK_BYTES)) binary += String.fromCharCode(byte);
      if (!native.appendFile(token, btoa(binary))) {
        native.discardFile(token);
        throw new Error('Unable to stage the file.');
      }
    }
    return token;
  };

  window.tryNoteAndroid = {request, stageFile};
})();
