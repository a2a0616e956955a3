(function(){window.open=function(){return null;};})();
