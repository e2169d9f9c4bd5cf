<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.adventnet.persistence.Row,com.adventnet.mspdesk.util.AccountUtil" %>
<%@ include file="escape.jspf" %>
<html><head><title>Purchase order</title></head><body>
<% if (request.getAttribute("deleted") != null) { %><p>Deleted purchase orders: <%= h(request.getAttribute("deleted")) %></p><% } %>
<% Map sites = (Map) request.getAttribute("sites"); if (sites != null) { %>
<h1>New purchase order</h1>
<form method="post" action="PurchaseOrder.do"><input type="hidden" name="module" value="add_new_po">
Name <input name="poName"> Site <select name="siteID"><% for (Object id : sites.keySet()) { %><option value="<%= h(id) %>"><%= h(sites.get(id)) %></option><% } %></select>
<input type="submit" value="Add"></form>
<% } %>
<% Row po = (Row) request.getAttribute("po"); if (po != null) { Object poId = po.get("PURCHASEORDERID"); %>
<h1>Purchase order <%= h(poId) %>: <%= h(po.get("PONAME")) %></h1>
<p>Site: <%= h(po.get("SITEID")) %></p>
<% if (request.getAttribute("account") != null) { %><p>Account: <%= h(AccountUtil.getInstance().getAccountName((Long) request.getAttribute("account"))) %> (<%= h(request.getAttribute("account")) %>)</p><% } %>
<h2>Invoices</h2><table border="1"><tr><th>Id</th><th>Number</th><th>Amount</th></tr>
<% for (Object o : (List) request.getAttribute("invoices")) { Row r = (Row) o; %><tr><td><%= h(r.get("INVOICEDETAILSID")) %></td><td><%= h(r.get("INVOICENO")) %></td><td><%= h(r.get("AMOUNT")) %></td></tr><% } %>
</table>
<h2>Payments</h2><table border="1"><tr><th>Id</th><th>Amount</th></tr>
<% for (Object o : (List) request.getAttribute("payments")) { Row r = (Row) o; %><tr><td><%= h(r.get("PAYMENTDETAILSID")) %></td><td><%= h(r.get("AMOUNT")) %></td></tr><% } %>
</table>
<form method="post" action="PurchaseOrder.do"><input type="hidden" name="module" value="add_invoice"><input type="hidden" name="poID" value="<%= h(poId) %>">
Invoice number <input name="invoiceNo"> Amount <input name="amount"> <input type="submit" value="Add invoice"></form>
<form method="post" action="PurchaseOrder.do"><input type="hidden" name="module" value="add_payment"><input type="hidden" name="poID" value="<%= h(poId) %>">
Amount <input name="amount"> <input type="submit" value="Add payment"></form>
<% } %>
</body></html>
