/*
 * Holds one piece type read from a "+"-separated string and writes it back in the same field
 * order. An optional fifth field carries a format pattern, which is compiled into a regular
 * expression the first time it is requested.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.Factory;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IPersistable;
import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.Types;

public class PieceTypeItem implements IPersistable
{
	public static final Class type = PieceTypeItem.class;

	public String PieceTypeID;
	public String PieceCode;
	public String RequireSignature;
	public String RequireReturn;
	public String format = "";
	public IRegularExpression formatRegExp;

	public PieceTypeItem(String sdata)
	{
		String[] data = EcUtil.sSplit(sdata, "+");
		// The four core fields are set only when at least four fields are present; otherwise they
		// stay null and format stays empty.
		if (EcUtil.arrayLength(data) > 3)
		{
			PieceTypeID = data[0];
			PieceCode = data[1];
			RequireSignature = data[2];
			RequireReturn = data[3];
		}

		if (EcUtil.arrayLength(data) > 4)
		{
			format = EcUtil.MobileDecode(data[4]);
		}
	}

	public IRegularExpression getFormatRegExp(IApplication app)
	{
		// The expression is built once and cached. A blank format or a failed Factory lookup
		// returns null, and a failed lookup is tried again on the next call.
		if (formatRegExp == null && format.trim().length() > 0)
		{
			try
			{
				formatRegExp = (IRegularExpression) Factory.getInstance(app.getPlatform(), Types.IRegularExpression_t);
			}
			catch (Exception e)
			{
				EcUtil.printStackTrace(e);
			}

			if (formatRegExp != null)
			{
				formatRegExp.compile(format);
			}
		}

		return formatRegExp;
	}

	public String getPersistenceString()
	{
		StringBuffer sb = new StringBuffer("");

		// Fields are written in constructor order with a trailing "+", and format is encoded to
		// mirror the decode done on read.
		sb.append(PieceTypeID + "+");
		sb.append(PieceCode + "+");
		sb.append(RequireSignature + "+");
		sb.append(RequireReturn + "+");
		sb.append(EcUtil.MobileEncode(format, true) + "+");

		return (sb.toString());
	}

	public String toString()
	{
		return (PieceCode);
	}


}
