(function(){window.mb=window.mb||{};})();
