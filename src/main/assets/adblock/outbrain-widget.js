(function(){var f=function(){};window.OBR={extern:{researchWidget:f,refreshWidget:f,video:{getVideoRecs:f}}};})();
