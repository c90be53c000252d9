<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Integrity Check Failed</title></head>
<body>
<h1>Integrity Check Failed</h1>
<p>Your account is locked because its data failed an integrity check. Please contact your administrator.</p>
</body>
</html>
