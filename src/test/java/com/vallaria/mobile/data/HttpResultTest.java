/*
 * Checks how HttpResult turns a status and body into a failure reason and flags, with no network:
 * reply builds a result by setting its public fields directly. A body such as
 * ERROR|x|440Session... gives the text after the code as the reason and puts the code into
 * statusCode, which the session-expired, concurrent-logins and password-expired checks then read.
 * Each check here runs only after getHttpFailureReason or httpOK has read the body.
 */
package com.vallaria.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules by which a reply of the dispatch service fails: status, special-case errors, body checks. */
public class HttpResultTest
{
	private static HttpResult reply(int status, String body)
	{
		HttpResult r = new HttpResult();
		r.statusCode = status;
		r.response = body;
		return r;
	}

	@Test
	public void anErrorReplyCarriesItsStatusAndText()
	{
		HttpResult r = reply(200, "ERROR|x|440Session Expired; Please log in again");
		assertEquals("Session Expired; Please log in again", r.getHttpFailureReason(false, false));
		assertEquals(440, r.statusCode);
		assertTrue(r.isSessionExpiredError());
		r = reply(200, "ERROR|x|499Too many other devices are logged in as this user");
		r.httpOK();
		assertTrue(r.isConcurrentLoginsExceededError());
		r = reply(200, "ERROR|x|403Password expired");
		r.httpOK();
		assertTrue(r.isPasswordExpiredError());
	}

	@Test
	public void bodiesThatAreNoReplyFail()
	{
		assertEquals("HTTP response=\"Error: no such command\"", reply(200, "Error: no such command").getHttpFailureReason(false, false));
		assertEquals("Discarding HTML response (possibly WiFi Access Point login page, etc.)", reply(200, " <html><body>Sign in</body></html>").getHttpFailureReason(false, false));
		assertEquals("HTTP response is empty", reply(200, "  ").getHttpFailureReason(false, false));
		// With the first flag set, the same blank body yields no reason at all.
		assertNull(reply(200, "  ").getHttpFailureReason(true, false));
		// The same well-formed body fails at status 500 but passes at 200, so the status is judged
		// apart from the body.
		assertTrue(reply(500, "{GUID}|501").getHttpFailureReason(false, false).startsWith(HttpResult.STR_HTTP_STATUS));
		assertNull(reply(200, "{GUID}|501").getHttpFailureReason(false, false));
	}
}
