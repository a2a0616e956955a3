(function(){var f=function(){};window.cxApi={chooseVariation:function(){return 0;},getChosenVariation:f,setAllowHash:f,setChosenVariation:f,setCookiePath:f,setDomainName:f};})();
