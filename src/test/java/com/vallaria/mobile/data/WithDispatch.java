package com.vallaria.mobile.data;

import dispatch.Dispatch;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that run the app against the dispatch replacement: a fresh server for each test. */
public abstract class WithDispatch
{
	protected Dispatch server;

	@Before
	public void start() throws Exception
	{
		server = LoginTest.server();
	}

	@After
	public void stop()
	{
		server.stop();
	}
}
