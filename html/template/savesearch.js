<SCRIPT LANGUAGE="JavaScript"><!--
function saveSearch(name) {
	var sname = prompt("Save this search as:", name);
	if (sname == null || sname.length == 0) return;
	var req = new Image();
	req.src = saveURL + '&sname=' + encodeURIComponent(sname) + '&rand=' + Math.random();
}
//--></SCRIPT>
