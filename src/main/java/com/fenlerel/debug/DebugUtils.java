package com.fenlerel.debug;

/** 
 Utility class for generating debug information
 */
public final class DebugUtils
{
	/**
	 * Every method checks this flag first. While it is false, all calls return at once and Assert
	 * never throws.
	 */
	public static boolean debugUtilsOn = false;
	private static boolean SHOW_DEBUG_INFO = false;
    
    /** Initializes debug controller */
    public static final void Init(
            boolean debugUtilsIsOn /* debugUtils state determined when building application */
        )
    {
        debugUtilsOn = debugUtilsIsOn;
        Init();
    }

    /** <p>Initializes debug controller.</p>
    <p><b>Note:</b> This function must be called before using any other function
    of this class.</p>
       */
    public static void Init()
    {
        if(!debugUtilsOn) return;    
    }

    /** <p>Disposes debug controller.</p>
    <p><b>Note:</b> After calling this method you may only use the <tt>Init()</tt>
    methods.</p>
       */
    public static void Free()
    {
        if(!debugUtilsOn) return;    
    }

    /** <p>Generates an alert.</p>
    @param message Text of the alert */
    public static void DebugAlert(String message)
    {
        if(!debugUtilsOn) return;    
    }

    
    /** <p>Prints message followed by tag to the console.</p>
    @param message Text to print
    @param tag Text appended to the message */
    public static void debug(String message, String tag)
    {
        if(!debugUtilsOn) return;

        // Printing needs both flags. The tag is appended directly after the message, with no
        // separator.
        if (SHOW_DEBUG_INFO)
        	System.out.println(message + tag);
    }
    
	/** <p>Checks for an assertion.</p>
	@param assertion Boolean assertion to check.*/
	public final static void Assert(boolean assertion)
	{
		if(!debugUtilsOn) return;
		if (!assertion)
		{
			// The alert is raised before the throw. This only happens when debugUtilsOn is true.
			DebugAlert("Assertion failed!");
			throw new AssertionError();
		}
	}
}
