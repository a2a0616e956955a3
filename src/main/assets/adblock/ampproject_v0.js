(function(){var s=document.createElement("style");s.textContent="body{animation:none!important;visibility:visible!important}";(document.head||document.documentElement).appendChild(s);})();
