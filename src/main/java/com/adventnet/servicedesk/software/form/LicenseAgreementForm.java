/*
 * Holds the posted values the licence agreement action reads: operation chooses the branch,
 * agreementId names the row to update or show, and agreementNo and description are written on add
 * and update. A null operation matches no branch, so the page only shows the agreement.
 */
package com.adventnet.servicedesk.software.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The licence agreement page's form: the operation and the agreement's fields.
 */
public class LicenseAgreementForm extends ActionForm
{
	private String operation;

	private Long agreementId;

	private String agreementNo;

	private String description;

	public String getOperation()
	{
		return operation;
	}

	public void setOperation(String operation)
	{
		this.operation = operation;
	}

	public Long getAgreementId()
	{
		return agreementId;
	}

	public void setAgreementId(Long agreementId)
	{
		this.agreementId = agreementId;
	}

	public String getAgreementNo()
	{
		return agreementNo;
	}

	public void setAgreementNo(String agreementNo)
	{
		this.agreementNo = agreementNo;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
