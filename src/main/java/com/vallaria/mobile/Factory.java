/*
 * Resolves platform codes and state IDs to fully qualified class names, then loads or instantiates
 * those classes by reflection. getPackage maps a platform code to a package prefix and
 * getUIPackage adds the ui subpackage. getClassForState, getInstance and wrap each build a class
 * name on one of these and call Class.forName. getClass and wrap print loading errors and return
 * null, while getInstance lets them reach the caller. An unknown platform code yields a null
 * package, so most lookups return null rather than loading a class.
 */
package com.vallaria.mobile;

import com.vallaria.mobile.android.FileWrapper;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.ui.IButton;

public class Factory 
{
	/**
	 * Package for classes shared across platforms; getClassForState uses it for the shutdown,
	 * initial and send-check states on platforms without their own version.
	 */
	private static final String basePackage = "com.vallaria.mobile.";
	
	/**
	 * Private so the class is used only through its static methods.
	 */
	private Factory()
	{
	}

	/**
	 * Returns the package prefix, with its trailing dot, for a platform code, or null for any code
	 * outside 0 to 6. Codes 1 and 5 share the Android package, and codes 3 and 6 share the iOS
	 * package.
	 */
	public static String getPackage(int platform)
	{
		String rc = null;

		switch (platform)
		{
		case 0:
			rc = "com.vallaria.mobile.midp.";
			break;

		case 1:  	
		case 5:
			rc = "com.vallaria.mobile.android.";
			break;

		case 2:
			rc = "com.vallaria.mobile.windowsmobile.";
			break;
		
		case 3:
		case 6:
			rc = "com.vallaria.mobile.ios.";
			break;

		case 4:
			rc = "com.vallaria.mobile.windowsPhone.";
			break;
		}

		return rc;
	}

	/**
	 * Null from getPackage is passed through unchanged. For example, platform 2 gives
	 * "com.vallaria.mobile.windowsmobile.ui.".
	 */
	public static String getUIPackage(int platform)
	{
		String uiPackage = getPackage(platform);

		if (uiPackage != null)
			uiPackage = uiPackage + "ui.";

		return uiPackage;
	}

