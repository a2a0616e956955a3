(function(){self.adProtect=true;})();
