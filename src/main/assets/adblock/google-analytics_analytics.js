(function(){
var ga=function(){var a=arguments[arguments.length-1];if(a&&typeof a.hitCallback==='function'){a.hitCallback();}};
ga.create=function(){return {get:function(){},set:function(){},send:function(){}};};
ga.getByName=function(){return null;};
ga.getAll=function(){return [];};
ga.remove=function(){};
ga.loaded=true;
window[window.GoogleAnalyticsObject||'ga']=ga;
window.dataLayer=window.dataLayer||[];
})();
