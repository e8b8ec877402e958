<html>
<body style="font-family: sans-serif; font-size: 14px;">
<p>${message}</p>
<p style="color: #888888; font-size: 12px;">This alert was sent by your DNS filter server.</p>
</body>
</html>
