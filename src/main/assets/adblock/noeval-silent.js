(function(){window.eval=function(){};})();
