<h1>Servers</h1>
<ul>
{{SERVERS}}
</ul>
