package com.vallaria.mobile.ui;

/**
 * Describes one dialog button: its label, optional data and the listener called when it is
 * pressed. A null listener makes the button only close the dialog. Ok, Cancel, Yes and No carry
 * their standard labels; their NoOp instances have no listener.
 */
public class ButtonSpec
{
	private String text;
	private Object data;
	private IButtonListener listener;

	public ButtonSpec(String text, ButtonListener listener)
	{
		this(text, null, listener);
	}
	public ButtonSpec(String text, Object data, ButtonListener listener)
	{
		this.text = text;
		this.data = data;
		this.listener = listener;
	}

	public String getText()
	{
		return(text);
	}
	public Object getData()
	{
		return(data);
	}
	public IButtonListener getListener()
	{
		return(listener);
	}
	public void setListener(IButtonListener listener)
	{
		this.listener = listener;
	}

	public static class Ok extends ButtonSpec
	{
		public static final Ok NoOp = new Ok();

		public Ok()
		{
			this(null);
		}
		public Ok(ButtonListener listener)
		{
			this(null, listener);
		}
		public Ok(Object data, ButtonListener listener)
		{
			super("OK", data, listener);
		}
	}

	public static class Cancel extends ButtonSpec
	{
		public static final Cancel NoOp = new Cancel();

		public Cancel()
		{
			this(null);
		}
		public Cancel(ButtonListener listener)
		{
			this(null, listener);
		}
		public Cancel(Object data, ButtonListener listener)
		{
			super("Cancel", data, listener);
		}
	}

	public static class Yes extends ButtonSpec
	{
		public Yes()
		{
			this(null);
		}
		public Yes(ButtonListener listener)
		{
			this(null, listener);
		}
		public Yes(Object data, ButtonListener listener)
		{
			super("Yes", data, listener);
		}
	}

	public static class No extends ButtonSpec
	{
		public static final No NoOp = new No();

		public No()
		{
			this(null);
		}
		public No(ButtonListener listener)
		{
			this(null, listener);
		}
		public No(Object data, ButtonListener listener)
		{
			super("No", data, listener);
		}
	}
}
