/*
 * Adds an account id to ProjectForm and falls back on the thread's account.
 */
package com.calvodex.servicedesk.project.form;

import com.adventnet.servicedesk.utils.MSPThreadLocal;

/**
 * A project with its account. Unless one is set, the account is the thread's selected account (none when
 * all accounts are selected).
 */
public class MSPProjectForm extends ProjectForm {

    private Long accountId;

    public Long getAccountId() {
        // 0 is the thread's value for all accounts. A set accountId always wins: set 7 with thread
        // account 3 gives 7, unset with 3 gives 3, unset with 0 gives null.
        if (accountId == null && MSPThreadLocal.getAccountId() != 0L) {
            return MSPThreadLocal.getAccountId();
        }
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }
}
