package com.IAB;

/**
 * Exception thrown when something went wrong with in-app billing.
 * Use getResult() to get the result of the failed request.
 */
public class FunyoursIabException extends Exception {

	private static final long serialVersionUID = 2089749902794342878L;

	FunyoursIabResult m_Result;
	
	public FunyoursIabException(FunyoursIabResult r) {
        this(r, null);
    }
    public FunyoursIabException(int response, String message) {
        this(new FunyoursIabResult(response, message));
    }
    public FunyoursIabException(FunyoursIabResult r, Exception cause) {
        super(r.getMessage(), cause);
        m_Result = r;
    }
    public FunyoursIabException(int response, String message, Exception cause) {
        this(new FunyoursIabResult(response, message), cause);
    }

    public FunyoursIabResult getResult() { return m_Result; }
}
