// Stand-in for the store's billing client (billing is not rebuilt): the result of a billing call.
package com.tencent.blade.util;

public class IabResult
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	int		m_nResponse;
	String	m_szMessage;

	public IabResult(int nResponse, String szMessage)
	{
		m_nResponse = nResponse;
		m_szMessage = szMessage;
	}

	public boolean isSuccess()
	{
		return m_nResponse == BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String toString()
	{
		return "IabResult: " + m_szMessage + " (response: " + m_nResponse + ")";
	}
}
