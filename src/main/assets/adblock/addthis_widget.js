(function(){var f=function(){};window.addthis={init:f,layers:f,toolbox:f,button:f,update:f,ready:f,addEventListener:f};})();
