(function(){window.adsbygoogle={loaded:true,push:function(){}};})();
