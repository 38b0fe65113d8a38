<a href="/">Servers</a>
<select id="menuServer">{{SERVER_OPTIONS}}</select>
<select id="menuPage">
<option value="server">Server totals</option>
<option value="usage">Download per user</option>
<option value="usage?upload">Upload per user</option>
<option value="user">One user</option>
</select>
<select id="menuUser"></select>
<select id="menuPeriod"><option value="">Day</option><option value="week">Week</option><option value="month">Month</option></select>
<button id="menuGo">Show</button>
<script>
var USER_LIST = {{USER_LIST}};
function menuUsers() {
  var select = document.getElementById('menuUser');
  select.innerHTML = '';
  (USER_LIST[document.getElementById('menuServer').value] || []).forEach(function (user) {
    var option = document.createElement('option');
    option.value = option.textContent = user;
    select.appendChild(option);
  });
}
document.getElementById('menuServer').onchange = menuUsers;
document.getElementById('menuGo').onclick = function () {
  var server = document.getElementById('menuServer').value, page = document.getElementById('menuPage').value;
  var period = document.getElementById('menuPeriod').value;
  if (!server) return;
  if (page == 'user') page += '?user=' + encodeURIComponent(document.getElementById('menuUser').value);
  if (period) page += (page.indexOf('?') < 0 ? '?' : '&') + period;
  location.href = '/' + encodeURIComponent(server) + '/' + page;
};
menuUsers();
</script>
