<li style="color:{{SERVER_STATUS_COLOR}}"><svg class="icon" style="fill:{{SERVER_STATUS_COLOR}}"><use href="#server"/></svg>
{{SERVER_NAME}}: <a href="/{{SERVER_ID}}/server">totals</a> <a href="/{{SERVER_ID}}/usage">usage</a></li>
