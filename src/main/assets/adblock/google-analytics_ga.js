(function(){window._gaq={push:function(a){if(typeof a==="function"){a();}}};window._gat={_getTracker:function(){return {_trackPageview:function(){},_setAccount:function(){}};}};})();
