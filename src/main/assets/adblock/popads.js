(function(){window.PopAds=null;Object.defineProperty(window,"PopAds",{value:null,writable:false});})();
