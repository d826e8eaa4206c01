/*
 * Holds the outcome of one HTTP request and turns it into a pass/fail verdict and a message for
 * the user. Callers fill the public fields, then ask httpOK or getErrorMessage; both go through
 * getHttpFailureReason, which checks network sentinels, server error codes, exceptions and then
 * the body, in a fixed order, and returns null on success. isSpecialCaseError runs inside that
 * chain and rewrites statusCode and statusMessage from an "ERROR|" body sent with status 200, so
 * the first check of a result changes what later checks and getStatusString report.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;

// Container for http request results: status code and message, response and exception data.
public class HttpResult
{
    /**
     * Either a real HTTP code or one of the negative sentinels below; isSpecialCaseError may
     * overwrite it.
     */
    public int statusCode;
    public String statusMessage;
    public long sessionDuration;
    public String response;
    public Exception httpException;

    /**
     * Negative so they cannot collide with real HTTP codes; getHttpFailureReason maps them to
     * STR_NO_NETWORK and STR_WEAK_SIGNAL.
     */
    public static final int RESULT_NO_NETWORK = -1;
    public static final int RESULT_WEAK_SIGNAL = -2;

    /**
     * getErrorMessage tests reasons for this prefix so the status line is not printed twice.
     */
    public static final String STR_HTTP_STATUS = "HTTP Status: ";
    public static final String STR_GOT_EXCEPTION = "Got Exception: \n";

    public static final String STR_WEAK_SIGNAL = "Signal is weak, please try again later";
    public static final String STR_NO_NETWORK = "You are not currently connected to the internet";

    public static final String STR_PASSWORD_EXPIRED = "Password expired";
    public static final String STR_SESSION_EXPIRED = "Session Expired; Please log in again";

    public String getStatusString()
    {
        return statusCode + " " + statusMessage;
    }

    public void setSessionDuration(long sessionDuration)
    {
        this.sessionDuration = sessionDuration;
    }

    public boolean httpOK()
    {
        return httpOK(false, false);
    }

    public boolean httpOK(boolean allowEmpty)
    {
        return httpOK(allowEmpty, false);
    }

    /**
     * True exactly when no failure reason is found; it still logs that reason and may rewrite the
     * status through isSpecialCaseError.
     */
    public boolean httpOK(boolean allowEmpty, boolean allowNullResponse)
    {
        return (getHttpFailureReason(allowEmpty, allowNullResponse) == null);
    }

    /**
     * Like the other error tests here, the message must equal the constant exactly, case included;
     * a 403 with other text does not match.
     */
    public boolean isPasswordExpiredError()
    {
        return (statusCode == 403 && STR_PASSWORD_EXPIRED.equals(statusMessage));
    }

    public boolean isSessionExpiredError()
    {
        return (statusCode == 440 && STR_SESSION_EXPIRED.equals(statusMessage));
    }

    public static final String STR_CONCURRENT_LOGINS_EXCEEDED = "Exceeded the number of concurrent logins allowed for this user";
    public static final String STR_TOO_MANY_DEVICES_LOGGED_IN = "Too many other devices are logged in as this user";

    public boolean isConcurrentLoginsExceededError()
    {
        // Either status code is accepted, paired with either of the two wordings.
        if (statusCode == 499 || statusCode == 409)
        {
            return (STR_CONCURRENT_LOGINS_EXCEEDED.equals(statusMessage) || STR_TOO_MANY_DEVICES_LOGGED_IN.equals(statusMessage));
        }
        return false;
    }

    public static final String STR_NEW_VERSION_REQUIRED = "The courier company you are using this app for requires a newer version to be used.  Please upgrade ecMobile to continue using it";

    public boolean isMinimumVersionError()
    {
        return (statusCode == 403 && STR_NEW_VERSION_REQUIRED.equals(statusMessage));
    }

    public boolean isUnsupportedPlatformError()
    {
        // Prefix match only, so any platform name after the fixed text qualifies; the empty check
        // keeps startsWith off a null message.
        return (statusCode == 403 && !EcUtil.isNullEmpty(statusMessage) && statusMessage.startsWith("ecMobile is not supported on "));
    }

    public boolean isSpecialCaseError()
    {
        // Special case: ERROR return with status code of 200 (NOTE that even though this is a convenience method, it modifies the class instance!)
        if (statusCode == 200 && EcUtil.convertNull(response).toUpperCase().startsWith("ERROR|"))
        {
            // Example: the body "ERROR|x|440Session Expired; Please log in again" gives a third
            // part that starts with 440, so the code becomes 440, the message becomes the rest,
            // and isSessionExpiredError then matches.
            String[] splits = EcUtil.sSplit(response, "|");
            if (EcUtil.arrayLength(splits) > 2 && !EcUtil.isNullEmpty(splits[2]) && splits[2].length() > 3)
            {
                try
                {
                    // The message is assigned before the code is parsed, so if the first three
                    // characters are not digits the message is still replaced while statusCode
                    // stays 200.
                    statusMessage = splits[2].substring(3).trim();
                    statusCode = Integer.parseInt(splits[2].substring(0, 3));
                }
                catch (Exception e)
                {
                }
            }
        }

        // Sentinel codes count as special too, so getErrorMessage shows their text without a
        // status line.
        return (statusCode == RESULT_NO_NETWORK || statusCode == RESULT_WEAK_SIGNAL ||
                isPasswordExpiredError() || isSessionExpiredError() || isConcurrentLoginsExceededError() ||
                isMinimumVersionError() || isUnsupportedPlatformError());
    }

    public String getHttpFailureReason(boolean allowEmpty, boolean allowNullResponse)
    {
        // Checks run in order and the first match wins. Example: a 200 reply "ERROR|x|500Oops" is
        // rewritten to 500 "Oops", which is not special, so the reason is "HTTP Status: 500 Oops".
        String reason = null;

        // Trimmed only for the HTML and empty tests; the Error test below uses the raw body, and a
        // body of only whitespace counts as empty.
        String trimmedResponse = (response == null)? null : response.trim();

        // NOTE: When adding additional cases here, also update the isSpecialCaseError() method
        //       to include those cases so that getErrorMessage() will work properly.
        if (statusCode == RESULT_NO_NETWORK)
            reason = STR_NO_NETWORK;
        else if (statusCode == RESULT_WEAK_SIGNAL)
            reason = STR_WEAK_SIGNAL;
        else if (isSpecialCaseError())  // Special case return values as handled by the isSpecialCaseError() method
            reason = statusMessage;
        else if (statusCode != 200)
            reason = STR_HTTP_STATUS + getStatusString();
        else if (httpException != null)
            reason = STR_GOT_EXCEPTION + httpException.toString();
        else if (response == null)
        {
            // With allowNullResponse set, a null body on status 200 with no exception passes.
            if (!allowNullResponse)
                reason = "HTTP response is null";
        }
        else if (response.startsWith("Error") || response.equalsIgnoreCase("Error"))
            reason = "HTTP response=\"" + response + "\"";
        else if (trimmedResponse.endsWith("</html>") || trimmedResponse.endsWith("</HTML>") ||
                 trimmedResponse.startsWith("<!DOCTYPE") || trimmedResponse.startsWith("<!doctype") ||
                 trimmedResponse.startsWith("<html") || trimmedResponse.startsWith("<HTML") ||
                 trimmedResponse.startsWith("<style") || trimmedResponse.startsWith("<STYLE") ||
                 trimmedResponse.startsWith("<script") || trimmedResponse.startsWith("<SCRIPT"))
            reason = "Discarding HTML response (possibly WiFi Access Point login page, etc.)";
        else if (trimmedResponse.length() == 0 && !allowEmpty)
            reason = "HTTP response is empty";

        if (reason != null)
            EcUtil.println("HttpResult.getHttpFailureReason(): " + reason);

        return reason;
    }

    public String getErrorMessage()
    {
        return getErrorMessage("Failed to connect to server. \nFor assistance, please contact the courier company you are using this app for.", false, false);
    }
    public String getErrorMessage(String specialCaseMessage)
    {
        return getErrorMessage(specialCaseMessage, false, false);
    }

    public String getErrorMessage(boolean allowEmpty)
    {
        return getErrorMessage("Failed to connect to server. \nFor assistance, please contact the courier company you are using this app for.", allowEmpty, false);
    }
    public String getErrorMessage(String specialCaseMessage, boolean allowEmpty)
    {
        return getErrorMessage(specialCaseMessage, allowEmpty, false);
    }
    public String getErrorMessage(boolean allowEmpty, boolean allowNullResponse)
    {
        return getErrorMessage("Failed to connect to server. \nFor assistance, please contact the courier company you are using this app for.", allowEmpty, allowNullResponse);
    }
    public String getErrorMessage(String specialCaseMessage, boolean allowEmpty, boolean allowNullResponse)
    {
        String errMsg = null;
        // Returns null when the result is OK. Otherwise the text is specialCaseMessage, a blank
        // line and the reason; for ordinary failures the status line and the exception follow
        // unless the reason already starts with them. Example: status 200 with a null body gives
        // the default text, "HTTP response is null", then the status line.
        String reason = getHttpFailureReason(allowEmpty, allowNullResponse);
        if (reason != null)
        {
            errMsg = (specialCaseMessage == null)? "" : specialCaseMessage + "\n\n";
            errMsg += reason;
            // Called after getHttpFailureReason, so it sees the already rewritten status; special
            // cases show the reason alone.
            if (!isSpecialCaseError())
            {
                if (!reason.startsWith(STR_HTTP_STATUS))
                    errMsg += "\n\n" + STR_HTTP_STATUS + getStatusString();
                if (httpException != null && !reason.startsWith(STR_GOT_EXCEPTION))
                    errMsg += "\n\n" + STR_GOT_EXCEPTION + httpException.toString();
            }
        }

        return errMsg;
    }
}
