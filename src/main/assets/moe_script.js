// The page-side API of userscripts. A compiled runtime (javascript.ScriptSource) runs its script in
// with(new MoeScript(id)){...}: the GM_* functions and the GM object below, each mapped onto the moe
// bridge (javascript.Moe) under the script's id. Callbacks the app calls back are window[name]
// objects.
if (!window.MoeScript) window.MoeScript = (function () {
    var seq = 0;

    function callback(obj) {
        var name = 'moe_cb_' + Date.now().toString(36) + '_' + (seq++);
        window[name] = obj;
        return name;
    }

    function href(url) {
        return new URL(url, location.href).href;
    }

    function later(f) {
        return function () {
            var args = arguments;
            return new Promise(function (resolve) {
                resolve(f.apply(null, args));
            });
        };
    }

    function MoeScript(id) {
        var info = JSON.parse(moe.gm_info(id));

        function getValue(key, def) {
            var v = moe.getItem(id, key);
            if (v == null) return def;
            try {
                return JSON.parse(v);
            } catch (e) {
                return def;
            }
        }

        function setValue(key, value) {
            moe.setItem(id, key, JSON.stringify(value));
        }

        function deleteValue(key) {
            moe.setItem(id, key, null);
        }

        function listValues() {
            return JSON.parse(moe.listItems(id));
        }

        // moe.xhr(id) is refused (state 4) when the script may not make requests; the app calls
        // onreadystatechanged, then onload or onerror, on window[name]
        function xmlhttpRequest(d) {
            var x = moe.xhr(id);
            var cb = {
                xhr: {readyState: 1},
                onreadystatechanged: function () {
                    var o = JSON.parse(x.response());
                    var text = o.responseText;
                    var response = text;
                    if (d.responseType == 'json') {
                        try {
                            response = JSON.parse(text);
                        } catch (e) {
                            response = null;
                        }
                    }
                    cb.xhr = {
                        readyState: 4,
                        status: o.status || 0,
                        statusText: o.statusText || '',
                        responseHeaders: o.responseHeaders || '',
                        responseText: text,
                        response: response,
                        finalUrl: o.finalUrl || o.url,
                        context: d.context,
                        error: o.error
                    };
                    if (d.onreadystatechange) d.onreadystatechange(cb.xhr);
                },
                onload: function () {
                    delete window[name];
                    if (d.onload) d.onload(cb.xhr);
                },
                onerror: function () {
                    delete window[name];
                    if (d.onerror) d.onerror(cb.xhr);
                }
            };
            var name = callback(cb);
            x.send(JSON.stringify({
                id: name,
                url: href(d.url),
                method: d.method || 'GET',
                headers: d.headers || {},
                data: d.data == null ? undefined : String(d.data)
            }));
        }

        function setClipboard(data) {
            moe.copy(id, String(data));
        }

        function download(d, name) {
            if (typeof d == 'string') d = {url: d, name: name};
            moe.download(href(d.url), d.name || null, d.headers ? JSON.stringify(d.headers) : null, id);
        }

        // the second argument is either loadInBackground or {active: ...}
        function openInTab(url, options) {
            var active = options && typeof options == 'object' ? !!options.active : !options;
            var w = moe.openInTab(id, href(url), active ? 1 : 0);
            return {
                close: function () {
                    w.close();
                }
            };
        }

        // (details[, ondone]) or (text, title, image, onclick); a tap calls onclick then ondone,
        // a dismissal ondone
        function notification(d, title, image, onclick) {
            if (typeof d != 'object') d = {text: d, title: title, image: image, onclick: onclick};
            else if (typeof title == 'function') d.ondone = title;
            var name = callback({
                click: function () {
                    if (d.onclick) d.onclick();
                },
                done: function () {
                    delete window[name];
                    if (d.ondone) d.ondone();
                }
            });
            var o = {url: location.href, id: name, click: true, done: true};
            if (d.title) o.title = String(d.title);
            if (d.text != null) o.text = String(d.text);
            moe.notification(id, JSON.stringify(o));
        }

        // a chosen menu entry calls window[menuId]()
        function registerMenuCommand(caption, fn) {
            var menuId = moe.registerMenu(id, caption);
            window[menuId] = fn;
            return menuId;
        }

        function unregisterMenuCommand(menuId) {
            moe.unregisterMenu(id, menuId);
        }

        function getResourceText(name) {
            return moe.getResourceText(id, name);
        }

        function getResourceURL(name) {
            return moe.getResourceURL(id, name);
        }

        function addStyle(css) {
            var s = document.createElement('style');
            s.textContent = css;
            (document.head || document.documentElement).appendChild(s);
            return s;
        }

        this.unsafeWindow = window;
        this.GM_info = info;
        this.GM_log = console.log.bind(console);
        this.GM_getValue = getValue;
        this.GM_setValue = setValue;
        this.GM_deleteValue = deleteValue;
        this.GM_listValues = listValues;
        this.GM_xmlhttpRequest = xmlhttpRequest;
        this.GM_setClipboard = setClipboard;
        this.GM_download = download;
        this.GM_openInTab = openInTab;
        this.GM_notification = notification;
        this.GM_registerMenuCommand = registerMenuCommand;
        this.GM_unregisterMenuCommand = unregisterMenuCommand;
        this.GM_getResourceText = getResourceText;
        this.GM_getResourceURL = getResourceURL;
        this.GM_addStyle = addStyle;
        this.GM = {
            info: info,
            getValue: later(getValue),
            setValue: later(setValue),
            deleteValue: later(deleteValue),
            listValues: later(listValues),
            xmlHttpRequest: function (d) {
                return new Promise(function (resolve, reject) {
                    var o = Object.assign({}, d);
                    o.onload = function (r) {
                        if (d.onload) d.onload(r);
                        resolve(r);
                    };
                    o.onerror = function (r) {
                        if (d.onerror) d.onerror(r);
                        reject(r);
                    };
                    xmlhttpRequest(o);
                });
            },
            setClipboard: later(setClipboard),
            download: later(download),
            openInTab: later(openInTab),
            notification: later(notification),
            registerMenuCommand: later(registerMenuCommand),
            unregisterMenuCommand: later(unregisterMenuCommand),
            getResourceText: later(getResourceText),
            getResourceUrl: later(getResourceURL),
            addStyle: later(addStyle)
        };
    }

    // no Object.prototype members, so with(...) hides no page globals
    MoeScript.prototype = Object.create(null);
    return MoeScript;
})();