	/**
	 * Builds the class for a state ID, with most states in the platform ui package, so platform 1
	 * with state 5 loads com.vallaria.mobile.android.ui.MenuUI. States 0, 1 and 4 use either the
	 * platform's base package or the shared package instead. An unknown state ID leaves className
	 * null, so the result is null.
	 */
	public static Class getClassForState(int platform, int stateID)
	{
		String packageName = null;
		String className = null;

		packageName = getUIPackage(platform);
		switch (stateID)
		{
		case 0:
			// Shutdown is platform-specific only for codes 3 and 6; every other code, including an
			// unknown one, falls back to the shared package.
			if (platform == 3 || platform == 6)
			{
				packageName = getPackage(platform);
				className = "ShutdownState";
			}
			else
				packageName = basePackage;
			className = "ShutdownState";
			break;

		case 1:
			className = "InitialState";
			// The initial state lives in the platform package for codes 1, 4 and 5 and in the
			// shared package otherwise.
			if (platform == 1 || platform == 5 || platform == 4)
				packageName = getPackage(platform);
			else
				packageName = basePackage;
			break;

		case 2:
			className = "LoginUI";
			break;

		case 3:
			className = "HttpUI";
			break;

		case 4:
			className = "CheckSendDataState";
			// Only code 1 has its own CheckSendDataState; code 5 shares the Android package but
			// still gets the shared class.
			if (platform == 1)
				packageName = getPackage(platform);
			else
				packageName = basePackage;
			break;

		case 5:
			className = "MenuUI";
			break;

        case 6:
        	className = "ManifestListUI";
        	break;

        case 7:
        	className = "CreateManifestUI";
        	break;

        case 8:
        	className = "CloseManifestUI";
        	break;

        case 9:
        	className = "ArriveLocationUI";
        	break;

        case 10:
        	className = "DepartLocationUI";
        	break;

        case 11:
        	className = "StopListUI";
        	break;

        case 12:
        	className = "StopDetailListUI";
        	break;

        case 13:
        	className = "StopDetailUI";
        	break;

		case 14:
			className = "ScanOnOffUI";
			break;

		case 15:
			className = "AddPieceUI";
			break;

		case 16:
			className = "PieceListUI";
			break;

		case 17:
			className = "PieceDetailUI";
			break;

		case 18:
			className = "ChooseStopCompleteUI";
			break;

		case 19:
			className = "PodUI";
			break;

		case 20:
			className = "LateReasonUI";
			break;

        case 21:
        	className = "CodUI";
        	break;

        case 22:
        	className = "SignatureCaptureUI";
        	break;

		case 23:
			className = "MessageListUI";
			break;

		case 24:
			className = "MessageDetailUI";
			break;

		case 25:
			className = "CreateEventUI";
			break;

		case 26:
			className = "SelfAssignUI";
			break;

		case 27:
			className = "GpsInfoUI";
			break;

		case 28:
			className = "AcceptRejectJobsUI";
			break;

		case 29:
			className = "ChooseRejectJobsUI";
			break;

		case 30:
			className = "AddStopsUI";
			break;

		case 31:
			className = "MessageSendUI";
			break;

		case 32:
			className = "WebUI";
			break;

		case 33:
			className = "GetManifestsForUI";
			break;

		case 34:
			className = "AdHocMenuUI";
			break;

		case 35:
			className = "AdHocPickupUI";
			break;

		case 36:
			className = "AdHocDeliveryUI";
			break;

		case 37:
			className = "SupplementalFormUI";
			break;

		case 38:
			className = "StopResequenceUI";
			break;

		case 39:
			className = "CameraUI";
			break;
				
		case 40:
			className = "SettingsUI";
			break;
				
		case 41:
			className = "AboutUI";
			break;
					
		case 42:
			className = "ScanDriverBadgeUI";
			break;

		case 43:
			className = "PdfUI";
			break;

		case 44:
			className = "MapUI";
			break;

		case 45:
			className = "EulaUI";
			break;

		case 46:
			className = "ChangePasswordUI";
			break;

		case 47:
			className = "AddPieceEventUI";
			break;
		}

		return getClass(packageName, className);
	}
	
