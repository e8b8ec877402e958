<html>
<body style="font-family: sans-serif; font-size: 13px;">
<p>Access violations in the last alert period (newest first):</p>
<table border="1" cellpadding="3" cellspacing="0" style="border-collapse: collapse;">
<tr><th>Time</th><th>Blocked</th><th>Reason</th><th>Domain</th><th>Client IP</th><th>User</th><th>Policy</th><th>Group</th><th>Category</th><th>Count</th><th>Type</th></tr>
<#escape x as x?html>
<#list data_list as row>
<tr><td>${row.ctime}</td><td>${row.block_yn}</td><td>${row.reason}</td><td>${row.domain}</td><td>${row.clt_ip}</td><td>${row.user}</td><td>${row.policy}</td><td>${row.grp_line}</td><td>${row.category_line}</td><td>${row.cnt}</td><td>${row.type}</td></tr>
</#list>
</#escape>
</table>
</body>
</html>
