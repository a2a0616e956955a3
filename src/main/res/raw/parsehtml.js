// Run by BookmarkFragment in the WebView that loaded a Netscape bookmark file. Reads the first
// <DL> list and hands it to moe.bookmark as a JSON array, in file order, of
// {"title": ..., "url": ...} for a link and {"title": ..., "items": [...]} for a folder.
(function () {
    function child(node, tag) {
        for (var i = 0; i < node.children.length; i++) {
            if (node.children[i].tagName == tag) return node.children[i];
        }
        return null;
    }

    function items(dl) {
        var list = [];
        for (var i = 0; i < dl.children.length; i++) {
            var node = dl.children[i];
            if (node.tagName == 'P') {
                list = list.concat(items(node));
                continue;
            }
            if (node.tagName != 'DT') continue;
            var h3 = child(node, 'H3');
            var a = child(node, 'A');
            if (h3) {
                // The folder's list is inside its <DT>, or follows it when the <DT> was closed.
                var sub = child(node, 'DL');
                if (!sub && node.nextElementSibling && node.nextElementSibling.tagName == 'DL') {
                    sub = node.nextElementSibling;
                }
                list.push({title: h3.textContent.trim(), items: sub ? items(sub) : []});
            } else if (a && a.getAttribute('href')) {
                list.push({title: a.textContent.trim(), url: a.getAttribute('href')});
            }
        }
        return list;
    }

    var root = document.querySelector('dl');
    moe.bookmark(JSON.stringify(root ? items(root) : []));
})();