	/**
	 * Loads a class by its full name. Returns null when either part is null or when Class.forName
	 * fails; the failure is only printed, so callers must check for null.
	 */
	public static Class getClass(String packageName, String className)
	{
		Class theClass = null;
		
		if (packageName != null && className != null)
		{
			try
			{
				theClass = Class.forName(packageName + className);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return theClass;
	}

	/**
	 * Validates a parallel pair of constructor type and argument arrays and throws
	 * IllegalArgumentException on the first problem found. Problems are a null array, an empty
	 * types array, differing lengths, or a null element or one that EcUtil.isInstanceOf rejects.
	 * Both arrays are null-checked before EcUtil is asked for their lengths.
	 */
	protected static void checkConstructorArgs(Class[] types, Object[] constructorArgs)
	{
		if (types == null)
			throw new IllegalArgumentException("types is null");
		if (constructorArgs == null)
			throw new IllegalArgumentException("constructorArgs is null");
		else if (EcUtil.arrayLength(types) < 1)
			throw new IllegalArgumentException("types is a zero-length array");
		else if (EcUtil.arrayLength(types) != EcUtil.arrayLength(constructorArgs))
			throw new IllegalArgumentException("Array length mismatch: types[" + EcUtil.arrayLength(types) + "], constructorArgs[" + EcUtil.arrayLength(constructorArgs) + "]");

		for (int i=0, n=EcUtil.arrayLength(types); i < n; i++)
		{
			if (types[i] == null)
				throw new IllegalArgumentException("types[" + i + "] is null");
			else if (constructorArgs[i] == null)
				throw new IllegalArgumentException("constructorArgs[" + i + "] is null");
			else if (!EcUtil.isInstanceOf(types[i], constructorArgs[i]))
				throw new IllegalArgumentException("Type of constructorArgs[" + i + "] is a " + constructorArgs[i].getClass().toString() + ", should be a " + types[i].toString());
		}
	}
	
	/**
	 * Same as the three-argument form with no constructor arguments.
	 */
	public static Object getInstance(int platform, Class type)
	throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		return getInstance(platform, type, null);
	}

	/**
	 * Creates a platform implementation for the regular expression or file type; any other type
	 * yields null. The file type is handed to FileWrapper.getInstance along with constructorArgs,
	 * which no other path uses. Regular expressions are built reflectively through an accessible
	 * no-argument constructor, and loading or instantiation exceptions reach the caller.
	 */
	public static Object getInstance(int platform, Class type, Object[] constructorArgs)
	throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		String packageName = getPackage(platform);
		String className = null;
		boolean doPlatformCheck = false;
		Object theObject = null;
		
		if (type == Types.IRegularExpression_t)
		{			
			// Codes 5 and 6 use the shared dotNet class with no platform suffix; every other code
			// gets the RegExp base name plus a suffix added below.
			if (platform != 5 && platform != 6)
			{
				className = "RegExp";
				doPlatformCheck = true;
			}
			else 
			{
				packageName = "com.vallaria.mobile.dotNet.";
				className = "RegExpDotNet";
			}
		}
		else if (type == Types.IFile_t)
		{
			theObject = FileWrapper.getInstance(constructorArgs);
		}

		// Appends a platform suffix. For example, platform 1 loads
		// "com.vallaria.mobile.android.RegExpAndroid". An unknown platform throws here instead of
		// returning null.
		if (doPlatformCheck && className != null)
		{
			switch (platform)
			{
			case 0:  	
				className = className + "MIDP";
				break;
				
			case 1:
				className = className + "Android";
				break;

			case 2:
				className = className + "WindowsMobile";
				break;

			case 3:
				className = className + "IOS";
				break;

			case 4:
				className = className + "WindowsPhone";
				break;

			case 5:
			case 6:
				className = className + "MAUI";
				break;

			default:
				throw new IllegalArgumentException(EcUtil.getClassName(type) + " is not implemented for platform " +
				                                   ApplicationData.getPlatformName(platform));
			}
		}

		// theObject is already set for the file type, so reflection runs only in the regular
		// expression case.
		if (theObject == null && packageName != null && className != null)
		{
			Class theClass = Class.forName(packageName + className);

			theObject = theClass.newInstance();
		}

		return theObject;
	}
	
	/**
	 * Creates the platform wrapper class for a UI widget or file type and hands it theObject
	 * through IWrapper.setWrappedObject. For example, platform 3 with the text field type loads
	 * com.vallaria.mobile.ios.ui.TextFieldWrapper. An unknown type yields null. Any failure,
	 * including a loaded class that is not an IWrapper, is printed and also yields null.
	 */
	public static Object wrap(int platform, Class type, Object theObject)
	{
		String packageName = getUIPackage(platform);
		String className = null;
		Object thePlatformObject = null;

		if (type == Types.ITextField_t)
			className = "TextFieldWrapper";
		else if (type == Types.IChoiceBox_t)
			className = "ChoiceBoxWrapper";
		else if (type == Types.ILabel_t)
			className = "TextFieldWrapper";
		else if (type == IButton.class)
			className = "ButtonWrapper";
		else if (type == Types.IFile_t)
		{
			// File wrappers sit outside the ui package. An unknown platform keeps the null package
			// from getUIPackage, so nothing is loaded.
			switch (platform)
			{
			case 0:
			case 1:  	
				packageName = getPackage(platform);
				break;

			case 2:
			case 3:
			case 5:
			case 6:
				packageName = "com.vallaria.compatibility.java.";
				break;

			case 4:
				packageName = "com.vallaria.mobile.windowsPhone.";
				break;
			}

			className = "FileWrapper";
		}

		if (packageName != null && className != null)
		{
			try
			{
				Class theClass = Class.forName(packageName + className);

				thePlatformObject = theClass.newInstance();
				((IWrapper) thePlatformObject).setWrappedObject(theObject);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				thePlatformObject = null;
			}
		}

		return thePlatformObject;
	}
}
