/*
 * The page side of the native bridge. hone.exec(plugin, action, params, callback) sends the call
 * through prompt() as CalsaTorWebChromeClient.onJsPrompt reads it; the native side answers with
 * hone.callFromNative(code, callbackId, urlEncodedJsonArray, keepAlive), which hands the reply to
 * the callback and keeps it while keepAlive is true.
 */
var hone = (function () {
    var callbacks = {};
    var nextId = 0;

    return {
        exec: function (plugin, action, params, callback) {
            var id = callback ? 'cb' + (++nextId) : 'null';
            if (callback) {
                callbacks[id] = callback;
            }
            prompt('hone://hone/' + plugin + '/' + action,
                JSON.stringify([id, plugin, action, 'N', JSON.stringify(params || [])]));
        },
        callFromNative: function (code, id, data, keepAlive) {
            var callback = callbacks[id];
            if (!keepAlive) {
                delete callbacks[id];
            }
            if (callback) {
                callback(code, JSON.parse(decodeURIComponent(data.replace(/\+/g, ' '))));
            }
        },
        onPause: function () {},
        onResume: function () {},
        onSystemLocaleChanged: function (language, country) {}
    };
})();
