/*
 * Carries one in-process V2 API call. The caller sets the operation, entity, id, input and
 * executor; the executor reads them and writes its answer into the output object.
 */
package com.calvodex.servicedesk.sdpapi.v2.form;

import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One call of the V2 API in process: operation, entity, id and input, and the executor's output.
 */
public class SDPAPIForm
{
	private String operationName;
	private String entity;
	private Long entityID;
	/**
	 * The executor is not created here; the caller sets it.
	 */
	private SDPAPIV2ModuleExecutor moduleExecutor;
	private JSONObject apiInputData;
	/**
	 * For update, only the first element is read, as the template's new values.
	 */
	private JSONArray entityInputArray;
	/**
	 * Created together with the form; getOutputJson always gives this same object, so the
	 * executor's writes show up in it.
	 */
	private JSONObject outputJson = new JSONObject();

	public String getOperationName()
	{
		return operationName;
	}

	public void setOperationName(String operationName)
	{
		this.operationName = operationName;
	}

	public String getEntity()
	{
		return entity;
	}

	public void setEntity(String entity)
	{
		this.entity = entity;
	}

	public Long getEntityID()
	{
		return entityID;
	}

	public void setEntityID(Long entityID)
	{
		this.entityID = entityID;
	}

	public SDPAPIV2ModuleExecutor getModuleExecutor()
	{
		return moduleExecutor;
	}

	public void setModuleExecutor(SDPAPIV2ModuleExecutor moduleExecutor)
	{
		this.moduleExecutor = moduleExecutor;
	}

	public void setAPIInputData(JSONObject apiInputData)
	{
		this.apiInputData = apiInputData;
	}

	public JSONArray getEntityInputArray()
	{
		return entityInputArray;
	}

	public void setEntityInputArray(JSONArray entityInputArray)
	{
		this.entityInputArray = entityInputArray;
	}

	public JSONObject getOutputJson()
	{
		return outputJson;
	}
}
