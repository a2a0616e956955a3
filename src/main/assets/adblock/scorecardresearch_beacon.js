(function(){window.COMSCORE={beacon:function(){},purge:function(){}};})();
