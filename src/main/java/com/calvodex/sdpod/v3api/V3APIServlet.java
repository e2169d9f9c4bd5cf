/*
 * Handles every v3 API call in service. It maps the HTTP method to an operation, parses the path
 * and input_data into an APIRequest and publishes it through APIContext. It then runs the entity's
 * handler inside SDTxHandler.runInTransaction and writes the response's JSON. A failure at any
 * step goes to the catch, which builds an answer holding only response_status with status 400 or
 * 500. The finally always clears the thread's APIContext before the answer is written.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.SDTxHandler;

import java.io.IOException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The v3 API on /api/v3/{entity plural}[/{id}][/{sub-entity plural}[/{id}]][/{operation name}]: GET, POST, PUT
 * and DELETE are GET, ADD, UPDATE and DELETE; the input is the JSON of the "input_data" parameter; the answer is
 * JSON with a "response_status". Each call runs in one transaction, rolled back when the call fails or is refused.
 */
public class V3APIServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(V3APIServlet.class.getName());

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Any method other than POST, PUT or DELETE, including HEAD or PATCH, runs as GET.
		EntityOperation operation = "POST".equals(request.getMethod()) ? EntityOperation.ADD : "PUT".equals(request.getMethod()) ? EntityOperation.UPDATE
				: "DELETE".equals(request.getMethod()) ? EntityOperation.DELETE : EntityOperation.GET;
		JSONObject answer;
		int httpStatus = HttpServletResponse.SC_OK;
		try {
			AccountUtil.getInstance().setThreadLocalMapForRequest(request, getClass().getName());
			URIParseResult uri = new URIParseResult(request.getPathInfo());
			String input = request.getParameter("input_data");
			// A missing or empty input_data counts as {}; malformed JSON throws a JSONException
			// here, which is answered with 400 and field input_data.
			APIRequest apiRequest = new APIRequest(uri.entity, operation, uri.entityId, uri.navigationInfo, new JSONObject(input == null || input.isEmpty() ? "{}" : input), null,
					ServiceDeskUtil.getInstance().getUserId());
			apiRequest.convenienceOperationName = uri.operationName;
			apiRequest.fromWebClient = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
			apiRequest.authInfo.operationName = uri.operationName;
			// Set before the handler runs so that code it calls can reach the request through
			// APIContext.
			APIContext.set(apiRequest, uri);
			if (uri.navigationInfo != null) {
				// Called outside the transaction with its result discarded; an exception from it
				// ends the call before the handler runs.
				uri.navigationInfo.getParentBean();
			}
			SDTxHandler.runInTransaction(() -> {
				uri.entity.getHandler().handleAPICall(apiRequest);
				// The handler must have set apiRequest.er; when its messages are marked failed,
				// the connection is rolled back inside the transaction.
				if (apiRequest.er.getMessages().isFailed()) {
					RelationalAPI.getInstance().getConnection().rollback();
				}
			});
			answer = apiRequest.er.getResultJSON(operation);
			// A handled call gets 200, or 400 if its messages failed; a null er reaches the catch
			// and gives 500.
			httpStatus = apiRequest.er.getMessages().isFailed() ? HttpServletResponse.SC_BAD_REQUEST : httpStatus;
		} catch (Exception e) {
			// A constraint violation wrapped as the cause is reported as code 4001 with status 400
			// instead of 500.
			if (e.getCause() instanceof SQLIntegrityConstraintViolationException) {
				e = new SDPAPIException(4001);
			}
			// Expected request errors are logged at FINE, anything else at SEVERE.
			LOGGER.log(e instanceof SDPAPIException || e instanceof org.json.JSONException ? Level.FINE : Level.SEVERE, "v3 API request failed", e);
			EntityMessages messages = new EntityMessages();
			messages.addFailure(e instanceof org.json.JSONException ? new SDPAPIException(e.getMessage(), 4001, "input_data") : e);
			answer = new JSONObject().put("response_status", messages.getStatusJSON());
			// SDPAPIException and JSONException mean a bad request (400); every other exception,
			// including a NullPointerException from a handler, gives 500.
			httpStatus = e instanceof SDPAPIException || e instanceof org.json.JSONException ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		} finally {
			APIContext.clear();
		}
		response.setStatus(httpStatus);
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(answer.toString());
	}
}
