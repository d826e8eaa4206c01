package com.vallaria.mobile.android;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.Types;

/**
 * Activity form of com.vallaria.mobile.CheckSendDataState: runs the shared check on entry, which
 * goes on to login (2), the menu (5), the newly selected stop, or HttpUI (3) to send what is
 * pending.
 */
public class CheckSendDataState extends ActivityState
{
	protected boolean bUnselectStop = false;

	@Override
	public void initState(IApplication app, int stateID, Object stateConfig)
	{
		super.initState(app, stateID, stateConfig);

		if (EcUtil.isInstanceOf(Types.Boolean_t, stateConfig))
			bUnselectStop = (Boolean) stateConfig;
	}

	@Override
	public void enterState(Object stateInput)
	{
		super.enterState(stateInput);
		com.vallaria.mobile.CheckSendDataState.enterState(app, this, stateInput, bUnselectStop);
	}
}
