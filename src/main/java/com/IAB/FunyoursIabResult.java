package com.IAB;

/**
 * Represents the result of an in-app billing operation: a response code
 * (0 for success, as Google Play answers) and a message.
 */
public class FunyoursIabResult {
	int m_Response;
	String m_Message;

	public FunyoursIabResult(int response, String message) {
		m_Response = response;
		m_Message = message;
	}

	public String getMessage() { return m_Message; }
	public boolean isSuccess() { return m_Response == FunyoursIabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() { return "IabResult: " + m_Message + " (response: " + m_Response + ")"; }
}
