/*
 * The element picker's page side (ReviewElementDialog). It defines window.mask, which highlights
 * one element and acts on it, and waits for the "moe_init" message whose port carries the element's
 * HTML back to the app.
 */
(function () {
    // Already set up on this page: its listener takes the new port. (window.mask alone may be an
    // element with id="mask".)
    if (window.mask && window.mask.precise) return;
    var port = null;
    var el = null;
    var inner = [];
    var hidden = null;
    var box = null;
    var ident = /^[A-Za-z_-][A-Za-z0-9_-]*$/;

    window.addEventListener('message', function (e) {
        if (e.data === 'moe_init' && e.ports && e.ports[0]) {
            port = e.ports[0];
        }
    });

    function draw() {
        if (!el || !el.isConnected) {
            if (box) box.style.display = 'none';
            return;
        }
        if (!box) {
            box = document.createElement('div');
            box.style.cssText = 'position:absolute;pointer-events:none;z-index:2147483647;box-sizing:border-box;' +
                'border:2px solid #ff4081;background:rgba(255,64,129,0.2);margin:0;padding:0;';
        }
        if (box.parentNode !== document.documentElement) document.documentElement.appendChild(box);
        var r = el.getBoundingClientRect();
        var sx = window.pageXOffset || document.documentElement.scrollLeft;
        var sy = window.pageYOffset || document.documentElement.scrollTop;
        box.style.left = (r.left + sx) + 'px';
        box.style.top = (r.top + sy) + 'px';
        box.style.width = r.width + 'px';
        box.style.height = r.height + 'px';
        box.style.display = 'block';
    }

    /* One step of a selector: the tag, then its id, or its classes; nth adds its place among its siblings. */
    function part(e, nth) {
        var s = e.tagName.toLowerCase();
        if (e.id && ident.test(e.id)) return s + '#' + e.id;
        for (var i = 0; i < e.classList.length; i++) {
            if (ident.test(e.classList[i])) s += '.' + e.classList[i];
        }
        if (nth && e.parentElement) {
            s += ':nth-child(' + (Array.prototype.indexOf.call(e.parentElement.children, e) + 1) + ')';
        }
        return s;
    }

    /* The path from the nearest ancestor with an id (or body) down to the element. */
    function selector(e, nth) {
        var parts = [];
        while (e && e.nodeType === 1) {
            var p = part(e, nth && e !== document.body && e !== document.documentElement);
            parts.unshift(p);
            if (p.indexOf('#') !== -1 || e === document.body || e === document.documentElement) break;
            e = e.parentElement;
        }
        return parts.join('>');
    }

    window.mask = {
        reset: function () {
            this.preview(false);
            el = null;
            inner = [];
            draw();
        },
        set: function (e) {
            this.preview(false);
            el = e;
            inner = [];
            draw();
        },
        /* Selects the parent; exit goes back down. */
        full: function () {
            if (!el || !el.parentElement || el === document.body) return;
            this.preview(false);
            inner.push(el);
            el = el.parentElement;
            draw();
        },
        exit: function () {
            if (inner.length === 0) return;
            this.preview(false);
            el = inner.pop();
            draw();
        },
        edit: function () {
            if (!el) return;
            var html = el.outerHTML;
            if (port) port.postMessage(html);
            else if (window.moe) moe.onElementChanged(html);
        },
        setValue: function (html) {
            if (!el || !el.parentNode) return;
            var t = document.createElement('template');
            t.innerHTML = html;
            var first = t.content.firstElementChild;
            el.parentNode.replaceChild(t.content, el);
            el = first;
            inner = [];
            draw();
        },
        /* Hides the element (and the highlight) while true. */
        preview: function (on) {
            if (on) {
                if (!el || hidden) return;
                hidden = {
                    el: el,
                    value: el.style.getPropertyValue('display'),
                    priority: el.style.getPropertyPriority('display')
                };
                el.style.setProperty('display', 'none', 'important');
                if (box) box.style.display = 'none';
            } else if (hidden) {
                if (hidden.value) hidden.el.style.setProperty('display', hidden.value, hidden.priority);
                else hidden.el.style.removeProperty('display');
                hidden = null;
                draw();
            }
        },
        block: function () {
            return el ? selector(el, false) : '';
        },
        precise: function () {
            return el ? selector(el, true) : '';
        }
    };
})();
