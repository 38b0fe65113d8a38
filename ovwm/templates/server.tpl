<h1>{{TITLE}}</h1>
<div id="chart"></div>
<script>chart('chart', {{XMIN}}, {{XMAX}}, [{{DATA}}]);</script>
