(function(){
var B=function(){};
B.prototype={check:function(){return this;},clearEvent:function(){},emitEvent:function(){return this;},on:function(d,f){if(!d&&f){f();}return this;},onDetected:function(){return this;},onNotDetected:function(f){if(f){f();}return this;},setOption:function(){return this;}};
window.FuckAdBlock=B;
window.fuckAdBlock=new B();
})();
