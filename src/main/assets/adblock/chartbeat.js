(function(){var f=function(){};window.pSUPERFLY={activity:f,virtualPage:f};})();
