(function(){
var slot={addService:function(){return slot;},setTargeting:function(){return slot;},defineSizeMapping:function(){return slot;},setCollapseEmptyDiv:function(){return slot;}};
var service={addEventListener:function(){},enableSingleRequest:function(){},setTargeting:function(){},collapseEmptyDivs:function(){},refresh:function(){},disableInitialLoad:function(){}};
var cmd=window.googletag&&window.googletag.cmd||[];
window.googletag={apiReady:true,pubadsReady:true,cmd:{push:function(f){f();}},defineSlot:function(){return slot;},defineOutOfPageSlot:function(){return slot;},display:function(){},enableServices:function(){},pubads:function(){return service;},sizeMapping:function(){return {addSize:function(){return this;},build:function(){return [];}};},destroySlots:function(){}};
cmd.forEach(function(f){f();});
})();
