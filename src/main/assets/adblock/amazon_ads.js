(function(){var f=function(){};window.amznads={getAds:f,getAdsCallback:function(a,b){if(b){b();}},renderAd:f,getTargeting:function(){return {};}};})();
